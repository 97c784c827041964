/*
 * Sends a bill payment once the user confirms the PIN. It fills the PaymentRequest with the
 * amount, any inquiry transaction ids and a resolved command action id. It then calls the message
 * manager's utilityPayment and stores the pending call on router.donationRequest. The result goes
 * to a PaymentResponseHandler that reads this object's fields, so everything needed later is
 * captured here at construction.
 */
package com.ixnenex.octochat.views.ewallet;

import android.content.Context;

import app.listener.EWalletPinActionTextListener;
import app.payment.PaymentRequest;

import com.ixnenex.octochat.backend.managers.ServiceManager;

import org.json.JSONArray;
import org.json.JSONObject;

class PinVerifiedPayment implements EWalletPinActionTextListener {
         final PaymentViewsRouter router;
         final JSONObject paymentData;
         final PaymentRequest request;
         final String amount;
         final JSONObject providerDetails;
         final double numericAmount;
         final boolean isDonation;
         final Context context;
         final boolean isXbox;
         final boolean isItunes;
         final PaymentViewsRouter.SourceView source;

         @Override
         public void handleActionText(VerifyEWalletPinView.ActionType actionType, String pin) {
                 JSONArray fieldsData = paymentData.optJSONArray("fieldsData");
                 JSONArray paymentValues = paymentData.optJSONArray("paymentValues");
                 JSONObject savedBeneficiary = paymentData.optJSONObject("savedBeneficiary");
                 JSONObject inquiryInfo = paymentData.optJSONObject("inquiryInfo");

                 // The string amount goes on the request, while numericAmount is passed separately
                 // to utilityPayment.
                 request.setAmount(amount);

                 // Inquiry ids are copied only when paymentData has inquiryInfo, and missing keys
                 // inside it give empty strings.
                 if (inquiryInfo != null) {
                         String inquiryTransactionId = inquiryInfo.optString("inquiryTransactionId");
                         request.setInquiryTransactionId(inquiryTransactionId);
                         String providerTransactionId = inquiryInfo.optString("providerTransactionId");
                         request.setProviderTransactionId(providerTransactionId);
                 }

                 String commandPaymentActionId = providerDetails.optString("commandPaymentActionId");
                 String commandActionId = request.getCommandActionId();

                 // An empty or literal "null" payment action id falls back to PAYMENT_BY_INQUIRY,
                 // looked up by the provider's commandActionId, and that lookup may still give no
                 // value.
                 if (commandPaymentActionId.isEmpty() ||
                         commandPaymentActionId.equalsIgnoreCase("null")) {
                         commandPaymentActionId = PaymentRequest.PAYMENT_BY_INQUIRY
                                 .get(providerDetails.optString("commandActionId"));
                 }

                 // The request keeps its own command action id unless that id is missing, empty or
                 // "null". Only then is the resolved id copied, even when it is null.
                 if (commandActionId == null || commandActionId.isEmpty() ||
                         commandActionId.equalsIgnoreCase("null")) {
                         request.setCommandActionId(commandPaymentActionId);
                 }

                 // A non-empty resolved id always replaces the request's id, so the check above
                 // matters only when nothing was resolved. Example: a providerDetails
                 // commandPaymentActionId of "P" sets "P" whatever the request held. With nothing
                 // resolved, a request already holding "Q" keeps "Q".
                 if (commandPaymentActionId != null && !commandPaymentActionId.isEmpty()) {
                         request.setCommandActionId(commandPaymentActionId);
                 }

                 // The payment is sent in the fixed currency AED, using the PIN from the PIN view.
                 router.donationRequest =
                         ServiceManager.getInstance().messageManager.utilityPayment(
                                 request,
                                 numericAmount,
                                 "AED",
                                 pin,
                                 new PaymentResponseHandler(this, pin));
         }

         PinVerifiedPayment(PaymentViewsRouter router, JSONObject paymentData, PaymentRequest request,
                            String amount, JSONObject providerDetails, double numericAmount, boolean isDonation,
                            Context context, boolean isXbox, boolean isItunes,
                            PaymentViewsRouter.SourceView source) {
                 this.router = router;
                 this.paymentData = paymentData;
                 this.request = request;
                 this.amount = amount;
                 this.providerDetails = providerDetails;
                 this.numericAmount = numericAmount;
                 this.isDonation = isDonation;
                 this.context = context;
                 this.isXbox = isXbox;
                 this.isItunes = isItunes;
                 this.source = source;
         }
}
