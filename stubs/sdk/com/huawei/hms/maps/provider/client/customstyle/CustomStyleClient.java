// Stand-in for the HMS Core SDK (not served): fetches a custom map style; without HMS Core the service is unavailable.
package com.huawei.hms.maps.provider.client.customstyle;

import com.huawei.hms.maps.foundation.consts.ReturnCodes;
import com.huawei.hms.maps.provider.client.customstyle.dto.CustomStyleResponseDTO;

public class CustomStyleClient {
    public CustomStyleResponseDTO getCustomStyle(String styleId, String previewId) {
        CustomStyleResponseDTO response = new CustomStyleResponseDTO();
        response.updateReturnInfo(ReturnCodes.SERVICE_UNAVAILABLE);
        return response;
    }
}
