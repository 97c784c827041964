// Stand-in for the HMS Core SDK (not served): IAP answers unpaid.
package com.huawei.hms.support.api.iap;

import com.huawei.hms.support.api.client.Result;

public class IsBillingSupportedResult extends Result {
}
