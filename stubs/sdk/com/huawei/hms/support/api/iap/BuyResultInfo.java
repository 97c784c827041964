// Stand-in for the HMS Core SDK (not served): IAP answers unpaid.
package com.huawei.hms.support.api.iap;

public class BuyResultInfo {
}
