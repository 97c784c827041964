/*
 * Continues a sync once the migration is done: it ignores the JSON it receives and queues
 * FetchRunnable on prepareContactsQueue. The field force holds the isReset argument of
 * prepareContacts, and ignoreBatching holds its forceSync argument.
 */
package app.contacts;

import com.ixnenex.utils.QueueRegistry;

import org.json.JSONObject;

import app.listener.JsonObjectListener;

class FetchCallback implements JsonObjectListener {
    final ContactSyncManager manager;
    final boolean force;
    final boolean ignoreBatching;

    FetchCallback(ContactSyncManager manager, boolean force, boolean ignoreBatching) {
        this.manager = manager;
        this.force = force;
        this.ignoreBatching = ignoreBatching;
    }

    @Override
    public void onJsonObject(JSONObject jObject) {
        QueueRegistry.prepareContactsQueue.post(new FetchRunnable(this));
    }
}
