/*
 * Continues a purchase once Play returns product details. It finds the details for the requested
 * product, builds BillingFlowParams for it, and asks the chat list manager to start the purchase
 * on the server, with PurchaseCallback handling the reply. Prices of the returned products are
 * cached in the BillingManager along the way. Failures end in an alert on the main thread or, for
 * the listed Play error codes, in a log line only.
 */
package billing;

import android.content.Context;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;
import app.util.Logger2;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.google.common.collect.ImmutableList;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.views.common.LabelContainerView;
import com.ixnenex.utils.ListUtils;
import com.ixnenex.utils.MainThread;

import java.util.List;

import org.json.JSONObject;

/**
 * Holds the request's product id, product JSON, context and manager so PurchaseCallback can read
 * them when the server replies.
 */
class SkuDetailsListener implements ProductDetailsResponseListener {
    final String productId;
    final JSONObject productJson;
    final Context context;
    final BillingManager billingManager;

    SkuDetailsListener(BillingManager billingManagerInstance, String productIdentifier, JSONObject productDetails, Context ctx) {
        this.billingManager = billingManagerInstance;
        this.productId = productIdentifier;
        this.productJson = productDetails;
        this.context = ctx;
    }

    @Override
    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> list) {
        // Checked despite the @NonNull annotation; a null result ends the purchase with the
        // generic alert.
        if (billingResult == null) {
            Logger2.error(BillingManager.getTag(),
                    "onSkuDetailsResponse: null BillingResult");

            MainThread.INSTANCE.run(() -> showPurchaseError());
            return;
        }

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        switch (responseCode) {
            case 0: // OK
                Logger2.debug(BillingManager.getTag(),
                        "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                ProductDetails productDetails = null;
                int resultIndex = -1;

                // An OK response with no products is shown as product_not_available.
                if (list == null || list.size() <= 0) {
                    MainThread.INSTANCE.run(() -> showNoProductDetails());
                    break;
                } else {
                    int length = list.size();
                    // Each price is cached before the id check, and the loop stops at the first
                    // match, so products listed after the match are not cached.
                    for (int i = 0; i < length; i++) {
                        ProductDetails detail = list.get(i);
                        billingManager.cachePrice(detail);

                        if (detail != null) {
                            String id = detail.getProductId();
                            if (id != null && id.equals(productId)) {
                                productDetails = detail;
                                resultIndex = i;
                                break;
                            }
                        }
                    }
                    if (productDetails != null) {
                        BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails);
                        if (!ListUtils.isListEmpty(productDetails.getSubscriptionOfferDetails())) {
                            // The offer token is taken at the product's position in the result
                            // list, so it assumes getSubscriptionOfferDetails() has at least that
                            // many entries; with resultIndex beyond its size this throws.
                            builder.setOfferToken(productDetails.getSubscriptionOfferDetails().get(resultIndex).getOfferToken());
                        }
                        // The flow params carry exactly one product; they are built now but used
                        // only after the server reply, in PurchaseCallback.
                        ImmutableList immutableList1 = ImmutableList.of(builder.build());
                        BillingFlowParams params = BillingFlowParams.newBuilder().setProductDetailsParamsList(immutableList1).build();

                        // The handle is stored so BillingManager.purchase can return it and
                        // PurchaseCallback can clear it.
                        billingManager.pendingJob = ServiceManager.getInstance().chatListManager.startPurchase(productId, new PurchaseCallback(this, params));
                    } else {
                        MainThread.INSTANCE.run(() -> showProductUnavailable());
                        break;
                    }
                }
                return;
            // These codes, like USER_CANCELED below, are only logged; no alert is shown.
            case -1: // SERVICE_DISCONNECTED
            case 2: // SERVICE_UNAVAILABLE
            case 3: // BILLING_UNAVAILABLE
            case 4: // ITEM_UNAVAILABLE
            case 5: // DEVELOPER_ERROR
            case 6: // ERROR
                Logger2.error(BillingManager.getTag(),
                        "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            // A cancel is logged at info level rather than as an error.
            case 1: // USER_CANCELED
                Logger2.info(BillingManager.getTag(),
                        "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            // Unlisted response codes are logged and shown as unable_to_purchase.
            default:
                Logger2.error(BillingManager.getTag(),
                        "onSkuDetailsResponse: " + responseCode + " " + debugMessage);

                MainThread.INSTANCE.run(() -> showSkuLookupError());
                break;
        }
    }

    private static void showPurchaseError() {
        LabelContainerView.getInstance().hide();
        App.instance.showAlertPopup(ThemeHelper.getString("unable_to_purchase"));
    }

    /**
     * product_not_available is shown both here, when no product matches the id, and when no
     * products come back at all.
     */
    private static void showProductUnavailable() {
        LabelContainerView.getInstance().hide();
        App.instance.showAlertPopup(ThemeHelper.getString("product_not_available"));
    }

    private static void showNoProductDetails() {
        LabelContainerView.getInstance().hide();
        App.instance.showAlertPopup(ThemeHelper.getString("product_not_available"));
    }

    private static void showSkuLookupError() {
        LabelContainerView.getInstance().hide();
        App.instance.showAlertPopup(ThemeHelper.getString("unable_to_purchase"));
    }
}
