/*
 * Handles a validated merchant verification answer for the view reached through the callback
 * field. A registered merchant stops frame processing, stores the answer under merchantData and
 * opens MerchantPaymentView. Otherwise a not-registered popup is shown, unless one is already
 * tracked.
 */
package com.ixnenex.octochat.views.ewallet;

import app.json.JsonUtils;
import app.listener.JsonObjectListener;
import app.payments.MerchantPaymentView;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.popup.PopupOverlay;

import org.json.JSONObject;

class MerchantVerifySuccessCallback implements JsonObjectListener {

    final MerchantVerifyCallback callback;

    @Override
    public void onJsonObject(JSONObject object) {

        if (object != null) {

            String walletRegType = object.optString("IsWalleteRegistered");

            // YES in any letter case counts as registered; any other value, including an absent
            // key read as an empty string, counts as not registered.
            if (walletRegType.equalsIgnoreCase("YES")) {
                // Frame processing stops before navigating, so later frames cannot start another
                // verification.
                callback.view.cameraView.removeFrameProcessor(callback.view.frameProcessor);

                if (callback.view.data == null) {
                    callback.view.data = new JSONObject();
                }

                JsonUtils.putJsonObject(callback.view.data, "merchantData", object);
                MerchantPaymentView merchantView = new MerchantPaymentView(callback.view.getContext());

                merchantView.pinCallback = callback.view.pinCallback;
                merchantView.setActionType(VerifyEWalletPinView.ActionType.PAY_MERCHANT);
                merchantView.setData(callback.view.data);

                callback.view.setNavigationViewItemState(merchantView, true);
                callback.view.popup = null;
                callback.view.failedAttempts = 0;

            } else {

                // After many failed scans the current popup is dropped so a new one can be shown
                if ((++callback.view.failedAttempts) == 500) {

                    // For example, the 500th not-registered answer resets the count to 0 and drops
                    // the tracked popup, so the check below shows a fresh one.
                    callback.view.failedAttempts = 0;

                    if (callback.view.popup != null) {
                        PopupOverlay.getInstance().removePopup(callback.view.popup);
                    }
                    callback.view.popup = null;
                }

                if (callback.view.popup == null) {
                    callback.view.popup =
                            (ChatActionController.getInstance()).showOkPopup(
                                    callback.view.localize("not_registered_merchant"));
                }
            }
            // Both branches clear the pending request and verifying, so scanning resumes once no
            // popup is open.
            callback.view.verifyRequest = null;
            callback.view.verifying = false;

        } else {

            // A null answer also resets the failure count.
            callback.view.failedAttempts = 0;
            callback.view.verifyRequest = null;
            callback.view.verifying = false;
        }
    }

    MerchantVerifySuccessCallback(MerchantVerifyCallback merchantVerifyCallback) {
        callback = merchantVerifyCallback;
    }

}
