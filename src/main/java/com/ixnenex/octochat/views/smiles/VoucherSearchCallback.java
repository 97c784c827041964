/*
 * Completion listener that clears the SmilesView's pending search keyword once a voucher search
 * finishes, regardless of status.
 */
package com.ixnenex.octochat.views.smiles;

class VoucherSearchCallback implements SmilesView.CompletionListener {
    final SmilesView smilesView;

    VoucherSearchCallback(SmilesView smilesView) {
        this.smilesView = smilesView;
    }

    @Override
    public void onCompleted(boolean status) {
        smilesView.searchText = null;
    }
}
