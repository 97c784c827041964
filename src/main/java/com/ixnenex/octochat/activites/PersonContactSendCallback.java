/*
 * After a contact card sent directly to a person goes out, looks up that person's chat by id at
 * that moment and adds the sent message to it through the sharing listener's controller.
 */
package com.ixnenex.octochat.activites;

import com.ixnenex.model.Message;
import com.ixnenex.octochat.backend.managers.ChatManager;

import app.chat.send.ChatController;

class PersonContactSendCallback implements ChatController.MessageSentListener {

    final ContactShareListener listener;

    final String buddyId;

    PersonContactSendCallback(ContactShareListener listener, String buddyId) {
        this.listener = listener;
        this.buddyId = buddyId;
    }

    @Override
    public void onMessageSent(Message message)
    {
        listener.controller.addMessageToChat(ChatManager.getInstance().getChat(buddyId), message);
    }
}
