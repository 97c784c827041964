// Stand-in for the HMS Core SDK (not served): logs to the device log.
package com.huawei.hms.maps;

import android.util.Log;

public final class LogHelper {
    private LogHelper() {
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
