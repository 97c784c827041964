// Stand-in for Huawei HMS location (not served): a batch of location fixes.
package com.huawei.hms.location;

import android.location.Location;

import java.util.List;

public class LocationResult {
    private final List<Location> locations;

    public LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public Location getLastLocation() {
        return locations == null || locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
