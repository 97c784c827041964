/*
 * After a successful save, it finds the ServiceContactsView in the form's navigation stack, starts
 * a payment with savedBeneficiary and shows that view. Without a navigation view it goes back
 * instead.
 */
package app.ewallet.beneficiary;

import app.beneficiaries.ServiceContactsView;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.navigation.NavigationView;

import org.json.JSONObject;

class SaveSuccessCallback implements app.listener.JsonObjectListener {

	final PinVerifiedHandler handler;
    @Override
    public void onJsonObject(JSONObject response) {
        // A null response leaves the screen unchanged.
        if (response != null) {

            NavigationView navigationView = handler.listener.form.mNavigationView;


            if (navigationView!=null){

                BaseView homeView = navigationView.findViewByClass(ServiceContactsView.class);

                // If no such view is in the stack, nothing is shown and the form stays open.
                if (homeView instanceof ServiceContactsView){
                    ((ServiceContactsView)homeView).startServicePayment(handler.listener.form.savedBeneficiary);
                    ChatActionController.getInstance().showScreen(homeView,false);
                }
            }
            else {
                ChatActionController.getInstance().goBack();
            }
        }
    }
    SaveSuccessCallback(PinVerifiedHandler handler)
	{
		this.handler = handler;
	}

}
