/*
 * Callback run once a message is sent: it adds the message to the chat found by chatId and then
 * updates the chat list entry for conversationId. The two ids are stored separately and need not
 * be the same.
 */
package com.ixnenex.octochat.activites;

import app.chat.send.ChatController;

import com.ixnenex.model.Message;

/**
 * Callback for handling message sending completion.
 * Adds sent message to chat and updates chat list.
 */
class MessageSendCallbackA implements ChatController.MessageSentListener {

    private final ChatActionController controller;
    private final String chatId;
    private final String conversationId;

    MessageSendCallbackA(ChatActionController controller, String chatId, String conversationId) {
        this.controller = controller;
        this.chatId = chatId;
        this.conversationId = conversationId;
    }

    @Override
    public void onMessageSent(Message message) {
        // The message is stored in the chat before the list entry for it is refreshed.
        controller.addMessageToChatById(chatId, message);
        controller.updateChatForMessage(message, conversationId);
    }
}
