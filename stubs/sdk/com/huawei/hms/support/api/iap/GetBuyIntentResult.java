// Stand-in for the HMS Core SDK (not served): IAP answers unpaid.
package com.huawei.hms.support.api.iap;

import com.huawei.hms.support.api.client.Result;

public class GetBuyIntentResult extends Result {
    private String paymentData;
    private String paymentSignature;

    public void setPaymentData(String paymentData) {
        this.paymentData = paymentData;
    }

    public void setPaymentSignature(String paymentSignature) {
        this.paymentSignature = paymentSignature;
    }
}
