/*
 * Renders outgoing messages in the chat list by passing each bound Message to the outgoing cell
 * that serves as the holder's item view.
 */
package com.ixnenex.octochat.views.chat.holders;

import android.view.View;

import com.ixnenex.octochat.chatkit.messages.MessageHolders;
import com.ixnenex.octochat.core.cells.chat.ETOutGoingMessage;
import com.ixnenex.octochat.model.Message;

/**
 * Out going message cell holder shown in chat view.
 */
public class OutGoingMessageHolder extends MessageHolders.OutcomingImageMessageViewHolder<Message> {

    protected ETOutGoingMessage messageView;

    public OutGoingMessageHolder(View itemView, Object payload) {
        super(itemView, payload);

        // The item view must be that cell type, or construction fails with ClassCastException.
        messageView = (ETOutGoingMessage) itemView;
    }

    @Override
    public void onBind(Message messageToContact) {
        messageView.setupMessage(messageToContact);
    }

}
