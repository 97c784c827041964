/*
 * Turns a confirmed PIN into a merchant payment request. It checks the network, the PIN view and
 * the form data, then blocks the PIN view. The receiver and payee come from merchantData, and the
 * amount and PIN come from what PaymentFormView wrote into the payment data. The request is
 * started with a MerchantPaymentCallback, and its handle is stored in the form's pendingRequest2
 * so cancelLoading can stop it.
 */
package app.payments;

import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.views.ewallet.VerifyEWalletPinView;

import app.ewallet.DataValidator;
import app.json.JsonUtils;

import org.json.JSONObject;

class MerchantPinListener implements PaymentFormView.PinConfirmListener {
    final MerchantPaymentView paymentView;

    @Override
    public void onPinConfirmed(JSONObject paymentData, VerifyEWalletPinView pinView) {

        VerifyEWalletPinView.ActionType actionType = VerifyEWalletPinView.ActionType.PAY_MERCHANT;

        DataValidator validator = DataValidator.getInstance();

        if (!validator.checkNetworkForAction(actionType)) {
            return;
        }

        if (pinView == null) {
            return;
        }

        if (paymentView.data == null) {
            return;
        }

        pinView.showBlockUi();
        JSONObject merchantData = paymentView.data.optJSONObject("merchantData");

        if (merchantData == null) {
            return;
        }

        // The sender is the account linked in the contact manager, not a value taken from the
        // form.
        String senderNumber = ChatContactManager.getInstance().getLinkedAccountNumber();

        String receiveNumber = merchantData.optString("eWalletID");
        String paidTo = merchantData.optString("name");

        if (paymentData == null) {
            return;
        }
        String amount = paymentData.optString("amountValue");

        // amountValue must parse as a double, e.g. "25.50"; otherwise the block is lifted and
        // nothing is sent.
        if (!JsonUtils.isDouble(amount)) {
            pinView.hideBlockUi();
            return;
        }
        double amountDouble = Double.parseDouble(amount);
        String PIN = paymentData.optString("authorizationPIN");
        // The reference sent with the payment is always empty here.
        String reference = "";

        paymentView.pendingRequest2 = ServiceManager.getInstance().messageManager.merchantPayment(senderNumber, receiveNumber, amountDouble, null, reference, PIN, new MerchantPaymentCallback(this, pinView, paidTo, amountDouble, receiveNumber, senderNumber, PIN));
    }

    MerchantPinListener(MerchantPaymentView paymentView) {
        this.paymentView = paymentView;
    }
}
