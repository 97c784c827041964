// Stand-in for the HMS Core SDK (not served): client settings.
package com.huawei.hms.common.internal;

public class i_2 {
}
