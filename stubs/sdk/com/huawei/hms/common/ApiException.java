// Stand-in for Huawei HMS (not served): the failure of an HMS call; a device without HMS Core gets SERVICE_MISSING.
package com.huawei.hms.common;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.support.api.client.Status;

public class ApiException extends Exception {
    public static final int SERVICE_MISSING = 1;

    protected final Status mStatus;

    public ApiException(Status status) {
        super(status.getStatusCode() + ": " + (status.getStatusMessage() == null ? "" : status.getStatusMessage()));
        mStatus = status;
    }

    public int getStatusCode() {
        return mStatus.getStatusCode();
    }

    public Status getStatus() {
        return mStatus;
    }

    public static <T> Task<T> unavailable() {
        return Tasks.fromException(new ApiException(new Status(SERVICE_MISSING, "HMS Core is not available on this device")));
    }
}
