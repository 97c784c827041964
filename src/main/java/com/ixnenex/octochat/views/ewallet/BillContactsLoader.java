/*
 * Receives the raw bill-contacts response, moves to the main thread, and hands the response to
 * DataValidator. DataValidator routes success to BillContactsIndexer and errors to
 * NoOpErrorHandler.
 */
package com.ixnenex.octochat.views.ewallet;

import com.ixnenex.octochat.activites.ChatActionController;

import app.config.ThemeHelper;
import app.ewallet.DataValidator;
import app.listener.JsonObjectListener;

import org.json.JSONObject;

class BillContactsLoader implements JsonObjectListener {
    final PaymentViewsRouter router;

    private void handleContactsResponse(JSONObject response) {
        // The same failure text is passed as both the title and the message.
        String message = ThemeHelper.getString("bill_contacts_failure");
        DataValidator.getInstance().processResponseWithErrorAndSilent(
            response,
            message,
            message,
            new BillContactsIndexer(this),
            new NoOpErrorHandler(this),
            false);
    }

    BillContactsLoader(PaymentViewsRouter router) {
        this.router = router;
    }

    @Override
    public void onJsonObject(JSONObject response) {
        // All response processing, including the router cache write in BillContactsIndexer, runs
        // on the main thread.
        ChatActionController.getInstance().runOnMainThread(() -> handleContactsResponse(response));
    }
}
