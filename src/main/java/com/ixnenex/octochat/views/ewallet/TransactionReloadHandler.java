package com.ixnenex.octochat.views.ewallet;

import android.content.Context;

import com.ixnenex.octochat.backend.managers.ServiceManager;

import app.listener.JsonObjectListener;

import org.json.JSONObject;

/**
 * Saves the reloaded services, then opens the delivery options if the service is found, or the
 * country selection if not.
 */
class TransactionReloadHandler implements JsonObjectListener {
        final TransactionFailureHandler failureHandler;
        final String serviceKey;
        final Context context;
        final JSONObject paymentData;
        final PaymentViewsRouter.SourceView source;

        TransactionReloadHandler(TransactionFailureHandler failureHandler,
                                 String serviceKey, Context context,
                                 JSONObject paymentData, PaymentViewsRouter.SourceView source) {
                this.failureHandler = failureHandler;
                this.serviceKey = serviceKey;
                this.context = context;
                this.paymentData = paymentData;
                this.source = source;
        }

        @Override
        public void onJsonObject(JSONObject response) {
                // The response is saved first so that findService can see the new services.
                ServiceManager.getInstance().messageManager.loadConfig(response);
                JSONObject serviceInfo =
                        ServiceManager.getInstance().messageManager.getCountry(serviceKey);
                if (serviceInfo != null) {
                        failureHandler.router.openDeliveryOption(context, serviceInfo, paymentData, source);
                } else {
                        failureHandler.router.openRemittanceCountrySelect(context, paymentData, source);
                }
        }
}
