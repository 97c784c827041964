/*
 * Reacts to an error code from a utility payment, mostly by showing a themed popup, sometimes
 * after closing the host screen. Code 100 is the one case that starts another request: it shows
 * the loader and asks for the balance with the same PIN. That request is stored on
 * router.donationRequest, and BalanceCheckCallback handles its outcome.
 */
package com.ixnenex.octochat.views.ewallet;

import android.content.Context;

import app.ewallet.DataValidator;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.views.common.LoaderPopupView;

import app.config.ThemeHelper;

class PaymentErrorHandler implements DataValidator.ErrorListener {
         final PaymentResponseHandler responseHandler;
         final String pin;
         final Context context;

         @Override
         public void onError(int errorCode, String errorMessage) {
                 // pin is the one entered for the failed payment, so the balance query is sent
                 // without a new prompt.
                 if (errorCode == 100) {
                         LoaderPopupView.getInstance().showOnMainThread(null);
                         responseHandler.payment.router.donationRequest =
                                 ServiceManager.getInstance().messageManager.getBalance(
                                         ChatContactManager.getInstance().getLinkedAccountNumber(),
                                         pin,
                                         new BalanceCheckCallback(this));
                         return;
                 } else if (errorCode == 108) {
                         // Codes 108 and 109 close the host before showing their popup. Codes 107,
                         // 110, 111, 101 and 106 only show a popup and leave the current screen
                         // open.
                         ChatActionController.getInstance().closeHost(context);
                         ChatActionController.getInstance().showOkPopup(ThemeHelper.getString("payment_reached_maximum"));
                 } else if (errorCode == 109) {
                         ChatActionController.getInstance().closeHost(context);
                         ChatActionController.getInstance().showOkPopup(ThemeHelper.getString("transaction_reached_maximum"));
                 } else if (errorCode == 110 || errorCode == 107) {
                         ChatActionController.getInstance().showOkPopup(ThemeHelper.getString("ceased_number"));
                 } else if (errorCode == 111) {
                         ChatActionController.getInstance().showOkPopup(ThemeHelper.getString("suspended_number_general_error_msg"));
                 } else if (errorCode == 101) {
                         ChatActionController.getInstance().showOkPopup(ThemeHelper.getString("unauthorized_device"));
                 } else if (errorCode == 106) {
                         ChatActionController.getInstance().showOkPopup(ThemeHelper.getString("wrong_ewallet_pin"));
                 } else {
                         // Any code not listed above takes the only branch here that re-enables
                         // navigation; it then closes the host and shows incomplete_transaction.
                         // Example: code 105 takes this path.
                         ChatActionController.getInstance().setNavigationEnabled(true);
                         ChatActionController.getInstance().closeHost(context);
                         ChatActionController.getInstance().showOkPopup(ThemeHelper.getString("incomplete_transaction"));
                 }
         }

         PaymentErrorHandler(PaymentResponseHandler responseHandler, String pin, Context context) {
                 this.responseHandler = responseHandler;
                 this.pin = pin;
                 this.context = context;
         }
}
