/*
 * Handles the reply to saving a bill provider contact as a beneficiary. It clears the router's
 * payRequest and moves to the main thread. There DataValidator decides between
 * BeneficiarySaveSuccessCallback, which opens the payment form, and BeneficiarySaveErrorCallback.
 */
package com.ixnenex.octochat.views.ewallet;

import android.content.Context;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.views.common.LoaderPopupView;

import app.ewallet.DataValidator;
import app.config.ThemeHelper;
import app.payment.PaymentRequest;
import app.listener.JsonObjectListener;

import org.json.JSONObject;

class BeneficiarySaveCallback implements JsonObjectListener {
    /**
     * The AdditionalInfoCallback that started the save. Its fields supply the form values, and
     * three outer hops lead to the router.
     */
    final AdditionalInfoCallback outer;

    /**
     * Object extracted from the inquiry reply, held until the save succeeds and the form can be
     * shown with it.
     */
    final /* synthetic */ JSONObject additionalInfo;

    BeneficiarySaveCallback(AdditionalInfoCallback outer, JSONObject additionalInfo) {
        this.outer = outer;
        this.additionalInfo = additionalInfo;
    }

    /**
     * The loader and PIN block are hidden before the result is shown, so neither hides the dialog.
     */
    private void saveBeneficiaryWithRetry(final JSONObject data, final boolean disableNavigation, Context context, JSONObject providerDetails, String spUsername, JSONObject payload, JSONObject fieldsData, JSONObject additionalInfo, PaymentRequest request, PaymentViewsRouter.SourceView view) {
        // Generic server-error texts, given to processResponseWithError as the failure title and
        // subtitle.
        String subtitleText = ThemeHelper.getString("failed_to_save_beneficiary");
        String titleText = ThemeHelper.getString("internal_server_error");
        LoaderPopupView.getInstance().hide();

        if (outer.outer.outer.pinView != null) {
            outer.outer.outer.pinView.hideBlockUi();
        }

        DataValidator.getInstance().processResponseWithError(data, titleText, subtitleText,
                new BeneficiarySaveSuccessCallback(this, disableNavigation, context, providerDetails, spUsername,
                payload, fieldsData, additionalInfo, request, view), new BeneficiarySaveErrorCallback(this));
    }

    @Override
    public void onJsonObject(final JSONObject data) {
        // Drops the save request that AdditionalInfoCallback stored in the router.
        outer.outer.outer.payRequest = null;
        // The form values are read from the parent callback when the reply arrives. Only
        // additionalInfo is held by this class.
        ChatActionController.getInstance().runOnMainThread(() -> saveBeneficiaryWithRetry(
                data, outer.disableNavigation, outer.context, outer.providerDetails, outer.spUsername,
                outer.payload, outer.fieldsData, additionalInfo, outer.request, outer.view));
    }
}
