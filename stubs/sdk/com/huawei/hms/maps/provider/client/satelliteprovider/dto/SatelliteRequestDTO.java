// Stand-in for the HMS Core SDK (not served): a satellite imagery request.
package com.huawei.hms.maps.provider.client.satelliteprovider.dto;

public class SatelliteRequestDTO {
}
