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
            Log.e("ERROR:", e.getMessage() == null ? "Eorror" : e.getMessage());
        }
    }

    public static void verbose(String router, String s) {
        if (enabled) {
            Log.v(router, s);
        }
    }

    public static void setEnabled(boolean enabled2) {
        enabled = enabled2;
    }
}
