// Stand-in for the HMS Core SDK (not served): the cached Petal Maps address; without HMS Core none is cached.
package com.huawei.hms.maps.foundation.cache;

public final class PetalMapsUrlCache {
    private PetalMapsUrlCache() {
    }

    public static String getUrl() {
        return null;
    }
}
