/*
 * Receives the result of sending a media message to a channel, as set up by MediaSendListener.
 * Both outcomes are posted to the main thread. Success sets the held message's status to "A" and
 * notifies the open channel chat view, while an error is passed to that view. When no channel view
 * is open, each case dispatches a NotificationHub event with the message id instead.
 */
package com.ixnenex.octochat.activites;

import com.ixnenex.model.Message;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.octochat.views.chat.channels.ChannelChatView;

import app.events2.NotificationHub;

import app.channel.ChannelMessageSender;

class ChannelMessageSentListener implements ChannelMessageSender.SendListener {

    final MediaSendListener listener;

    ChannelMessageSentListener(MediaSendListener listener) {
        this.listener = listener;
    }

    private static void notifyChannelMessageSent(Message message, String messageId) {
        // The status changes on the same Message object that MediaSendListener built and sent.
        message.setStatus("A");
        ChatView chatView = ChatContactManager.getInstance().chatView;
        if (chatView != null && chatView instanceof ChannelChatView) {
            ((ChannelChatView) chatView).onMessageSent(messageId);
        } else {
            NotificationHub.dispatch("CHANNEL_MESSAGE_SENT", messageId);
        }
    }

    @Override
    public void onError(int code, String messageId) {
        // Like onMessageSent, this is posted to the main thread, so the view callback runs there
        // whatever thread reports the error.
        listener.controller.runOnMainThread(() -> {
            ChatView chatView = ChatContactManager.getInstance().chatView;
            if (chatView != null && chatView instanceof ChannelChatView) {
                ((ChannelChatView) chatView).onError(code, messageId);
            } else {
                NotificationHub.dispatch("NOTIFY_CHANNEL_MESSAGE", messageId);
            }
        });
    }

    @Override
    public void onMessageSent(String messageId) {
        MediaSendListener sendListener = listener;
        ChatActionController controller = sendListener.controller;
        // The message is read from MediaSendListener before posting, so the runnable captures only
        // the message and its id.
        Message message = sendListener.message;
        controller.runOnMainThread(() -> notifyChannelMessageSent(message, messageId));
    }
}
