/*
 * Gives the app typed access to Firebase Remote Config values through one lazily created instance.
 * Building that instance applies fetch settings, registers in-app defaults from an XML resource,
 * and starts an asynchronous fetch-and-activate whose outcome is only logged. getValue picks the
 * Remote Config getter that matches the requested class, so callers get a boxed value of that type
 * or null. Callers should reach it through getInstance so the setup runs once.
 */
package app.ads.config;

import android.util.Log;

import ads.config.BlendConfigInitializer;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import net.gochat.app.R;

public class FirebaseAdsConfig implements BlendConfigInitializer {
    /**
     * Set only inside getInstance; the private constructor leaves getInstance as the only way to
     * create an instance.
     */
    private static FirebaseAdsConfig instance;

    private final FirebaseRemoteConfig remoteConfig;

    private FirebaseAdsConfig() {
        // Server fetches happen at most once every 3600 seconds (one hour), and each fetch gives
        // up after 60 seconds.
        FirebaseRemoteConfigSettings remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder()
          .setMinimumFetchIntervalInSeconds(3600)
          .setFetchTimeoutInSeconds(60)
          .build();

        remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setConfigSettingsAsync(remoteConfigSettings);
        // Until a fetch has been activated, Remote Config getters return these resource defaults.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        // The fetch runs asynchronously and the constructor returns at once, so getValue calls
        // made soon afterwards can still see defaults or earlier activated values.
        remoteConfig
          .fetchAndActivate()
          .addOnCompleteListener(task -> logFetchResult(task));
    }

    public static FirebaseAdsConfig getInstance() {
        // The outer test skips the lock once the instance exists; the inner test stops a thread
        // that waited on the lock from building a second instance.
        if (instance == null) {
            synchronized (FirebaseAdsConfig.class) {
                if (instance == null) {
                    instance = new FirebaseAdsConfig();
                }
            }
        }

        return instance;
    }

    private static void logFetchResult(Task task) {
        if (task.isSuccessful()) {
            // On success the task result is the Boolean from fetchAndActivate, true when newly
            // fetched values were activated.
            final boolean updated = (boolean) task.getResult();
            Log.d("FirebaseAdsConfig", "Config params updated: " + updated);
        } else {
            // On failure the exception is logged under the same message in place of the flag.
            Log.d("FirebaseAdsConfig", "Config params updated: " + task.getException());
        }
    }

    // Reads a remote config value of the requested type; unsupported types give null.
    @Override
    public <T> T getValue(String key, Class<T> clazz) {
        // getValue("k", Long.class) calls getLong, autoboxes the result and returns it through
        // clazz.cast; a class not listed here, such as Integer.class, falls through to null.
        if (Boolean.class.equals(clazz)) {
            return clazz.cast(remoteConfig.getBoolean(key));
        } else if (Long.class.equals(clazz)) {
            return clazz.cast(remoteConfig.getLong(key));
        } else if (String.class.equals(clazz)) {
            return clazz.cast(remoteConfig.getString(key));
        } else if (Double.class.equals(clazz)) {
            return clazz.cast(remoteConfig.getDouble(key));
        }

        return null;
    }
}
