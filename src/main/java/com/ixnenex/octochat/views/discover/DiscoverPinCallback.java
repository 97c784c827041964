/*
 * Receives the action-text callback from the e-wallet home screen opened by discover. Whatever
 * action arrives, it quietly pops navigation back to that discover screen, passing true as the
 * flag.
 */
package com.ixnenex.octochat.views.discover;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.views.ewallet.VerifyEWalletPinView;

import app.listener.EWalletPinActionTextListener;

class DiscoverPinCallback implements EWalletPinActionTextListener {

    final DiscoverView discoverView;

    DiscoverPinCallback(DiscoverView discoverView) {
        this.discoverView = discoverView;
    }

    @Override
    public void handleActionText(VerifyEWalletPinView.ActionType action, String actionType) {
        ChatActionController.getInstance().getNavigation().popToViewQuietly(discoverView, true);
    }
}
