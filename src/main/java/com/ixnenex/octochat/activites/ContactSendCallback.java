/*
 * Finishes a one-to-one video send started by ContactVideoSendListener. Once the message is sent,
 * it is added to that contact's chat, and the chat list entry for the contact id is updated
 * through the parent's controller.
 */
package com.ixnenex.octochat.activites;

import app.chat.send.ChatController;

import com.ixnenex.model.Message;
import com.ixnenex.octochat.backend.managers.ChatManager;

/**
 * Callback for handling video message sending completion.
 * Adds message to chat and updates the chat list.
 */
class ContactSendCallback implements ChatController.MessageSentListener {

    private final ContactVideoSendListener parent;
    private final String contactId;

    ContactSendCallback(ContactVideoSendListener parent, String contactId) {
        this.parent = parent;
        this.contactId = contactId;
    }

    @Override
    public void onMessageSent(Message message) {
        com.ixnenex.core.sample.model.AChat chat = ChatManager.getInstance().getChat(contactId);
        // When ChatManager has no chat for this id yet, a new Chat carrying only the id is used,
        // so addMessageToChat never gets null.
        if (chat == null) {
            chat = new com.ixnenex.core.sample.model.Chat();
            chat.setId(contactId);
        }
        parent.controller.addMessageToChat(chat, message);
        parent.controller.updateChatForMessage(message, contactId);
    }
}
