/*
 * Completes a get-purchases task from an IPC reply. A missing error-code object fails with status
 * 1, then the call is reported, and an empty body or a non-zero error code fails with the reply's
 * code and reason. On code 0 the JSON is parsed into a purchase response. Its return code,
 * message, continuation token, item list, purchase-data and signature lists, and placed
 * purchase-data and signature lists are copied into the result.
 */
package com.huawei.hms.support.api.iap.json;

import android.text.TextUtils;

import com.huawei.hms.common.internal.AsyncRunner;
import com.huawei.hms.common.internal.ResponseErrorCode;
import com.huawei.hms.support.api.client.Status;
import com.huawei.hms.support.api.entity.iap.GetPurchaseResp;
import com.huawei.hms.support.api.iap.GetPurchasesResult;
import com.huawei.hms.support.report.ReportUtils;
import com.huawei.hms.support.log.HMSLog;
import com.huawei.hms.utils.GsonProvider;

import com.huawei.hmf.tasks.TaskCompletionSource;

public class GetPurchasesTaskApiCall extends AsyncRunner<IapHmsClient, GetPurchasesResult> {
    public GetPurchasesTaskApiCall(String mUri, String mId, String apiName) {
        super(mUri, mId, apiName);
    }

    @Override
    protected void doExecute(IapHmsClient mClient, ResponseErrorCode mResponse, String responseJson, TaskCompletionSource<GetPurchasesResult> jidUtils) {
        if (mResponse == null) {
            jidUtils.setException(new IapApiException(new Status(1)));
            return;
        }
        ReportUtils.report(mClient.getContext(), getUri(), getTransactionId(), mResponse.getStatusCode(),mResponse.getErrorCode());
        if (TextUtils.isEmpty(responseJson)) {
            jidUtils.setException(new IapApiException(new Status(mResponse.getErrorCode(), mResponse.getErrorReason())));
            return;
        }

        // The body is parsed only inside this branch, so a failing error code never reads the
        // JSON.
        if (0 == mResponse.getErrorCode()) {
            HMSLog.i("GetPurchasesTaskApiCall", "onResult, success");
            GetPurchaseResp getPurchaseResp = new GetPurchaseResp();
            GsonProvider.fromJson(responseJson, getPurchaseResp);
            GetPurchasesResult getPurchasesResult = new GetPurchasesResult();
            getPurchasesResult.setReturnCode(getPurchaseResp.getReturnCode());
            getPurchasesResult.setErrMsg(getPurchaseResp.getErrMsg());
            getPurchasesResult.setContinuationToken(getPurchaseResp.getContinuationToken());
            getPurchasesResult.setItemList(getPurchaseResp.getItemList());
            getPurchasesResult.setInAppPurchaseDataList(getPurchaseResp.getInAppPurchaseDataList());
            // The entity's signature list getter feeds the singular-named setInAppSignature.
            getPurchasesResult.setInAppSignature(getPurchaseResp.getInAppSignatureList());
            // Status comes from the reply's status code and reason, independent of the parsed
            // return code set earlier.
            getPurchasesResult.setStatus(new Status(mResponse.getStatusCode(), mResponse.getErrorReason()));
            getPurchasesResult.setPlacedInappPurchaseDataList(getPurchaseResp.getPlacedInappPurchaseDataList());
            getPurchasesResult.setPlacedInappSignatureList(getPurchaseResp.getPlacedInappSignatureList());
            jidUtils.setResult(getPurchasesResult);
        } else {
            HMSLog.i("GetPurchasesTaskApiCall", "onResult, returnCode: " + mResponse.getErrorCode());
            jidUtils.setException(new IapApiException(new Status(mResponse.getErrorCode(), mResponse.getErrorReason())));
        }
    }
}
