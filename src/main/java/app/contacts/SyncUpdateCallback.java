/*
 * Receives the server reply to an incremental update and posts a SyncUpdateTask to
 * QueueRegistry.prepareContactsQueue, so the reply is processed on that queue. It holds the
 * manager and the deleted, created and updated collections that were sent, which the task applies
 * on success.
 */
package app.contacts;

import app.listener.JsonObjectListener;

import com.ixnenex.utils.QueueRegistry;

import org.json.JSONArray;
import org.json.JSONObject;

class SyncUpdateCallback implements JsonObjectListener {
    final ContactSyncManager2 manager;
    final JSONArray deletedIds;
    final JSONObject created;
    final JSONObject updated;

    SyncUpdateCallback(ContactSyncManager2 manager, JSONArray deletedIds, JSONObject created, JSONObject updated) {
        this.manager = manager;
        this.deletedIds = deletedIds;
        this.created = created;
        this.updated = updated;
    }

    @Override
    public void onJsonObject(JSONObject response) {
        QueueRegistry.prepareContactsQueue.post(new SyncUpdateTask(this, response));
    }
}
