/*
 * Completes a consume-purchase task from an IPC reply. A missing error-code object fails the task
 * with status 1. Otherwise the call is reported, and an empty JSON body or a non-zero error code
 * fails the task with the reply's code and reason. Only error code 0 with a non-empty body parses
 * the JSON into a response entity and copies its fields into the result set on the task.
 */
package com.huawei.hms.support.api.iap.json;

import android.text.TextUtils;

import com.huawei.hms.common.internal.AsyncRunner;
import com.huawei.hms.common.internal.ResponseErrorCode;
import com.huawei.hms.support.api.client.Status;
import com.huawei.hms.support.api.entity.iap.ConsumePurchaseResp;
import com.huawei.hms.support.api.iap.ConsumePurchaseResult;
import com.huawei.hms.support.report.ReportUtils;
import com.huawei.hms.support.log.HMSLog;
import com.huawei.hms.utils.GsonProvider;

import com.huawei.hmf.tasks.TaskCompletionSource;

public class ConsumePurchaseTaskApiCall extends AsyncRunner<IapHmsClient, ConsumePurchaseResult> {
    public ConsumePurchaseTaskApiCall(String mUri, String mId, String apiName) {
        super(mUri, mId, apiName);
    }

    @Override
    protected void doExecute(IapHmsClient mClient, ResponseErrorCode mResponse, String responseJson, TaskCompletionSource<ConsumePurchaseResult> task) {
        if (mResponse == null) {
            task.setException(new IapApiException(new Status(1)));
            return;
        }
        // Reporting comes before the body check, so every reply that has an error-code object is
        // reported, even one that then fails on an empty body.
        ReportUtils.report(mClient.getContext(), getUri(), getTransactionId(), mResponse.getStatusCode(),mResponse.getErrorCode());
        if (TextUtils.isEmpty(responseJson)) {
            task.setException(new IapApiException(new Status(mResponse.getErrorCode(), mResponse.getErrorReason())));
            return;
        }

        if (0 == mResponse.getErrorCode()) {
            HMSLog.i("ConsumePurchaseTaskApiCall", "onResult, success");
            ConsumePurchaseResp consumePurchaseResp = new ConsumePurchaseResp();
            // GsonProvider fills the existing entity in place, and the result's return code,
            // message, purchase data and signature come from that entity rather than from the
            // reply object.
            GsonProvider.fromJson(responseJson, consumePurchaseResp);
            ConsumePurchaseResult consumePurchaseResult = new ConsumePurchaseResult();
            consumePurchaseResult.setReturnCode(consumePurchaseResp.getReturnCode());
            consumePurchaseResult.setErrMsg(consumePurchaseResp.getErrMsg());
            consumePurchaseResult.setConsumePurchaseData(consumePurchaseResp.getConsumePurchaseData());
            consumePurchaseResult.setDataSignature(consumePurchaseResp.getDataSignature());
            // The status uses the reply's status code and reason, not the parsed return code,
            // which is set separately above.
            consumePurchaseResult.setStatus(new Status(mResponse.getStatusCode(), mResponse.getErrorReason()));
            task.setResult(consumePurchaseResult);
        } else {
            HMSLog.i("ConsumePurchaseTaskApiCall", "onResult, returnCode: " + mResponse.getErrorCode());
            task.setException(new IapApiException(new Status(mResponse.getErrorCode(), mResponse.getErrorReason())));
        }
    }
}
