/*
 * Handles the final quotation response on the main thread. Whatever the response, it first hides
 * the global loader and the view's loader and resets the navigation flag. A non-null response is
 * then posted again and passed to DataValidator, which hands success to TransactionResultCallback
 * along with the receiving agent id and errors to TransactionErrorCallback.
 */
package com.ixnenex.octochat.views.ewallet.remittance;

import app.ewallet.DataValidator;
import app.listener.JsonObjectListener;
import app.util.Logger2;

import com.ixnenex.octochat.views.common.LoaderPopupView;

import org.json.JSONObject;

class QuoteCallback implements JsonObjectListener {
    final PinVerifiedCallback pinCallback;

    QuoteCallback(PinVerifiedCallback pinCallback) {
        this.pinCallback = pinCallback;
    }

    @Override
    public void onJsonObject(final JSONObject jsonObject) {
        // Read before posting and passed along so the result callback can write it into the
        // response as receivingFri.
        final String receiveAgentId= pinCallback.receiveAgentId;
        pinCallback.view.postToMainThread(new Runnable() {
            @Override
            public void run() {
                handleQuoteResponse(jsonObject,receiveAgentId);
            }
        });
    }

    private void handleQuoteResponse(JSONObject jsonObject, String receiveAgentId) {
        LoaderPopupView.getInstance().hide();
        pinCallback.view.setNavigationFlag(false);
        pinCallback.view.loadingView.hide();
        // A null response only clears the loaders; no message is shown here.
        if (jsonObject != null) {
            Logger2.error(BeneficiaryDetailsView.TAG, "");

            // Processing is posted as a separate main-thread task, so it runs after the current
            // task has finished hiding the loaders.
            pinCallback.view.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    handleTransactionResponse(jsonObject,receiveAgentId);
                }
            });
        }
    }

    private void handleTransactionResponse(JSONObject jsonObject, String receiveAgentId) {
        DataValidator.getInstance().processResponseWithError(
                jsonObject,
                pinCallback.view.localize("internal_server_error"),
                pinCallback.view.localize("incomplete_transaction"),
                new TransactionResultCallback(this,receiveAgentId),
                new TransactionErrorCallback(this)
        );
    }

}
