// Stand-in for the HMS Core SDK (not served): the map SDK's settings; without HMS Core none are set.
package com.huawei.hms.maps.foundation.cache;

public final class ConfigCache {
    private ConfigCache() {
    }

    public static int getClientVersion() {
        return 0;
    }

    public static String getApiKey() {
        return null;
    }
}
