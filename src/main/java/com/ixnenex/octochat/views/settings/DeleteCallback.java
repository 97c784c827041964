/*
 * Completion callback passed with each delete-for-everyone send from StarredMessagesView; success
 * and error both do nothing.
 */
package com.ixnenex.octochat.views.settings;

import app.callback.CompletionCallback;

class DeleteCallback implements CompletionCallback {

    final StarredMessagesView view;

    DeleteCallback(StarredMessagesView v) {
        view = v;
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onError(int statusKey) {
    }
}
