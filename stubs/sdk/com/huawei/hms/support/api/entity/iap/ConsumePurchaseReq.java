// Stand-in for the HMS Core SDK (not served): an IAP request.
package com.huawei.hms.support.api.entity.iap;

public class ConsumePurchaseReq {
}
