/*
 * Declares the in-app purchase client operations: billing-support check, SKU detail query,
 * buy-intent requests with or without price, consuming a purchase, and listing current purchases
 * or purchase history. Each of these returns an asynchronous Task. Only getBuyResultInfoFromIntent
 * is synchronous, mapping an Intent straight to a BuyResultInfo.
 */
package com.huawei.hms.support.api.iap.json;

import android.content.Intent;

import com.huawei.hms.support.api.entity.iap.ConsumePurchaseReq;
import com.huawei.hms.support.api.entity.iap.GetBuyIntentReq;
import com.huawei.hms.support.api.entity.iap.GetBuyIntentWithPriceReq;
import com.huawei.hms.support.api.entity.iap.GetPurchaseReq;
import com.huawei.hms.support.api.entity.iap.SkuDetailReq;
import com.huawei.hms.support.api.iap.BuyResultInfo;
import com.huawei.hms.support.api.iap.ConsumePurchaseResult;
import com.huawei.hms.support.api.iap.GetBuyIntentResult;
import com.huawei.hms.support.api.iap.GetPurchasesResult;
import com.huawei.hms.support.api.iap.IsBillingSupportedResult;
import com.huawei.hms.support.api.iap.SkuDetailResult;

import com.huawei.hmf.tasks.Task;

public interface IapClient {

    Task<IsBillingSupportedResult> isBillingSupported();

    Task<SkuDetailResult> getSkuDetail(SkuDetailReq skuQueryInfo);

    Task<GetBuyIntentResult> getBuyIntent(GetBuyIntentReq buyIntentReq);

    Task<GetBuyIntentResult> getBuyIntentWithPrice(GetBuyIntentWithPriceReq buyIntentWithPriceReq);

    BuyResultInfo getBuyResultInfoFromIntent(Intent intent);

    Task<ConsumePurchaseResult> consumePurchase(ConsumePurchaseReq consumePurchaseReq);

    /**
     * getPurchases and getPurchaseHistory share both request and result types, so one
     * GetPurchaseReq shape drives either query.
     */
    Task<GetPurchasesResult> getPurchases(GetPurchaseReq purchaseReq);

    Task<GetPurchasesResult> getPurchaseHistory(GetPurchaseReq purchaseReq);
}
