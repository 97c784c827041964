/*
 * Static wrapper over android.util.Log that, while enabled, also appends each logged message to an
 * in-memory JSON journal grouped by level letter and tag. The journal is public and only grows
 * here. Stack traces from the two exception methods reach Log even when logging is disabled.
 */
package com.ixnenex.utils;

import android.text.TextUtils;
import android.util.Log;

import java.util.Date;

import app.json.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class Logger {
    /**
     * Off by default; gates every method except the stack-trace dumps.
     */
    private static boolean enabled;

    public static JSONObject journal;

    /**
     * Builds journal as {level: {tag: [messages]}}; for example debug("Net","up") then
     * debug("Net","down") gives {"d":{"Net":["up","down"]}}. Synchronized because it reads,
     * changes and writes back the shared journal; empty tags or messages are dropped.
     */
    private synchronized static void record(String pattern, String tag, String message) {

        if (tag == null || tag.isEmpty() || message == null || message.isEmpty()) {
            return;
        }

        JSONObject obj = journal;

        if (journal == null) {
            obj = new JSONObject();
            journal = obj;
        }

        JSONObject json = obj.optJSONObject(pattern);
        if (json == null) {
            json = new JSONObject();
        }

        JSONArray array = json.optJSONArray(tag);
        if (array == null) {
            array = new JSONArray();
        }

        array.put(message);
        // Writing back matters for newly created objects; existing ones are stored again as the
        // same instances.
        JsonUtils.putArray(json, tag, array);
        JsonUtils.putObject(obj, pattern, json);
    }

    public static void debug(String tag, String message) {
        if (!enabled || message == null) {
            return;
        }

        Log.d(tag, message);


        record("d", tag, message);
    }

    public static void logError(String tag, String message) {
        if (!enabled || message == null) {
            return;
        }


        Log.e(tag, message);
        record("e", tag, message);
    }

    public static void logException(String tag, Throwable ex) {
        // Runs whether or not logging is enabled, so exception traces always reach logcat.
        Log.e("error::", TextUtils.join("\r\n", ex.getStackTrace()));

        if (enabled) {
            Log.e(tag, "ERROR" + ex.getMessage());
            // A null exception message is dropped by record.
            record("e", tag, ex.getMessage());
        }

    }

    public static void logStackTrace(Throwable ex) {
        Log.e("error::", TextUtils.join("\r\n", ex.getStackTrace()));

        if (enabled) {
            String errorMessage = ex.getMessage() == null ? "Error" : ex.getMessage();
            Log.e("ERROR:", errorMessage);
            record("e", "error::", errorMessage);
        }

    }

    public static void info(String tag, String message) {
        if (!enabled || message == null) {
            return;
        }

        Log.i(tag, message);
        record("i", tag, message);
    }

    public static void verbose(String tag, String message) {
        if (!enabled || message == null) {
            return;
        }

        Log.v(tag, message);
        record("v", tag, message);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static Date toDate(Date xmppDateFormatter, String lastSeen) {
        return null;
    }

    public enum DibuggingLogType {
        CALL,
        OTHER
    }
}
