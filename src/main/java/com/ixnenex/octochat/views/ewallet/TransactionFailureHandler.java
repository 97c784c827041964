/*
 * Validates a reply on the main thread after hiding the loader, with server_error_internal and
 * incomplete_transaction as the texts for a rejected reply. A valid reply goes to
 * TransactionReloadHandler together with the country, context, payment data and source view held
 * here. TransactionReloadHandler then opens the next remittance screen through router.
 */
package com.ixnenex.octochat.views.ewallet;

import android.content.Context;

import app.config.ThemeHelper;
import app.ewallet.DataValidator;
import app.listener.JsonObjectListener;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.views.common.LoaderPopupView;

import org.json.JSONObject;

class TransactionFailureHandler implements JsonObjectListener {
      final PaymentViewsRouter router;
      final String country;
      final Context context;
      final JSONObject paymentData;
      final PaymentViewsRouter.SourceView source;

      private void handleTransactionFailure(JSONObject response, String country, Context context,
                                            JSONObject paymentData, PaymentViewsRouter.SourceView source) {
          LoaderPopupView.getInstance().hide();
          String title = ThemeHelper.getString("server_error_internal");
          String message = ThemeHelper.getString("incomplete_transaction");
          // No error listener is passed, so nothing in this class runs when the reply is rejected.
          DataValidator.getInstance().processResponse(
              response,
              title,
              message,
              new TransactionReloadHandler(this, country, context, paymentData, source));
      }

      @Override
      public void onJsonObject(JSONObject response) {
          ChatActionController.getInstance().runOnMainThread(() ->
              handleTransactionFailure(response, country, context, paymentData, source));
      }

    TransactionFailureHandler(PaymentViewsRouter router, String country, Context context,
                              JSONObject paymentData, PaymentViewsRouter.SourceView source) {
        this.router = router;
        this.country = country;
        this.context = context;
        this.paymentData = paymentData;
        this.source = source;
    }
}
