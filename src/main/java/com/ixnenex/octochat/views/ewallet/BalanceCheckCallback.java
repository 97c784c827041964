/*
 * Shows the not-enough-credit popup after a payment reply, including the balance amount when the
 * reply carries one. onJsonObject clears the router's donationRequest, reached through
 * PaymentErrorHandler and its response handler. It then runs showInsufficientBalance on the main
 * thread. The popup is given an InsufficientCreditPopupListener and a PopupCloseListener, and both
 * turn navigation back on.
 */
package com.ixnenex.octochat.views.ewallet;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.views.common.LoaderPopupView;

import app.config.ThemeHelper;
import app.listener.JsonObjectListener;

import org.json.JSONObject;

class BalanceCheckCallback implements JsonObjectListener {
    final PaymentErrorHandler outer;

    BalanceCheckCallback(PaymentErrorHandler outer) {
        this.outer = outer;
    }

    private void showInsufficientBalance(final JSONObject data) {
        // The loader is hidden even when data is null, and in that case no popup follows.
        LoaderPopupView.getInstance().hide();

        // New listeners are created for each popup. Each keeps this callback as its outer field.
        InsufficientCreditPopupListener listener = new InsufficientCreditPopupListener(this);
        PopupCloseListener closeListener = new PopupCloseListener(this);

        // The amount is read from response.data.ResponseData.balance.amount. If any level is
        // missing, the popup shows the exclude-balance text with an empty amount instead.
        if (data != null) {
            JSONObject balance = null;
            JSONObject response = data.optJSONObject("response");
            if (response == null) {
                ChatActionController.getInstance().showNotEnoughCreditPopup("",
                        ThemeHelper.getString("not_enough_credit_exclude_balance"),
                        listener, closeListener);
            } else {
                JSONObject dataObject = response.optJSONObject("data");
                if (dataObject != null) {
                    JSONObject responseData = dataObject.optJSONObject("ResponseData");
                    if (responseData != null) {
                        balance = responseData.optJSONObject("balance");
                        if ((balance == null) || !balance.has("amount")) {
                            ChatActionController.getInstance().showNotEnoughCreditPopup("",
                                    ThemeHelper.getString("not_enough_credit_exclude_balance"),
                                    listener, closeListener);
                        } else {
                            // For example, a balance of {"amount":"12.50"} shows "12.50" as the
                            // amount with a null message, so the balance takes the place of the
                            // fallback text.
                            ChatActionController.getInstance().showNotEnoughCreditPopup(balance.optString("amount"),
                                    null, listener, closeListener);
                        }
                    } else {
                        ChatActionController.getInstance().showNotEnoughCreditPopup("",
                                ThemeHelper.getString("not_enough_credit_exclude_balance"),
                                listener, closeListener);
                    }
                } else {
                    ChatActionController.getInstance().showNotEnoughCreditPopup("",
                            ThemeHelper.getString("not_enough_credit_exclude_balance"),
                            listener, closeListener);
                }
            }
        }
    }

    @Override
    public void onJsonObject(final JSONObject data) {
        // The finished request is dropped from the router before the popup work is posted to the
        // main thread.
        outer.responseHandler.payment.router.donationRequest = null;
        ChatActionController.getInstance().runOnMainThread(() -> showInsufficientBalance(data));
    }
}
