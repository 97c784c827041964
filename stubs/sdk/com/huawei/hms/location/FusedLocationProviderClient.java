// Stand-in for Huawei HMS location (not served): without HMS Core every request fails.
package com.huawei.hms.location;

import android.os.Looper;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;

public class FusedLocationProviderClient {
    FusedLocationProviderClient() {
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        return ApiException.unavailable();
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        return ApiException.unavailable();
    }
}
