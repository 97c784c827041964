/*
 * Completion hook for a queued reward popup: on success it clears the manager's processing flag
 * and pulls the next queued reward, and on error it does nothing.
 */
package app.rewards;

import app.callback.CompletionCallback;

class QueueCallback implements CompletionCallback {
	@Override
	public void onSuccess() {
		final RewardsManager rewardsManager = this.rewardsManager;
		rewardsManager.processing = false;
		rewardsManager.processQueue();
	}

	@Override
	public void onError(int code) {
	}

	QueueCallback(RewardsManager rewardsEngineHub) {
		this.rewardsManager = rewardsEngineHub;
	}

	final RewardsManager rewardsManager;
}
