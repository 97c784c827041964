/*
 * Completes the task of a SKU detail call. doExecute checks the response header and reports its
 * codes. On error code 0 it copies the return code, message and SKU list from the parsed JSON body
 * into a SkuDetailResult; every other outcome fails the task with an IapApiException.
 */
package com.huawei.hms.support.api.iap.json;

import android.text.TextUtils;

import com.huawei.hms.common.internal.ResponseErrorCode;
import com.huawei.hms.common.internal.AsyncRunner;
import com.huawei.hms.support.api.client.Status;
import com.huawei.hms.support.api.entity.iap.SkuDetailResp;
import com.huawei.hms.support.api.iap.SkuDetailResult;
import com.huawei.hms.support.report.ReportUtils;
import com.huawei.hms.support.log.HMSLog;
import com.huawei.hms.utils.GsonProvider;

import com.huawei.hmf.tasks.TaskCompletionSource;

public class SkuDetailTaskApiCall extends AsyncRunner<IapHmsClient, SkuDetailResult> {
    public SkuDetailTaskApiCall(String str, String str2, String str3) {
        // All three strings go to AsyncRunner unchanged, so the caller supplies the request body.
        super(str, str2, str3);
    }

    @Override
    protected void doExecute(IapHmsClient iapHmsClient, ResponseErrorCode cellListBase, String str, TaskCompletionSource<SkuDetailResult> taskCompletionSource) {
        if (cellListBase == null) {
            taskCompletionSource.setException(new IapApiException(new Status(1)));
            return;
        }
        ReportUtils.report(iapHmsClient.getContext(), getUri(), getTransactionId(), cellListBase.getStatusCode(), cellListBase.getErrorCode());
        // The empty-body check runs before the error code check, so a header with error code 0 but
        // no body still fails, using the header's code and reason.
        if (TextUtils.isEmpty(str)) {
            taskCompletionSource.setException(new IapApiException(new Status(cellListBase.getErrorCode(), cellListBase.getErrorReason())));
        } else if (cellListBase.getErrorCode() == 0) {
            HMSLog.i("SkuDetailTaskApiCall", "onResult, success");
            SkuDetailResp skuDetailResp = new SkuDetailResp();
            // The body is parsed only on the success path; error responses never read it, unlike
            // the billing-support call.
            GsonProvider.fromJson(str, skuDetailResp);
            SkuDetailResult skuDetailResult = new SkuDetailResult();
            skuDetailResult.setReturnCode(skuDetailResp.getReturnCode());
            skuDetailResult.setErrMsg(skuDetailResp.getErrMsg());
            skuDetailResult.setSkuList(skuDetailResp.getSkuList());
            // The result's status uses the header's status code and reason, not the return code
            // from the body. The body's return code goes in setReturnCode instead.
            skuDetailResult.setStatus(new Status(cellListBase.getStatusCode(), cellListBase.getErrorReason()));
            taskCompletionSource.setResult(skuDetailResult);
        } else {
            HMSLog.i("SkuDetailTaskApiCall", "onResult, returnCode: " + cellListBase.getErrorCode());
            taskCompletionSource.setException(new IapApiException(new Status(cellListBase.getErrorCode(), cellListBase.getErrorReason())));
        }
    }
}
