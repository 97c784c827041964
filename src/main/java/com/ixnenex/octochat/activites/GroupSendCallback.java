package com.ixnenex.octochat.activites;

import app.chat.send.ChatController;

import com.ixnenex.model.Message;

/**
 * Callback for handling video message sending to group chat.
 * Adds message to chat and updates the chat list.
 */
class GroupSendCallback implements ChatController.MessageSentListener {

    private final ContactVideoSendListener parent;
    private final com.ixnenex.core.sample.model.AChat chat;
    private final String contactId;

    GroupSendCallback(ContactVideoSendListener parent, com.ixnenex.core.sample.model.AChat chat, String contactId) {
        this.parent = parent;
        this.chat = chat;
        this.contactId = contactId;
    }

    @Override
    public void onMessageSent(Message message) {
        // The chat is the one captured when the send started, not looked up again.
        parent.controller.addMessageToChat(chat, message);
        // Runs after the message is added, so the list update sees the new message.
        parent.controller.updateChatForMessage(message, contactId);
    }
}
