package com.huawei.hms.support.api.iap.json;

import android.app.PendingIntent;
import android.text.TextUtils;

import com.huawei.hms.common.internal.y_2;
import com.huawei.hms.common.internal.z_2;
import com.huawei.hms.support.api.client.Status;
import com.huawei.hms.support.api.entity.iap.IsBillingSupportedResp;
import com.huawei.hms.support.api.iap.IsBillingSupportedResult;
import com.huawei.hms.support.c.b_2;
import com.huawei.hms.support.log.a_2;
import com.huawei.hms.utils.e_2;

import s1.h_2;

public class IsBillingSupportedTaskApiCall extends z_2<IapHmsClient, IsBillingSupportedResult> {
    public IsBillingSupportedTaskApiCall(String str, String str2) {
        super(str, e_2.a(null), str2);
    }

    @Override
    protected void doExecute(IapHmsClient iapHmsClient, y_2 cellListBase, String str, h_2<IsBillingSupportedResult> taskCompletionSource) {
        // A missing response header fails the task with status code 1, before the context or codes
        // are read.
        if (cellListBase == null) {
            taskCompletionSource.b(new IapApiException(new Status(1)));
            return;
        }
        // Records the call's status and error codes before any branching, so failures and empty
        // replies are reported as well as successes.
        b_2.a(iapHmsClient.getContext(), getUri(), getTransactionId(), cellListBase.getStatusCode(), cellListBase.getErrorCode());
        // An empty body cannot be parsed, so the header's error code and reason become the
        // failure.
        if (TextUtils.isEmpty(str)) {
            taskCompletionSource.b(new IapApiException(new Status(cellListBase.getErrorCode(), cellListBase.getErrorReason())));
            return;
        }
        IsBillingSupportedResp isBillingSupportedResp = new IsBillingSupportedResp();
        e_2.a(str, isBillingSupportedResp);
        if (cellListBase.getErrorCode() == 0) {
            a_2.b("IsBillingSupportedTaskApiCall", "onResult, success");
            IsBillingSupportedResult isBillingSupportedResult = new IsBillingSupportedResult();
            isBillingSupportedResult.setReturnCode(isBillingSupportedResp.getReturnCode());
            isBillingSupportedResult.setStatus(a(cellListBase, isBillingSupportedResp));
            taskCompletionSource.c(isBillingSupportedResult);
        } else if (cellListBase.getErrorCode() == 60050) {
            taskCompletionSource.b(new IapApiException(a(cellListBase, isBillingSupportedResp)));
        } else {
            a_2.b("IsBillingSupportedTaskApiCall", "onResult, returnCode: " + cellListBase.getErrorCode());
            taskCompletionSource.b(new IapApiException(new Status(cellListBase.getErrorCode(), cellListBase.getErrorReason())));
        }
    }

    /**
     * Builds a Status from the body's return code with an empty message; the PendingIntent is
     * attached only when the header's parcelable actually is one, and is otherwise null.
     */
    private Status a(y_2 cellListBase, IsBillingSupportedResp isBillingSupportedResp) {
        PendingIntent pendingIntent;
        if (cellListBase.getParcelable() instanceof PendingIntent) {
            pendingIntent = (PendingIntent) cellListBase.getParcelable();
        } else {
            pendingIntent = null;
        }
        return new Status(isBillingSupportedResp.getReturnCode(), "", pendingIntent);
    }
}
