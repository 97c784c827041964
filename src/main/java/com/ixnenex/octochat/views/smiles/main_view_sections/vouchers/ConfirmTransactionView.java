/*
 * Reuses the voucher detail screen's header, scroll area and ok button, but swaps the content for
 * a card selection list and keeps the confirm button disabled until a card is picked. Callers fill
 * the list with setListData, read the choice with getSelectedCard, and register a delegate through
 * setSelectionDelegate.
 */
package com.ixnenex.octochat.views.smiles.main_view_sections.vouchers;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import app.widgets.CardSelectionList;

public class ConfirmTransactionView extends VoucherDetailView3 {
    CardSelectionList cardSelector;

    @Override
    protected void initContext(Context cx) {
        super.initContext(cx);
        titleLabel.setText(localize("confirm_transaction"));
        // Removes the banner, how-it-works title and steps list that the parent added, so the card
        // list is the only content.
        contentLayout.removeAllViews();
        okButton.setText(localize("confirm"));
        okButton.setEnabledState(false);
        cardSelector = new CardSelectionList(cx);
        contentLayout.addView(cardSelector);
    }

    @Override
    public void onThemeChanged(final String name) {
        super.onThemeChanged(name);
        if (cardSelector != null) {
            cardSelector.onThemeChanged(name);
        }
    }

    public ConfirmTransactionView(final Context cx) {
        super(cx);
    }

    public JSONObject getSelectedCard() {
        return cardSelector.getSelectedData();
    }

    public void setListData(final JSONArray data) {
        cardSelector.setDataSource(data);
    }

    public void setSelectionDelegate(final CardSelectionList.OnCardSelectedListener delegate) {
        // Replaces any earlier listener; the button is enabled before the delegate runs, and a
        // null delegate still enables it.
        cardSelector.listener = new CardSelectionList.OnCardSelectedListener() {
            @Override
            public void onCardSelected(final JSONObject card) {
                okButton.setEnabledState(true);
                if (delegate != null) {
                    delegate.onCardSelected(card);
                }
            }
        };
    }
}
