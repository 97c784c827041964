/*
 * Completes a successful beneficiary save. It sends REFRESH_SERVICES_CONTACTS through
 * NotificationHub and opens the payment form with the values captured at inquiry time. The
 * PaymentViewsRouter is reached through four outer hops: the save callback,
 * AdditionalInfoCallback, AccountInquiryCallback, then the router.
 */
package com.ixnenex.octochat.views.ewallet;

import android.content.Context;

import com.ixnenex.octochat.activites.ChatActionController;

import app.events2.NotificationHub;
import app.payment.PaymentRequest;
import app.listener.JsonObjectListener;

import org.json.JSONObject;

class BeneficiarySaveSuccessCallback implements JsonObjectListener {
    final BeneficiarySaveCallback outer;

    /**
     * Copies of the inquiry values, passed in by BeneficiarySaveCallback so the form can be opened
     * without going back up the chain.
     */
    final /* synthetic */ boolean disableNavigation;
    final /* synthetic */ Context context;
    final /* synthetic */ JSONObject providerDetails;
    final /* synthetic */ String spUsername;
    final /* synthetic */ JSONObject payload;
    final /* synthetic */ JSONObject fieldsData;
    final /* synthetic */ JSONObject additionalInfo;
    final /* synthetic */ PaymentRequest request;
    final /* synthetic */ PaymentViewsRouter.SourceView view;

    BeneficiarySaveSuccessCallback(BeneficiarySaveCallback outer, boolean disableNavigation, Context context, JSONObject providerDetails, String spUsername, JSONObject payload, JSONObject fieldsData, JSONObject additionalInfo, PaymentRequest request, PaymentViewsRouter.SourceView view) {
        this.outer = outer;
        this.disableNavigation = disableNavigation;
        this.context = context;
        this.providerDetails = providerDetails;
        this.spUsername = spUsername;
        this.payload = payload;
        this.fieldsData = fieldsData;
        this.additionalInfo = additionalInfo;
        this.request = request;
        this.view = view;
    }

    @Override
    public void onJsonObject(final JSONObject data) {
        // A null reply does nothing: no refresh event is sent and no form opens.
        if (data != null) {
            // The event goes out before navigation is changed and before the form opens.
            NotificationHub.notifyEvent("REFRESH_SERVICES_CONTACTS");

            if (disableNavigation) {
                ChatActionController.getInstance().setNavigationEnabled(false);
            }

            // additionalInfo comes from the inquiry reply, not from this save reply, which is only
            // checked for null.
            outer.outer.outer.outer.openPaymentForm(context, providerDetails, spUsername,
                    payload, fieldsData, additionalInfo, request, view);
        }
    }
}
