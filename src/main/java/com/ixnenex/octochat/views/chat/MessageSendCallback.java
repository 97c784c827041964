/*
 * Completion callback passed to ChatController.sendMessage for the delete-for-everyone sends; it
 * keeps the view and does nothing on success or error.
 */
package com.ixnenex.octochat.views.chat;

import app.callback.CompletionCallback;

class MessageSendCallback implements CompletionCallback
{
    final ChatMessageView chatView;

    MessageSendCallback(final ChatMessageView chatView)
    {
        this.chatView = chatView;
    }

    @Override
    public void onSuccess()
    {
    }

    @Override
    public void onError(int errorType)
    {
    }
}
