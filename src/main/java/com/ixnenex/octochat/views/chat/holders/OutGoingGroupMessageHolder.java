/*
 * Renders outgoing group messages in the chat list: the constructor keeps the item view as the
 * group outgoing cell, and onBind gives that cell each Message to display.
 */
package com.ixnenex.octochat.views.chat.holders;

import android.view.View;

import com.ixnenex.octochat.chatkit.messages.MessageHolders;
import com.ixnenex.octochat.core.cells.chat.ETGroupOutGoingMessage;
import com.ixnenex.octochat.model.Message;

/**
 * Chat view - out going group message cell holder.
 */
public class OutGoingGroupMessageHolder extends MessageHolders.OutcomingImageMessageViewHolder<Message> {

    // Values

    protected ETGroupOutGoingMessage groupMessageView;

    // Constructor

    public OutGoingGroupMessageHolder(View itemView, Object payload) {
        super(itemView, payload);

        groupMessageView = (ETGroupOutGoingMessage)itemView;
    }

    // Public

    @Override
    public void onBind(Message messageToContact) {
        // The Message is handed over unchanged, so all rendering lives in the cell.
        groupMessageView.setupMessage(messageToContact);
    }
}
