// Stand-in for the HMS Core SDK (not served): the result of an HMS Core call.
package com.huawei.hms.support.api.client;

public abstract class Result {
    private int returnCode;
    private String errMsg;
    private Status status;

    public void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
