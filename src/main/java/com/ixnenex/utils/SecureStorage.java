/*
 * Keeps credentials such as the JWT, username and MSIDN in one JSONObject, encrypted as a whole
 * and stored as storage.txt beside AppPreferences' data.json. initWithKey must run first: it sets
 * the key and decrypts the file. If decryption or parsing fails, getValue returns null from then
 * on. putValue rewrites the whole file on each call, while putValueOptionalSave can defer the
 * write until persist. String flags, such as AppPreferences' failure markers, go to a DataStore
 * named "sets" through updateDataAsync, whose result is not waited on.
 */
package com.ixnenex.utils;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Pair;

import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.preferences.core.PreferencesKeys;
import androidx.datastore.preferences.rxjava3.RxPreferenceDataStoreBuilder;
import androidx.datastore.rxjava3.RxDataStore;

import app.callback.CompletionCallback;
import app.error.DebugLog;
import app.error.SecurityUtils;
import com.ixnenex.core.ContextHost;
import com.ixnenex.core.Core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.json.JsonUtils;

import org.json.JSONObject;

import io.reactivex.rxjava3.core.Single;

/**
 * Credential storage kept in an encrypted file, with flags kept in an AndroidX preferences DataStore.
 */
public class SecureStorage {
    private static final String TAG = "y";
    /**
     * Created on the first getInstance call, which AppPreferences' constructor makes.
     */
    private static SecureStorage instance;

    private JSONObject data;
    /**
     * True when storage.txt could not be decrypted or parsed; getValueWithCallback then returns
     * null and reports error -1980.
     */
    private boolean decryptFailed;
    private boolean loggedIn;
    /**
     * Null until initWithKey, and persist and putValue encrypt with whatever it holds.
     */
    private String encryptionKey;
    private File storageFile;
    private File prefsDir;
    private RxDataStore<Preferences> dataStore;

    /**
     * Each transform copies the current preferences into a mutable set, applies one change to a
     * string key built from the name, and returns it for DataStore to store.
     */
    private static Single clearPreferencesTransform(Preferences preferences) throws Throwable {
        MutablePreferences preferencesMutable = preferences.toMutablePreferences();
        preferencesMutable.clear();
        return Single.just(preferencesMutable);
    }

    private static Single removePreferenceTransform(String name, Preferences preferences) throws Throwable {
        MutablePreferences preferencesMutable = preferences.toMutablePreferences();
        preferencesMutable.remove(PreferencesKeys.stringKey(name));
        return Single.just(preferencesMutable);
    }

    private static Single setPreferenceTransform(String name, String value, Preferences preferences) throws Throwable {
        MutablePreferences preferencesMutable = preferences.toMutablePreferences();
        preferencesMutable.set(PreferencesKeys.stringKey(name), value);
        return Single.just(preferencesMutable);
    }

    /**
     * Writes the content to the file through an AtomicFile.
     */
    private synchronized void writeStorage(File targetFile, String content) {
        if (targetFile == null) {
            return;
        }

        AtomicFile atomicFile = new AtomicFile(targetFile);
        FileOutputStream fileOutputStream = null;

        try {
            fileOutputStream = atomicFile.startWrite();
            fileOutputStream.write(content.getBytes());
            atomicFile.finishWrite(fileOutputStream);
        } catch (IOException ioException) {
            DebugLog.logError(ioException);
            // Drops the temporary output so the previous storage.txt stays intact; errors are only
            // logged.
            atomicFile.failWrite(fileOutputStream);

        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.flush();
                    fileOutputStream.close();

                } catch (IOException closeException) {
                    DebugLog.logError(closeException);

                }
            }
        }
    }

    private static Boolean containsKey(Preferences.Key key, Preferences preferences) throws Throwable {
        return preferences.contains(key);
    }

    public static SecureStorage getInstance() {
        if (instance == null) {
            instance = new SecureStorage();
        }
        return instance;
    }

    /**
     * Opens the DataStore, makes sure the preferences folder exists and sets the storage.txt path;
     * no data is read until initWithKey.
     */
    public SecureStorage() {
        this.data = null;
        String tag = TAG;
        this.decryptFailed = false;
        this.loggedIn = false;
        Logger.logError(tag, "initPrefile");
        Context context = ContextHost.INSTANCE.getContext();
        this.dataStore = new RxPreferenceDataStoreBuilder(context, "sets").build();
        File file = new File(context.getFilesDir(), "preferences");
        this.prefsDir = file;
        if (!file.exists()) {
            boolean pathCreated = this.prefsDir.mkdir();
            Logger.logError(tag, "mPreferencesDir: result=" + pathCreated);
        } else {
            Logger.debug(tag, "mPrefDirectory does not exist!");
            this.prefsDir.mkdir();
        }
        if (this.storageFile == null) {
            this.storageFile = new File(this.prefsDir.getAbsolutePath() + File.separator + "storage.txt");
        }
        this.encryptionKey = null;
    }

    /**
     * After data is set to null, putValue writes a new object, so storage.txt ends up holding only
     * {"is_logged_in":"0"}; then every DataStore flag is cleared.
     */
    public void logout() {
        this.data = null;
        this.loggedIn = false;
        putValue("is_logged_in", "0");
        clearAll();
    }

    /**
     * Encrypts and writes the whole object; does nothing while no value has been stored, which
     * makes it the flush step after putValueOptionalSave with shouldSave false.
     */
    public synchronized void persist() {
        if (this.data != null) {
            String encryptedData = SecurityUtils.encryptWithDefaultIv(this.data.toString(), this.encryptionKey);
            writeStorage(this.storageFile, encryptedData);
        }
    }

    /**
     * Returns null for a missing key and the string form of a non-string value. The callback gets
     * onSuccess even when the key is absent.
     */
    public synchronized String getValueWithCallback(String key, CompletionCallback completionCallback) {
        if (!this.decryptFailed) {
            String value = null;
            JSONObject stored = this.data;
            if (stored != null && stored.has(key)) {
                value = this.data.optString(key);
            }
            if (completionCallback != null) {
                completionCallback.onSuccess();
            }
            return value;
        } else if (completionCallback != null) {
            completionCallback.onError(-1980);
            return null;
        } else {
            return null;
        }
    }

    /**
     * Blocks the calling thread until the DataStore emits its first snapshot; returns false for a
     * null or empty name or when no snapshot arrives.
     */
    public boolean hasPreference(String name) {
        RxDataStore<Preferences> store = this.dataStore;
        if (store != null && name != null && !name.isEmpty()) {
            Preferences.Key key = PreferencesKeys.stringKey(name);
            return store.data().map(preferences -> containsKey(key, preferences)).first(Boolean.FALSE).blockingGet();
        }
        return false;
    }

    /**
     * A missing or empty file leaves data null and decryptFailed unchanged. Otherwise tryDecrypt's
     * first value becomes the failure flag, and text that fails to parse as JSON also sets it.
     */
    public void initWithKey(String key) {
        this.encryptionKey = key;
        String fileStr = MediaFileHelper.readFileToString(this.storageFile);
        if (fileStr != null && !fileStr.isEmpty()) {
            Pair<Boolean, String> decryptInfo = SecurityUtils.tryDecrypt(fileStr, key, null);
            this.decryptFailed = decryptInfo.first.booleanValue();
            String decryptedString = decryptInfo.second;
            try {
                this.data = new JSONObject(decryptedString);
            } catch (Exception e) {
                this.decryptFailed = true;
            }
        }
    }

    /**
     * Empties only the DataStore flags; storage.txt and the in-memory credentials are untouched.
     */
    public void clearAll() {
        RxDataStore<Preferences> store = this.dataStore;
        if (store == null) {
            return;
        }
        store.updateDataAsync(preferences -> clearPreferencesTransform(preferences));
    }

    public void removePreference(String name) {
        RxDataStore<Preferences> store = this.dataStore;
        if (store != null && name != null && !name.isEmpty()) {
            store.updateDataAsync(preferences -> removePreferenceTransform(name, preferences));
        }
    }

    public synchronized void putValue(String key, String value) {
        putValueOptionalSave(key, value, true);
    }

    /**
     * Null or empty keys and values are ignored, so an empty string cannot blank an entry. With
     * shouldSave false, the change stays in memory until persist or a later save.
     */
    public synchronized void putValueOptionalSave(String key, String value, boolean shouldSave) {
        if (key != null && !key.isEmpty() && value != null && !value.isEmpty()) {
            if (this.data == null) {
                this.data = new JSONObject();
            }
            JsonUtils.putString(this.data, key, value);
            if (this.data != null && shouldSave) {
                String encryptedData = SecurityUtils.encryptWithDefaultIv(this.data.toString(), this.encryptionKey);
                writeStorage(this.storageFile, encryptedData);
            }
        }
    }

    /**
     * Only the name is checked; the update is asynchronous, so a read right after may not see it
     * yet.
     */
    public void setPreference(String name, String value) {
        RxDataStore<Preferences> store = this.dataStore;
        if (store != null && name != null && !name.isEmpty()) {
            store.updateDataAsync(preferences -> setPreferenceTransform(name, value, preferences));
        }
    }

    /**
     * Ignores null or empty tokens, so this method never clears a stored token.
     */
    public synchronized void setJwtToken(String token) {
        if (token != null) {
            if (!token.isEmpty()) {
                putValue("jwt_token", token);
            }
        }
    }

    /**
     * Copies username, JWT and MSIDN from AppPreferences when no token is stored here yet.
     */
    public void migrateFromLegacy() {
        String jwtToken = getValue("jwt_token");
        if (jwtToken == null || jwtToken.isEmpty()) {
            Core core = Core.INSTANCE;
            // Runs only when no token is stored here and Core reports a logged-in user; values are
            // staged without saving and written once by persist.
            if (core.isLoggedIn()) {
                AppPreferences legacy = AppPreferences.instance;
                String username = legacy.getUsername();
                String tokenValue = legacy.getJsonString("jwt_token");
                String msisdn = legacy.getJsonString("MSIDN");
                if (username != null && !username.isEmpty()) {
                    putValueOptionalSave("username", username, false);
                }
                if (tokenValue != null && !tokenValue.isEmpty()) {
                    putValueOptionalSave("jwt_token", tokenValue, false);
                }
                if (msisdn != null && !msisdn.isEmpty()) {
                    putValueOptionalSave("MSIDN", msisdn, false);
                }
                persist();
            }
        }
    }

    public synchronized String getValue(String key) {
        return getValueWithCallback(key, null);
    }
}
