/*
 * Works with the app's shared preferences in two ways. modify keeps a JSON object that maps ids to
 * the time they were added, stored unencrypted under the given preference name. The get, put and
 * remove helpers pass keys, and string values, through the preferences' encrypt and decrypt calls.
 * Exceptions are logged and replaced by default results instead of being thrown.
 */
package app.util;

import android.content.SharedPreferences;

import app.error.DebugLog;
import app.json.JsonUtils;

import com.ixnenex.utils.AppPreferences;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrefsStore {


    /**
     * Returns true only for command 0 when userId is a key; storing, removing and any failure
     * return false. When ids is given it is used instead of userId; for example, command 1 with
     * ids ["a","b"] adds both with the current time and leaves userId untouched.
     */
    public static boolean modify(String userId, String pref, int command, JSONArray ids) {
        try {
            SharedPreferences sharedPref = AppPreferences.instance.getSharedPreferences();
            String json = sharedPref.getString(pref, null);

            JSONObject users;

            if (json != null)
                users = new JSONObject(json);
            else
                users = new JSONObject();

            // 0 checks whether userId is stored, 1 stores the ids, anything else removes them
            if (command == 0)
                return users.has(userId);
            if (command == 1) {
                if (ids != null) {
                    for (int i = 0; i < ids.length(); i++)
                        JsonUtils.putObject(users, ids.getString(i), (new Date()).getTime());
                } else
                    JsonUtils.putObject(users, userId, (new Date()).getTime());
            } else {
                if (ids != null) {
                    for (int i = 0; i < ids.length(); i++)
                        users.remove(ids.getString(i));
                } else
                    users.remove(userId);
            }

            // Writes the whole object back; apply saves it asynchronously.
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(pref, users.toString());
            editor.apply();
        } catch (Exception e) {
            DebugLog.logError(e);
        }

        return false;
    }

    /**
     * Clears every entry in the shared preferences file, including the objects kept by modify.
     */
    public static void clearAll() {
        SharedPreferences.Editor editor = AppPreferences.instance.getSharedPreferences().edit();
        editor.clear();
        editor.apply();
    }


    /**
     * Looks up the encrypted key, but the boolean value itself is stored unencrypted. A missing
     * key and an error both return false.
     */
    public static Boolean getBoolean(String key) {
        try
        {
            return AppPreferences.instance.getSharedPreferences().getBoolean(encrypt(key), false);
        } catch (Exception e) {
            DebugLog.logError(e);
        }

        return false;
    }

    public static String getString(String key){
        try
        {
            // A missing key yields null without calling decrypt.
            String value = AppPreferences.instance.getSharedPreferences().getString(encrypt(key), null);
            if(value != null)
                value = decrypt(value);

            return value;
        } catch (Exception e) {
            DebugLog.logError(e);
        }

        return null;
    }

    public static void remove(String key){
        try
        {
            SharedPreferences.Editor editor = AppPreferences.instance.getSharedPreferences().edit();
            editor.remove(encrypt(key));
            editor.apply();
        } catch (Exception e) {
            DebugLog.logError(e);
        }
    }

    public static void putBoolean(String key, Boolean flag){
        try
        {
            SharedPreferences.Editor editor = AppPreferences.instance.getSharedPreferences().edit();
            editor.putBoolean(encrypt(key), flag);
            editor.apply();
        } catch (Exception e) {
            DebugLog.logError(e);
        }
    }

    public static void putString(String key, String value){
        try
        {
            SharedPreferences.Editor editor = AppPreferences.instance.getSharedPreferences().edit();
            // Both the key and the value are encrypted, which matches getString decrypting the
            // value it reads.
            editor.putString(encrypt(key), encrypt(value));
            editor.apply();
        } catch (Exception e) {
            DebugLog.logError(e);
        }
    }

    private static String decrypt(String encryptedValue){
        return AppPreferences.instance.decryptWithKey(encryptedValue);
    }

    private static String encrypt(String value){
        return AppPreferences.instance.encryptWithKey(value);
    }
}
