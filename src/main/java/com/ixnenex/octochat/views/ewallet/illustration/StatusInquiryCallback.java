/*
 * Receives the remittance status reply started by TransferSuccessView.requestStatus. It posts the
 * work to the main thread, hides the loader shown by that request, and passes the reply to
 * DataValidator with localized error texts. DataValidator then calls either ShareStatusCallback,
 * which shares the details, or ErrorCallback, which ignores the error.
 */
package com.ixnenex.octochat.views.ewallet.illustration;

import app.ewallet.DataValidator;
import app.listener.JsonObjectListener;
import com.ixnenex.octochat.views.common.LoaderPopupView;

import org.json.JSONObject;

class StatusInquiryCallback implements JsonObjectListener {
    final TransferSuccessView transferView;

    StatusInquiryCallback(TransferSuccessView transferView) {
        this.transferView = transferView;
    }

    @Override
    public void onJsonObject(JSONObject response) {
        // Posted so the popup and the share intent are touched only on the main thread.
        transferView.postToMainThread(() -> handleStatusResponse(response));
    }

    private void handleStatusResponse(JSONObject response) {
        LoaderPopupView.getInstance().hide();

        String titleMessage = transferView.localize("internal_server_error");
        String defaultMessage = transferView.localize("unable_to_get_status");
        ShareStatusCallback shareStatusCallback = new ShareStatusCallback(this);
        ErrorCallback errorCallback = new ErrorCallback(this);
        DataValidator.getInstance().processResponseWithError(response, titleMessage, defaultMessage, shareStatusCallback, errorCallback);
    }
}
