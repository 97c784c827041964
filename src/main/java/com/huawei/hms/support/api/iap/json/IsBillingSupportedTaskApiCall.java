/*
 * Completes the task of a billing-support check. doExecute takes the response header and JSON
 * body, reports the header codes, and then either sets an IsBillingSupportedResult or fails the
 * task with an IapApiException. Helper a builds the Status that the success path and the 60050
 * path share.
 */
package com.huawei.hms.support.api.iap.json;

import android.app.PendingIntent;
import android.text.TextUtils;

import com.huawei.hms.common.internal.ResponseErrorCode;
import com.huawei.hms.common.internal.AsyncRunner;
import com.huawei.hms.support.api.client.Status;
import com.huawei.hms.support.api.entity.iap.IsBillingSupportedResp;
import com.huawei.hms.support.api.iap.IsBillingSupportedResult;
import com.huawei.hms.support.report.ReportUtils;
import com.huawei.hms.support.log.HMSLog;
import com.huawei.hms.utils.GsonProvider;

import com.huawei.hmf.tasks.TaskCompletionSource;

public class IsBillingSupportedTaskApiCall extends AsyncRunner<IapHmsClient, IsBillingSupportedResult> {
    public IsBillingSupportedTaskApiCall(String str, String str2) {
        // The middle superclass argument is not taken from the caller; it is built by serializing
        // null, unlike SkuDetailTaskApiCall, which passes all three strings through.
        super(str, GsonProvider.toJson(null), str2);
    }

    @Override
    protected void doExecute(IapHmsClient iapHmsClient, ResponseErrorCode cellListBase, String str, TaskCompletionSource<IsBillingSupportedResult> taskCompletionSource) {
        // A missing header leaves no codes to report or read, so the task fails at once with
        // status code 1.
        if (cellListBase == null) {
            taskCompletionSource.setException(new IapApiException(new Status(1)));
            return;
        }
        // Reporting comes after the null check but before the body check, so every non-null header
        // is reported, even when the body is empty.
        ReportUtils.report(iapHmsClient.getContext(), getUri(), getTransactionId(), cellListBase.getStatusCode(), cellListBase.getErrorCode());
        if (TextUtils.isEmpty(str)) {
            taskCompletionSource.setException(new IapApiException(new Status(cellListBase.getErrorCode(), cellListBase.getErrorReason())));
            return;
        }
        IsBillingSupportedResp isBillingSupportedResp = new IsBillingSupportedResp();
        // The body is parsed before the error code is checked, because both the success branch and
        // the 60050 branch need its return code.
        GsonProvider.fromJson(str, isBillingSupportedResp);
        if (cellListBase.getErrorCode() == 0) {
            HMSLog.i("IsBillingSupportedTaskApiCall", "onResult, success");
            IsBillingSupportedResult isBillingSupportedResult = new IsBillingSupportedResult();
            isBillingSupportedResult.setReturnCode(isBillingSupportedResp.getReturnCode());
            isBillingSupportedResult.setStatus(a(cellListBase, isBillingSupportedResp));
            taskCompletionSource.setResult(isBillingSupportedResult);
        } else if (cellListBase.getErrorCode() == 60050) {
            // Only 60050 fails with a Status built by a, so the exception carries the body's
            // return code and any PendingIntent from the header. Every other error carries only
            // the header's code and reason.
            taskCompletionSource.setException(new IapApiException(a(cellListBase, isBillingSupportedResp)));
        } else {
            HMSLog.i("IsBillingSupportedTaskApiCall", "onResult, returnCode: " + cellListBase.getErrorCode());
            taskCompletionSource.setException(new IapApiException(new Status(cellListBase.getErrorCode(), cellListBase.getErrorReason())));
        }
    }

    /**
     * Builds a Status from the body's return code and an empty message. The header's parcelable is
     * attached only if it is a PendingIntent; any other type, or null, gives a null intent.
     */
    private Status a(ResponseErrorCode cellListBase, IsBillingSupportedResp isBillingSupportedResp) {
        PendingIntent pendingIntent;
        if (cellListBase.getParcelable() instanceof PendingIntent) {
            pendingIntent = (PendingIntent) cellListBase.getParcelable();
        } else {
            pendingIntent = null;
        }
        return new Status(isBillingSupportedResp.getReturnCode(), "", pendingIntent);
    }
}
