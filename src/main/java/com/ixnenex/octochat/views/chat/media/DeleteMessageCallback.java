/*
 * Completion callback that SharedMediaView.deleteMessages passes to ChatController.sendMessage for
 * each stored message being deleted for everyone.
 */
package com.ixnenex.octochat.views.chat.media;

import app.callback.CompletionCallback;

class DeleteMessageCallback implements CompletionCallback {
    final SharedMediaView owner;

    DeleteMessageCallback(SharedMediaView owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onError(int errorCode) {

    }
}
