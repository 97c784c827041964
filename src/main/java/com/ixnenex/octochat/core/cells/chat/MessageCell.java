package com.ixnenex.octochat.core.cells.chat;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.backend.managers.ChatManager;

/**
 * Search result row for one message: the row of the message's chat, bound to that message.
 */
public class MessageCell extends ChatCell2 {
    private Message foundMessage;

    public MessageCell(@NonNull Context context) {
        super(context);
    }

    @Override
    public void setMessage(Message message) {
        this.foundMessage = message;
        if (message == null) return;
        AChat chat = ChatManager.getInstance().getChat(message.getChatUser());
        if (chat == null) {
            chat = ChatManager.getInstance().getChat(message.getChannelId());
        }
        if (chat != null) {
            bind(chat, message, position);
        }
    }

    public Message getMessage() {
        return foundMessage;
    }
}
