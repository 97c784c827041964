/*
 * Receives the merchant verification response for one MerchantQrView and handles it through the
 * view's postToMainThread. handleVerifyResponse marks the request finished and stops if a
 * MerchantPaymentView is already current. Otherwise it passes the response to DataValidator
 * together with MerchantVerifySuccessCallback and MerchantVerifyErrorCallback, both of which reach
 * the view through this object.
 */
package com.ixnenex.octochat.views.ewallet;

import app.ewallet.DataValidator;
import app.listener.JsonObjectListener;
import app.payments.MerchantPaymentView;
import app.util.Logger2;

import org.json.JSONObject;

class MerchantVerifyCallback implements JsonObjectListener {

    final MerchantQrView view;

    private void handleVerifyResponse(JSONObject response) {

        view.onVerifyFinished();
        view.verifyRequest = null;

        // Keeps the payment screen from being opened twice; this early return leaves verifying as
        // it was.
        if (view.mNavigationView != null &&
                view.mNavigationView.getCurrentView() instanceof MerchantPaymentView) {

            Logger2.error(MerchantQrView.TAG, "Already landing on PaymentMerchantView!!");
            return;
        }

        // The error text is built by replacing $api in the localized template with the localized
        // name of the call.
        String errMsg = view.localize("server_error_with");
        errMsg = errMsg.replace("$api", view.localize("verify_merchant_id"));
        String invalidJid = view.localize("invalid_merchant_id");

        DataValidator
                .getInstance()
                .processResponseWithError(
                        response, errMsg, invalidJid,
                        new MerchantVerifySuccessCallback(this),
                        new MerchantVerifyErrorCallback(this));
    }

    @Override
    public void onJsonObject(JSONObject response) {
        Logger2.debug(MerchantQrView.TAG, "-->VerifyNumber for merchant userId Callback!");
        view.postToMainThread(() -> handleVerifyResponse(response));
    }

    MerchantVerifyCallback(MerchantQrView merchantQrView) {
        view = merchantQrView;
    }
}
