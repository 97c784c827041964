/*
 * Handles the server's reply to the purchase-start request; on success it records the purchase
 * locally and opens the Play purchase screen. It reads the product id, product JSON and context
 * from the SkuDetailsListener that created it, and uses the BillingFlowParams built there. Every
 * UI step is posted to the main thread, and each path hides the processing label.
 */
package billing;

import android.content.Context;

import app.config.ThemeHelper;
import app.json.JsonUtils;
import app.listener.JsonObjectListener;

import com.android.billingclient.api.BillingFlowParams;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.BaseActivity;
import com.ixnenex.octochat.views.common.LabelContainerView;
import com.ixnenex.utils.MainThread;

import java.util.Date;

import org.json.JSONObject;

import app.contacts3.DatabaseHub;

class PurchaseCallback implements JsonObjectListener {
    final BillingFlowParams params;
    final SkuDetailsListener listener;

    PurchaseCallback(SkuDetailsListener listener, BillingFlowParams params) {
        this.listener = listener;
        this.params = params;
    }

    @Override
    public void onJsonObject(JSONObject obj) {
        // Cleared first so the pending request is released on every outcome, failures included.
        listener.billingManager.pendingJob = null;
        if (obj != null) {
            // optInt gives 0 when status is missing, so a reply without a status goes on to the
            // transactionId check. data is read as text and then parsed, which works whether it
            // arrives as a nested object or as a JSON string. Example:
            // {"status":0,"data":"{\"transactionId\":\"t1\"}"} records t1 and launches the flow,
            // while status 2 shows the alert.
            int status = obj.optInt("status");
            if (status == 0) {
                JSONObject data = JsonUtils.parseJsonObject(obj.optString("data"));
                if (data != null && data.has("transactionId")) {
                    String transactionId = data.optString("transactionId");
                    String title = listener.productJson.optString("name");
                    long createdTimestamp = new Date().getTime();
                    // A local record marked "started" is saved before the billing screen opens,
                    // with the current epoch milliseconds as its creation time and the server
                    // transaction id.
                    DatabaseHub.purchaseManager.savePurchaseBasic(listener.productId, "", title, "", String.valueOf(createdTimestamp), 0, false, transactionId, "started");
                    MainThread.INSTANCE.run(() -> launchPurchase(listener.context, listener.productId, params));
                } else
                    MainThread.INSTANCE.run(() -> showPurchaseFailed());
            } else {
                MainThread.INSTANCE.run(() -> showPurchaseUnavailable());
            }
        } else {
            MainThread.INSTANCE.run(() -> showPurchaseFailedWithContext(listener.context, listener.productId, params));
        }
    }

    /**
     * context must be a BaseActivity; any other Context makes this cast throw.
     */
    private static void launchPurchase(Context context, String productId, BillingFlowParams params) {
        LabelContainerView.getInstance().hide();
        App.instance.getBillingLifecycle().launchBillingFlow((BaseActivity) context, productId, params);
    }

    /**
     * Each failure helper hides the label and shows the unable_to_purchase alert.
     */
    private static void showPurchaseFailed() {
        LabelContainerView.getInstance().hide();
        App.instance.showAlertPopup(ThemeHelper.getString("unable_to_purchase"));
    }

    private static void showPurchaseUnavailable() {
        LabelContainerView.getInstance().hide();
        App.instance.showAlertPopup(ThemeHelper.getString("unable_to_purchase"));
    }

    private static void showPurchaseFailedWithContext(Context context, String productId, BillingFlowParams params) {
        LabelContainerView.getInstance().hide();
        App.instance.showAlertPopup(ThemeHelper.getString("unable_to_purchase"));
    }
}
