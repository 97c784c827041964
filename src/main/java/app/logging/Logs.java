/*
 * Static facade that forwards calls to one LogForest instance shared by all callers.
 */
package app.logging;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class Logs {

    @NonNull
    private static LogApi logger = new LogForest();


    public static void log(@NonNull String msg, @Nullable Object... args) {
        logger.log(msg, args);
    }
}
