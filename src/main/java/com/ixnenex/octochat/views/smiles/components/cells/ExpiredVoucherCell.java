/*
 * Turns a redeemed voucher row into an expired one by reusing the discount label for a localized
 * expiry message, which appears only when the expiryDate field parses.
 */
package com.ixnenex.octochat.views.smiles.components.cells;

import android.content.Context;

import java.util.Date;

import org.json.JSONObject;

import app.json.DateUtils2;

public class ExpiredVoucherCell extends RedeemedVoucherCell {
    public ExpiredVoucherCell(Context context) {
        super(context);
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        // Hidden before the null check, so the label stays hidden unless a date below is parsed.
        discountLabel.hide();
        if(data == null) return;

        String expiryDateRaw = data.optString("expiryDate");
        String expiryDate = "";
        if(!expiryDateRaw.isEmpty()) {
            String dateFormat = "dd/MMM/yyyy";
            Date date = DateUtils2.parseWithPattern(expiryDateRaw, "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            if(date != null) {
                expiryDate = DateUtils2.formatDateLocalized(date, dateFormat);

                // Fills the $date placeholder of the expired_on text with the dd/MMM/yyyy form of
                // the parsed date.
                expiryDate = localize("expired_on").replace("$date", ""+expiryDate);
                discountLabel.show();
                discountLabel.setText(expiryDate);
                layoutViews();
            }
        }
    }
}
