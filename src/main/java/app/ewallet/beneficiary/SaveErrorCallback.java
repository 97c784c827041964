/*
 * Shows an error message chosen by code, then copies every field of savedBeneficiary2 back into
 * savedBeneficiary.
 */
package app.ewallet.beneficiary;

import app.ewallet.DataValidator;
import app.json.JsonUtils;

import com.ixnenex.octochat.activites.ChatActionController;

import java.util.Iterator;

import app.config.ThemeHelper;

class SaveErrorCallback implements DataValidator.ErrorListener {
    final PinVerifiedHandler handler;


    @Override
    public void onError(int errorCode, String description) {
        // Codes 107 and 110 mean an invalid number, with the Salik text used when the username
        // contains "salik" (case-sensitive). Codes 116 and 120 have their own messages, and any
        // other code shows nothing here.
        if (errorCode == 107 || errorCode == 110) {
            if (this.serviceProviderUsername != null && this.serviceProviderUsername.contains("salik")) {
                ChatActionController.getInstance().showInfoMessage(ThemeHelper.getString("invalid_salik_number"));
            } else {
                ChatActionController.getInstance().showInfoMessage(ThemeHelper.getString("invalid_account_number"));
            }
        } else if (errorCode == 116) {
            ChatActionController.getInstance().showInfoMessage(ThemeHelper.getString("add_bm_contact_failed"));
        } else if (errorCode == 120) {
            ChatActionController.getInstance().showInfoMessage(ThemeHelper.getString("account_already_in_use"));
        }

        // Each key of the copy overwrites the same key in savedBeneficiary, while keys present
        // only in savedBeneficiary stay. The step is skipped when no copy was made.
        if (handler.listener.form.savedBeneficiary2 != null) {
            Iterator<String> iterator = handler.listener.form.savedBeneficiary2.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JsonUtils.putObject(handler.listener.form.savedBeneficiary, key, handler.listener.form.savedBeneficiary2.opt(key));
            }
        }

    }

    SaveErrorCallback(PinVerifiedHandler handler, String serviceProviderUsername) {
        this.handler = handler;
        this.serviceProviderUsername = serviceProviderUsername;
    }

    final String serviceProviderUsername;

}
