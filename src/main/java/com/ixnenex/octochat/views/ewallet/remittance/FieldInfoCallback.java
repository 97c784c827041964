/*
 * Receives the field-list response started by setData and moves its handling onto the main thread.
 * There it hides the view's loader, clears the pending request handle and lets DataValidator
 * choose between ProductFieldInfoCallback for success and RetryOnErrorListener for errors.
 */
package com.ixnenex.octochat.views.ewallet.remittance;

import app.ewallet.DataValidator;
import app.listener.JsonObjectListener;

import org.json.JSONObject;

class FieldInfoCallback implements JsonObjectListener {
    final BeneficiaryDetailsView view;

    FieldInfoCallback(BeneficiaryDetailsView view) {
        this.view = view;
    }

    @Override
    public void onJsonObject(JSONObject response) {
        // Handling is posted to the main thread because it hides and rebuilds views, which Android
        // allows only there.
        view.postToMainThread(new Runnable() {
            @Override
            public void run() {
                handleFieldInfoResponse(response);
            }
        });
    }

    private void handleFieldInfoResponse(JSONObject response) {
        view.loadingView.hide();
        // Cleared before processing, so a later setData finds nothing to cancel.
        view.pendingDataRequest = null;
        DataValidator.getInstance().processResponseWithError(
                response,
                view.localize("server_error_internal"),
                view.localize("incomplete_transaction"),
                new ProductFieldInfoCallback(this),
                new RetryOnErrorListener(this)
        );
    }
}
