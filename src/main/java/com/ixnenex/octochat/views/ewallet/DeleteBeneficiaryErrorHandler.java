/*
 * Forwards a failed delete-beneficiary response to the caller's CompletionCallback as just the
 * error code. The message is dropped, and with a null callback the error is ignored.
 */
package com.ixnenex.octochat.views.ewallet;

import app.callback.CompletionCallback;
import app.ewallet.DataValidator;

class DeleteBeneficiaryErrorHandler implements DataValidator.ErrorListener {
        final DeleteBeneficiaryResponseHandler responseHandler;
        final CompletionCallback callback;

        DeleteBeneficiaryErrorHandler(DeleteBeneficiaryResponseHandler responseHandler,
                                      CompletionCallback callback) {
                this.responseHandler = responseHandler;
                this.callback = callback;
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
                if (callback != null) {
                        callback.onError(errorCode);
                }
        }
}
