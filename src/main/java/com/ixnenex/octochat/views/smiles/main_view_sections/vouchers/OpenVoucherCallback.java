/*
 * Acts as the delegate that VoucherLookupCallback attaches to the pushed voucher detail view. When
 * a voucher is redeemed there, it hands the voucher JSON to the SmilesViewsRouter singleton.
 */
package com.ixnenex.octochat.views.smiles.main_view_sections.vouchers;

import app.voucher.SmilesVoucherView;

import com.ixnenex.octochat.views.smiles.SmilesViewsRouter;

import org.json.JSONObject;

class OpenVoucherCallback implements SmilesVoucherView.DetailDelegate {
    final VoucherLookupCallback lookupCallback;

    OpenVoucherCallback(VoucherLookupCallback lookupCallback) {
        this.lookupCallback = lookupCallback;
    }

    @Override
    public void onRedeem(JSONObject vouchers) {
        SmilesViewsRouter.getInstance().onVoucherRedeemed(vouchers);
    }
}
