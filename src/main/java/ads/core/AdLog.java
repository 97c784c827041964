package ads.core;

import android.util.Log;

/**
 * Writes to the given logger, or to logcat when none is set.
 */
public final class AdLog {

    private AdLog() {
    }

    public static void log(AdLogger logger, String tag, String message) {
        write(logger, Log.DEBUG, tag, message);
    }

    public static void debug(AdLogger logger, String tag, String message) {
        write(logger, Log.DEBUG, tag, message);
    }

    public static void info(AdLogger logger, String tag, String message) {
        write(logger, Log.INFO, tag, message);
    }

    public static void error(AdLogger logger, String tag, String message) {
        write(logger, Log.ERROR, tag, message);
    }

    private static void write(AdLogger logger, int priority, String tag, String message) {
        if (logger != null) {
            logger.log(priority, tag, message);
        } else {
            Log.println(priority, tag, message);
        }
    }
}
