// Stand-in for Huawei HMS SMS retriever (not served): without HMS Core it cannot start.
package com.huawei.hms.support.sms;

import android.content.Context;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;

public final class ReadSmsManager {
    private ReadSmsManager() {
    }

    public static Task<Void> start(Context context) {
        return ApiException.unavailable();
    }
}
