/*
 * Captures every argument of one AccountInquiryCallback.dispatchInquiry call in final fields, so
 * the call can be passed around as a Runnable and executed later. The constructor stores the
 * fourteen values unchanged, and run hands them back in the same order, so each run repeats the
 * identical dispatch.
 */
package com.ixnenex.octochat.views.ewallet;

import android.content.Context;

import app.payment.PaymentRequest;

import org.json.JSONObject;

public final class PaymentRouteRunnable implements Runnable {
    public final AccountInquiryCallback callback;

    public final String serviceType;
    public final String serviceProvider;
    public final JSONObject data;
    public final boolean saveBeneficiary;

    public final JSONObject payload;
    public final String pin;
    public final boolean disableNavigation;
    public final Context context;

    public final JSONObject providerDetails;
    public final String spUsername;
    public final JSONObject fieldsData;
    public final PaymentRequest request;
    public final PaymentViewsRouter.SourceView view;

    /**
     * Parameter order mirrors dispatchInquiry. With four String and four JSONObject parameters,
     * swapping two of the same type still compiles but sends the wrong values.
     */
    public PaymentRouteRunnable(AccountInquiryCallback callback, String serviceType, String serviceProvider, JSONObject data, boolean saveBeneficiary, JSONObject payload, String pin, boolean disableNavigation, Context context, JSONObject providerDetails, String spUsername, JSONObject fieldsData, PaymentRequest request, PaymentViewsRouter.SourceView view) {
        this.callback = callback;
        this.serviceType = serviceType;
        this.serviceProvider = serviceProvider;
        this.data = data;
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

    @Override
    public final void run() {
        // callback is passed as an ordinary first argument rather than invoked directly.
        AccountInquiryCallback.dispatchInquiry(callback, serviceType, serviceProvider, data, saveBeneficiary, payload, pin, disableNavigation, context, providerDetails, spUsername, fieldsData, request, view);
    }
}
