/*
 * Receives the beneficiary list response for BeneficiariesScreen and posts handling to the main
 * thread through the screen. There it hides the loader popup and lets DataValidator check the
 * response against the screen's localized error strings. A valid response continues to
 * BeneficiaryListCallback, which reaches the screen through this object.
 */
package app.beneficiaries;

import app.ewallet.DataValidator;
import app.listener.JsonObjectListener;

import com.ixnenex.octochat.views.common.LoaderPopupView;

import org.json.JSONObject;

class BeneficiaryFetchCallback implements JsonObjectListener {
    final BeneficiariesScreen screen;

    BeneficiaryFetchCallback(BeneficiariesScreen BeneficiariesScreen) {
        screen = BeneficiariesScreen;
    }

    @Override
    public void onJsonObject(final JSONObject response) {
        // Posted before the loader popup or any view is touched.
        screen.postToMainThread(new Runnable() {
                                           public void run() {
                                               handleResponse(response);
                                           }
        });
    }


    private void handleResponse(JSONObject response) {
        LoaderPopupView.getInstance().hide();
        DataValidator.getInstance().processResponse(response, screen.localize("server_error_internal"), screen.localize("beneficiaries_error"),
                new BeneficiaryListCallback(BeneficiaryFetchCallback.this));
    }

}
