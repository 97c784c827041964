// Stand-in for Huawei HMS maps (not served): how a marker is placed.
package com.huawei.hms.maps.model;

public final class MarkerOptions {
    private LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
