/*
 * Routes a channel send outcome either straight to the open ChannelChatView or, when some other
 * view or none is open, to NotificationHub listeners. The controller then reloads the chat passed
 * in at construction, for success and failure alike.
 */
package com.ixnenex.octochat.activites;

import app.channel.ChannelMessageSender;
import app.events2.NotificationHub;

import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.chat.ChatView;

/**
 * Callback for channel message send results.
 * Handles success/error responses from the channel sender.
 */
class ChannelSendResultListenerC implements ChannelMessageSender.SendListener {

    private final ChatActionController controller;
    private final com.ixnenex.core.sample.model.AChat chat;

    ChannelSendResultListenerC(ChatActionController controller,
                                       com.ixnenex.core.sample.model.AChat chat) {
        this.controller = controller;
        this.chat = chat;
    }

    @Override
    public void onMessageSent(String statusOrError) {
        // The current chat view comes from the ChatContactManager singleton, not from the
        // controller, so it may belong to a different chat than the one stored here.
        ChatView chatView = ChatContactManager.getInstance().chatView;
        if (chatView != null && chatView instanceof com.ixnenex.octochat.views.chat.channels.ChannelChatView) {
            ((com.ixnenex.octochat.views.chat.channels.ChannelChatView) chatView).onMessageSent(statusOrError);
        } else {
            NotificationHub.dispatch("CHANNEL_MESSAGE_SENT", statusOrError);
        }

        // Reloading follows delivery of the result, so the chat is refreshed even when nobody
        // handled the event.
        controller.reloadChat(chat);
    }

    @Override
    public void onError(int statusCode, String message) {
        ChatView chatView = ChatContactManager.getInstance().chatView;
        if (chatView != null && chatView instanceof com.ixnenex.octochat.views.chat.channels.ChannelChatView) {
            ((com.ixnenex.octochat.views.chat.channels.ChannelChatView) chatView).onError(statusCode, message);
        } else {
            // Failure uses the "NOTIFY_CHANNEL_MESSAGE" event and carries only the message string,
            // not the status code.
            NotificationHub.dispatch("NOTIFY_CHANNEL_MESSAGE", message);
        }

        controller.reloadChat(chat);
    }
}
