/*
 * Extends the text callback with a method taking the action type and a JSONObject response;
 * implementers handle both.
 */
package app.listener;

import com.ixnenex.octochat.views.ewallet.VerifyEWalletPinView;

import org.json.JSONObject;

public interface EWalletPinActionJsonListener extends EWalletPinActionTextListener {
    void handleActionResult(VerifyEWalletPinView.ActionType actionType, JSONObject response);
}
