// Stand-in for the HMS Core SDK (not served): an IAP reply body.
package com.huawei.hms.support.api.entity.iap;

import java.util.List;

public class SkuDetailResp {
    private int returnCode;
    private String errMsg;
    private List<String> skuList;

    public int getReturnCode() {
        return returnCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public List<String> getSkuList() {
        return skuList;
    }
}
