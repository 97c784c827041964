/*
 * Applies a successful summary refresh by passing the whole response to the view's setData, then
 * gives dataListener, if one is set, the receiverList.receiver array. That array is null when the
 * section is missing.
 */
package com.ixnenex.octochat.views.ewallet.remittance;

import app.listener.JsonObjectListener;

import org.json.JSONArray;
import org.json.JSONObject;

class RefreshSuccessCallback implements JsonObjectListener {
    @Override
    public void onJsonObject(JSONObject json_data) {
        // A null response leaves the view unchanged and does not notify the listener.
        if (json_data == null) {
            return;
        }
        JSONObject parentObject;
        JSONObject listObject;

        JSONArray receivers = null;
        parentObject = json_data.optJSONObject("receiverList");
        if (parentObject != null) {
            receivers = parentObject.optJSONArray("receiver");
            if (receivers != null) {
                int len = receivers.length();
            }
        }

        JSONArray transactions = null;
        parentObject = json_data.optJSONObject("transactionList");
        if (parentObject != null) {
            transactions = parentObject.optJSONArray("transaction");
            if (transactions != null) {
                int len = transactions.length();
            }
        }
        // setData parses the receiver and transaction sections again on its own and relays out the
        // screen.
        requestCallback.remittanceView.setData(json_data);
        if (requestCallback.remittanceView.dataListener != null) {
            // The listener gets null when the receiverList section or its receiver array is
            // missing.
            requestCallback.remittanceView.dataListener.onBeneficiariesChanged(receivers);
        }
    }

    RefreshSuccessCallback(RefreshRequestCallback requestCallback) {
        this.requestCallback = requestCallback;
    }

    final RefreshRequestCallback requestCallback;
}
