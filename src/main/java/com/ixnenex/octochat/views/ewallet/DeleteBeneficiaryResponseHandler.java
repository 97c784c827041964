/*
 * Processes the delete-beneficiary reply. It clears router.deleteRequest, then on the main thread
 * unblocks the PIN view, disables navigation, and lets DataValidator choose between
 * DeleteBeneficiarySuccessHandler and DeleteBeneficiaryErrorHandler, both of which hold the
 * caller's CompletionCallback.
 */
package com.ixnenex.octochat.views.ewallet;

import com.ixnenex.octochat.activites.ChatActionController;

import app.callback.CompletionCallback;
import app.config.ThemeHelper;
import app.ewallet.DataValidator;
import app.listener.JsonObjectListener;

import org.json.JSONObject;

class DeleteBeneficiaryResponseHandler implements JsonObjectListener {
        final DeleteBeneficiaryPinHandler pinHandler;

        private void handleDeleteBeneficiaryResponse(JSONObject response,
                                                     CompletionCallback callback) {
                // pinView is expected to still be the view blocked by DeleteBeneficiaryPinHandler,
                // and it is not null-checked here.
                pinHandler.router.pinView.hideBlockUi();
                ChatActionController.getInstance().setNavigationEnabled(false);
                String title = ThemeHelper.getString("server_error_internal");
                String message = ThemeHelper.getString("failed_to_delete_beneficiary");
                DataValidator.getInstance().processResponseWithError(
                        response,
                        title,
                        message,
                        new DeleteBeneficiarySuccessHandler(this, callback),
                        new DeleteBeneficiaryErrorHandler(this, callback));
        }

        DeleteBeneficiaryResponseHandler(DeleteBeneficiaryPinHandler pinHandler) {
                this.pinHandler = pinHandler;
        }

        @Override
        public void onJsonObject(JSONObject response) {
                // The request handle is dropped before the UI work is queued, so the router no
                // longer holds a pending delete while the response waits for the main thread.
                pinHandler.router.deleteRequest = null;
                ChatActionController.getInstance().runOnMainThread(() ->
                        handleDeleteBeneficiaryResponse(response, pinHandler.callback));
        }
}
