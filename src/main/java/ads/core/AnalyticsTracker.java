package ads.core;

import android.os.Bundle;

import com.ixnenex.octochat.App;

import java.util.Map;

/**
 * Sends the ad SDK's events to the app's analytics.
 */
public class AnalyticsTracker {
    private static AnalyticsTracker instance;

    public static synchronized AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    public void logEvent(String eventName, Map<String, String> params) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        App.instance.logAnalyticsEventWithBundle(eventName, bundle);
    }
}
