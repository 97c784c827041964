/*
 * Handles the save response. It clears the form's pendingRequest, then on the main thread unblocks
 * the PIN view, clears the navigation flag and passes the response to
 * DataValidator.handleResponse, which reports to SaveSuccessCallback or SaveErrorCallback.
 */
package app.ewallet.beneficiary;

import app.ewallet.DataValidator;

import org.json.JSONObject;

class PinVerifiedHandler implements app.listener.JsonObjectListener
{
	final PinVerificationListener listener;


	private void saveBeneficiary(JSONObject response, String serviceProviderUsername) {
        if (listener.form.pinView!=null){
            listener.form.pinView.hideBlockUi();
        }

        listener.form.setNavigationFlag(false);


        String defaultErrorMessage = listener.form.localize("add_bm_contact_failed");
        String internalError = listener.form.localize("internal_server_error");
        DataValidator.getInstance().handleResponse(response, internalError,defaultErrorMessage, new SaveSuccessCallback(this),
            new SaveErrorCallback(this, serviceProviderUsername), false, false, true);
    }

	@Override
	public void onJsonObject(JSONObject jsonObject)
	{
		listener.form.pendingRequest = null;
		String serviceProviderUsername = listener.serviceProviderUsername;
        // The username is read before posting, and the UI work runs on the main thread because the
        // response may arrive on another thread.
        listener.form.postToMainThread(() -> saveBeneficiary(jsonObject, serviceProviderUsername));
	}

	PinVerifiedHandler(PinVerificationListener listener)
	{
		this.listener = listener;
	}
}
