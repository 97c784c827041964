/*
 * Payment form for paying a merchant. It installs a MerchantPinListener as the submit listener, so
 * confirming the PIN sends a merchant payment. It fills the title cell from the merchantData
 * object of the supplied data.
 */
package app.payments;

import android.content.Context;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;

import org.json.JSONObject;

public class MerchantPaymentView extends PaymentFormView {

    public MerchantPaymentView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        // Set after super.initContext, so the form's PIN confirmation goes to the merchant payment
        // flow.
        submitListener = new MerchantPinListener(this);
    }

    @Override
    public void cancelLoading() {
        super.cancelLoading();

        if (pendingRequest2 != null) {
            pendingRequest2.cancel();
            pendingRequest2 = null;
        }
    }

    @Override
    public void setData(JSONObject data) {
        // Null data is ignored and the previous data and title stay; unlike the base form, this
        // version does not call super.setData.
        if (data == null) {
            return;
        }

        this.data = data;
        JSONObject merchantData = data.optJSONObject("merchantData");

        if (merchantData != null) {
            String title = merchantData.optString("name");
            titleCell.setTitle(title);
            String subtitle = merchantData.optString("eWalletID");
            titleCell.setSubtitle(subtitle);
        }
        titleCell.setImage(ThemeHelper.getThemedIcon("merchant_transaction"));
    }

    @Override
    protected void addTitleCell() {
        // Puts the title cell in the content where the base form adds the summary view.
        contentLayout.addView(titleCell);
    }
}
