package com.ixnenex.octochat.activites;

import app.chat.send.ChatController;

import com.ixnenex.model.Message;

/**
 * Callback for group chat message sending completion.
 * Adds sent message to group chat and updates chat list.
 */
class GroupMessageSendCallbackB implements ChatController.MessageSentListener {

    private final ChatActionController controller;
    private final com.ixnenex.core.sample.model.AChat chat;
    private final String conversationId;

    GroupMessageSendCallbackB(ChatActionController controller, com.ixnenex.core.sample.model.AChat chat, String conversationId) {
        this.controller = controller;
        this.chat = chat;
        this.conversationId = conversationId;
    }

    @Override
    public void onMessageSent(Message message) {
        // Adds to the chat object captured when the send started, then refreshes the list entry
        // for the conversation.
        controller.addMessageToChat(chat, message);
        controller.updateChatForMessage(message, conversationId);
    }
}
