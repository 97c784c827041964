/*
 * Formats debug messages and fans each one out to every registered LogTree that accepts its
 * priority and tag. log goes through prepareAndLog, which takes a one-shot per-thread tag, applies
 * the arguments with String.format and hands off to dispatch. dispatch appends the stack trace of
 * any throwable before writing to the trees.
 */
package app.logging;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

class LogForest implements LogApi {

    private final ThreadLocal<String> tagHolder = new ThreadLocal<>();
    private final List<LogTree> trees = new ArrayList<>();

    @Nullable
    private String nextTag() {
        // The tag is removed once read, so it applies only to the next message logged on this
        // thread.
        String tag = tagHolder.get();
        if (tag != null) {
            tagHolder.remove();
        }
        return tag;
    }

    private synchronized void prepareAndLog(int priority,
                                            @Nullable Throwable ex,
                                            @NonNull String msg,
                                            @Nullable Object... args) {

        // requireNonNull throws NullPointerException on a null message before any formatting.
        msg = LogUtils.nonNull(msg);

        String tag = nextTag();
        msg = formatMessage(msg, args);


        dispatch(priority, tag, msg, ex);

    }

    public synchronized void dispatch(int priority,
                                      @Nullable String tag,
                                      @Nullable String msg,
                                      @Nullable Throwable ex) {

        String combinedMsg = msg;

        // An empty trace, as for an UnknownHostException, still leaves the separator, e.g. "fetch
        // failed : ".
        if (ex != null && msg != null) {
            combinedMsg = msg + " : " + LogUtils.getStackTraceString(ex);
        }
        if (ex != null && msg == null) {
            combinedMsg = LogUtils.getStackTraceString(ex);
        }

        if (LogUtils.isNullOrEmpty(combinedMsg)) {
            combinedMsg = "Empty/NULL log message";
        }

        for (LogTree tree : trees) {
            if (tree.isLoggable(priority, tag)) {
                tree.log(priority, tag, combinedMsg);
            }

        }
    }

    // ---- Message formatting ----

    @NonNull
    private String formatMessage(@NonNull String msg, @Nullable Object... args) {
        // Without arguments the message is used verbatim, so a literal % is safe; with arguments a
        // bad format throws and nothing here catches it.
        return (args == null || args.length == 0)
                ? msg
                : String.format(msg, args);
    }

    @Override
    public void log(@NonNull String msg, @Nullable Object... args) {
        prepareAndLog(Log.DEBUG, null, msg, args);
    }


}
