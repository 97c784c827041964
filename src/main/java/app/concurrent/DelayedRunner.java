/*
 * Runs one runnable on a Handler after a delay, remembering the last one scheduled so
 * cancelPending can remove it.
 */
package app.concurrent;

import android.os.Handler;

public class DelayedRunner {
    Handler handler = new Handler();
    Runnable pendingTask;
    public void cancelPending() {
        if(pendingTask != null) {
            handler.removeCallbacks(pendingTask);
        }
    }
    public void schedule(Runnable runnable, long delayInMS) {
        pendingTask = runnable;
        handler.postDelayed(runnable, delayInMS);
    }
}
