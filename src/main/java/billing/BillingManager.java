/*
 * Sits in front of the Play Billing lifecycle held by App for two jobs: showing localized prices
 * of in-app products and starting purchases. Prices come from product detail queries and are
 * cached in priceCache, keyed by product id, both by fetchPrice and by cachePrice, which
 * SkuDetailsListener calls. purchase first settles an existing purchase for the product; otherwise
 * it queries the details with a SkuDetailsListener. That listener asks the server to start the
 * purchase and hands the reply to PurchaseCallback, and pendingJob holds the in-flight request
 * between the two.
 */
package billing;

import android.content.Context;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;
import app.image.RequestHandle;
import app.json.JsonUtils;
import app.listener.JsonObjectListener;
import app.logging.Logs;
import app.util.StringUtils2;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.utils.MainThread;

import java.util.List;

import org.json.JSONObject;

public class BillingManager {
    private static final String TAG = "b";
    private static BillingManager instance;
    public int pendingStatus = -1;

    /**
     * Handle of the server request that SkuDetailsListener starts; PurchaseCallback sets it back
     * to null when the reply arrives.
     */
    RequestHandle pendingJob;

    /**
     * Stores one entry per product id, shaped as {price, currency, id}. A product without a
     * one-time offer gets only the id, so getPrice returns an empty string for it.
     */
    final void cachePrice(ProductDetails detail) {
        if (detail == null) return;
        if (priceCache == null) priceCache = new JSONObject();
        String id = detail.getProductId();
        if (id != null && !id.isEmpty()) {
            JSONObject item = new JSONObject();
            ProductDetails.OneTimePurchaseOfferDetails offer = detail.getOneTimePurchaseOfferDetails();
            if (offer != null) {
                String price = offer.getFormattedPrice();
                String currencyCode = offer.getPriceCurrencyCode();
                JsonUtils.putString(item, "price", price);
                JsonUtils.putString(item, "currency", currencyCode);
            }
            JsonUtils.putString(item, "id", id);
            JsonUtils.putJsonObject(priceCache, id, item);
        }
    }

    /**
     * Shows a cached price at once; otherwise it queries the product and sets the text on the main
     * thread once a non-empty price arrives. When the lookup finds nothing, the view keeps its
     * current text.
     */
    public void showPrice(TextView priceView, String productId) {
        if (priceView == null || productId == null || productId.isEmpty()) return;
        String price = getPrice(productId);
        if (price != null && !price.isEmpty()) priceView.setText(price);
        else
            fetchPrice(productId, new JsonObjectListener() {
                private static void applyPrice(JSONObject data, TextView priceView) {
                    if (data != null && !(data.optString("price").isEmpty())) {
                        String price = data.optString("price");
                        priceView.setText(price);
                    }
                }

                @Override
                public void onJsonObject(JSONObject data) {
                    MainThread.INSTANCE.run(() -> {
                applyPrice(data, priceView);
            });
        }
            });
    }

    private JSONObject priceCache;

    public static BillingManager getInstance() {
        if (instance == null) instance = new BillingManager();
        return instance;
    }

    /**
     * Returns an empty string, never null, when the product is not cached or has no price;
     * showPrice treats that as a cache miss.
     */
    public String getPrice(String productId) {
        if (priceCache != null && priceCache.has(productId)) {
            JSONObject data = priceCache.optJSONObject(productId);
            if (data != null) return data.optString("price");
        }
        return "";
    }

    /**
     * An existing purchase is handled without starting a new flow: if it is acknowledged and its
     * package is not registered yet, it is processed again; if its state is 1 and it is not
     * acknowledged, the user is asked before acknowledging. Otherwise the details are looked up
     * and a new purchase starts.
     */
    public RequestHandle purchase(Context context, JSONObject productJson, final JsonObjectListener callback) {
        // Null product data returns at once, with no UI shown.
        if (productJson == null) return null;

        String productId = productJson.optString("product_id");

        // Asks the lifecycle for a purchase already known for this product id; null means there is
        // none.
        Purchase purchase = App.instance.getBillingLifecycle().getPurchase(productId);
        if (purchase != null) {
            int purchaseState = purchase.getPurchaseState();
            // An acknowledged purchase whose package the chat list manager lacks is completed
            // again behind a loader, which is hidden on the main thread when completion reports
            // back; the caller's callback is not invoked in this branch.
            if (purchase.isAcknowledged() && !ServiceManager.getInstance().chatListManager.hasPackage(productId)) {
                LoaderPopupView.getInstance().showOnMainThread(null);
                App.instance.getBillingLifecycle().completePurchase(purchase, new JsonObjectListener() {
                    private static void hideLoader() {
                        LoaderPopupView.getInstance().hide();
                    }

                    @Override
                    public void onJsonObject(final JSONObject data) {
                        MainThread.INSTANCE.run(() -> {
                    hideLoader();
                });
            }
                });
            } else if (purchaseState == 1 && !purchase.isAcknowledged()) {
                // purchased but not acknowledged yet
                String message = ThemeHelper.getString("acknowledge_purchase");

                // Purchase state 1 is PURCHASED in Play Billing. A yes/no popup leaves
                // acknowledging to the user. On confirm, the token is acknowledged, and response
                // code 0 (OK) leads to completePurchase and then the caller's callback with its
                // result. Any other code shows the acknowledge_failed alert, and cancelling does
                // nothing.
                PopupOverlay.getInstance().showAttachment(PopupFactory
                        .create(context)
                        .setTexts(ThemeHelper.getString("purchase"), message, ThemeHelper.getString("yes"), ThemeHelper.getString("no"))
                        .setIconColor(ThemeHelper.getColorId("delete_button"))
                        .setPaddingPx(StringUtils2.dpIntToPx(40))
                        .setListener(new PopupFactory.PopupListener2() {
                            @Override
                            public void onConfirm(PopupFactory.PopupItem popup) {
                                com.ixnenex.octochat.views.common.LoaderPopupView.getInstance().showOnMainThread(null);
                                //Acknowledge the purchase
                                App.instance.getBillingLifecycle().acknowledgePurchase(purchase.getPurchaseToken(), new AcknowledgePurchaseResponseListener() {
                                    private static void showAcknowledgeFailed() {
                                        LoaderPopupView.getInstance().hide();
                                        App.instance.showAlertPopup(ThemeHelper.getString("acknowledge_failed"));
                                    }

                                    @Override
                                    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                                        int responseCode = billingResult.getResponseCode();
                                        String debugMessage = billingResult.getDebugMessage();
                                        Logs.log(getTag(),
                                                "acknowledgePurchase: " + responseCode + " "
                                                        + debugMessage);

                                        if (responseCode == 0) {
                                            App.instance.getBillingLifecycle().completePurchase(purchase, new JsonObjectListener() {
                                                private static void notifyCallback(JsonObjectListener callback, JSONObject data) {
                                                    LoaderPopupView.getInstance().hide();
                                                    if (callback != null) {
                                                        callback.onJsonObject(data);
                                                    }
                                                }

                                                @Override
                                                public void onJsonObject(final JSONObject data) {
                                                    MainThread.INSTANCE.run(() -> notifyCallback(callback, data));
                                                }
                                            });
                                        } else {
                                            MainThread.INSTANCE.run(() -> showAcknowledgeFailed());
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onCancel(PopupFactory.PopupItem popup) {
                            }

                        }).build());
                // Returning here skips the detail lookup, so no new purchase flow starts while the
                // prompt is open.
                return null;
            }
        }

        // The processing label stays up until one of the alert or launch paths in PurchaseCallback
        // or SkuDetailsListener hides it.
        com.ixnenex.octochat.views.common.LabelContainerView.getInstance().setLabelText(ThemeHelper.getString("processing_purchase"));

        // SkuDetailsListener continues the flow when the product details arrive.
        App.instance.getBillingLifecycle().querySkuDetailsInApp(productId, new SkuDetailsListener(this, productId, productJson, context));
        // pendingJob is assigned in SkuDetailsListener, so the returned value depends on whether
        // that step has already run; it may be null.
        return pendingJob;
    }

    /**
     * Queries details for one product and caches every product in the response. It passes the
     * callback only the entry whose id equals productId, or null when none matches or the list is
     * empty. A null or empty productId calls the callback with null right away. Cache entries have
     * the same shape as those from cachePrice.
     */
    public void fetchPrice(String productId, final JsonObjectListener callback) {
        if (productId == null || productId.isEmpty()) {
            if (callback != null) callback.onJsonObject(null);
            return;
        }
        if (priceCache == null) priceCache = new JSONObject();
        App.instance.getBillingLifecycle().querySkuDetailsInApp(productId, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> list) {
                JSONObject data = null;
                if (list != null && list.size() > 0) {
                    int length = list.size();
                    for (int i = 0; i < length; i++) {
                        ProductDetails detail = list.get(i);

                        if (detail != null) {

                            String id = detail.getProductId();
                            JSONObject item = new JSONObject();

                            ProductDetails.OneTimePurchaseOfferDetails offer = detail.getOneTimePurchaseOfferDetails();

                            if (offer != null) {
                                String price = offer.getFormattedPrice();
                                String currencyCode = offer.getPriceCurrencyCode();

                                JsonUtils.putString(item, "price", price);
                                JsonUtils.putString(item, "currency", currencyCode);
                            }

                            JsonUtils.putString(item, "id", id);
                            //Cache item
                            JsonUtils.putJsonObject(priceCache, id, item);
                            if (productId.equals(id)) {
                                data = item;
                            }
                        }
                    }
                }
                if (callback != null) callback.onJsonObject(data);
            }

        });
    }

    /**
     * Log tag that SkuDetailsListener shares.
     */
    static String getTag() {
        return TAG;
    }

    /**
     * Replaces the cache with an empty object, so later showPrice calls query the prices again.
     */
    public void clearCache() {
        priceCache = new JSONObject();
    }
}
