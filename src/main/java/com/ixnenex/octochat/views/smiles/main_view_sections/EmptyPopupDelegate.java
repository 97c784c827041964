/*
 * Supplies a voucher detail delegate whose redeem callback does nothing, keeping the vouchers
 * section it was built with.
 */
package com.ixnenex.octochat.views.smiles.main_view_sections;

import org.json.JSONObject;

import app.voucher.SmilesVoucherView;

class EmptyPopupDelegate implements SmilesVoucherView.DetailDelegate {
    final VouchersSection owner;

    EmptyPopupDelegate(VouchersSection section) {
        this.owner = section;
    }

    @Override
    public void onRedeem(JSONObject object) {
    }
}
