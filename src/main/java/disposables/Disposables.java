/*
 * Static helpers: fromRunnable wraps a non-null Runnable in a new RunnableDisposable, and empty
 * returns the shared EmptyDisposable instance.
 */
package disposables;

import io.reactivex.internal.disposables.EmptyDisposable;

import io.reactivex.disposables.Disposable;
import io.reactivex.internal.functions.ObjectHelper;

public final class Disposables {

    public static Disposable fromRunnable(Runnable run) {
        ObjectHelper.requireNonNull(run, "run is null");
        return new RunnableDisposable(run);
    }

    public static Disposable empty() {
        return EmptyDisposable.INSTANCE;
    }
}
