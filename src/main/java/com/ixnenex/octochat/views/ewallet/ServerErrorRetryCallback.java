/*
 * Handles a valid remittance lookup reply. If the reply has neither receivers nor transactions, it
 * opens the default remittance screen. Otherwise it pushes an InternationalRemittanceView with the
 * whole reply. In both cases it then gives the receiver array to the listener. A null reply does
 * nothing.
 */
package com.ixnenex.octochat.views.ewallet;

import android.content.Context;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.views.ewallet.remittance.InternationalRemittanceView;

import app.beneficiaries.SavedRecipientsView;

import app.listener.JsonObjectListener;

import org.json.JSONArray;
import org.json.JSONObject;

class ServerErrorRetryCallback implements JsonObjectListener {
    final RemittanceLookupCallback outer;

    final /* synthetic */ Context context;
    final /* synthetic */ PaymentViewsRouter.SourceView view;
    final /* synthetic */ SavedRecipientsView.BeneficiariesListener listener;

    ServerErrorRetryCallback(RemittanceLookupCallback outer, Context context, PaymentViewsRouter.SourceView view, SavedRecipientsView.BeneficiariesListener listener) {
        this.outer = outer;
        this.context = context;
        this.view = view;
        this.listener = listener;
    }

    @Override
    public void onJsonObject(final JSONObject data) {
        if (data != null) {
            JSONArray array = null;
            // emptyLists starts false and can become true only in the transaction check below.
            boolean emptyLists = false;
            boolean noReceivers = false;
            JSONObject receiverList = data.optJSONObject("receiverList");
            // array is assigned inside the condition. It keeps the receiver array, even an empty
            // one, whenever receiverList exists, and stays null when receiverList is missing.
            if (receiverList == null || (array = receiverList.optJSONArray("receiver")) == null || array.length() <= 0) {
                noReceivers = true;
            }

            // The default view is opened only when both lists are empty.
            JSONObject transactionList = data.optJSONObject("transactionList");
            if (transactionList == null || transactionList.optJSONArray("transaction") == null || transactionList.optJSONArray("transaction").length() <= 0) {
                // For example, no receivers and no transactions gives true, while receivers with
                // no transactions gives false. Any transaction at all leaves it false.
                emptyLists = noReceivers;
            }

            if (emptyLists) {
                outer.outer.openRemittanceDefault(context, view);
            } else {
                // This local shadows the view field. openRemittanceDefault in the other branch
                // still receives the field.
                InternationalRemittanceView view = new InternationalRemittanceView(context);
                view.setData(data);
                // The same listener is also attached to the pushed view.
                view.dataListener = listener;

                ChatActionController.getInstance().pushView(view, true);
            }

            // Runs after either branch, and the array passed may be null or empty.
            if (listener != null) {
                listener.onBeneficiariesChanged(array);
            }
        }
    }
}
