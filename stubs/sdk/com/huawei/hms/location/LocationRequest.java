// Stand-in for Huawei HMS location (not served): a location update request.
package com.huawei.hms.location;

public class LocationRequest {
}
