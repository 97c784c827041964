// Stand-in for the HMS Core SDK (not served): an IAP reply body.
package com.huawei.hms.support.api.entity.iap;

public class BuyIntentResp {
    private int returnCode;
    private String errMsg;
    private String paymentData;
    private String paymentSignature;

    public int getReturnCode() {
        return returnCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public String getPaymentData() {
        return paymentData;
    }

    public String getPaymentSignature() {
        return paymentSignature;
    }
}
