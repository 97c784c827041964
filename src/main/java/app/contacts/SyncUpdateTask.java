/*
 * Handles one reply to an incremental update on the contacts queue and decrements the manager's
 * requestCount. On success it marks every sent deleted ID with markTypeTwo and "1", writes the
 * created then updated entries through syncEntries, and dispatches SYNC with the deleted IDs. A
 * null reply or non-zero error_code clears allBatchesSent instead. When the count reaches 0 it
 * calls syncUpdates with the pending update, which either finishes or starts the next pass.
 */
package app.contacts;

import app.contacts3.DatabaseHub;
import app.events2.NotificationHub;
import app.util.Logger2;

import org.json.JSONObject;

class SyncUpdateTask implements Runnable {
    final SyncUpdateCallback callback;
    final JSONObject response;

    SyncUpdateTask(SyncUpdateCallback syncUpdateCallback, JSONObject response) {
        this.callback = syncUpdateCallback;
        this.response = response;
    }

    @Override
    public void run() {
        ContactSyncManager2 manager = this.callback.manager;
        manager.requestCount--;
        JSONObject result = this.response;
        if (result == null || result.optInt("error_code") != 0) {
            manager.allBatchesSent = false;
        } else {
            if (this.callback.deletedIds != null) {
                int length = this.callback.deletedIds.length();
                for (int i = 0; i < length; i++) {
                    DatabaseHub.goChatContactRepository.markTypeTwo(this.callback.deletedIds.optString(i), "1");
                }
            }
            manager.syncEntries(this.callback.created, this.response);
            manager.syncEntries(this.callback.updated, this.response);
            NotificationHub.dispatch("SYNC", ContactDisplay.resultWithArray(0, this.callback.deletedIds));
        }
        String tag = ContactSyncManager2.TAG;
        StringBuilder sb = new StringBuilder();
        sb.append("mRequestCount=");
        sb.append(manager.requestCount);
        Logger2.debug(tag, sb.toString());
        if (manager.requestCount == 0) {
            manager.syncUpdates(manager.pendingUpdate);
        }
        if (manager.allBatchesSent) {
            manager.currentTask = null;
        }
    }
}
