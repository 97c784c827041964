// Stand-in for the HMS Core SDK (not served): the map service's addresses; without HMS Core there are none.
package com.huawei.hms.maps.foundation.cache;

public final class ServerAddressCache {
    private ServerAddressCache() {
    }

    public static String getWebsiteAddress() {
        return "";
    }

    public static String getCopyrightAddress() {
        return "";
    }
}
