// Stand-in for the HMS Core SDK (not served): IAP answers unpaid.
package com.huawei.hms.support.api.iap;

import com.huawei.hms.support.api.client.Result;

import java.util.List;

public class GetPurchasesResult extends Result {
    private String continuationToken;
    private List<String> itemList;
    private List<String> inAppPurchaseDataList;
    private List<String> inAppSignature;
    private List<String> placedInappPurchaseDataList;
    private List<String> placedInappSignatureList;

    public void setContinuationToken(String continuationToken) {
        this.continuationToken = continuationToken;
    }

    public void setItemList(List<String> itemList) {
        this.itemList = itemList;
    }

    public void setInAppPurchaseDataList(List<String> inAppPurchaseDataList) {
        this.inAppPurchaseDataList = inAppPurchaseDataList;
    }

    public void setInAppSignature(List<String> inAppSignature) {
        this.inAppSignature = inAppSignature;
    }

    public void setPlacedInappPurchaseDataList(List<String> placedInappPurchaseDataList) {
        this.placedInappPurchaseDataList = placedInappPurchaseDataList;
    }

    public void setPlacedInappSignatureList(List<String> placedInappSignatureList) {
        this.placedInappSignatureList = placedInappSignatureList;
    }
}
