package app.util;

import android.util.Log;

import java.util.Date;

/**
 * The app's log: tagged messages go through Logger2; untagged ones, from the document reader,
 * go to logcat while enabled is set.
 */
public class AppLogger {
    private static final String TAG = "AppLogger";

    public static boolean enabled = false;

    public static final Channel logger = new Channel();
    public static final Channel log = logger;

    public static class Channel {
        public void debug(String message) {
            AppLogger.debug(message);
        }

        public void error(String message) {
            AppLogger.error(message);
        }

        public void write(String message) {
            AppLogger.debug(message);
        }
    }

    public static void debug(String tag, String message) {
        Logger2.debug(tag, message);
    }

    public static void info(String tag, String message) {
        Logger2.info(tag, message);
    }

    public static void error(String tag, String message) {
        Logger2.error(tag, message);
    }

    public static void log(String tag, String message) {
        Logger2.debug(tag, message);
    }

    public static Date logTiming(Date date, String message) {
        return Logger2.logTiming(date, message);
    }

    public static void debug(String message) {
        if (enabled && message != null) {
            Log.d(TAG, message);
        }
    }

    public static void error(String message) {
        if (enabled && message != null) {
            Log.e(TAG, message);
        }
    }
}
