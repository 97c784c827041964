/*
 * Handles both buttons of the not-enough-credit popup in the same way. Navigation is turned back
 * on, and the popup overlay's background delegate is set to null.
 */
package com.ixnenex.octochat.views.ewallet;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;

class InsufficientCreditPopupListener implements PopupFactory.PopupActionListener {
    final BalanceCheckCallback outer;

    InsufficientCreditPopupListener(BalanceCheckCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onPrimaryAction(PopupFactory.PopupItem popupItem) {
        ChatActionController.getInstance().setNavigationEnabled(true);
        PopupOverlay.getInstance().setBackgroundDelegate(null);
    }

    @Override
    public void onSecondaryAction(PopupFactory.PopupItem popupItem) {
        ChatActionController.getInstance().setNavigationEnabled(true);
        PopupOverlay.getInstance().setBackgroundDelegate(null);
    }
}
