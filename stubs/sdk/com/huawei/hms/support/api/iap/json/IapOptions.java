// Stand-in for the HMS Core SDK (not served): IAP client options.
package com.huawei.hms.support.api.iap.json;

public class IapOptions {
}
