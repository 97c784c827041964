/*
 * Renders incoming messages in the chat list by passing each bound Message to the incoming cell
 * that is the holder's item view.
 */
package com.ixnenex.octochat.views.chat.holders;

import android.view.View;

import com.ixnenex.octochat.chatkit.messages.MessageHolders;
import com.ixnenex.octochat.core.cells.chat.ETChatIncomingMessage;
import com.ixnenex.octochat.model.Message;

/**
 * Chat view - incoming message cell view holder.
 */
public class IncomingMessageHolder extends MessageHolders.IncomingImageMessageViewHolder<Message> {

    // Values.

    protected ETChatIncomingMessage messageView;

    // Constructor

    public IncomingMessageHolder(View itemView, Object payload) {
        super(itemView, payload);

        // The view is cast once here so each onBind can reuse it, and an item view of another type
        // throws ClassCastException.
        messageView = (ETChatIncomingMessage) itemView;
    }

    // Public

    @Override
    public void onBind(Message messageToContact) {
        messageView.setupMessage(messageToContact);
    }
}
