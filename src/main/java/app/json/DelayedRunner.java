/*
 * Posts a runnable on a Handler after a delay and can cancel the most recently scheduled one.
 */
package app.json;

import android.os.Handler;

public class DelayedRunner {

	Handler handler = new Handler();
	Runnable pendingTask;

	public void cancelPending() {
		if (pendingTask != null) {
			handler.removeCallbacks(pendingTask);
		}
	}

	public void scheduleDelayed(Runnable runnable, long delay) {
		pendingTask = runnable;
		handler.postDelayed(runnable, delay);
	}

}
