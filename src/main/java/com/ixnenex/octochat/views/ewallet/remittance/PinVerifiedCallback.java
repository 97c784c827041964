/*
 * Runs after the PIN screen returns a PIN and sends the final quotation request. The receiver id,
 * agent id, transaction id and amount were captured by submitForm, while the field values come
 * from the view's quotationModel at the moment the PIN arrives. QuoteCallback handles the
 * response, and the request handle is stored on the view so cancelLoading or a new submit can
 * cancel it.
 */
package com.ixnenex.octochat.views.ewallet.remittance;

import app.ewallet.DataValidator;
import app.listener.EWalletPinActionTextListener;

import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.ewallet.VerifyEWalletPinView;

class PinVerifiedCallback implements EWalletPinActionTextListener {
    final BeneficiaryDetailsView view;
    final String savedReceiverId;
    final String receiveAgentId;
    final String transactionId;
    final double sendAmount;

    PinVerifiedCallback(BeneficiaryDetailsView view, String savedReceiverId, String receiveAgentId, String transactionId, double sendAmount) {
        this.view = view;
        this.savedReceiverId = savedReceiverId;
        this.receiveAgentId = receiveAgentId;
        this.transactionId = transactionId;
        this.sendAmount = sendAmount;
    }

    @Override
    public void handleActionText(VerifyEWalletPinView.ActionType actionType, String pin) {
        // Without a network the flow ends here: the navigation flag is reset, the view's loader is
        // hidden and no request is sent.
        if (!DataValidator.getInstance().checkNetworkForAction(null)) {
            view.setNavigationFlag(false);
            view.loadingView.hide();
            return;
        }

        // A global loader shown for up to 30 s; QuoteCallback hides it when the response arrives.
        LoaderPopupView.getInstance().showInPopupQueue(
                null, 30 * 1000);

        // Added just before getFields() is read below, so the saved receiver id is already in the
        // model when the fields are sent.
        view.quotationModel.addField("savedReceiverID", savedReceiverId);

        view.pendingQuoteRequest = ServiceManager.getInstance().messageManager.finalQuotation(
                receiveAgentId,
                transactionId,
                pin,
                sendAmount,
                view.quotationModel.getFields(),
                savedReceiverId,
                view.quotationModel.getBankCode(),
                new QuoteCallback(this)
        );
    }
}
