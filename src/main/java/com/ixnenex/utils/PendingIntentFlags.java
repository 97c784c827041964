package com.ixnenex.utils;

import android.app.PendingIntent;
import android.os.Build;

/**
 * Provides PendingIntent flags based on the Android version.
 * <p>
 * On Android 12 (API 31) and above, flags must explicitly state the mutability, so the mutable flag is added there.
 */
public class PendingIntentFlags {

    /** Returns flags suitable for the current Android version to create a PendingIntent. */
    public static int getDefaultFlags() {
        return applyMutabilityFlag(-1);
    }

    // non-positive flags fall back to FLAG_UPDATE_CURRENT
    public static int applyMutabilityFlag(int extraFlags) {
        // Zero or negative extras fall back to FLAG_UPDATE_CURRENT; e.g. -1 gives
        // FLAG_UPDATE_CURRENT, plus FLAG_MUTABLE on S and above.
        int flags = extraFlags > 0 ? extraFlags : PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return flags;
        }
        return flags | PendingIntent.FLAG_MUTABLE;
    }
}
