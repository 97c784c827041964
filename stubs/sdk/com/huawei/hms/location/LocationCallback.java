// Stand-in for Huawei HMS location (not served): receives location fixes.
package com.huawei.hms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult locationResult) {
    }
}
