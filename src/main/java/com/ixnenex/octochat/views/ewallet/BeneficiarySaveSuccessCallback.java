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
    final /* synthetic */ String accountNumber;
    final /* synthetic */ JSONObject payload;
    final /* synthetic */ JSONObject serviceData;
    final /* synthetic */ JSONObject additionalInfo;
    final /* synthetic */ PaymentRequest request;
    final /* synthetic */ PaymentViewsRouter.SourceView view;

    BeneficiarySaveSuccessCallback(BeneficiarySaveCallback beneficiarysavecallback, boolean flag, Context context, JSONObject jsonobject, String s, JSONObject jsonobject1, JSONObject jsonobject2, JSONObject jsonobject3, PaymentRequest paymentrequest, PaymentViewsRouter.SourceView sourceview) {
        outer = beneficiarysavecallback;
        disableNavigation = flag;
        this.context = context;
        formData = jsonobject;
        accountNumber = s;
        payload = jsonobject1;
        serviceData = jsonobject2;
        additionalInfo = jsonobject3;
        request = paymentrequest;
        view = sourceview;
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

            outer.outer.outer.outer.openPaymentForm(context, formData, accountNumber,
                    payload, serviceData, additionalInfo, request, view);
        }
    }
}
