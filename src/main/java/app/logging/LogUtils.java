/*
 * Helpers for the logging package: stack-trace rendering, a null check and an empty-string test.
 */
package app.logging;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.util.Objects;

final class LogUtils {

    static String getStackTraceString(Throwable ex) {


        if (ex == null) {
            return "";
        }
        // Do not log following Exception
        Throwable t = ex;
        // The whole cause chain is checked, so an UnknownHostException at any depth yields an
        // empty string and no trace is logged.
        while (t != null) {
            if (t instanceof UnknownHostException) {
                return "";
            }
            t = t.getCause();
        }

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    @NonNull
    static <T> T nonNull(@Nullable T obj) {
        // Throws NullPointerException on null instead of returning.
        return Objects.requireNonNull(obj);
    }

    static boolean isNullOrEmpty(CharSequence str) {
        return (str == null || str.length() == 0);
    }
}
