package com.ixnenex.octochat.views.ewallet;

import android.content.Context;

import com.ixnenex.octochat.activites.ChatActionController;

import app.events2.NotificationHub;
import app.payment.PaymentRequest;
import app.listener.JsonObjectListener;

import org.json.JSONObject;

/**
 * Runs after a successful beneficiary save: refreshes contacts, then opens the same payment form
 * the no-save path opens.
 */
class BeneficiarySaveSuccessCallback implements JsonObjectListener {
    final BeneficiarySaveCallback outer;

    final /* synthetic */ boolean disableNavigation;
    final /* synthetic */ Context context;
    final /* synthetic */ JSONObject formData;
    final /* synthetic */ String spUsername;
    final /* synthetic */ JSONObject payload;
    final /* synthetic */ JSONObject serviceData;
    final /* synthetic */ JSONObject additionalInfo;
    final /* synthetic */ PaymentRequest request;
    final /* synthetic */ PaymentViewsRouter.SourceView view;

    BeneficiarySaveSuccessCallback(BeneficiarySaveCallback outer, boolean disableNavigation, Context context, JSONObject formData, String spUsername, JSONObject payload, JSONObject serviceData, JSONObject additionalInfo, PaymentRequest request, PaymentViewsRouter.SourceView view) {
        this.outer = outer;
        this.disableNavigation = disableNavigation;
        this.context = context;
        this.formData = formData;
        this.spUsername = spUsername;
        this.payload = payload;
        this.serviceData = serviceData;
        this.additionalInfo = additionalInfo;
        this.request = request;
        this.view = view;
    }

    @Override
    public void onJsonObject(final JSONObject data) {
        // A null reply ends the flow without opening the form.
        if (data != null) {
            // Tells listeners to reload service contacts so the new beneficiary appears in the
            // list.
            NotificationHub.notifyEvent("REFRESH_SERVICES_CONTACTS");

            if (disableNavigation) {
                ChatActionController.getInstance().setNavigationEnabled(false);
            }

            outer.outer.outer.outer.openPaymentForm(context, formData, spUsername,
                    payload, serviceData, additionalInfo, request, view);
        }
    }
}
