/*
 * Reuses the gift voucher layout but turns its discount label into a red notice that shows the
 * localised date the voucher was burnt.
 */
package com.ixnenex.octochat.views.smiles.components.cells;

import android.content.Context;

import java.util.Date;

import org.json.JSONObject;

import app.util.Logger2;
import app.json.DateUtils2;

public class RedeemedVoucherCell extends GiftVoucherCell {
    private static final String TAG = RedeemedVoucherCell.class.getSimpleName();

    public RedeemedVoucherCell(Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        discountLabel.setTextColor(getColor("delete_button"));
        discountLabel.setTextBackground(getColor("red_transparent_bg"));
    }

    @Override
    public void setData(JSONObject data) {
        // The base class fills everything first. The discount label is then hidden and shown again
        // only when data is present, so null data leaves it hidden.
        super.setData(data);

        discountLabel.hide();

        if (data != null) {
            Logger2.debug(TAG, "blabla");

            String dateString = "";

            String voucherBurntDate = data.optString("voucherBurntDate");
            // If the burnt date is missing or parses to null, dateString stays empty and the $date
            // token in the localised text is replaced by nothing.
            Date date = DateUtils2.parseDate(voucherBurntDate);
            if (date != null) {
                dateString = DateUtils2.formatDateLocalized(date, "dd/MMM/yyyy");
            }

            String formatterVoucherBurntDate = this.localize("redeemed_on").replace("$date", dateString);

            discountLabel.setText(formatterVoucherBurntDate);
            discountLabel.show();
            layoutViews();
        }
    }
}
