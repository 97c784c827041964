// Stand-in for the HMS Core SDK (not served): IAP answers unpaid.
package com.huawei.hms.support.api.iap;

import com.huawei.hms.support.api.client.Result;

import java.util.List;

public class SkuDetailResult extends Result {
    private List<String> skuList;

    public void setSkuList(List<String> skuList) {
        this.skuList = skuList;
    }
}
