/*
 * Output sink that first decides, per priority and tag, whether to accept a message and then
 * writes it.
 */
package app.logging;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface LogTree {
    void log(int priority, @Nullable String tag, @NonNull String msg);
    boolean isLoggable(int priority, @Nullable String tag);
}
