/*
 * LiveData that hands each value set to a single delivery. setValue raises a pending flag, and
 * every registered observer is wrapped so that it fires only if it can clear that flag.
 */
package app.events;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.ixnenex.utils.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

public class SingleLiveEvent<T> extends MutableLiveData<T> {

    private final AtomicBoolean pending = new AtomicBoolean(false);

    @Override
    @MainThread
    public void observe(@NonNull LifecycleOwner lifecycleOwner, @NonNull final Observer<? super T> observer) {
        if (this.hasActiveObservers()) {
            Logger.debug("SingleLiveEvent", "Multiple observers registered but only one will be notified of changes.");
        }

        super.observe(lifecycleOwner, new Observer<T>() {
            @Override
            public void onChanged(@Nullable T t) {
                // Only the first wrapped observer to see a new value clears the flag. Other
                // observers, and observers that attach later and get the retained value, are
                // skipped until the next setValue.
                if (pending.compareAndSet(true, false)) {
                    observer.onChanged(t);
                }
            }
        });
    }

    @Override
    @MainThread
    public void setValue(@Nullable T value) {
        this.pending.set(true);
        super.setValue(value);
    }
}
