/*
 * Writes log messages to the Android log and keeps a copy of each in an in-memory JSON buffer,
 * both only while the enabled flag is set. The buffer groups messages under a one-letter level key
 * and then by tag, and each tag holds an array of its messages in arrival order.
 */
package app.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import app.json.JsonUtils;

public class Logger2 {
    /**
     * Computed once, when the class loads, from the external storage path.
     */
    public static final String crashDirectory = Environment.getExternalStorageDirectory().
            getPath() + File.separator + "vcall" + File.separator + "CRASH" + File.separator;
    /**
     * Off by default, so nothing is logged or recorded until setEnabled(true) is called.
     */
    public static boolean enabled = false;
    private static JSONObject buffer;

    public static void setEnabled(boolean enabled) {
        Logger2.enabled = enabled;
    }

    public static void info(String tag, String message) {
        if (enabled && message != null) {
            Log.i(tag, message);
            record(LogLevel.INFO, tag, message);
        }
    }

    public static void warn(String tag, String message) {
        if (enabled && message != null) {
            Log.w(tag, message);
            record(LogLevel.WARN, tag, message);
        }
    }

    public static void error(String tag, String message) {
        errorWithThrowable(tag, message, null);
    }

    public static void errorWithThrowable(String tag, String message, Throwable throwable) {
        if (enabled && message != null) {
            // The throwable goes only to the Android log; the buffer records just the message.
            String logMsg = message;
            if (throwable != null)
                Log.e(tag, logMsg, throwable);
            else
                Log.e(tag, logMsg);
            record(LogLevel.ERROR, tag, message);
        }
    }

    public static void debug(String tag, String message) {
        if (enabled && message != null) {
            Log.d(tag, message);
            record(LogLevel.DEBUG, tag, message);
        }
    }

    private enum LogLevel {VERBOSE, DEBUG, INFO, WARN, ERROR}


    /**
     * Returns the live buffer, not a copy, and null until the first message is recorded.
     */
    public static JSONObject getBuffer() {
        return buffer;
    }

    /**
     * Synchronized so that concurrent calls do not lose entries while the nested objects are read
     * and rewritten. A null or empty tag, or an empty message, is printed by the caller but not
     * recorded here. For example, info("Net","a") followed by info("Net","b") leaves
     * {"i":{"Net":["a","b"]}}.
     */
    private static synchronized void record(LogLevel level, String tag, String message) {
        if (tag != null && !tag.isEmpty() && message != null && !message.isEmpty()) {
            final String iTag = "i", vTag = "v", dTag = "d", eTag = "e";
            if (buffer == null)
                buffer = new JSONObject();
            String levelTag = dTag;
            if (level != null)
                switch (level) {
                    case VERBOSE:
                        levelTag = vTag;
                        break;
                    case INFO:
                        levelTag = iTag;
                        break;
                    // WARN keeps the default "d", so warnings are stored together with debug
                    // messages.
                    case WARN:
                        break;
                    case ERROR:
                        levelTag = eTag;
                        break;
                    default:
                        levelTag = dTag;
                }
            JSONObject levels = buffer.optJSONObject(levelTag);
            if (levels == null)
                levels = new JSONObject();
            JSONArray arr = levels.optJSONArray(tag);
            if (arr == null)
                arr = new JSONArray();
            arr.put(message);
            // The array and level object are put back every time, because newly created ones are
            // not yet attached to their parents.
            JsonUtils.putObject(levels, tag, arr);
            JsonUtils.putJsonObject(buffer, levelTag, levels);
        }
    }

    /**
     * Returns null and records nothing, whatever arguments it is given.
     */
    public static Date logTiming(Date date, String message) {
        return null;
    }
}
