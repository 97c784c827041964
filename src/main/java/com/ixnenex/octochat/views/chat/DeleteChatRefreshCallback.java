/*
 * Receives the chat list reloaded after a single-chat delete and hands it to
 * ChatActionController.postChatList.
 */
package com.ixnenex.octochat.views.chat;

import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.octochat.activites.ChatActionController;

import app.account.ChatLoader;

import java.util.List;

/**
 * Passes the reloaded list of chats on to the chat action controller.
 */
class DeleteChatRefreshCallback implements ChatLoader.ChatsCallback
{

    final DeleteChatRequestCallback requestCallback;

    DeleteChatRefreshCallback(DeleteChatRequestCallback requestCallback)
    {
        this.requestCallback = requestCallback;
    }

    @Override
    public void onChatsLoaded(List<AChat> chats)
    {
        ChatActionController.getInstance().postChatList(chats);
    }
}
