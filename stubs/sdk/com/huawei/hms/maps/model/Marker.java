// Stand-in for Huawei HMS maps (not served): a marker on a map.
package com.huawei.hms.maps.model;

public abstract class Marker {
    public abstract void remove();
}
