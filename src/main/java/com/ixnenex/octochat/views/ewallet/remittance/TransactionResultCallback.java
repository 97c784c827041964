/*
 * Handles a successful quotation. It checks the quoted total against the account balance and, if
 * the balance covers it, opens RemittanceSummaryView with the response, the view's remittance data
 * and the quotation model.
 */
package com.ixnenex.octochat.views.ewallet.remittance;

import app.json.JsonUtils;
import app.listener.JsonObjectListener;

import com.ixnenex.octochat.activites.ChatActionController;

import org.json.JSONArray;
import org.json.JSONObject;

class TransactionResultCallback implements JsonObjectListener {
    final QuoteCallback quoteCallback;
    final String receiveAgentId;

    TransactionResultCallback(QuoteCallback quoteCallback, String receiveAgentId) {
        this.quoteCallback = quoteCallback;
        this.receiveAgentId=receiveAgentId;
    }

    @Override
    public void onJsonObject(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }

        BeneficiaryDetailsView view = quoteCallback.pinCallback.view;
        JSONArray quoteArray = jsonObject.optJSONArray("quoutelist");
        // Only the first quote in quoutelist is checked. If its accountbalance amount is lower
        // than calculateTotalCharges, e.g. a balance of 100 against a total of 102.875, the
        // not-enough-credit message gets "100.0" and the summary is not opened. A missing list or
        // balance, or a non-numeric amount, skips the check and the summary opens.
        if (quoteArray != null && quoteArray.length() > 0) {
            JSONObject quote = quoteArray.optJSONObject(0);
            if (quote != null) {
                JSONObject balObj = quote.optJSONObject("accountbalance");
                double totalAmt = view.calculateTotalCharges(quote);
                if (balObj != null) {
                    double amount = balObj.optDouble("amount");
                    if (!Double.isNaN(amount)) {
                        if (amount < totalAmt) {
                            ChatActionController.getInstance().showNotEnoughCredit(
                                    String.valueOf(amount), null
                            );
                            return;
                        }
                    }
                }
            }
        }

        RemittanceSummaryView summaryView = new RemittanceSummaryView(view.getContext());
        // The receiving agent id captured at submit time is written into the response before it
        // becomes the summary's data.
        JsonUtils.putString(jsonObject, "receivingFri", receiveAgentId);
        summaryView.setRemittanceData(view.data);
        JSONArray additionalInfoJsonArray = jsonObject.optJSONArray("AdditionalInfo");
        // When AdditionalInfo is absent, optJSONArray returns null and null is passed to
        // setExtraFields.
        view.quotationModel.setExtraFields(additionalInfoJsonArray);
        summaryView.setQuotationModel(view.quotationModel);
        summaryView.setData(jsonObject);
        view.setNavigationViewItemState(summaryView, true);
    }
}
