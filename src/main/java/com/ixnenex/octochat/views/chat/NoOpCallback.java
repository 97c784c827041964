/*
 * Completion callback whose success and error handlers both do nothing, for calls whose outcome is
 * ignored.
 */
package com.ixnenex.octochat.views.chat;

import app.callback.CompletionCallback;

final class NoOpCallback implements CompletionCallback {
    final ChatView chatView;

    NoOpCallback(ChatView caller) {
        chatView = caller;
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onError(int result) {
    }
}
