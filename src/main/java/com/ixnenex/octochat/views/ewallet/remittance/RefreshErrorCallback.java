/*
 * Error listener for the summary refresh that does nothing with the error; it stores the
 * RefreshRequestCallback it is given but never reads it.
 */
package com.ixnenex.octochat.views.ewallet.remittance;

import app.ewallet.DataValidator;

class RefreshErrorCallback implements DataValidator.ErrorListener {
    @Override
    public void onError(int errorCode, final String errorMessage) {
        // do nothing.
    }

    RefreshErrorCallback(RefreshRequestCallback requestCallback) {
        this.requestCallback = requestCallback;
    }

    final RefreshRequestCallback requestCallback;
}
