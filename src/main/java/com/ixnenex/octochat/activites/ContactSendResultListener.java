/*
 * Reports the outcome of each channel send started by ContactShareListener. An open channel chat
 * view receives the success or error callback directly; otherwise the matching NotificationHub
 * event is dispatched with the message id. Either way, the controller then reloads the chat the
 * contact card was sent to.
 */
package com.ixnenex.octochat.activites;

import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.octochat.views.chat.channels.ChannelChatView;

import app.events2.NotificationHub;

import app.channel.ChannelMessageSender;

class ContactSendResultListener implements ChannelMessageSender.SendListener {

        /**
         * Supplies the controller used to reload the chat.
         */
        final ContactShareListener listener;
        /**
         * The target chat, looked up when the send started and passed unchanged to reloadChat.
         */
        final AChat chat;

        @Override
        public void onMessageSent(String messageId)
        {
            ChatView chatView = ChatContactManager.getInstance().chatView;
            if(chatView != null && chatView instanceof ChannelChatView)
                ((ChannelChatView)chatView).onMessageSent(messageId);
            else
                NotificationHub.dispatch("CHANNEL_MESSAGE_SENT", messageId);
            // Unlike ChannelMessageSentListener, these callbacks are not posted to the main
            // thread.
            listener.controller.reloadChat(chat);
        }

        @Override
        public void onError(int errorCode, String messageId)
        {
            ChatView chatView = ChatContactManager.getInstance().chatView;
            if(chatView != null && chatView instanceof ChannelChatView)
                ((ChannelChatView)chatView).onError(errorCode, messageId);
            else
                NotificationHub.dispatch("NOTIFY_CHANNEL_MESSAGE", messageId);
            listener.controller.reloadChat(chat);
        }

    ContactSendResultListener(ContactShareListener listener, AChat chat)
    {
        this.listener = listener;
        this.chat = chat;
    }
}
