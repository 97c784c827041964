/*
 * Holds a non-null value in an AtomicReference, where null means disposed. dispose swaps in null
 * atomically and passes the old value to the subclass's onDispose, so that runs at most once even
 * when calls race.
 */
package disposables;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.disposables.Disposable;
import io.reactivex.internal.functions.ObjectHelper;

abstract class ReferenceDisposable<T> extends AtomicReference<T> implements Disposable {

    private static final long serialVersionUID = 6537757548749041217L;

    ReferenceDisposable(T value) {
        super(ObjectHelper.requireNonNull(value, "value is null"));
    }

    // Clears the reference once and hands the previous value to onDispose.
    @Override
    public final void dispose() {
        // The plain read skips the write when already disposed; getAndSet lets only one caller see
        // a non-null value.
        if (get() != null) {
            T v = getAndSet(null);
            if (v != null) {
                onDispose(v);
            }
        }
    }

    protected abstract void onDispose(T value);

    public final boolean isDisposed() {
        return get() == null;
    }
}
