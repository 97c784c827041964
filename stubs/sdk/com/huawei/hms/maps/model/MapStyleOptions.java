// Stand-in for the HMS Core SDK (not served): a map style in JSON.
package com.huawei.hms.maps.model;

public final class MapStyleOptions {
    private final String json;

    public MapStyleOptions(String json) {
        this.json = json;
    }
}
