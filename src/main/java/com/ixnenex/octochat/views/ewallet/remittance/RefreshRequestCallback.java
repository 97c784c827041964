/*
 * Receives the customer summary response for an InternationalRemittanceView. On the calling thread
 * it clears the view's pending request and refreshing flag. On the main thread it hides the loader
 * and has DataValidator check the response with localized default and refresh error texts, routing
 * the result to RefreshSuccessCallback or RefreshErrorCallback.
 */
package com.ixnenex.octochat.views.ewallet.remittance;

import app.config.ThemeHelper;
import app.ewallet.DataValidator;
import app.listener.JsonObjectListener;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.views.common.LoaderPopupView;

import org.json.JSONObject;

class RefreshRequestCallback implements JsonObjectListener {
    /**
     * Hides the loader first, whatever the outcome. This method handles both success and error.
     */
    private void handleRefreshResponse(JSONObject response) {
        LoaderPopupView.getInstance().hide();
        String defaultError = ThemeHelper.getString("server_error_internal");
        String refreshError = ThemeHelper.getString("international_remittance_refresh_error");
        DataValidator validator = DataValidator.getInstance();
        validator.processResponseWithError(response, defaultError, refreshError, new RefreshSuccessCallback(this), new RefreshErrorCallback(this));
    }

    RefreshRequestCallback(InternationalRemittanceView remittanceView) {
        this.remittanceView = remittanceView;
    }

    // JsonObjectListener
    @Override
    public void onJsonObject(JSONObject response) {
        // The flags are cleared before the thread switch, so a refreshData call made in the
        // meantime has no finished request to cancel.
        remittanceView.pendingRequest = null;
        remittanceView.isRefreshing = false;
        // The loader and the view are UI objects, so the rest of the handling runs on the main
        // thread.
        ChatActionController.getInstance().runOnMainThread(() -> handleRefreshResponse(response));
    }

    final InternationalRemittanceView remittanceView;

}
