/*
 * Completes a buy-intent task from an IPC reply. A missing error-code object fails with status 1;
 * otherwise the call is reported, and an empty JSON body fails with the reply's code and reason. A
 * non-empty body is parsed before any branching, so error codes 60050 and 60055 can build their
 * failure status from the parsed entity plus any pending intent in the reply, through toStatus.
 * Code 0 yields a result filled from the entity, and every other code fails with the reply's own
 * code and reason.
 */
package com.huawei.hms.support.api.iap.json;

import android.app.PendingIntent;
import android.text.TextUtils;

import com.huawei.hms.common.internal.AsyncRunner;
import com.huawei.hms.common.internal.ResponseErrorCode;
import com.huawei.hms.support.api.client.Status;
import com.huawei.hms.support.api.entity.iap.BuyIntentResp;
import com.huawei.hms.support.api.iap.GetBuyIntentResult;
import com.huawei.hms.support.report.ReportUtils;
import com.huawei.hms.support.log.HMSLog;
import com.huawei.hms.utils.GsonProvider;

import com.huawei.hmf.tasks.TaskCompletionSource;

public class GetBuyIntentTaskApiCall extends AsyncRunner<IapHmsClient, GetBuyIntentResult> {
    public GetBuyIntentTaskApiCall(String mUri, String mId, String apiName) {
        super(mUri, mId, apiName);
    }

    @Override
    protected void doExecute(IapHmsClient mClient, ResponseErrorCode mResponse, String responseJson, TaskCompletionSource<GetBuyIntentResult> jidUtils) {
        if (mResponse == null) {
            jidUtils.setException(new IapApiException(new Status(1)));
            return;
        }
        ReportUtils.report(mClient.getContext(), getUri(), getTransactionId(), mResponse.getStatusCode(),mResponse.getErrorCode());
        if (TextUtils.isEmpty(responseJson)) {
            jidUtils.setException(new IapApiException(new Status(mResponse.getErrorCode(), mResponse.getErrorReason())));
            return;
        }
        // Parsing sits before the branch because both the success path and the 60050/60055 path
        // read this entity.
        BuyIntentResp buyIntentResp1 = new BuyIntentResp();
        GsonProvider.fromJson(responseJson, buyIntentResp1);

        if (0 == mResponse.getErrorCode()) {
            HMSLog.i("GetBuyIntentTaskApiCall", "onResult, success");
            GetBuyIntentResult getBuyIntentResult = new GetBuyIntentResult();
            getBuyIntentResult.setReturnCode(buyIntentResp1.getReturnCode());
            getBuyIntentResult.setErrMsg(buyIntentResp1.getErrMsg());
            getBuyIntentResult.setPaymentData(buyIntentResp1.getPaymentData());
            getBuyIntentResult.setPaymentSignature(buyIntentResp1.getPaymentSignature());
            getBuyIntentResult.setStatus(toStatus(mResponse, buyIntentResp1));
            jidUtils.setResult(getBuyIntentResult);
        } else if (60050 == mResponse.getErrorCode() || 60055 == mResponse.getErrorCode()) {
            HMSLog.i("GetBuyIntentTaskApiCall", "onResult, returnCode: " + mResponse.getErrorCode());
            jidUtils.setException(new IapApiException(toStatus(mResponse, buyIntentResp1)));
        } else {
            HMSLog.i("GetBuyIntentTaskApiCall", "onResult, returnCode: " + mResponse.getErrorCode());
            jidUtils.setException(new IapApiException(new Status(mResponse.getErrorCode(), mResponse.getErrorReason())));
        }
    }

    /**
     * Builds a status from the parsed return code and message, attaching the reply's parcelable
     * only when it is a PendingIntent and null otherwise; the success path also uses it as the
     * result's status.
     */
    private Status toStatus(ResponseErrorCode responseCellList, BuyIntentResp buyIntentResp) {
        PendingIntent pendingIntent = null;
        if (responseCellList.getParcelable() instanceof PendingIntent) {
            pendingIntent = (PendingIntent) responseCellList.getParcelable();
        }
        return new Status(buyIntentResp.getReturnCode(), buyIntentResp.getErrMsg(), pendingIntent);
    }
}
