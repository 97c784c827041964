/*
 * Handles the result of the utility payment sent by PinVerifiedPayment. onJsonObject clears
 * router.donationRequest and then, on the main thread, unblocks the PIN view, pops the top
 * navigation view, and validates the response. Success goes to PaymentSuccessCallback with the
 * payment's details, and errors go to PaymentErrorHandler with the same PIN. All payment details
 * are read from the PinVerifiedPayment that created this handler.
 */
package com.ixnenex.octochat.views.ewallet;

import android.content.Context;

import app.ewallet.DataValidator;
import app.listener.JsonObjectListener;
import app.payment.PaymentRequest;
import app.config.ThemeHelper;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.navigation.NavigationView;

import org.json.JSONObject;

/*
 * JsonObjectListener for the payment request result.
 */
class PaymentResponseHandler implements JsonObjectListener {
         final PinVerifiedPayment payment;
         final String pin;

         private void handlePaymentResponse(JSONObject response, boolean isDonation,
                                                                                 Context context, JSONObject providerDetails, PaymentRequest request,
                                                                                 boolean isXbox, boolean isItunes, double numericAmount,
                                                                                 PaymentViewsRouter.SourceView source, String pin) {
                 if (payment.router.pinView != null) {
                         payment.router.pinView.hideBlockUi();
                 }
                 NavigationView nav = ChatActionController.getInstance().getNavigation();
                 if (nav != null) {
                         // replacing is set to true only around this pop and reset immediately
                         // afterwards.
                         nav.replacing = true;
                         nav.popView(false);
                         nav.replacing = false;
                 }
                 // A non-null response is always processed. A null one is processed only when
                 // checkNetworkForAction(null) returns true; otherwise the method ends after the
                 // pop without calling either listener.
                 if (response != null || DataValidator.getInstance().checkNetworkForAction(null)) {
                         String title = ThemeHelper.getString("pay_bill_failed");
                         String message = ThemeHelper.getString("pay_bill_failed");
                         // Title and message share the pay_bill_failed text, and both trailing
                         // flags are true here, unlike in the bill-contacts fetch.
                         DataValidator.getInstance().processResponseWithPinFlags(
                                 response,
                                 message,
                                 title,
                                 new PaymentSuccessCallback(this, isDonation, context, providerDetails,
                                         request, isXbox, isItunes, numericAmount, source),
                                 new PaymentErrorHandler(this, pin, context),
                                 true,
                                 true);
                 }
         }

         @Override
         public void onJsonObject(JSONObject response) {
                 // Clearing the handle first means the router no longer holds a pending payment
                 // before the main-thread work runs.
                 payment.router.donationRequest = null;
                 ChatActionController.getInstance().runOnMainThread(() ->
                         handlePaymentResponse(response,
                                 payment.isDonation,
                                 payment.context,
                                 payment.providerDetails,
                                 payment.request,
                                 payment.isXbox,
                                 payment.isItunes,
                                 payment.numericAmount,
                                 payment.source,
                                 pin));
         }

         PaymentResponseHandler(PinVerifiedPayment payment, String pin) {
                 this.payment = payment;
                 this.pin = pin;
         }
}
