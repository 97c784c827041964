/*
 * After a contact card sent as a group message goes out, adds the sent message to the group chat
 * that was captured when the send started, using the sharing listener's controller.
 */
package com.ixnenex.octochat.activites;

import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.model.Message;

import app.chat.send.ChatController;

class GroupContactSendCallback implements ChatController.MessageSentListener {

    final ContactShareListener listener;

    final AChat chat;

    GroupContactSendCallback(ContactShareListener listener, AChat chat) {
        this.listener = listener;
        this.chat = chat;
    }

    @Override
    public void onMessageSent(Message message)
    {
        listener.controller.addMessageToChat(chat, message);
    }
}
