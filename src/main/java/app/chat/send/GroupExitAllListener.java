/*
 * Runs after the group recents have been reset and exits every stored group chat, one exitGroup
 * call per roster with a jid. Each call gets a GroupExitCountingCallback that shares three lists
 * (success, exception, empty) and the roster count. The lists decide when the caller's
 * ListsCallback fires. With no group rosters, success is reported at once, and a failed recent
 * reset reaches the caller as onEmpty.
 */
package app.chat.send;

import java.util.ArrayList;
import java.util.List;

import app.callback.CompletionCallback;
import app.callback.ListsCallback;

import app.contacts3.DatabaseHub;

import com.ixnenex.model.Roster;

class GroupExitAllListener implements CompletionCallback {
    final ChatController chatController;
    final ListsCallback callback;
    GroupExitAllListener(ChatController chatController,ListsCallback callback)
    {
        this.chatController = chatController;
        this.callback = callback;
    }
    @Override
    public void onSuccess() {

        final List<Roster> rosters = DatabaseHub.contactRepository.getRostersByType("groupchat");

        if (null == rosters || rosters.size() <= 0) {

            if (callback != null)
                callback.onSuccess();

            return;
        }

        // The roster count is the target that the shared lists are compared against, so rosters
        // skipped by the check below are still counted.
        final int size = rosters.size();
        final List successList = new ArrayList();
        final List exceptionlist = new ArrayList();
        final List emptyList = new ArrayList();


        for (final Roster roster : rosters) {

            String jid = roster.getJid();
            if (jid != null && roster.getRosterType() != null && roster.getRosterType().equals("groupchat")) {

                chatController.exitGroup(jid, new GroupExitCountingCallback(this,jid,successList,size,exceptionlist,emptyList));
            }
        }
    }

    @Override
    public void onError(int errorCode) {
        if (callback != null)
            callback.onEmpty();
    }
}
