/*
 * Maps quotation error codes to localized messages through ChatActionController. Code 101 shows a
 * confirm message with the transfer_failed and unauthorized_device strings. Codes 108, 109, 110
 * and 111 each show one info message, and any other code shows nothing from this listener.
 */
package com.ixnenex.octochat.views.ewallet.remittance;

import app.ewallet.DataValidator;

import com.ixnenex.octochat.activites.ChatActionController;

class TransactionErrorCallback implements DataValidator.ErrorListener {
    final QuoteCallback quoteCallback;

    TransactionErrorCallback(QuoteCallback quoteCallback) {
        this.quoteCallback = quoteCallback;
    }

    @Override
    public void onError(int intValue, String message) {
        // The view is reached through the quote and PIN callbacks only to look up localized
        // strings.
        final BeneficiaryDetailsView view = quoteCallback.pinCallback.view;
        if (intValue == 101) {
            ChatActionController.getInstance().showConfirmMessage(
                    view.localize("transfer_failed"),
                    view.localize("unauthorized_device"));
        } else if (intValue == 109) {
            ChatActionController.getInstance().showInfoMessage(view.localize("transaction_reached_maximum"));
        } else if (intValue == 108) {
            ChatActionController.getInstance().showInfoMessage(view.localize("payment_reached_maximum"));
        } else if (intValue == 110) {
            ChatActionController.getInstance().showInfoMessage(view.localize("ceased_number"));
        } else if (intValue == 111) {
            ChatActionController.getInstance().showInfoMessage(view.localize("your_account_is_suspended_msg"));
        }
    }
}
