/*
 * Ends a migration once the chats have reloaded. It announces that the chats changed, starts a
 * call reload with MigrationCompletedCallback, and then calls the waiting listener, which for a
 * sync is FetchCallback.
 */
package app.contacts;

import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.utils.Logger;

import java.util.List;

import app.account.ChatLoader;
import app.events2.NotificationHub;
import app.listener.JsonObjectListener;
import com.ixnenex.octochat.backend.managers.CallLogManager2;

class MigrationCallback implements ChatLoader.ChatsCallback {
    final ContactSyncManager manager;
    final JsonObjectListener listener;

    MigrationCallback(ContactSyncManager manager, JsonObjectListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public void onChatsLoaded(List<AChat> aChats) {
        NotificationHub.notifyEvent("NOTIFY_CHATS_CHANGED");
        CallLogManager2.getInstance().loadCalls(new MigrationCompletedCallback(this));
        Logger.debug("migration", "migration is completed!");
        // The listener is called without waiting for the call reload to finish.
        if (listener != null) listener.onJsonObject(null);
    }
}
