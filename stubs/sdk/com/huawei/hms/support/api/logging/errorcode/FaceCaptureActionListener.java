// Stand-in for the HMS Core SDK (not served): the message of an HMS Core error code.
package com.huawei.hms.support.api.logging.errorcode;

public final class FaceCaptureActionListener {
    private FaceCaptureActionListener() {
    }

    public static String getErrorMessage(int code) {
        return "HMS Core error " + code;
    }
}
