// Stand-in for Huawei HMS SafetyDetect (not served): a user-detection verdict token.
package com.huawei.hms.support.api.entity.safetydetect;

public class UserDetectResponse {
    private final String responseToken;

    public UserDetectResponse(String responseToken) {
        this.responseToken = responseToken;
    }

    public String getResponseToken() {
        return responseToken;
    }
}
