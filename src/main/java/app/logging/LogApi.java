/*
 * Logging entry point that takes a format string and optional String.format arguments.
 */
package app.logging;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface LogApi {
    void log(@NonNull String msg, @Nullable Object... args);
}
