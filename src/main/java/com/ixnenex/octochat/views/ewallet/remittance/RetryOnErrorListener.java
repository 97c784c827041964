/*
 * Error listener for the field-list request: only code 114 sets the view's navigation flag, and
 * every other code does nothing here.
 */
package com.ixnenex.octochat.views.ewallet.remittance;

import app.ewallet.DataValidator;

class RetryOnErrorListener implements DataValidator.ErrorListener {
    final FieldInfoCallback callback;

    RetryOnErrorListener(FieldInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onError(int intValue, String message) {
        if (intValue == 114) {
            callback.view.setNavigationFlag(true);
        }
    }
}
