// Stand-in for the HMS Core SDK (not served): logs to the device log.
package com.huawei.hms.maps.utils;

import android.util.Log;

public final class LogM {
    private LogM() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, boolean isFatal) {
        Log.e(tag, msg);
    }
}
