/*
 * Completion callback that ImageSendListener registers with Core; its success and error handlers
 * are both empty.
 */
package com.ixnenex.octochat.activites;

import app.callback.CompletionCallback;

/**
 * Message callback that ignores the result.
 */
class NoOpSendCallback implements CompletionCallback {

    private final ImageSendListener parent;

    NoOpSendCallback(ImageSendListener parent) {
        this.parent = parent;
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onError(int error) {
    }
}
