// Stand-in for the HMS Core SDK (not served): the header of an HMS Core reply.
package com.huawei.hms.common.internal;

import android.os.Parcelable;

public interface ResponseErrorCode {
    int getStatusCode();

    int getErrorCode();

    String getErrorReason();

    Parcelable getParcelable();
}
