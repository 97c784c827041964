// Stand-in for the HMS Core SDK (not served): connection callbacks of an HMS Core client.
package com.huawei.hms.common.internal;

public class e_2 {
    public interface a_2 {
    }

    public interface c_2 {
    }
}
