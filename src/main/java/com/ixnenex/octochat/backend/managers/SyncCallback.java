/*
 * Completion callback for the contact API fallback in ChatContactManager: on either outcome it
 * clears the manager's pending call and then gives the listener null on the main thread.
 */
package com.ixnenex.octochat.backend.managers;

import com.ixnenex.utils.MainThread;

import app.callback.CompletionCallback;

import app.listener.VcardListener;

class SyncCallback implements CompletionCallback {
    final ChatContactManager outer;
    final VcardListener listener;
    @Override
    public void onSuccess() {
        // The field is cleared on the callback thread before the post, so the manager shows no
        // pending request by the time the listener runs; success and error both deliver null.
        outer.call = null;
        MainThread.INSTANCE.run(() -> deliverSuccess(listener));
    }

    @Override
    public void onError(int code) {
        outer.call = null;
        MainThread.INSTANCE.run(() -> deliverError(listener));
    }

    SyncCallback(ChatContactManager paramChatContactManager, VcardListener paramVcardListener) {
        outer = paramChatContactManager;
        listener = paramVcardListener;
    }

    private static void deliverError(VcardListener paramVcardListener) {
        if (paramVcardListener != null) paramVcardListener.onVcard(null);
    }

    private static void deliverSuccess(VcardListener paramVcardListener) {
        if (paramVcardListener != null) paramVcardListener.onVcard(null);
    }
}
