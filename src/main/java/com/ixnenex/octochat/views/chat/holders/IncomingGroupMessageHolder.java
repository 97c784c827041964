/*
 * Renders incoming group messages in the chat list by handing each bound Message to the group
 * incoming cell that is the holder's item view.
 */
package com.ixnenex.octochat.views.chat.holders;

import android.view.View;

import com.ixnenex.octochat.chatkit.messages.MessageHolders;
import com.ixnenex.octochat.core.cells.chat.ETChatGroupIncomingMessage;
import com.ixnenex.octochat.model.Message;

/**
 * Chat view - incoming group message cell holder.
 */
public class IncomingGroupMessageHolder extends MessageHolders.IncomingImageMessageViewHolder<Message> {

    // Values.

    protected ETChatGroupIncomingMessage groupMessageView;

    // Constructor

    public IncomingGroupMessageHolder(View itemView, Object payload) {
        super(itemView, payload);

        // The item view must be that cell type, or this cast throws ClassCastException.
        groupMessageView = (ETChatGroupIncomingMessage)itemView;
    }

    // Public Methods

    @Override
    public void onBind(Message messageToContact) {
        groupMessageView.setupMessage(messageToContact);
    }
}
