/*
 * An RxJava scheduler that runs work by posting messages to one Android Handler, optionally marked
 * asynchronous. Each task is wrapped in a DelayedRunnable that is both the posted callback and the
 * Disposable handed back, so disposing it removes the pending message. Workers also tag their
 * messages with themselves, so disposing a worker removes all of its pending work in one call.
 */
package scheduler;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import io.reactivex.disposables.Disposable;
import disposables.Disposables;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.Scheduler;

final class HandlerScheduler extends Scheduler {

  private final Handler handler;
  private final boolean async;

  HandlerScheduler(Handler handler,
      boolean async) {
    this.handler = handler;
    this.async = async;
  }

  @Override
  @SuppressLint("NewApi")
  public Disposable scheduleDirect(Runnable run, long delay, TimeUnit unit) {
    Objects.requireNonNull(run, "run == null");
    Objects.requireNonNull(unit, "unit == null");

    // The RxJavaPlugins hook may wrap or replace the task before it is posted.
    run = RxJavaPlugins.onSchedule(run);
    DelayedRunnable delayedRunnable = new DelayedRunnable(handler, run);
    Message message = Message.obtain(handler, delayedRunnable);
    if (async) {
      message.setAsynchronous(true);
    }
    // The delay is truncated to whole milliseconds, so 500 microseconds posts with a 0 ms delay.
    handler.sendMessageDelayed(message, unit.toMillis(delay));
    return delayedRunnable;
  }

  @Override public Worker createWorker() {
    return new HandlerWorker(handler, async);
  }

  private static final class HandlerWorker extends Worker {

    private final Handler handler;
    private final boolean async;
    /**
     * Volatile because dispose may run on a different thread from schedule, which reads this flag
     * twice.
     */
    private volatile boolean disposed;

    HandlerWorker(Handler handler, boolean async) {
      this.handler = handler;
      this.async = async;
    }

    @Override
    @SuppressLint("NewApi")
    public Disposable schedule(Runnable run, long delay, TimeUnit unit) {
      Objects.requireNonNull(run, "run == null");
      Objects.requireNonNull(unit, "unit == null");

      // A disposed worker posts nothing and returns an already disposed handle.
      if (disposed) {
        return Disposables.empty();
      }

      run = RxJavaPlugins.onSchedule(run);

      DelayedRunnable delayedRunnable = new DelayedRunnable(handler, run);

      Message message = Message.obtain(handler, delayedRunnable);
      message.obj = this; // Used as token for batch disposal of this work.

      if (async) {
        message
            .setAsynchronous(true);
      }

      handler.sendMessageDelayed(message, unit.toMillis(delay));

      // Re-check disposed state for removing in case we were racing a call to dispose().
      if (disposed) {
        handler.removeCallbacks(delayedRunnable);
        return Disposables.empty();
      }

      return delayedRunnable;
    }

    @Override public void dispose() {
      disposed = true;
      // Removes every pending message whose obj is this worker, callbacks and plain messages
      // alike; disposed is set first, so a concurrent schedule sees it on its second check.
      handler.removeCallbacksAndMessages(this /* token */);
    }

    @Override public boolean isDisposed() {
      return disposed;
    }
  }

  private static final class DelayedRunnable implements Runnable, Disposable {

    private final Handler handler;
    private final Runnable runnable;
    private volatile boolean disposed;

    DelayedRunnable(Handler handler, Runnable runnable) {
      this.handler = handler;
      this.runnable = runnable;
    }

    @Override public void dispose() {
      // Removes queued messages whose callback is this runnable; a run that has already started
      // still goes to its end.
      handler.removeCallbacks(this);
      disposed = true;
    }

    @Override public void run() {
      // run does not check disposed; cancellation works by removing the queued message.
      try {
        runnable.run();
      } catch (Throwable t) {
        // Any exception from the task is passed to RxJavaPlugins.onError instead of leaving run
        // directly.
        RxJavaPlugins.onError(t);
      }
    }

    @Override
    public boolean isDisposed() {
      return disposed;
    }


  }
}
