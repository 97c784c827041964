/*
 * Keeps call-log entries in a JSONArray, loaded from Core's call-log file on the first append and
 * rewritten in full after each append. writeToFile overwrites or appends text to a file and logs
 * I/O errors instead of throwing them.
 */
package com.ixnenex.utils;

import app.error.DebugLog;
import app.json.JsonUtils;
import com.ixnenex.core.Core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persists call history to local storage.
 */
public class CallLogStore {
    private static final CallLogStore instance = new CallLogStore();

    /**
     * Null until the first append or save; save starts an empty array if needed.
     */
    private JSONArray logEntries;

    private void save() {
        if (this.logEntries == null) {
            this.logEntries = new JSONArray();
        }
        writeFile(Core.INSTANCE.getCallLogsFile(), this.logEntries.toString());
    }

    /**
     * The first call loads existing entries so the rewrite keeps earlier history.
     */
    public void append(JSONObject entry) {
        if (this.logEntries == null) {
            this.logEntries = load();
        }
        this.logEntries.put(entry);
        save();
    }

    private CallLogStore() {
    }

    /**
     * A missing or unparsable file gives an empty array, so history starts fresh.
     */
    private static JSONArray load() {
        JSONArray entries = JsonUtils.parseJsonArray(MediaFileHelper.readFileToString(Core.INSTANCE.getCallLogsFile()));
        return entries != null ? entries : new JSONArray();
    }

    public static CallLogStore getInstance() {
        return instance;
    }

    /**
     * append true adds to the end of the file and false replaces its content; a null file is
     * skipped.
     */
    public static void writeToFile(File file, String content, boolean append) {
        if (file == null) {
            return;
        }
        file.exists();
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(file, append);
            stream.write(content.getBytes());
        } catch (IOException e) {
            DebugLog.logError(e);
        } finally {
            if (stream != null) {
                try {
                    stream.flush();
                    stream.close();
                } catch (IOException e) {
                    DebugLog.logError(e);
                }
            }
        }
    }

    public static void writeFile(File file, String content) {
        writeToFile(file, content, false);
    }

}
