// Stand-in for the HMS Core SDK (not served): the map shown; without HMS Core there is none, and styles are not applied.
package com.huawei.hms.maps.provider.util;

import com.huawei.hms.maps.model.MapStyleOptions;

public final class MapContextHolder {
    private static final MapContextHolder INSTANCE = new MapContextHolder();

    public interface MapController {
        void innerSetMapStyle(MapStyleOptions options);
    }

    public static MapContextHolder getInstance() {
        return INSTANCE;
    }

    public MapController getMapController() {
        return options -> { };
    }

    public String getStyleId() {
        return null;
    }

    public String getPreviewId() {
        return null;
    }
}
