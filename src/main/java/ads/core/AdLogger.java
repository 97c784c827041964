package ads.core;

/**
 * Destination for the ad SDK's log lines; priorities are android.util.Log levels.
 */
public interface AdLogger {
    void log(int priority, String tag, String message);
}
