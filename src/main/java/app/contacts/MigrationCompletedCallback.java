/*
 * Dispatches the MIGRATION_COMPLETED event when the call reload started by MigrationCallback
 * delivers its list. The list itself is not read.
 */
package app.contacts;

import com.ixnenex.core.sample.model.Call;

import java.util.List;

import app.events2.NotificationHub;
import app.callback.CallListCallback;

class MigrationCompletedCallback implements CallListCallback {
    final MigrationCallback callback;

    MigrationCompletedCallback(MigrationCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCallsLoaded(List<Call> items) {
        NotificationHub.notifyEvent("MIGRATION_COMPLETED");
    }
}
