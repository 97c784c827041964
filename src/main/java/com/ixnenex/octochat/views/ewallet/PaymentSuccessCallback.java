/*
 * Builds and pushes the success screen after a payment reply. It picks a donation view or a
 * regular success view. It sets a headline by provider type, or else by the isXbox or isItunes
 * flag. It then fills a details object from the reply, the PaymentRequest and amountPaid, closes
 * the host and pushes the view. A null reply does nothing.
 */
package com.ixnenex.octochat.views.ewallet;

import android.content.Context;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.ewallet.illustration.DonationSuccessView;
import com.ixnenex.octochat.views.ewallet.illustration.PaymentSuccessView;
import com.ixnenex.utils.StringHelper;

import app.util.CommonUtils;
import app.config.ThemeHelper;
import app.json.JsonUtils;
import app.payment.PaymentRequest;
import app.listener.JsonObjectListener;

import org.json.JSONObject;

class PaymentSuccessCallback implements JsonObjectListener {
    final PaymentResponseHandler outer;

    /**
     * Values captured when the payment was sent. amountPaid comes from there, not from the reply.
     */
    final /* synthetic */ boolean isDonation;
    final /* synthetic */ Context context;
    final /* synthetic */ JSONObject providerDetails;
    final /* synthetic */ PaymentRequest request;
    final /* synthetic */ boolean isXbox;
    final /* synthetic */ boolean isItunes;
    final /* synthetic */ double amountPaid;
    final /* synthetic */ PaymentViewsRouter.SourceView view;

    PaymentSuccessCallback(PaymentResponseHandler outer, boolean isDonation, Context context, JSONObject providerDetails, PaymentRequest request, boolean isXbox, boolean isItunes, double amountPaid, PaymentViewsRouter.SourceView view) {
        this.outer = outer;
        this.isDonation = isDonation;
        this.context = context;
        this.providerDetails = providerDetails;
        this.request = request;
        this.isXbox = isXbox;
        this.isItunes = isItunes;
        this.amountPaid = amountPaid;
        this.view = view;
    }

    @Override
    public void onJsonObject(JSONObject data) {
        if (data != null) {
            PaymentSuccessView successView = null;
            // DonationSuccessView is held as a PaymentSuccessView, so both kinds take the same
            // message and data calls below.
            if (isDonation) {
                successView = new DonationSuccessView(context);
            } else {
                successView = new PaymentSuccessView(context);
            }

            // The top-up check comes first and wins over both flags. optString on providerDetails
            // requires it to be non-null here.
            if (providerDetails.optString("providerType").equalsIgnoreCase("topUpProvider")) {
                String number = request.getReceiverAccount();
                // If the receiver account is empty, no top-up message is set, but the details are
                // still filled in and the view is still pushed.
                if (!StringHelper.isNullOrEmptyString(number)) {
                    // The literal 971 is put before the account before formatting; an account X
                    // reaches the formatter as "971" followed by X.
                    number = CommonUtils.formatPhoneNumber("971" + number);
                    successView.showPaymentMessage(ThemeHelper.getString("top_up_successful"),
                            ThemeHelper.getString("top_up_successful_msg_new").replace("$number", number), true);
                }
            } else if (isXbox) {
                // These branches use the linked account number instead of the receiver account,
                // and call showPaymentSuccess rather than showPaymentMessage.
                String number = CommonUtils.formatPhoneNumber(ChatContactManager.getInstance().getLinkedAccountNumber());
                successView.showPaymentSuccess(ThemeHelper.getString("xbox_sms").replace("$number", number), true);
            } else if (isItunes) {
                String number = CommonUtils.formatPhoneNumber(ChatContactManager.getInstance().getLinkedAccountNumber());
                successView.showPaymentSuccess(ThemeHelper.getString("itunes_sms").replace("$number", number), true);
            }

            // optString gives an empty transaction id when financialtransactionid is missing.
            String transactionId = data.optString("financialtransactionid");
            JSONObject senderBalanceAfter = data.optJSONObject("senderbalanceafter");

            JSONObject details = new JSONObject();
            JsonUtils.putString(details, "paidTo", request.getServiceProviderName());
            JsonUtils.putString(details, "transactionID", transactionId);
            // balanceAfter is left out entirely when senderbalanceafter is absent.
            if (senderBalanceAfter != null) {
                 JsonUtils.putString(details, "balanceAfter", senderBalanceAfter.optString("amount"));
            }
            // amountPaid goes through putObject rather than putString, unlike the other fields.
            JsonUtils.putObject(details, "amountPaid", amountPaid);
            JsonUtils.putString(details, "receivingNumber", request.getReceiverAccount());

            successView.setData(details);
            successView.setSourceView(view);

            // The host is closed before the success view is pushed on top.
            ChatActionController.getInstance().closeHost(context);
            ChatActionController.getInstance().pushView(successView, true);
        }
    }

}
