/*
 * Turns an inquiry error code into a user message after hiding the loader and unblocking the PIN
 * view. Codes 107, 110, 111 and 116 each show a message. Any other code shows nothing beyond
 * clearing the busy indicators.
 */
package com.ixnenex.octochat.views.ewallet;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.views.common.LoaderPopupView;

import app.ewallet.DataValidator;
import app.config.ThemeHelper;

class InquiryErrorCallback implements DataValidator.ErrorListener {
    final AccountInquiryCallback outer;

    /**
     * Failure title chosen by AccountInquiryCallback, either the generic text or the top-up text.
     */
    final /* synthetic */ String title;
    final /* synthetic */ String spUsername;

    InquiryErrorCallback(AccountInquiryCallback outer, String title, String spUsername) {
        this.outer = outer;
        this.title = title;
        this.spUsername = spUsername;
    }

    @Override
    public void onError(int errorCode, String description) {
        // A non-empty server description replaces the title. An empty or null description leaves
        // the title. This text is shown only for code 116.
        String subtitleText = title;
        if (description != null && !description.isEmpty()) {
            subtitleText = description;
        }

        // The busy indicators are cleared for every code, before any message appears.
        LoaderPopupView.getInstance().hide();

        if (outer.outer.pinView != null) {
            outer.outer.pinView.hideBlockUi();
        }

        if (errorCode == 107) {
            // For code 107, a provider username containing "salik" gets its own invalid-number text.
            if ((spUsername != null) && spUsername.contains("salik")) {
                ChatActionController.getInstance().showInfoMessage(ThemeHelper.getString("invalid_salik_number"));
            } else {
                ChatActionController.getInstance().showInfoMessage(ThemeHelper.getString("invalid_account_number"));
            }
        } else if (errorCode == 111) {
            ChatActionController.getInstance().showInfoMessage(ThemeHelper.getString("suspended_number_general_error_msg"));
        } else if (errorCode == 110) {
            ChatActionController.getInstance().showInfoMessage(ThemeHelper.getString("ceased_number"));
        } else if (errorCode == 116) {
            ChatActionController.getInstance().showInfoMessage(subtitleText);
        }
    }
}
