/*
 * Receives the remittance lookup reply. It clears the router's servicesRequest and moves to the
 * main thread. There it hides the loader and passes the reply to DataValidator. Success goes to
 * ServerErrorRetryCallback, which opens a remittance screen, and errors go to
 * ServerErrorCancelCallback.
 */
package com.ixnenex.octochat.views.ewallet;

import android.content.Context;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.views.common.LoaderPopupView;

import app.beneficiaries.SavedRecipientsView;

import app.config.ThemeHelper;

import app.ewallet.DataValidator;

import app.listener.JsonObjectListener;

import org.json.JSONObject;

class RemittanceLookupCallback implements JsonObjectListener {
    final PaymentViewsRouter outer;

    final /* synthetic */ Context context;
    final /* synthetic */ PaymentViewsRouter.SourceView view;
    final /* synthetic */ SavedRecipientsView.BeneficiariesListener listener;

    RemittanceLookupCallback(PaymentViewsRouter outer, Context context, PaymentViewsRouter.SourceView view, SavedRecipientsView.BeneficiariesListener listener) {
        this.outer = outer;
        this.context = context;
        this.view = view;
        this.listener = listener;
    }

    /**
     * The loader is hidden before validation, so it is already gone whichever callback runs.
     */
    private void handleLookupResponse(final JSONObject data, final Context context, final PaymentViewsRouter.SourceView view, final SavedRecipientsView.BeneficiariesListener listener) {
        LoaderPopupView.getInstance().hide();

        // Internal-server-error title with a remittance-specific message, used as the failure
        // texts for this lookup.
        String title = ThemeHelper.getString("server_error_internal");
        String errorMsg = ThemeHelper.getString("international_remittance_server_error");

        DataValidator.getInstance().processResponseWithError(data, title, errorMsg,
                new ServerErrorRetryCallback(this, context, view, listener),
                new ServerErrorCancelCallback(this));
    }

    @Override
    public void onJsonObject(final JSONObject data) {
        // The router stops holding the request as soon as the reply arrives, before any UI work.
        outer.servicesRequest = null;
        ChatActionController.getInstance().runOnMainThread(() -> handleLookupResponse(data, context, view, listener));
    }
}
