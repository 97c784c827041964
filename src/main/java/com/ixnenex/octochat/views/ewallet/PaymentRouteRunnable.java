package com.ixnenex.octochat.views.ewallet;

import android.content.Context;

import app.payment.PaymentRequest;

import org.json.JSONObject;

/**
 * Defers a call to AccountInquiryCallback.runInquiry, capturing every argument so it can be posted
 * and run later.
 */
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

    public final JSONObject formData;
    public final String spUsername;
    public final JSONObject serviceData;
    public final PaymentRequest request;
    public final PaymentViewsRouter.SourceView view;

    public PaymentRouteRunnable(AccountInquiryCallback callback, String serviceType, String serviceProvider, JSONObject data, boolean saveBeneficiary, JSONObject payload, String pin, boolean disableNavigation, Context context, JSONObject formData, String spUsername, JSONObject serviceData, PaymentRequest request, PaymentViewsRouter.SourceView view) {
        this.callback = callback;
        this.serviceType = serviceType;
        this.serviceProvider = serviceProvider;
        this.data = data;
        this.saveBeneficiary = saveBeneficiary;
        this.payload = payload;
        this.pin = pin;
        this.disableNavigation = disableNavigation;
        this.context = context;
        this.formData = formData;
        this.spUsername = spUsername;
        this.serviceData = serviceData;
        this.request = request;
        this.view = view;
    }

    @Override
    public final void run() {
        // Arguments are passed in the same order as the constructor received them; reordering
        // either side silently swaps same-typed values.
        AccountInquiryCallback.dispatchInquiry(callback, serviceType, serviceProvider, data, saveBeneficiary, payload, pin, disableNavigation, context, formData, spUsername, serviceData, request, view);
    }
}
