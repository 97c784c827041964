/*
 * Re-enables navigation when the background behind the not-enough-credit popup is tapped;
 * BalanceCheckCallback creates this listener for that popup.
 */
package com.ixnenex.octochat.views.ewallet;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.popup.PopupOverlay;

class PopupCloseListener implements PopupOverlay.BackgroundDelegate {
    final BalanceCheckCallback outer;

    PopupCloseListener(BalanceCheckCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onBackgroundTapped() {
        ChatActionController.getInstance().setNavigationEnabled(true);
    }
}
