/*
 * Receives the reply to a merchant payment request, moves it to the main thread and routes it to a
 * success or an error callback. It unblocks the PIN view first. When the reply is null and the
 * network check fails, it drops the request. Otherwise DataValidator decides, and it passes on the
 * payee, amount, receiver, sender and PIN that the success and error callbacks need.
 */
package app.payments;

import com.ixnenex.octochat.views.ewallet.VerifyEWalletPinView;

import app.ewallet.DataValidator;

import org.json.JSONObject;

import app.listener.JsonObjectListener;

class MerchantPaymentCallback implements JsonObjectListener {
    /**
     * The pin listener that started the request; its paymentView is the shared route to
     * localization, threading and pendingRequest2.
     */
    final MerchantPinListener pinListener;
    final VerifyEWalletPinView view;
    final String paidTo;
    final double amountDouble;
    final String receiveNumber;
    final String senderNumber;
    final String PIN;

    MerchantPaymentCallback(MerchantPinListener pinListener, VerifyEWalletPinView view, String paidTo, double amountDouble, String receiveNumber, String senderNumber, String PIN) {
        this.pinListener = pinListener;
        this.view = view;
        this.paidTo = paidTo;
        this.amountDouble = amountDouble;
        this.receiveNumber = receiveNumber;
        this.senderNumber = senderNumber;
        this.PIN = PIN;
    }

    @Override
    public void onJsonObject(JSONObject response) {
        pinListener.paymentView.postToMainThread(() -> finishPayment(view, response, paidTo, amountDouble, receiveNumber, senderNumber, PIN));
    }

    private void finishPayment(VerifyEWalletPinView view, JSONObject response, String paidTo, double amountDouble, String receiveNumber, String senderNumber, String PIN) {

        VerifyEWalletPinView.ActionType action = VerifyEWalletPinView.ActionType.PAY_MERCHANT;
        view.hideBlockUi();

        DataValidator validator = DataValidator.getInstance();
        if (response == null) {
            if (!validator.checkNetworkForAction(action)) {
                // Clearing the handle keeps a later cancelLoading from cancelling a request that
                // has already ended.
                pinListener.paymentView.pendingRequest2 = null;
                return;
            }
        }

        // The same localized text is passed as both error messages to the validator.
        String errorMessage = pinListener.paymentView.localize("failed_to_pay_merchant");

        validator.processResponseWithError(response, errorMessage, errorMessage, new PaymentSuccessCallback(this, paidTo, amountDouble, receiveNumber), new PaymentErrorCallback(this, senderNumber, PIN));
    }
}
