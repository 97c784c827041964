package na;

import ga.c_2;
import ga.d_2;

import ha.b_2;

import io.reactivex.internal.disposables.CancellableDisposable;
import io.reactivex.internal.disposables.DisposableHelper;

import functions.e_2;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs the source for each subscribing observer, handing it an emitter whose
 * resource is disposed when the downstream is disposed or terminated.
 */
public final class a_2 extends ga.a_2 {
    final d_2 a;

    public a_2(d_2 source) {
        this.a = source;
    }

    /**
     * Subscribes the downstream before the source runs, so it can dispose early.
     */
    @Override
    protected void c(c_2 s) {
        a_3 emitter = new a_3(s);
        s.onSubscribe(emitter);
        try {
            a.a(emitter);
        } catch (Throwable ex) {
            // Any throw from the source goes to the emitter as an error.
            io.reactivex.exceptions.a_2.a(ex);
            emitter.c(ex);
        }
    }

    /**
     * Holds the current resource; DISPOSED marks a terminated or disposed emitter.
     */
    static final class a_3
    extends AtomicReference<b_2>
    implements ga.b_2, b_2 {

        private static final long serialVersionUID = -2467358622224974244L;

        final c_2 a;

        a_3(c_2 downstream) {
            this.a = downstream;
        }

        @Override
        public void onComplete() {
            // The plain read skips getAndSet once already disposed.
            b_2 d = get();
            if (d != DisposableHelper.DISPOSED) {
                // getAndSet ensures only one terminal call gets past this check.
                d = getAndSet(DisposableHelper.DISPOSED);
                if (d != DisposableHelper.DISPOSED) {
                    try {
                        a.onComplete();
                    } finally {
                        // The resource is disposed even if downstream onComplete throws.
                        if (d != null) {
                            d.dispose();
                        }
                    }
                }
            }
        }

        @Override
        public boolean a(Throwable e) {
            // A null error is replaced with a NullPointerException before delivery.
            if (e == null) {
                e = new NullPointerException("onError called with null. Null values are generally not allowed in 2.x operators and sources.");
            }
            b_2 d = get();
            if (d != DisposableHelper.DISPOSED) {
                d = getAndSet(DisposableHelper.DISPOSED);
                if (d != DisposableHelper.DISPOSED) {
                    try {
                        a.onError(e);
                    } finally {
                        if (d != null) {
                            d.dispose();
                        }
                    }
                    // True only when this call delivered the error downstream.
                    return true;
                }
            }
            return false;
        }

        public void d(b_2 d) {
            // Replaces the held resource and disposes the old one.
            DisposableHelper.set(this, d);
        }

        @Override
        public void b(e_2 c) {
            d(new CancellableDisposable(c));
        }

        @Override
        public void dispose() {
            DisposableHelper.dispose(this);
        }

        @Override
        public String toString() {
            return String.format("%s{%s}", a_3.class.getSimpleName(), super.toString());
        }

        /**
         * An error that could not be delivered goes to qa.a_2.m instead.
         */
        public void c(Throwable e) {
            if (!a(e)) {
                qa.a_2.m(e);
            }
        }
    }
}
