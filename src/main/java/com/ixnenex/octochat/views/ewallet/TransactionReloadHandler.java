/*
 * Loads a configuration response and then opens the next remittance screen for the chosen country,
 * using the router of its TransactionFailureHandler.
 */
package com.ixnenex.octochat.views.ewallet;

import android.content.Context;

import com.ixnenex.octochat.backend.managers.ServiceManager;

import app.listener.JsonObjectListener;

import org.json.JSONObject;

class TransactionReloadHandler implements JsonObjectListener {
        final TransactionFailureHandler failureHandler;
        final String country;
        final Context context;
        final JSONObject paymentData;
        final PaymentViewsRouter.SourceView source;

        TransactionReloadHandler(TransactionFailureHandler failureHandler,
                                 String country, Context context,
                                 JSONObject paymentData, PaymentViewsRouter.SourceView source) {
                this.failureHandler = failureHandler;
                this.country = country;
                this.context = context;
                this.paymentData = paymentData;
                this.source = source;
        }

        @Override
        public void onJsonObject(JSONObject response) {
                // The configuration is loaded before getCountry is called, so the lookup runs
                // after this response has been applied.
                ServiceManager.getInstance().messageManager.loadConfig(response);
                JSONObject countryInfo =
                        ServiceManager.getInstance().messageManager.getCountry(country);
                // A country found by getCountry leads to its delivery options. When getCountry
                // returns null, the user is sent to country selection with the same payment data
                // and source.
                if (countryInfo != null) {
                        failureHandler.router.openDeliveryOption(context, countryInfo, paymentData, source);
                } else {
                        failureHandler.router.openRemittanceCountrySelect(context, paymentData, source);
                }
        }
}
