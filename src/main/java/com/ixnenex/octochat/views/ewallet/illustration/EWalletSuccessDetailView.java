/*
 * Shows the e-wallet success screen in detail mode: it builds the amount, balance and
 * transaction-id rows while the view is being set up.
 */
package com.ixnenex.octochat.views.ewallet.illustration;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.views.ewallet.EWalletHomeView;
import com.ixnenex.octochat.views.ewallet.VerifyEWalletPinView;

public class EWalletSuccessDetailView extends EWalletSuccessView {

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        // Runs after the base setup, so okButton and illustrationView exist. A later setData fills
        // the rows' hints.
        setupDetails();
    }

    public EWalletSuccessDetailView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void navigateAfterAction(){
        if(actionType == VerifyEWalletPinView.ActionType.LINK) {
            ChatActionController.getInstance().toggleChatView(false);
            ChatActionController.getInstance().pushView(new EWalletHomeView(getContext()), true);
        }else{
            ChatActionController.getInstance().toggleChatView(true);
        }
    }
}
