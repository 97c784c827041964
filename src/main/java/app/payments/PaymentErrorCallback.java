/*
 * Reacts to error codes from a failed merchant payment. Code 100 starts a balance request with the
 * sender number and PIN and stores its handle in the form's pendingRequest2, and
 * BalanceRetryCallback then reports the balance. Codes 108, 109 and 111 each show a localized
 * toast. Any other code is ignored here.
 */
package app.payments;

import app.ewallet.DataValidator;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;

class PaymentErrorCallback implements DataValidator.ErrorListener {
    final MerchantPaymentCallback paymentCallback;
    final String senderNumber;
    final String pin;

    PaymentErrorCallback(MerchantPaymentCallback paymentCallback, String senderNumber, String pin) {
        this.paymentCallback = paymentCallback;
        this.senderNumber = senderNumber;
        this.pin = pin;
    }

    @Override
    public void onError(int messageType, String message) {
        if (messageType == 100) {
            // Replaces pendingRequest2, so cancelLoading now cancels the balance lookup rather
            // than the finished payment.
            paymentCallback.pinListener.paymentView.pendingRequest2 = ServiceManager.getInstance().messageManager.getBalance(senderNumber, pin, new BalanceRetryCallback(this));
        } else if (messageType == 108) {
            String maxAmountMessage = paymentCallback.pinListener.paymentView.localize("payment_reached_maximum");
            ChatActionController.getInstance().showToast(maxAmountMessage);

        } else if (messageType == 109) {
            String maxAmountMessage = paymentCallback.pinListener.paymentView.localize("transaction_reached_maximum");
            ChatActionController.getInstance().showToast(maxAmountMessage);

        } else if (messageType == 111) {
            String errorMessage = paymentCallback.pinListener.paymentView.localize("your_account_is_suspended_msg");
            ChatActionController.getInstance().showToast(errorMessage);
        }
    }
}
