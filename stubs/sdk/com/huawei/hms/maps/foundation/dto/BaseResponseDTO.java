// Stand-in for the HMS Core SDK (not served): a map service reply.
package com.huawei.hms.maps.foundation.dto;

import com.huawei.hms.maps.foundation.consts.ReturnCodes;

public class BaseResponseDTO {
    private String returnCode;
    private String returnDesc;

    public String getReturnCode() {
        return returnCode;
    }

    public String getReturnDesc() {
        return returnDesc;
    }

    public void updateReturnInfo(ReturnCodes info) {
        returnCode = info.code;
        returnDesc = info.desc;
    }
}
