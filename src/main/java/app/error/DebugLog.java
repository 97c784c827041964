/*
 * Sends error and verbose logging through one global static switch, which starts on; setEnabled
 * changes it for every caller at once.
 */
package app.error;

import android.util.Log;

public class DebugLog {
    public static boolean enabled = true;

    public static void logError(Throwable e) {
        if (e == null) {
            return;
        }
        if (enabled) {
            e.printStackTrace();
            // The fallback text keeps the log message non-null when the throwable has no message.
            Log.e("ERROR:", e.getMessage() == null ? "Eorror" : e.getMessage());
        }
    }

    public static void verbose(String tag, String message) {
        if (enabled) {
            Log.v(tag, message);
        }
    }

    public static void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }
}
