// Stand-in for the HMS Core SDK (not served): IAP answers unpaid.
package com.huawei.hms.support.api.iap;

import com.huawei.hms.support.api.client.Result;

public class ConsumePurchaseResult extends Result {
    private String consumePurchaseData;
    private String dataSignature;

    public void setConsumePurchaseData(String consumePurchaseData) {
        this.consumePurchaseData = consumePurchaseData;
    }

    public void setDataSignature(String dataSignature) {
        this.dataSignature = dataSignature;
    }
}
