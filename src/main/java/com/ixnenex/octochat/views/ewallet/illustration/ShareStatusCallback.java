/*
 * Success listener for status-inquiry replies; it hands the validated status JSON to the owning
 * TransferSuccessView's shareDetails, which builds and launches the share chooser.
 */
package com.ixnenex.octochat.views.ewallet.illustration;

import app.listener.JsonObjectListener;

import org.json.JSONObject;

class ShareStatusCallback implements JsonObjectListener {
    final StatusInquiryCallback statusInquiryCallback;

    ShareStatusCallback(StatusInquiryCallback statusInquiryCallback) {
        this.statusInquiryCallback = statusInquiryCallback;
    }

    @Override
    public void onJsonObject(JSONObject statusData) {
        statusInquiryCallback.transferView.shareDetails(statusData);
    }
}
