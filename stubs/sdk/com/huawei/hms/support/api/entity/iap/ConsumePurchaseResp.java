// Stand-in for the HMS Core SDK (not served): an IAP reply body.
package com.huawei.hms.support.api.entity.iap;

public class ConsumePurchaseResp {
    private int returnCode;
    private String errMsg;
    private String consumePurchaseData;
    private String dataSignature;

    public int getReturnCode() {
        return returnCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public String getConsumePurchaseData() {
        return consumePurchaseData;
    }

    public String getDataSignature() {
        return dataSignature;
    }
}
