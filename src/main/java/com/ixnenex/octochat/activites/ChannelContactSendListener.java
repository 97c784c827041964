/*
 * Forwards the outcome of sending a channel message to the chat screen. If the open chat view is a
 * channel view, it gets the callback directly; otherwise a NotificationHub event with the message
 * id is dispatched. Both outcomes end with reloadChat on the controller, reached through the held
 * ContactVideoSendListener.
 */
package com.ixnenex.octochat.activites;

import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.octochat.views.chat.channels.ChannelChatView;

import app.events2.NotificationHub;

import app.channel.ChannelMessageSender;

class ChannelContactSendListener implements ChannelMessageSender.SendListener {

    final ContactVideoSendListener listener;

    final AChat chat;

    ChannelContactSendListener(ContactVideoSendListener listener, AChat chat) {
        this.listener = listener;
        this.chat = chat;
    }

    @Override
    public void onError(int errorCode, String messageId) {
        ChatView chatView = ChatContactManager.getInstance().chatView;
        // Only an open channel chat view is called directly; any other view, or none, falls
        // through to the dispatched event.
        if (chatView != null && chatView instanceof ChannelChatView) {
            ((ChannelChatView) chatView).onError(errorCode, messageId);
        } else {
            NotificationHub.dispatch("NOTIFY_CHANNEL_MESSAGE", messageId);
        }
        // The reload runs whichever branch was taken.
        listener.controller.reloadChat(chat);
    }

    @Override
    public void onMessageSent(String messageId) {
        ChatView chatView = ChatContactManager.getInstance().chatView;
        if (chatView != null && chatView instanceof ChannelChatView) {
            ((ChannelChatView) chatView).onMessageSent(messageId);
        } else {
            NotificationHub.dispatch("CHANNEL_MESSAGE_SENT", messageId);
        }
        listener.controller.reloadChat(chat);
    }
}
