// Stand-in for the HMS Core SDK (not served): a satellite imagery reply.
package com.huawei.hms.maps.provider.client.satelliteprovider.dto;

import com.huawei.hms.maps.foundation.dto.BaseResponseDTO;

public class SatelliteResponseDTO extends BaseResponseDTO {
}
