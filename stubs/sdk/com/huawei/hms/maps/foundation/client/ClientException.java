// Stand-in for the HMS Core SDK (not served): a failed map service request.
package com.huawei.hms.maps.foundation.client;

import com.huawei.hms.maps.foundation.consts.ReturnCodes;

public class ClientException extends Exception {
    private final ReturnCodes returnInfo;

    public ClientException(ReturnCodes returnInfo) {
        super(returnInfo.desc);
        this.returnInfo = returnInfo;
    }

    public ReturnCodes getReturnInfo() {
        return returnInfo;
    }
}
