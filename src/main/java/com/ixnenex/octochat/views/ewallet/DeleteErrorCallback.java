/*
 * Error side of a beneficiary delete; it forwards only the error code to the caller's
 * CompletionCallback and drops the message.
 */
package com.ixnenex.octochat.views.ewallet;

import app.callback.CompletionCallback;
import app.ewallet.DataValidator;

class DeleteErrorCallback implements DataValidator.ErrorListener {
    final DeleteBeneficiaryListener listener;
    final CompletionCallback callback;

    DeleteErrorCallback(DeleteBeneficiaryListener listener, CompletionCallback callback) {
        this.listener = listener;
        this.callback = callback;
    }

    @Override
    public void onError(int code, String message) {
        // With a null callback the error is ignored.
        if (callback != null) {
            callback.onError(code);
        }
    }
}
