/*
 * Gives the app a single scheduler that runs work on Android's main looper. The holder class
 * builds its HandlerScheduler only when it is first read, and mainThread returns that scheduler
 * through the Lazies wrapper.
 */
package scheduler;

import android.os.Handler;
import android.os.Looper;

import androidplugins.Lazies;
import io.reactivex.Scheduler;

public final class AndroidSchedulers {

  private static final Scheduler lazyMainThread = Lazies.lazy(() -> createMainThread());

  private static Scheduler createMainThread() throws Exception {
    return MainThreadHolder.mainThreadInstance;
  }

  public static Scheduler mainThread() {
    return Lazies.value(lazyMainThread);
  }

  private static final class MainThreadHolder {

    /**
     * The true flag makes this scheduler mark each message it posts as asynchronous.
     */
    static final Scheduler mainThreadInstance =
        new HandlerScheduler(new Handler(Looper.getMainLooper()), true);
  }
}
