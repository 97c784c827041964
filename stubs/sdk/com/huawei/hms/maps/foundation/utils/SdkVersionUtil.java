// Stand-in for the HMS Core SDK (not served): the map SDK's version; without HMS Core it is unknown.
package com.huawei.hms.maps.foundation.utils;

public final class SdkVersionUtil {
    private SdkVersionUtil() {
    }

    public static String getSdkVersion() {
        return null;
    }
}
