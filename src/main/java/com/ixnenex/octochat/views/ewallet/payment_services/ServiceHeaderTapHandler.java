/*
 * Handles the report back from the e-wallet installation flow started by a ServiceHeaderView
 * banner tap: it shows that header's screen again and asks the router to reload the wallet list.
 */
package com.ixnenex.octochat.views.ewallet.payment_services;

import app.listener.EWalletPinActionTextListener;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.views.ewallet.PaymentViewsRouter;
import com.ixnenex.octochat.views.ewallet.VerifyEWalletPinView;

class ServiceHeaderTapHandler implements EWalletPinActionTextListener {
    final ServiceHeaderView header;

    @Override
    public void handleActionText(VerifyEWalletPinView.ActionType actionType, String text) {
        ChatActionController.getInstance().showScreen(header, true);
        PaymentViewsRouter.getInstance().requestWalletsList();
    }

    ServiceHeaderTapHandler(ServiceHeaderView header) {
        this.header = header;
    }
}
