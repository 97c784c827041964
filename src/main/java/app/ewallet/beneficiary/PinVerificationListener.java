/*
 * Receives the PIN entered in the form's PIN view and blocks that view's UI. It then sends an
 * add-bill-provider-contact request with form.savedBeneficiary and the PIN, stores the request
 * handle in form.pendingRequest, and hands the response to a PinVerifiedHandler.
 */
package app.ewallet.beneficiary;

import app.listener.EWalletPinActionTextListener;

import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.views.ewallet.VerifyEWalletPinView;

class PinVerificationListener implements EWalletPinActionTextListener {

final BeneficiaryFormView form;
/**
 * Carried through PinVerifiedHandler to SaveErrorCallback to choose its message.
 */
final String serviceProviderUsername;

	PinVerificationListener(BeneficiaryFormView form, String serviceProviderUsername)
	{
		this.form = form;
		this.serviceProviderUsername = serviceProviderUsername;
	}

	@Override
	public void handleActionText(final VerifyEWalletPinView.ActionType actionType, final String pinCode)
	{
        if (form.pinView!=null){

            form.pinView.showBlockUi();
        }

        Boolean fromSaved = false;
        if (form.data != null) {
            fromSaved = form.data.optBoolean("fromSavedBenef");
        }

		form.pendingRequest = ServiceManager.getInstance().messageManager.addBillProviderContact(form.savedBeneficiary, pinCode, new PinVerifiedHandler(this));
	}
}
