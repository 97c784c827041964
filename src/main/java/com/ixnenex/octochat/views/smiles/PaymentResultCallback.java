/*
 * Receives the member-details response that follows a successful Smiles payment, moves to the main
 * thread, and then either reports a ceased-purchase error or stores the refreshed account and
 * opens the voucher screen through the router. The router, context and purchase objects are
 * captured at construction and passed unchanged to the handler.
 */
package com.ixnenex.octochat.views.smiles;

import android.content.Context;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.common.LoaderPopupView;

import app.listener.JsonObjectListener;
import app.smiles.SmilesResponseModel;

import org.json.JSONObject;

import app.config.ThemeHelper;

class PaymentResultCallback implements JsonObjectListener {
    /**
     * Hides the loader first, because the success path of the payment handler leaves it visible
     * until this response arrives. Account details are saved only when the model reports an active
     * account, but the voucher screen opens either way in fullPoints mode.
     */
    private void __continueAfterPayment(JSONObject response, Context context,JSONObject purchaseData, JSONObject purchaseResponse) {
        LoaderPopupView.getInstance().hide();
        SmilesResponseModel respModel = new SmilesResponseModel();
        respModel.response = response;
        if (respModel.hasCeasedPurchaseError()) {
            ThemeHelper.getString("payment_unsuccessful");
            ChatActionController.getInstance().showInfoMessage(ThemeHelper.getString("smiles_ceased_purchase"));
        } else {

            if (respModel.isAccountActive()) {
                ChatContactManager.getInstance().saveSmilesUserDetails(response);
            }
            router.showVoucherDetails(context, purchaseData, purchaseResponse, "fullPoints");
        }
    }

    final SmilesViewsRouter router;
        final Context context;
        final JSONObject purchaseData;
        final JSONObject purchaseResponse;

        PaymentResultCallback(SmilesViewsRouter router, Context context ,JSONObject purchaseData ,JSONObject purchaseResponse)
        {
            this.router=router;
            this.context=context;
            this.purchaseData=purchaseData;
            this.purchaseResponse=purchaseResponse;
        }

        @Override
        public void onJsonObject(JSONObject result) {
            ChatActionController.getInstance().runOnMainThread(() -> __continueAfterPayment(result,context,purchaseData,purchaseResponse));
        }
    }
