/*
 * Builds the receipt after a successful merchant payment and pushes a success detail view. From
 * the response it copies the transaction ID and, when present, the sender's balance after the
 * payment. It adds the payee, amount and receiving number captured when the payment was sent, and
 * gives the view the form's pinCallback and action type. A null response shows nothing.
 */
package app.payments;

import org.json.JSONObject;

import app.json.JsonUtils;

import app.listener.JsonObjectListener;

import com.ixnenex.octochat.views.ewallet.illustration.EWalletSuccessDetailView;
import com.ixnenex.octochat.views.ewallet.illustration.EWalletSuccessView;

class PaymentSuccessCallback implements JsonObjectListener {
    final MerchantPaymentCallback paymentCallback;
    final String paidTo;
    final double amount;
    final String receivingNumber;

    PaymentSuccessCallback(MerchantPaymentCallback paymentCallback, String paidTo, double amount, String receivingNumber) {
        this.paymentCallback = paymentCallback;
        this.paidTo = paidTo;
        this.amount = amount;
        this.receivingNumber = receivingNumber;
    }

    @Override
    public void onJsonObject(JSONObject response) {
        if (response != null) {
            String transactionId = response.optString("financialtransactionid");
            JSONObject senderBalance = response.optJSONObject("senderbalanceafter");
            JSONObject data = new JSONObject();
            JsonUtils.putString(data, "paidTo", paidTo);
            JsonUtils.putString(data, "transactionID", transactionId);

            if (senderBalance != null) {
                // When senderbalanceafter is absent, the receipt has no balanceAfter key at all.
                JsonUtils.putString(data, "balanceAfter", senderBalance.optString("amount"));
            }
            // Stored as a number, unlike the other receipt fields, which are strings.
            JsonUtils.putObject(data, "amountPaid", amount);
            JsonUtils.putString(data, "receivingNumber", receivingNumber);
            // The success view is created with the form's context and then pushed on the form's
            // navigation, above the PIN screen.
            EWalletSuccessView successView = new EWalletSuccessDetailView(paymentCallback.pinListener.paymentView.getContext());
            successView.actionListener = paymentCallback.pinListener.paymentView.pinCallback;
            successView.setActionType(paymentCallback.pinListener.paymentView.actionType);
            successView.setData(data);
            paymentCallback.pinListener.paymentView.setNavigationViewItemState(successView, true);
        }
    }
}
