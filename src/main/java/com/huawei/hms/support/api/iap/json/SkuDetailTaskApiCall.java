package com.huawei.hms.support.api.iap.json;

import android.text.TextUtils;

import com.huawei.hms.common.internal.y_2;
import com.huawei.hms.common.internal.z_2;
import com.huawei.hms.support.api.client.Status;
import com.huawei.hms.support.api.entity.iap.SkuDetailResp;
import com.huawei.hms.support.api.iap.SkuDetailResult;
import com.huawei.hms.support.c.b_2;
import com.huawei.hms.support.log.a_2;
import com.huawei.hms.utils.e_2;

import s1.h_2;

public class SkuDetailTaskApiCall extends z_2<IapHmsClient, SkuDetailResult> {
    public SkuDetailTaskApiCall(String str, String str2, String str3) {
        super(str, str2, str3);
    }

    @Override
    protected void doExecute(IapHmsClient iapHmsClient, y_2 cellListBase, String str, h_2<SkuDetailResult> taskCompletionSource) {
        // A missing response header fails the task with status code 1.
        if (cellListBase == null) {
            taskCompletionSource.b(new IapApiException(new Status(1)));
            return;
        }
        b_2.a(iapHmsClient.getContext(), getUri(), getTransactionId(), cellListBase.getStatusCode(), cellListBase.getErrorCode());
        // An empty body fails with the header's code and reason, even when the error code is 0.
        if (TextUtils.isEmpty(str)) {
            taskCompletionSource.b(new IapApiException(new Status(cellListBase.getErrorCode(), cellListBase.getErrorReason())));
        } else if (cellListBase.getErrorCode() == 0) {
            a_2.b("SkuDetailTaskApiCall", "onResult, success");
            // The body is parsed only on success, so error replies never reach the JSON parser.
            SkuDetailResp skuDetailResp = new SkuDetailResp();
            e_2.a(str, skuDetailResp);
            SkuDetailResult skuDetailResult = new SkuDetailResult();
            skuDetailResult.setReturnCode(skuDetailResp.getReturnCode());
            skuDetailResult.setErrMsg(skuDetailResp.getErrMsg());
            skuDetailResult.setSkuList(skuDetailResp.getSkuList());
            // The status comes from the header's status code, not from the body's return code.
            skuDetailResult.setStatus(new Status(cellListBase.getStatusCode(), cellListBase.getErrorReason()));
            taskCompletionSource.c(skuDetailResult);
        } else {
            a_2.b("SkuDetailTaskApiCall", "onResult, returnCode: " + cellListBase.getErrorCode());
            taskCompletionSource.b(new IapApiException(new Status(cellListBase.getErrorCode(), cellListBase.getErrorReason())));
        }
    }
}
