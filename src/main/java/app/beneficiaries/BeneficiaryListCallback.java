/*
 * Turns a validated response into a SavedRecipientsView and shows it on the screen that fetched
 * it. The receivers come from receiverList.receiver and are null when receiverList is absent. A
 * null or empty response opens nothing.
 */
package app.beneficiaries;

import app.listener.JsonObjectListener;

import org.json.JSONArray;
import org.json.JSONObject;

class BeneficiaryListCallback implements JsonObjectListener {
    final BeneficiaryFetchCallback fetchCallback;

    @Override
    public void onJsonObject(JSONObject response) {
        JSONArray receivers;
        if (response != null && response.length() > 0) {
            JSONObject receiverList = response.optJSONObject("receiverList");
            if (receiverList != null) {
                receivers = receiverList.optJSONArray("receiver");
            } else {
                receivers = null;
            }
            // A new view is built on every response and pushed with setNavigationViewItemState and
            // true.
            SavedRecipientsView savedRecipientsView = new SavedRecipientsView(fetchCallback.screen.getContext());
            savedRecipientsView.setDataSource(receivers);
            fetchCallback.screen.setNavigationViewItemState(savedRecipientsView, true);
        }
    }

    BeneficiaryListCallback(BeneficiaryFetchCallback beneficiaryFetchCallback) {
        fetchCallback = beneficiaryFetchCallback;
    }
}
