// Stand-in for Huawei HMS SafetyDetect (not served): without HMS Core every check fails.
package com.huawei.hms.support.api.safetydetect;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.api.entity.safetydetect.UserDetectResponse;

public class SafetyDetectClient {
    SafetyDetectClient() {
    }

    public Task<UserDetectResponse> userDetection(String appId) {
        return ApiException.unavailable();
    }
}
