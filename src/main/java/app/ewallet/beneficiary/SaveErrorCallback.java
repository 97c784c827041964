package app.ewallet.beneficiary;

import app.ewallet.DataValidator;
import app.json.JsonUtils;

import com.ixnenex.octochat.activites.ChatActionController;

import java.util.Iterator;

import app.config.ThemeHelper;

/**
 * Shows a popup for known error codes, then restores savedBeneficiary from the form's snapshot.
 */
class SaveErrorCallback implements DataValidator.ErrorListener {
    final PinVerifiedHandler handler;


    @Override
    public void onError(int paramInt, String paramString) {
        // The salik match is case-sensitive. Codes other than 107, 110, 116 and 120 show no popup
        // here.
        if (paramInt == 107 || paramInt == 110) {
            if (this.text != null && this.text.contains("salik")) {
                ChatActionController.getInstance().showInfoMessage(ThemeHelper.getString("invalid_salik_number"));
            } else {
                ChatActionController.getInstance().showInfoMessage(ThemeHelper.getString("invalid_account_number"));
            }
        } else if (paramInt == 116) {
            ChatActionController.getInstance().showInfoMessage(ThemeHelper.getString("add_bm_contact_failed"));
        } else if (paramInt == 120) {
            ChatActionController.getInstance().showInfoMessage(ThemeHelper.getString("account_already_in_use"));
        }

        // Copying the snapshot's keys back undoes changes to those keys. Keys found only in
        // savedBeneficiary are kept.
        if (handler.listener.form.savedBeneficiary2 != null) {
            Iterator<String> iterator = handler.listener.form.savedBeneficiary2.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JsonUtils.putObject(handler.listener.form.savedBeneficiary, key, handler.listener.form.savedBeneficiary2.opt(key));
            }
        }

    }

    SaveErrorCallback(PinVerifiedHandler handler, String paramString) {
        this.handler = handler;
        text = paramString;
    }

    final String text;

}
