/*
 * A Runnable that asks the shared ChatManager to load chats. It passes the list delivered to its
 * callback straight to the stored view controller as that controller's chats data source.
 */
package com.ixnenex.octochat.views.chat;

import com.ixnenex.octochat.backend.managers.ChatManager;

import java.util.List;

class ChatsFetchTask implements Runnable {

    final BaseViewController viewController;

    ChatsFetchTask(BaseViewController viewController) {
        this.viewController = viewController;
    }

    @Override
    public void run() {
        ChatManager.getInstance().loadChats(chats -> applyChatsList(chats));
    }

    private void applyChatsList(List chatsList) {
        viewController.setChatsDataSource(chatsList);
    }

}
