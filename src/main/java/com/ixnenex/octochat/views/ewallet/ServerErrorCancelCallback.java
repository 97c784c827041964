/*
 * Error listener for the remittance lookup that does nothing for any code; the loader has already
 * been hidden before validation.
 */
package com.ixnenex.octochat.views.ewallet;

import app.ewallet.DataValidator;

class ServerErrorCancelCallback implements DataValidator.ErrorListener {
    final RemittanceLookupCallback outer;

    ServerErrorCancelCallback(RemittanceLookupCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onError(int errorCode, String description) {
    }
}
