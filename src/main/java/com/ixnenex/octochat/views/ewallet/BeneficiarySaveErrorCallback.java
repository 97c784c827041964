/*
 * Reacts to a failed beneficiary save by showing the account-already-in-use message for error code
 * 120. Every other code, and the description, are ignored.
 */
package com.ixnenex.octochat.views.ewallet;

import com.ixnenex.octochat.activites.ChatActionController;

import app.ewallet.DataValidator;
import app.config.ThemeHelper;

class BeneficiarySaveErrorCallback implements DataValidator.ErrorListener {
    final BeneficiarySaveCallback outer;

    BeneficiarySaveErrorCallback(BeneficiarySaveCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onError(int errorCode, String description) {
        if (errorCode == 120) {
            ChatActionController.getInstance().showInfoMessage(ThemeHelper.getString("account_already_in_use"));
        }
    }
}
