/*
 * Error listener that StatusInquiryCallback pairs with ShareStatusCallback; it keeps the owning
 * callback but discards every reported code and message.
 */
package com.ixnenex.octochat.views.ewallet.illustration;

import app.ewallet.DataValidator;

class ErrorCallback implements DataValidator.ErrorListener {
    final StatusInquiryCallback statusInquiryCallback;

    ErrorCallback(StatusInquiryCallback statusInquiryCallback) {
        this.statusInquiryCallback = statusInquiryCallback;
    }

    @Override
    public void onError(int code, String message) {
        // Errors are ignored here
    }
}
