/*
 * Lazily creates one shared adaptor and uses it to settle a task from a service error code. Code 0
 * sets the given success value, and any other code sets an ApiException carrying the code and
 * reason.
 */
package com.huawei.hms.support.api.logging.errorcode;

import com.huawei.hms.common.ApiException;
import com.huawei.hms.common.internal.ResponseErrorCode;
import com.huawei.hms.support.api.client.Status;
import com.huawei.hms.support.log.HMSLog;

import com.huawei.hmf.tasks.TaskCompletionSource;

public class ErrorCodeAdaptor<TResult> {

    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built object
     * to other threads.
     */
    private static volatile ErrorCodeAdaptor instance = null;
    private static final byte[] lock = new byte[0];

    public static ErrorCodeAdaptor getInstance(){
        if(instance == null){
            synchronized (lock){
                if(instance == null) instance = new ErrorCodeAdaptor();
            }
        }

        return instance;
    }

    // error codes 10000..10099 are all reported as 10000
    public void setTaskResult(TaskCompletionSource<TResult> jidUtils, ResponseErrorCode infoCode, TResult successCodeInfo) throws Exception{
        // A null task or error-code object is thrown to the caller as status 10000 instead of
        // being set on a task.
        if(jidUtils == null || infoCode == null) {
            throw new ApiException(new Status(10000, FaceCaptureActionListener.getErrorMessage(10000)));
        }

        int errorCode = infoCode.getErrorCode();
        String errorReason = infoCode.getErrorReason();
        HMSLog.i("ServiceErrorCodeAdaptor", "set task by error code:" + infoCode.getErrorCode() + ",reason:" + infoCode.getErrorReason());
        // For example, 10042 becomes 10000 with the message for 10000, while 10100 passes through
        // unchanged.
        if(infoCode.getErrorCode() >= 10000 && infoCode.getErrorCode() <= 10099) {
            errorCode = 10000;
            errorReason = FaceCaptureActionListener.getErrorMessage(10000);
        }

        if(errorCode == 0) jidUtils.setResult(successCodeInfo);
        else jidUtils.setException(new ApiException(new Status(errorCode, errorReason)));
    }
}
