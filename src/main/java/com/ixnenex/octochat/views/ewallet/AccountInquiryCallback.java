/*
 * Receives the reply to an account inquiry for a bill or top-up provider and passes it into
 * response validation on the main thread. onJsonObject clears the router's payRequest, then posts
 * a PaymentRouteRunnable that carries every captured value. dispatchInquiry is the static way in
 * to the private runInquiry. runInquiry picks the failure texts and stops early when there is no
 * reply and the inquiry network check fails. Otherwise it hands the reply to DataValidator, with
 * AdditionalInfoCallback for success and InquiryErrorCallback for errors. The PaymentViewsRouter
 * passed in is shared state: its payRequest and pinView are read and changed along the whole
 * callback chain.
 */
package com.ixnenex.octochat.views.ewallet;

import android.content.Context;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.views.common.LoaderPopupView;

import app.ewallet.DataValidator;
import app.payment.PaymentRequest;
import app.config.ThemeHelper;
import app.listener.JsonObjectListener;

import org.json.JSONObject;

class AccountInquiryCallback implements JsonObjectListener {
    /**
     * Router shared by the chained callbacks, which reach its payRequest, pinView and
     * openPaymentForm through this field.
     */
    final PaymentViewsRouter outer;

    /**
     * Values captured when the inquiry was sent. They are carried unchanged down the success chain
     * so the payment form can later be opened with them.
     */
    final /* synthetic */ String serviceType;
    final /* synthetic */ String serviceProvider;
    final /* synthetic */ boolean saveBeneficiary;
    final /* synthetic */ JSONObject payload;
    final /* synthetic */ String pin;
    final /* synthetic */ boolean disableNavigation;
    final /* synthetic */ Context context;
    final /* synthetic */ JSONObject providerDetails;
    final /* synthetic */ String spUsername;
    final /* synthetic */ JSONObject fieldsData;
    final /* synthetic */ PaymentRequest request;
    final /* synthetic */ PaymentViewsRouter.SourceView view;

    AccountInquiryCallback(PaymentViewsRouter outer, String serviceType, String serviceProvider, boolean saveBeneficiary, JSONObject payload, String pin, boolean disableNavigation, Context context, JSONObject providerDetails, String spUsername, JSONObject fieldsData, PaymentRequest request, PaymentViewsRouter.SourceView view) {
        this.outer = outer;
        this.serviceType = serviceType;
        this.serviceProvider = serviceProvider;
        this.saveBeneficiary = saveBeneficiary;
        this.payload = payload;
        this.pin = pin;
        this.disableNavigation = disableNavigation;
        this.context = context;
        this.providerDetails = providerDetails;
        this.spUsername = spUsername;
        this.fieldsData = fieldsData;
        this.request = request;
        this.view = view;
    }

    private void runInquiry(final String serviceType, String serviceProvider, final JSONObject data, final boolean saveBeneficiary, final JSONObject payload, final String pin, final boolean disableNavigation, final Context context, final JSONObject providerDetails, final String spUsername, final JSONObject fieldsData, final PaymentRequest request, final PaymentViewsRouter.SourceView view) {
        // Title and message start as the same generic text. Both are replaced by the top-up text
        // when any one of the three case-insensitive checks matches.
        String failureTitle = ThemeHelper.getString("inquiry_failure");
        String failureMessage = ThemeHelper.getString("inquiry_failure");
        // For example, a serviceType of "TopUpProvider" matches whatever the provider is, and a
        // provider of "du.prepaid.sp" matches for any service type.
        if (serviceType.equalsIgnoreCase("topupprovider") || serviceProvider.equalsIgnoreCase("airtime.telecom.sp") || serviceProvider.equalsIgnoreCase("du.prepaid.sp")) {
            failureTitle = ThemeHelper.getString("topup_inquiry_failure");
            failureMessage = ThemeHelper.getString("topup_inquiry_failure");
        }

        // Only a null reply combined with a failed network check leaves early. A null reply while
        // the network check passes still goes on to handleResponse.
        if ((data == null) && !DataValidator.getInstance().checkNetworkForAction(VerifyEWalletPinView.ActionType.INQUIRY)) {
            // This path creates no callback that could clear the loader or the PIN block, so both
            // are cleared here.
            LoaderPopupView.getInstance().hide();

            if (outer.pinView != null) {
                outer.pinView.hideBlockUi();

            }
            return;
        }

        // On success the captured values go to AdditionalInfoCallback. The error callback receives
        // the chosen title to fall back on when no description arrives.
        DataValidator.getInstance().handleResponse(data, failureTitle, failureMessage, new AdditionalInfoCallback(this, saveBeneficiary, payload, pin, disableNavigation, context, providerDetails, spUsername, fieldsData, request, view), new InquiryErrorCallback(this, failureTitle, spUsername),
                false, false, true);
    }

    @Override
    public void onJsonObject(final JSONObject data) {
        // The request is marked finished before any UI work. That UI work is posted through
        // runOnMainThread because it touches views.
        outer.payRequest = null;
        ChatActionController.getInstance().runOnMainThread(new PaymentRouteRunnable(this, serviceType, serviceProvider, data,
                saveBeneficiary, payload, pin, disableNavigation, context, providerDetails, spUsername, fieldsData, request, view));
    }

    // Forwards to runInquiry on the given callback.
    public static void dispatchInquiry(AccountInquiryCallback callback, String serviceType, String serviceProvider, JSONObject data, boolean saveBeneficiary, JSONObject payload, String pin, boolean disableNavigation, Context context, JSONObject providerDetails, String spUsername, JSONObject fieldsData, PaymentRequest request, PaymentViewsRouter.SourceView view) {
        callback.runInquiry(serviceType, serviceProvider, data, saveBeneficiary, payload, pin, disableNavigation, context, providerDetails, spUsername, fieldsData, request, view);
    }
}
