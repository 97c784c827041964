/*
 * Stores string settings as key/value rows through the session's SettingsDao, treating an empty
 * string as not set. putSetting reads the current value with getSetting to choose between insert,
 * update or no write, and initSettings runs a one-time copy of values from AppPreferences and Core
 * into that store on the settings queue.
 */
package app.contacts3;

import com.ixnenex.core.Core;
import com.ixnenex.dao.SettingsDao;
import com.ixnenex.model.Settings;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.QueueRegistry;

import app.callback.CompletionCallback;
import app.core.DaoSession;
import app.core.Logger2;

import org.json.JSONObject;

public class SettingsManager {
    /**
     * Null when there is no session or the database is deleted; every caller in this class then
     * does nothing.
     */
    private SettingsDao getSettingsDao() {
        Core core = Core.INSTANCE;
        DaoSession daoSession = core.getDaoSession();
        if (daoSession == null || core.isDBDeleted()) {
            return null;
        }
        return daoSession.getSettingsDao();
    }

    /**
     * Never returns null: an empty key, no DAO or no JSON gives "", and optString also gives ""
     * when the key is absent from the JSON.
     */
    public String getSetting(String key) {
        SettingsDao settingsDao;
        if (key != null && !key.isEmpty() && (settingsDao = getSettingsDao()) != null) {
            JSONObject settingsJson = settingsDao.getSettingsJson(key);
            if (settingsJson != null) {
                return settingsJson.optString(key);
            }
            return "";
        }
        return "";
    }

    /**
     * Null or empty keys and values are ignored, so an empty value can't be stored and clearing
     * goes through removeSetting. Example: current "" inserts a row, current "0" with new "1"
     * updates, current "1" with new "1" writes nothing. Insert failures are logged.
     */
    public void putSetting(String mKey, String mValue) {
        SettingsDao settingsDao;
        if (mKey != null && !mKey.isEmpty() && mValue != null && !mValue.isEmpty() && (settingsDao = getSettingsDao()) != null) {
            String setting = getSetting(mKey);
            if (setting == null || setting.isEmpty()) {
                Settings settings = new Settings();
                settings.mKey = mKey;
                settings.mValue = mValue;
                try {
                    settingsDao.insert(settings);
                    return;
                } catch (Exception e) {
                    Logger2.logException(e);
                    return;
                }
            }
            if (!setting.equals(mValue)) {
                settingsDao.updateSettings(new String[]{"KEY", "VALUE"}, new String[]{mKey, mValue}, mKey);
            }
        }
    }

    /**
     * Preferences and PIN are read on the caller's thread; the rest runs later on settingsQueue.
     * Only while SETTINGS_VERSION is empty are the non-empty values copied, the e-wallet flag
     * always as "true" or "false", with the version set to "1" last so later runs skip the copy.
     * onSuccess is called on the queue either way.
     */
    public void initSettings(final CompletionCallback callback) {
        AppPreferences prefs = AppPreferences.instance;
        final String linkedAccount = prefs.getJsonString("LINKED_ACCOUNT");
        final String pin = Core.INSTANCE.getPIN();
        final String linkedDeviceId = prefs.getJsonString("LINKED_DEVICE_ID");
        final boolean ewalletLinked = prefs.getBoolean("EWALLET_ACCOUNT_LINKED", false);
        QueueRegistry.settingsQueue.post(new Runnable() {
            @Override
            public void run() {
                String version = getSetting("SETTINGS_VERSION");
                if (version == null || version.isEmpty()) {
                    if (linkedAccount != null && !linkedAccount.isEmpty()) {
                        putSetting("LINKED_ACCOUNT", linkedAccount);
                    }
                    if (pin != null && !pin.isEmpty()) {
                        putSetting("AUTHENTICATION_PIN", pin);
                    }
                    if (linkedDeviceId != null && !linkedDeviceId.isEmpty()) {
                        putSetting("LINKED_DEVICE_ID", linkedDeviceId);
                    }
                    putSetting("EWALLET_ACCOUNT_LINKED", String.valueOf(ewalletLinked));
                    putSetting("SETTINGS_VERSION", "1");
                }
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    public void removeSetting(String key) {
        SettingsDao settingsDao = getSettingsDao();
        if (settingsDao != null) {
            settingsDao.deleteByKey(key);
        }
    }
}
