/*
 * Completion callback for one message: success sets its status to "S", and an error leaves the
 * status unchanged.
 */
package com.ixnenex.octochat.views.chat;

import com.ixnenex.model.Message;

import app.callback.CompletionCallback;

final class MessageStatusCallback implements CompletionCallback {
    final ChatView chatView;
    final Message message;

    @Override
    public void onSuccess() {
        message.setStatus("S");
    }

    MessageStatusCallback(ChatView caller, Message msg) {
        chatView = caller;
        message = msg;
    }

    @Override
    public void onError(int arg) {
    }
}
