package com.ixnenex.octochat.activites;

import app.chat.send.ChatController;

import com.ixnenex.model.Message;

/**
 * Callback for handling message sending completion in the chat list.
 * Adds the sent message to the chat.
 */
class ChatMessageSendCallbackA implements ChatController.MessageSentListener {

    private final ChatActionController controller;
    private final com.ixnenex.core.sample.model.AChat chat;

    ChatMessageSendCallbackA(ChatActionController controller, com.ixnenex.core.sample.model.AChat chat) {
        this.controller = controller;
        this.chat = chat;
    }

    @Override
    public void onMessageSent(Message message) {
        // Only adds the message; the chat list entry is not updated here.
        controller.addMessageToChat(chat, message);
    }
}
