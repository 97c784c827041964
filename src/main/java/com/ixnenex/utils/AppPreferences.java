/*
 * Keeps the app's settings in memory as one JSONObject and saves it as JSON to data.json in a
 * preferences folder under the app's files directory, with data_backup.json as a fallback copy.
 * setKey stores a key, loads the data from disk and starts a timer. Every 500 ms the timer commits
 * the data if a put or remove has marked it dirty, and commit writes nothing until setKey has run.
 * Separately, encrypted key/value pairs go to the default SharedPreferences, and getPrefString
 * checks those before the JSON data. Read and write failures are dispatched as events through
 * Core; a code in failureCode can force them, and retryFailedOperation acts on it.
 */
package com.ixnenex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AtomicFile;
import android.util.Log;

import app.error.DebugLog;
import app.error.SecurityUtils;
import com.ixnenex.core.ContextHost;
import com.ixnenex.core.Core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

import app.json.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AppPreferences {
    private static final String TAG = "t";
    /**
     * Built eagerly when the class loads, so the constructor runs at that point and needs
     * ContextHost to already hold a context.
     */
    public static final AppPreferences instance = new AppPreferences();
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor editor;
    /**
     * Set by setKey once storage is loaded; until then commit skips writing, and initStorage
     * replaces whatever data was held before it ran.
     */
    private boolean initialized;
    /**
     * Null until initStorage or putBoolean sets an object; commit also locks on this reference
     * while it serializes and writes.
     */
    private final AtomicReference<JSONObject> data;
    /**
     * Dirty flag raised by every put, remove and clearAll, cleared at the end of each commit and
     * polled by the timer.
     */
    private final AtomicReference<Boolean> shouldCommit;
    /**
     * Set for the span of a commit; a commit that finds it true returns at once without writing.
     */
    private final AtomicReference<Boolean> isWriting;
    private File prefFile;
    private File backupFile;
    private File preferencesDir;

    /**
     * Names accepted by isFailureEvent; the same four strings are the values of failureCodes.
     */
    public static final List<String> failureEvents = Arrays.asList("fail_write", "fail_read", "fail_write_flush", "fail_read_flush");
    /**
     * Key for encrypt and decrypt, set in the constructor; when it is null both methods return
     * their input unchanged.
     */
    private String cipherKey;
    /**
     * One-slot holder for the key passed to setKey, shared across the class; encryptWithKey,
     * decryptWithKey and getKey prefer it, and clearAll resets it to null.
     */
    private static final String[] encryptionKey = new String[1];
    /**
     * Drives the periodic commits; initStorage cancels any earlier timer before starting a new
     * one, so repeated setKey calls leave only one running.
     */
    private Timer commitTimer = null;

    /**
     * Looked up in failureCodes: a code mapping to fail_read or fail_write makes readFile or
     * writeFile fail, and retryFailedOperation picks its retry from it.
     */
    public static String failureCode = null;
    public static final HashMap<String, String> failureCodes;

    static {
        HashMap<String, String> hashMap = new HashMap<>();
        failureCodes = hashMap;
        hashMap.put("0", "fail_write");
        hashMap.put("1", "fail_read");
        hashMap.put("2", "fail_write_flush");
        hashMap.put("3", "fail_read_flush");
    }

    private AppPreferences() {
        this.data = new AtomicReference<>();
        Boolean bool = Boolean.FALSE;
        this.shouldCommit = new AtomicReference<>(bool);
        this.isWriting = new AtomicReference<>(bool);
        this.initialized = false;
        // The inner decryption's result is the key for the outer one; the outcome becomes
        // cipherKey and is passed to SecureStorage, which loads its encrypted file with it.
        String decryptedString = SecurityUtils.decryptWithDefaultIv("y/qFlNW7bab3QMfre50XV1vFIKHhRnVE0PdISzE4Ghy77hwFWJvF/fY6QuDeOF1l", SecurityUtils.decryptWithDefaultIv("4n5LFBgCVos183gMTDKLLoFtzRtWm/Q+wUEtgFcGG9WfXJB+DcZPK1TyCj3uTl88", "y/qFlNW7bab3QMfre50XV1vFIKHhRnVE0PdISzE4Ghy77hwFWJvF/fY6QuDeOF1l"));
        this.cipherKey = decryptedString;
        SecureStorage.getInstance().initWithKey(this.cipherKey);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(ContextHost.INSTANCE.getContext());
        SharedPreferences.Editor edit = getSharedPreferences().edit();
        this.editor = edit;
        edit.apply();
    }

    /**
     * Sizes the buffer from file.length(), so a 120-byte file gets a 120-byte buffer, and fills it
     * with one read call. The bytes are decoded with the default charset.
     */
    private String readFile(File file) {
        byte[] bArr = new byte[(int) file.length()];
        String str = null;
        try {
            String str2 = failureCode;
            // The forced failure is checked before opening. Unlike writeFile, this method does not
            // clear failureCode, so the code stays set until initStorage resets it.
            if (str2 != null && "fail_read".equals(failureCodes.get(str2))) {
                throw new IOException();
            }
            FileInputStream fileInputStream = new FileInputStream(file);
            try {
                fileInputStream.read(bArr);
            } catch (IOException e) {
                DebugLog.logError(e);
                Logger.logError(TAG, "unable to read file =/n" + fileInputStream);
                Core.INSTANCE.dispatchEvent("fail_read", e.getMessage());
            } finally {
                fileInputStream.close();
            }
            // Reached even when the read above threw, so the string is built from whatever the
            // buffer holds; only a failure to open or close, or a forced fail_read, returns null.
            str = new String(bArr);
        } catch (IOException e2) {
            DebugLog.logError(e2);
            Logger.logError(TAG, "unable to read =/n" + ((String) null));
            Core.INSTANCE.dispatchEvent("fail_read", e2.getMessage());
        }
        return str;
    }

    /**
     * AtomicFile replaces the content as a whole, so a failed write leaves the last completed
     * version in place.
     */
    private synchronized void writeFile(File file, String str, boolean z) {
        if (file == null) {
            return;
        }
        // Copies the current data.json to data_backup.json before overwriting, so initStorage can
        // fall back to it if the new file is unreadable.
        if (file.exists()) {
            MediaFileHelper.copyFile(this.prefFile, this.backupFile);
        }
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream fileOutputStream = null;
        try {
            try {
                String str2 = failureCode;
                // A code mapped to fail_write makes exactly one call fail: the code is cleared
                // before the exception is thrown, so the next commit writes normally.
                if (str2 == null || !"fail_write".equals(failureCodes.get(str2))) {
                    fileOutputStream = atomicFile.startWrite();
                    fileOutputStream.write(str.getBytes());
                    atomicFile.finishWrite(fileOutputStream);
                } else {
                    failureCode = null;
                    throw new IOException();
                }
            } catch (IOException e) {
                DebugLog.logError(e);
                String message = e.getMessage();
                // Discards the partial output, sets a fail_write flag in SecureStorage's DataStore
                // and dispatches the event; the exception does not propagate to commit.
                atomicFile.failWrite(fileOutputStream);
                SecureStorage.getInstance().setPreference("fail_write", "");
                Core.INSTANCE.dispatchEvent("fail_write", message);
                Logger.logError(TAG, "fail write in file!!");
            }
            // Flush or close errors report fail_write_flush, here and on the path for other
            // exceptions below.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (IOException e3) {
                    DebugLog.logError(e3);
                    e3.getMessage();
                    Core.INSTANCE.dispatchEvent("fail_write_flush", "");
                    SecureStorage.getInstance().setPreference("fail_write_flush", "");
                }
            }
        } catch (Throwable th) {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (IOException e4) {
                    DebugLog.logError(e4);
                    e4.getMessage();
                    Core.INSTANCE.dispatchEvent("fail_write_flush", "");
                    SecureStorage.getInstance().setPreference("fail_write_flush", "");
                }
            }
            throw th;
        }
    }

    /**
     * Only raises the flag; the timer started in initStorage performs the write within about 500
     * ms.
     */
    private synchronized void markDirty() {
        this.shouldCommit.set(Boolean.TRUE);
    }

    /**
     * Loads data.json, or data_backup.json when the main file is missing, unreadable, empty or not
     * valid JSON; if neither yields JSON, data stays an empty object.
     */
    private void initStorage() {
        Logger.logError(TAG, "initPrefile");
        Context context = ContextHost.INSTANCE.getContext();
        File file = new File(context.getFilesDir(), "preferences");
        this.preferencesDir = file;
        if (!file.exists()) {
            Logger.logError(TAG, "initDBFile: result=" + this.preferencesDir.mkdir());
        } else {
            Logger.debug("locked_call", "mPrefDirectory does not exist!");
        }
        // The file paths are fixed on the first call, and later calls reuse them.
        if (this.prefFile == null) {
            File file2 = this.preferencesDir;
            if (file2 != null) {
                this.prefFile = new File(file2.getAbsolutePath() + File.separator + "data.json");
                this.backupFile = new File(this.preferencesDir.getAbsolutePath() + File.separator + "data_backup.json");
                Logger.logError(TAG, "mPrefFile: instance creation!");
                Logger.debug("locked_call", "instance creation data.json");
            }
        }
        // Reset first, so earlier in-memory data is dropped even when no file can be read.
        this.data.set(new JSONObject());
        File file3 = this.prefFile;
        // Falls back to the backup directly when data.json does not exist.
        if (!file3.exists()) {
            file3 = this.backupFile;
        }
        if (file3.exists()) {
            String str = null;
            try {
                str = readFile(file3);
            } catch (Exception e) {
                DebugLog.logError(e);
            }
            boolean z = true;
            if (str != null && !str.isEmpty()) {
                try {
                    this.data.set(new JSONObject(str));
                    z = false;
                } catch (JSONException e2) {
                    DebugLog.logError(e2);
                    Logger.logError(TAG, "data is not json");
                }
            }
            // z is still true when the chosen file gave null, empty or malformed text, for example
            // "{bad"; the backup is then tried unless it was the file just read.
            if (z) {
                File file4 = this.backupFile;
                if (file3 != file4 && file4.exists()) {
                    String readFile = readFile(this.backupFile);
                    if (readFile != null && !readFile.isEmpty()) {
                        try {
                            this.data.set(new JSONObject(readFile));
                        } catch (Exception e3) {
                            DebugLog.logError(e3);
                        }
                    }
                }
            }
        } else {
            Logger.logError(TAG, "-->mPref does not exist!!!");
        }
        // Clears any forced failure code so later reads and writes run normally.
        failureCode = null;
        // Runs after the load because SecureStorage copies credentials out of the data just read.
        SecureStorage.getInstance().migrateFromLegacy();
        Timer timer = this.commitTimer;
        if (timer != null) {
            timer.cancel();
            this.commitTimer = null;
        }
        Timer timer2 = new Timer();
        this.commitTimer = timer2;
        // Runs on the timer's own background thread, starting at once and repeating every 500 ms,
        // and commits only when the dirty flag is set.
        timer2.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (((Boolean) AppPreferences.this.shouldCommit.get()).booleanValue()) {
                    AppPreferences.this.commit();
                }
            }
        }, 0L, 500L);
    }

    /**
     * last_packet_loss holds a JSON object stored as a string. Removing "a" from {"a":1,"b":2}
     * writes back {"b":2}, and a missing, empty or unparsable entry is left alone.
     */
    public void removeFromLastPacketLoss(String str) {
        JSONObject parseObject;
        String jsonString = getJsonString("last_packet_loss");
        if (jsonString != null && !jsonString.isEmpty() && (parseObject = JsonUtils.parseObject(jsonString)) != null) {
            parseObject.remove(str);
            instance.putString("last_packet_loss", parseObject.toString());
        }
    }

    /**
     * Marks the data dirty even when there is no data object to remove from.
     */
    public void removeKey(String str) {
        AtomicReference<JSONObject> atomicReference = this.data;
        if (!(atomicReference == null || atomicReference.get() == null)) {
            this.data.get().remove(str);
        }
        markDirty();
    }

    /**
     * Must run before any commit can write. Each call reloads storage from disk, which discards
     * unsaved changes in memory, and restarts the timer.
     */
    public void setKey(String str) {
        String[] strArr = encryptionKey;
        strArr[0] = str;
        initStorage();
        this.initialized = true;
    }

    /**
     * Encrypts both the key and the value with cipherKey; getPrefString finds the entry by
     * encrypting the plain key the same way. This writes to SharedPreferences at once, not to
     * data.json.
     */
    public void putEncryptedString(String str, String str2) {
        String encrypt = encrypt(str);
        String encrypt2 = encrypt(str2);
        this.editor.putString(encrypt, encrypt2);
        this.editor.commit();
    }

    /**
     * Unlike the other put methods, this creates the data object when none exists yet.
     */
    public void putBoolean(String str, boolean z) {
        AtomicReference<JSONObject> atomicReference = this.data;
        JSONObject jSONObject = atomicReference.get();
        if (jSONObject == null) {
            jSONObject = new JSONObject();
            atomicReference.set(jSONObject);
        }
        JsonUtils.putBoolean(jSONObject, str, z);
        markDirty();
    }

    /**
     * Passes the current data object to JsonUtils as it is, so it is null if neither initStorage
     * nor putBoolean has set one.
     */
    public void putInt(String str, int i) {
        JsonUtils.putInt(this.data.get(), str, i);
        markDirty();
    }

    public void putLong(String str, long j) {
        JsonUtils.putLong(this.data.get(), str, j);
        markDirty();
    }

    public void putString(String str, String str2) {
        JsonUtils.putString(this.data.get(), str, str2);
        markDirty();
    }

    /**
     * Read codes reload storage and write codes commit at once; for example, code "2" maps to
     * fail_write_flush and triggers commit.
     */
    public void retryFailedOperation() {
        String str = failureCode;
        if (str != null) {
            String str2 = failureCodes.get(str);
            switch (str2) {
                case "fail_read_flush":
                case "fail_read":
                    initStorage();
                    break;
                case "fail_write":
                case "fail_write_flush":
                    commit();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Deletes every file in the preferences folder, including SecureStorage's storage.txt, then
     * the folder itself. It empties the in-memory data and logs out SecureStorage, and markDirty
     * queues an empty object for the next timer commit.
     */
    public void clearAll() {
        Logger.logError(TAG, "Inside clearAllPreference!");
        this.preferencesDir = new File(ContextHost.INSTANCE.getContext().getFilesDir(), "preferences");
        if (this.preferencesDir.exists()) {
            if (this.preferencesDir.isDirectory()) {
                File[] files = this.preferencesDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        Logger.debug("AHA", "Preference data deleted=" + file.delete());
                    }
                }
            }
            Logger.debug("AHA", "Preference deleted=" + this.preferencesDir.delete());
        }
        this.data.set(new JSONObject());
        SecureStorage.getInstance().logout();
        markDirty();
        Logger.debug(TAG, "Inside clearAllPreference!");
        encryptionKey[0] = null;
    }

    /**
     * Skipped while another commit is writing and before setKey has run; otherwise it serializes
     * the whole data object into data.json.
     */
    public synchronized void commit() {
        if (this.isWriting.get().booleanValue()) {
            Logger.logError("vns_pref", "Still Writing!!");
            return;
        }
        boolean z = this.initialized;
        if (!z) {
            Logger.logError(TAG, "Reading Storage File in progress!!!");
        } else if (z) {
            if (this.data.get() == null) {
                this.data.set(new JSONObject());
            }
            this.isWriting.set(Boolean.TRUE);
            try {
                // Serializes and writes while holding the monitor of the data reference.
                synchronized (this.data) {
                    JSONObject jSONObject = null;
                    try {
                        jSONObject = this.data.get();
                    } catch (Exception e) {
                        Log.d("vns_pref", "mPref.get exception");
                        e.printStackTrace();
                    }
                    if (jSONObject != null) {
                        try {
                            writeFile(this.prefFile, jSONObject.toString(), false);
                        } catch (Exception e2) {
                            DebugLog.logError(e2);
                            Core.INSTANCE.dispatchEvent("fail_write");
                        }
                    }
                    // Cleared even when the write failed, so after a failure only a new change or
                    // retryFailedOperation starts another write.
                    try {
                        this.shouldCommit.set(Boolean.FALSE);
                    } catch (Exception e3) {
                        Log.d("vns_pref", "mShouldCommit.set exception");
                        e3.printStackTrace();
                    }
                }
            } catch (Exception e4) {
                DebugLog.logError(e4);
                Log.d("vns_pref", "Exception exception");
                Logger.logError(TAG, "error in commitNow!");
            }
            // Outside the try, so a caught exception cannot leave isWriting stuck at true and
            // block later commits.
            this.isWriting.set(Boolean.FALSE);
        }
    }

    /**
     * Uses the setKey key when one is set and otherwise falls back to decrypt with cipherKey.
     */
    public String decryptWithKey(String str) {
        String[] strArr = encryptionKey;
        if (strArr[0] != null) {
            return SecurityUtils.decryptWithDefaultIv(str, strArr[0]);
        }
        return decrypt(str);
    }

    public String decrypt(String str) {
        if (this.cipherKey == null) {
            return str;
        }
        return SecurityUtils.decryptWithDefaultIv(str, this.cipherKey);
    }

    /**
     * Mirrors decryptWithKey: without a setKey key it logs a warning and encrypts with cipherKey
     * instead.
     */
    public String encryptWithKey(String str) {
        String[] strArr = encryptionKey;
        if (strArr == null || strArr[0] == null) {
            Logger.logError(TAG, "ATTENTION! null key, ceci va causer des problemes!");
            return encrypt(str);
        }
        return SecurityUtils.encryptWithDefaultIv(str, strArr[0]);
    }

    /**
     * With no cipherKey the value passes through unchanged, just as in decrypt.
     */
    public String encrypt(String str) {
        if (this.cipherKey == null) {
            return str;
        }
        return SecurityUtils.encryptWithDefaultIv(str, this.cipherKey);
    }

    /**
     * Looks up the encrypted key in SharedPreferences and decrypts the stored value. When nothing
     * is stored or it decrypts to null or empty, it returns the JSON entry, which is "" if absent.
     */
    public String getPrefString(String str) {
        String stored = this.prefs.getString(encrypt(str), "");
        String value = stored.isEmpty() ? null : decrypt(stored);
        return value == null || value.isEmpty() ? getJsonString(str) : value;
    }

    /**
     * Returns null when the entry is absent or empty; otherwise returns JsonUtils.parseObject's
     * result for the stored text.
     */
    public JSONObject getBlockedContacts() {
        String jsonString = getJsonString("BLOCKED_ME_CONTACTS");
        if (jsonString == null || jsonString.isEmpty()) {
            return null;
        }
        return JsonUtils.parseObject(jsonString);
    }

    /**
     * Returns the default only when there is no data or the key is missing; a key that is present
     * is read through JsonUtils.
     */
    public boolean getBoolean(String str, boolean z) {
        JSONObject jSONObject = this.data.get();
        return (jSONObject == null || !jSONObject.has(str)) ? z : JsonUtils.getBoolean(jSONObject, str);
    }

    /**
     * Prefers the setKey key and otherwise derives the same value the constructor assigns to
     * cipherKey.
     */
    public String getKey() {
        String[] strArr = encryptionKey;
        if (strArr[0] != null) {
            return strArr[0];
        }
        return SecurityUtils.decryptWithDefaultIv("y/qFlNW7bab3QMfre50XV1vFIKHhRnVE0PdISzE4Ghy77hwFWJvF/fY6QuDeOF1l", SecurityUtils.decryptWithDefaultIv("4n5LFBgCVos183gMTDKLLoFtzRtWm/Q+wUEtgFcGG9WfXJB+DcZPK1TyCj3uTl88", "y/qFlNW7bab3QMfre50XV1vFIKHhRnVE0PdISzE4Ghy77hwFWJvF/fY6QuDeOF1l"));
    }

    /**
     * Returns "" rather than null for missing data or a missing key; callers such as getPrefString
     * and migrateFromLegacy test the result with isEmpty.
     */
    public String getJsonString(String str) {
        JSONObject jSONObject = this.data.get();
        return (jSONObject == null || !jSONObject.has(str)) ? "" : JsonUtils.getString(this.data.get(), str);
    }

    public static boolean isFailureEvent(String str) {
        return str != null && failureEvents.contains(str);
    }

    /**
     * Goes through the singleton field, which is this same object because the constructor is
     * private.
     */
    public void setCallMyChannels(boolean z) {
        instance.putBoolean("CALL_MY_CHANNELS", z);
    }

    public void setForceSyncRequest(boolean z) {
        instance.putBoolean("FORCE_SYNC_REQUEST", z);
    }

    public boolean isCallMyChannels() {
        return getJsonBoolean("CALL_MY_CHANNELS");
    }

    public boolean isStatsEnabled() {
        return instance.getJsonBoolean("enable_stats");
    }

    public void setStatsEnabled(boolean z) {
        putBoolean("enable_stats", z);
    }

    public boolean isForceSyncRequest() {
        return getJsonBoolean("FORCE_SYNC_REQUEST");
    }

    /**
     * Unlike getBoolean, takes no default and leaves missing keys and null data to JsonUtils.
     */
    public boolean getJsonBoolean(String str) {
        return JsonUtils.getBoolean(this.data.get(), str);
    }

    public int getJsonInt(String str) {
        return JsonUtils.getInt(this.data.get(), str);
    }

    public long getJsonLong(String str) {
        return JsonUtils.getLong(this.data.get(), str);
    }

    public SharedPreferences getSharedPreferences() {
        return this.prefs;
    }

    /**
     * Gives the same result as getOwnJid, since both read the JID from Core.
     */
    public String getJid() {
        return getJidFor(null);
    }

    public String getUsername() {
        return Core.INSTANCE.getUsername();
    }

    /**
     * Returns the current user JID.
     */
    public String getJidFor(String str) {
        return Core.INSTANCE.getJID();
    }

    public String getOwnJid() {
        return Core.INSTANCE.getJID();
    }
}
