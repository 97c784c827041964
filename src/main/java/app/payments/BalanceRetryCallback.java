/*
 * Handles the balance lookup that follows a failed merchant payment and tells the user they lack
 * credit. The response is moved to the main thread and then walked through response, data,
 * ResponseData and balance. When an amount is found it is shown as the balance; when any level is
 * missing, a localized message is shown with an empty balance instead. A null response shows
 * nothing.
 */
package app.payments;

import org.json.JSONObject;

import app.listener.JsonObjectListener;

import com.ixnenex.octochat.activites.ChatActionController;

class BalanceRetryCallback implements JsonObjectListener {
    final PaymentErrorCallback errorCallback;

    BalanceRetryCallback(PaymentErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    @Override
    public void onJsonObject(JSONObject response) {
        // Moves to the main thread before touching the UI, reaching the form view through the
        // error callback, the payment callback and the pin listener.
        errorCallback.paymentCallback.pinListener.paymentView.postToMainThread(() -> showBalance(response));
    }

    private void showBalance(JSONObject response) {

        if (response != null) {
            JSONObject resp = response.optJSONObject("response");

            if (resp == null) {
                String message = errorCallback.paymentCallback.pinListener.paymentView.localize("not_enough_credit_exclude_balance");
                ChatActionController.getInstance().showNotEnoughCredit("", message);

                return;
            }
            JSONObject data = resp.optJSONObject("data");

            if (data != null) {
                JSONObject responseData = data.optJSONObject("ResponseData");

                if (responseData != null) {
                    JSONObject balance = responseData.optJSONObject("balance");
                    // Example:
                    // {"response":{"data":{"ResponseData":{"balance":{"amount":"42.00"}}}}} passes
                    // "42.00" with a null message; without balance or amount the else branch shows
                    // the localized text instead.
                    if (balance != null && balance.has("amount")) {

                        String balanceString = balance.optString("amount");
                        ChatActionController.getInstance().showNotEnoughCredit(balanceString, null);
                    } else {
                        String message = errorCallback.paymentCallback.pinListener.paymentView.localize("not_enough_credit_exclude_balance");
                        ChatActionController.getInstance().showNotEnoughCredit("", message);
                    }
                } else {
                    String message = errorCallback.paymentCallback.pinListener.paymentView.localize("not_enough_credit_exclude_balance");
                    ChatActionController.getInstance().showNotEnoughCredit("", message);
                }

            } else {
                String message = errorCallback.paymentCallback.pinListener.paymentView.localize("not_enough_credit_exclude_balance");
                ChatActionController.getInstance().showNotEnoughCredit("", message);
            }
        }
    }
}
