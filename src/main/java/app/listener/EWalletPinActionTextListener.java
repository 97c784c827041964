/*
 * Callback receiving a VerifyEWalletPinView action type together with a message string.
 */
package app.listener;

import com.ixnenex.octochat.views.ewallet.VerifyEWalletPinView;

public interface EWalletPinActionTextListener {
    void handleActionText(VerifyEWalletPinView.ActionType actionType, String actionMessage);
}
