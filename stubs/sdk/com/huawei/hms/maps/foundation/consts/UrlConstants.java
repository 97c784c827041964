// Stand-in for the HMS Core SDK (not served): the map service's paths.
package com.huawei.hms.maps.foundation.consts;

public final class UrlConstants {
    public static final String SATELLITE_URL = "/mapApi/v1/satellite";
    public static final String LAYER_TILE_REPORT_URL = "/mapApi/v1/layerTileReport";

    private UrlConstants() {
    }
}
