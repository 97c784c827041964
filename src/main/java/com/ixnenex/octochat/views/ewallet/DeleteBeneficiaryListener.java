/*
 * Handles the server reply to a beneficiary delete. On the main thread it updates the router's PIN
 * view navigation state, hides the loader, then lets DataValidator route the reply either to
 * ResultSuccessHandler or to DeleteErrorCallback, each carrying the caller's callback.
 */
package com.ixnenex.octochat.views.ewallet;

import app.callback.CompletionCallback;
import app.config.ThemeHelper;
import app.ewallet.DataValidator;
import app.listener.JsonObjectListener;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.views.common.LoaderPopupView;

import org.json.JSONObject;

class DeleteBeneficiaryListener implements JsonObjectListener {
    final PaymentViewsRouter router;
    final CompletionCallback callback;

    DeleteBeneficiaryListener(PaymentViewsRouter router, CompletionCallback callback) {
        this.router = router;
        this.callback = callback;
    }

    @Override
    public void onJsonObject(JSONObject response) {
        ChatActionController.getInstance().runOnMainThread(() -> handleDeleteResponse(response, callback));
    }

    private void handleDeleteResponse(JSONObject response, CompletionCallback callback) {
        // Only when a PIN view is attached does this set its navigation flag and turn off
        // controller navigation.
        if (router.pinView != null) {
            router.pinView.setNavigationFlag(true);
            ChatActionController.getInstance().setNavigationEnabled(false);
        }

        LoaderPopupView.getInstance().hide();

        // Localized fallback message and title that DataValidator uses when the delete fails.
        String defaultMessage = ThemeHelper.getString("server_error_internal");
        String title = ThemeHelper.getString("failed_to_delete_beneficiary");


        DataValidator.getInstance().processResponseWithError(response, defaultMessage, title, new ResultSuccessHandler(this,callback), new DeleteErrorCallback(this, callback));
    }
}
