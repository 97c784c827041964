/*
 * subscribeActual wraps each observer in an Emitter and passes it to onSubscribe before it runs
 * the source, so the downstream can dispose before any work starts. The Emitter's atomic reference
 * holds the current resource. A terminal signal swaps in the DISPOSED marker, so only the first
 * onComplete or onError gets through, and the old resource is disposed afterwards. A non-fatal
 * throw from the source is turned into an onError signal.
 */
package na;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.disposables.Disposable;

import io.reactivex.internal.disposables.CancellableDisposable;
import io.reactivex.internal.disposables.DisposableHelper;

import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Cancellable;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs the source for each subscribing observer, handing it an emitter whose
 * resource is disposed when the downstream is disposed or terminated.
 */
public final class CompletableCreate extends Completable {
    final CompletableOnSubscribe source;

    public CompletableCreate(CompletableOnSubscribe source) {
        this.source = source;
    }

    @Override
    protected void subscribeActual(CompletableObserver s) {
        Emitter emitter = new Emitter(s);
        s.onSubscribe(emitter);
        try {
            source.subscribe(emitter);
        } catch (Throwable ex) {
            // Fatal errors such as VirtualMachineError are rethrown here instead of being turned
            // into an onError signal.
            Exceptions.throwIfFatal(ex);
            // If the source already terminated, tryOnError fails and the throwable is routed to
            // RxJavaPlugins instead.
            emitter.onError(ex);
        }
    }

    /**
     * The reference value is null while no resource is set, a Disposable once setDisposable runs,
     * and DISPOSED after termination or dispose.
     */
    static final class Emitter
    extends AtomicReference<Disposable>
    implements CompletableEmitter, Disposable {

        private static final long serialVersionUID = -2467358622224974244L;

        final CompletableObserver downstream;

        Emitter(CompletableObserver downstream) {
            this.downstream = downstream;
        }

        @Override
        public void onComplete() {
            // The plain read skips the atomic swap when already disposed; getAndSet then ensures
            // that only one of several concurrent terminal calls wins.
            Disposable d = get();
            if (d != DisposableHelper.DISPOSED) {
                d = getAndSet(DisposableHelper.DISPOSED);
                if (d != DisposableHelper.DISPOSED) {
                    try {
                        downstream.onComplete();
                    } finally {
                        // This runs in finally, so the resource is disposed even if the downstream
                        // throws; null means no resource was ever set.
                        if (d != null) {
                            d.dispose();
                        }
                    }
                }
            }
        }

        @Override
        public boolean tryOnError(Throwable e) {
            if (e == null) {
                // A null error is swapped for a NullPointerException so that the downstream never
                // receives null.
                e = new NullPointerException("onError called with null. Null values are generally not allowed in 2.x operators and sources.");
            }
            Disposable d = get();
            if (d != DisposableHelper.DISPOSED) {
                d = getAndSet(DisposableHelper.DISPOSED);
                if (d != DisposableHelper.DISPOSED) {
                    try {
                        downstream.onError(e);
                    } finally {
                        if (d != null) {
                            d.dispose();
                        }
                    }
                    // Returns true only for the call that delivered the error; later calls and
                    // calls after dispose return false.
                    return true;
                }
            }
            return false;
        }

        public void setDisposable(Disposable d) {
            // DisposableHelper.set disposes any previously held resource, and disposes d at once
            // if the emitter is already disposed.
            DisposableHelper.set(this, d);
        }

        @Override
        public void setCancellable(Cancellable c) {
            setDisposable(new CancellableDisposable(c));
        }

        @Override
        public void dispose() {
            DisposableHelper.dispose(this);
        }

        @Override
        public boolean isDisposed() {
            // This is also true after onComplete or onError, since both store DISPOSED.
            return DisposableHelper.isDisposed(get());
        }

        @Override
        public String toString() {
            return String.format("%s{%s}", Emitter.class.getSimpleName(), super.toString());
        }

        /**
         * An error that could not be delivered goes to RxJavaPlugins.onError instead.
         */
        public void onError(Throwable e) {
            if (!tryOnError(e)) {
                RxJavaPlugins.onError(e);
            }
        }
    }
}
