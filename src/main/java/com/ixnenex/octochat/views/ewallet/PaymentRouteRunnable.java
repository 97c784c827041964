package com.ixnenex.octochat.views.ewallet;

import android.content.Context;

import app.payment.PaymentRequest;

import org.json.JSONObject;

/**
 * Defers a call to AccountInquiryCallback.runInquiry, capturing every argument so it can be posted
 * and run later.
 */
public final class PaymentRouteRunnable implements Runnable {
    public final AccountInquiryCallback router;

    public final String text;
    public final String label;
    public final JSONObject payload;
    public final boolean flag;

    public final JSONObject extras;
    public final String title;
    public final boolean enabled;
    public final Context context;

    public final JSONObject response;
    public final String message;
    public final JSONObject config;
    public final PaymentRequest service;
    public final PaymentViewsRouter.SourceView sourceView;

    public PaymentRouteRunnable(AccountInquiryCallback router, String text, String label, JSONObject payload, boolean flag, JSONObject extras, String title, boolean enabled, Context context, JSONObject response, String message, JSONObject config, PaymentRequest service, PaymentViewsRouter.SourceView sourceView) {
        this.router = router;
        this.text = text;
        this.label = label;
        this.payload = payload;
        this.flag = flag;
        this.extras = extras;
        this.title = title;
        this.enabled = enabled;
        this.context = context;
        this.response = response;
        this.message = message;
        this.config = config;
        this.service = service;
        this.sourceView = sourceView;
    }

    @Override
    public final void run() {
        // Arguments are passed in the same order as the constructor received them; reordering
        // either side silently swaps same-typed values.
        AccountInquiryCallback.dispatchInquiry(router, text, label, payload, flag, extras, title, enabled, context, response, message, config, service, sourceView);
    }
}
