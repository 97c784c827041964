/*
 * Shows the e-wallet success screen as a donation confirmation, swapping the illustration's title
 * and description after the base setup.
 */
package com.ixnenex.octochat.views.ewallet.illustration;

import android.content.Context;

import androidx.annotation.NonNull;

public class DonationSuccessView extends PaymentSuccessView {
    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        illustrationView.setTitleDescription(localize("donation_successful"), localize("thank_you"));
    }

    @Override
    protected String getAEDAmountPattern(){
        return localize("aed_amount");
    }

    public DonationSuccessView(@NonNull Context context) {
        super(context);
    }

}
