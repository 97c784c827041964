/*
 * Runs the VIP subscription flow across the billing client lifecycle, the backend's chat list
 * manager and popup UI. purchase either recovers an existing store purchase, by completing it
 * again or by acknowledging it after the user confirms, or it queries the product and launches the
 * billing flow. restorePurchases sends the first found purchase to verifyPurchase, whose reply
 * goes to handleSubscriptionStatus; that method offers a transfer when the subscription belongs to
 * another username, or falls back to loadSubscriptions. loadSubscriptions keeps only the backend
 * packages the store returns details for and shows them as plans. UI work inside callbacks is
 * posted through MainThread.INSTANCE.run, and one lazily created instance is shared through
 * getInstance.
 */
package com.ixnenex.octochat.views.vip;

import android.content.Context;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import billingapi.SkuDetailsListener;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.common.collect.ImmutableList;
import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.BaseActivity;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.billing.BillingClientLifecycle;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.common.LabelContainerView;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.MainThread;
import com.ixnenex.utils.ListUtils;
import android.text.TextUtils;

import app.events2.NotificationHub;
import app.image.HttpClient;
import app.image.RequestHandle;
import app.json.JsonUtils;
import app.listener.JsonArrayListener;
import app.listener.JsonObjectListener;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.ThemeHelper;
import app.util.CommonUtils;
import app.util.Logger2;
import app.error.DebugLog;

public class VipPurchaseHandler {

    /**
     * Log tag used by the DebugLog and Logger2 calls below.
     */
    private static final String tag = "a0";

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static VipPurchaseHandler instance;

    private RequestHandle request;
    /**
     * Maps each product id to a JSON object holding that id and, for one-time offers, the price
     * and currency. Filled by cacheProductDetails during the product query in purchase.
     */
    private JSONObject productDetailsCache;

    public static VipPurchaseHandler getInstance() {

        if (instance == null)
            instance = new VipPurchaseHandler();

        return instance;
    }

    /**
     * Returns early for null details. The cache object is created before the id check, so details
     * with a null or empty id can leave an empty cache but add no entry.
     */
    private void cacheProductDetails(ProductDetails productDetails) {

        if (productDetails == null)
            return;

        if(productDetailsCache == null)
            productDetailsCache = new JSONObject();

        String productId = productDetails.getProductId();
        if (productId == null || productId.isEmpty())
            return;

        JSONObject jsonObject = new JSONObject();
        // When getOneTimePurchaseOfferDetails returns null, as it does for subscription products,
        // the entry holds only the id.
        ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
        if(offerDetails != null) {

            String price = offerDetails.getFormattedPrice();
            String currencyCode = offerDetails.getPriceCurrencyCode();

            JsonUtils.putString(jsonObject, "price", price);
            JsonUtils.putString(jsonObject, "currency", currencyCode);
        }

        JsonUtils.putString(jsonObject, "id", productId);

        JsonUtils.putJsonObject(productDetailsCache, productId, jsonObject);
    }

    /**
     * Shows the loader, then sends the order id and purchase token to the backend. The reply is
     * handled on the main thread by handleSubscriptionStatus, which decides when the loader goes
     * away.
     */
    protected void verifyPurchase(Context context, Purchase purchase) {

        LoaderPopupView.getInstance().showOnMainThread(null);

        ServiceManager.getInstance().chatListManager.verifyPurchase(purchase.getOrderId(), purchase.getPurchaseToken(), new JsonObjectListener() {

            @Override
            public void onJsonObject(JSONObject jsonObject) {

                MainThread.INSTANCE.run(() -> handleSubscriptionStatus(jsonObject, context, purchase));
            }
        });
    }

    /**
     * Timeout action for loadSubscriptions: it hides the loader and shows the connection error
     * alert.
     */
    private static void showConnectionError() {

        LoaderPopupView.getInstance().hide();
        App.instance.showAlertPopup(ThemeHelper.getString("core_error_connection"));

    }

    private void handleSubscriptionStatus(JSONObject body, Context context, Purchase purchase) {

        // Only a reply with status 0 is acted on. A null body, a missing status or any other value
        // just hides the loader.
        if(body != null && body.has("status") && body.optInt("status") == 0) {

            JSONArray jsonArray = body.optJSONArray("subscriptions");
            if(jsonArray != null && jsonArray.length() > 0) {

                LoaderPopupView.getInstance().hide();

                JSONObject subscriptionObject = jsonArray.optJSONObject(0);
                if(subscriptionObject != null) {

                    String username = subscriptionObject.optString("username");
                    // Only the first subscription is checked. A username that differs from the
                    // signed-in user opens the transfer dialog; a matching username ends the flow
                    // with the loader already hidden.
                    if(username != null && !username.equals(Core.INSTANCE.getUsername())) {

                        showTransferDialog(context, subscriptionObject, purchase);
                    }
                }
            }
            else {

                // Status 0 with no subscriptions: loadSubscriptions shows its own timed loader and
                // then the plans dialog.
                loadSubscriptions();
            }
        }
        else {

            LoaderPopupView.getInstance().hide();
        }
    }

    /**
     * Returns null without sending a request unless the configured URL is non-empty and starts
     * with http. Otherwise it requests the URL with a lang query, for example url?lang=ar when the
     * app is in Arabic and url?lang=en otherwise. The listener gets whatever
     * JsonUtils.parseJsonArray returns for the response body.
     */
    public RequestHandle loadVipInfo(JsonArrayListener listener) {

        String url = ApiUrls.getVipFeaturesUrl();
        if (url != null && !url.isEmpty() && url.startsWith("http")) {

            String language = App.instance.isArabic() ? "ar" : "en";
            return HttpClient.get(url.concat("?lang=").concat(language), null, new RequestHandle.ResponseCallback() {
                @Override
                public void onResponse(String response) {

                    JSONArray array = JsonUtils.parseJsonArray(response);
                    if (listener != null)
                        listener.onJsonArray(array);
                }
            });
        }

        return null;
    }

    public RequestHandle purchase(Context context, ProductDetails productDetails, JsonObjectListener listener) {

        if (productDetails == null)
            return null;

        String productId = productDetails.getProductId();
        // Looks up a purchase the billing lifecycle already holds for this product id; null means
        // none, and the code goes straight to the product query.
        Purchase purchase = App.instance.getBillingClientLifecycle().getPurchase(productId);
        if (purchase != null) {

            int purchaseState = purchase.getPurchaseState();
            // After completePurchase is started in this branch, execution does not return and
            // continues on to the product query and billing flow below.
            if (purchase.isAcknowledged() && !ServiceManager.getInstance().chatListManager.hasPackage(productId)) {

                // Already acknowledged but not yet known to the backend: register it again
                LoaderPopupView.getInstance().showOnMainThread(null);
                App.instance.getBillingClientLifecycle().completePurchase(purchase, new JsonObjectListener() {
                    @Override
                    public void onJsonObject(JSONObject jsonObject) {

                        MainThread.INSTANCE.run(() -> LoaderPopupView.getInstance().hide());
                    }
                });
            }
            else if (purchaseState == 1 && !purchase.isAcknowledged()) {

                PopupOverlay.getInstance()
                        .show(PopupFactory.createConfirmPopup(context)
                        .setTexts(ThemeHelper.getString("purchase"), ThemeHelper.getString("acknowledge_purchase"), ThemeHelper.getString("yes"), ThemeHelper.getString("no"))
                        .setPositiveColor(ThemeHelper.getColor("delete_button")).setCornerRadius(CommonUtils.dpIntToPx(40)).setListener(new PopupFactory.ConfirmListener() {

                    @Override
                    public void onConfirm(PopupFactory.Popup popup) {

                        LoaderPopupView.getInstance().showOnMainThread(null);
                        App.instance.getBillingClientLifecycle().acknowledgePurchase(purchase.getPurchaseToken(), new AcknowledgePurchaseResponseListener() {

                            @Override
                            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {

                                int responseCode = billingResult.getResponseCode();
                                String debugMessage = billingResult.getDebugMessage();
                                DebugLog.verbose(tag, "acknowledgePurchase: " + responseCode + " " + debugMessage);
                                // 0 is BillingResponseCode.OK. Only then is the purchase completed
                                // with the backend and the caller's listener called on the main
                                // thread. Any other code hides the loader and shows an
                                // acknowledge_failed alert.
                                if (responseCode == 0) {

                                    App.instance.getBillingClientLifecycle().completePurchase(purchase, new JsonObjectListener() {
                                        @Override
                                        public void onJsonObject(JSONObject jsonObject) {

                                            MainThread.INSTANCE.run(() -> {
                                                LoaderPopupView.getInstance().hide();
                                                if (listener != null)
                                                    listener.onJsonObject(jsonObject);
                                            });
                                        }
                                    });
                                }
                                else {

                                    MainThread.INSTANCE.run(() -> {
                                        LoaderPopupView.getInstance().hide();
                                        App.instance.showAlertPopup(ThemeHelper.getString("acknowledge_failed"));
                                    });
                                }
                            }
                        });
                    }

                    @Override
                    public void onCancel(PopupFactory.Popup popup) {}
                }).build());
                return null;
            }
        }

        // The label is hidden again by the branches that alert or launch the flow. The codes that
        // are only logged, including 1, leave it showing.
        LabelContainerView.getInstance().setLabelText(ThemeHelper.getString("processing_purchase"));
        App.instance.getBillingClientLifecycle().querySubsSkuDetails(productId, new SkuDetailsListener() {

            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> list) {

                if (billingResult == null) {

                    Logger2.error(tag, "onSkuDetailsResponse: null BillingResult");
                    MainThread.INSTANCE.run(() -> {
                        LabelContainerView.getInstance().hide();
                        App.instance.showAlertPopup(ThemeHelper.getString("unable_to_purchase"));
                    });
                    return;
                }

                int responseCode = billingResult.getResponseCode();
                String debugMessage = billingResult.getDebugMessage();
                // Codes -1 and 2 to 6 are logged as errors only, and 1 (USER_CANCELED) as a
                // warning only. 0 searches the returned list, and any other code is logged and
                // alerted as unable_to_purchase.
                switch (responseCode) {
                    case -1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        Logger2.error(tag, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                        break;
                    case 0:
                        Logger2.debug(tag, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                        if (list != null && list.size() > 0) {

                            int size = list.size();
                            ProductDetails foundDetails = null;
                            int index = -1;
                            // Caches every details object up to and including the match. The loop
                            // stops at the first entry whose id equals productId and records its
                            // position in index.
                            for (int i = 0; i < size; i++) {

                                ProductDetails details = list.get(i);
                                cacheProductDetails(details);
                                if (details != null) {

                                    String detailsId = details.getProductId();
                                    if (detailsId != null && detailsId.equals(productId)) {

                                        index = i;
                                        foundDetails = details;
                                        break;
                                    }
                                }
                            }

                            if (foundDetails != null) {

                                BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(foundDetails);
                                // The offer token is taken from the subscription offer at the same
                                // position the product had in the returned list. For example, a
                                // product found at index 0 uses the first offer's token.
                                if (!ListUtils.isListEmpty(foundDetails.getSubscriptionOfferDetails())) {
                                    builder.setOfferToken(foundDetails.getSubscriptionOfferDetails().get(index).getOfferToken());
                                }

                                ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(builder.build());
                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList)
                                        .build();
                                // Runs on the main thread and casts context to BaseActivity, so
                                // callers must pass a BaseActivity.
                                MainThread.INSTANCE.run(() -> {
                                    LabelContainerView.getInstance().hide();
                                    App.instance.getBillingClientLifecycle().launchBillingFlow((BaseActivity) context, productId, billingFlowParams);
                                });
                                break;
                            }

                            // Reached when the list had entries but none matched productId.
                            MainThread.INSTANCE.run(() -> {
                                LabelContainerView.getInstance().hide();
                                App.instance.showAlertPopup(ThemeHelper.getString("product_not_available"));
                            });
                            break;
                        }

                        // Reached when an OK response came with a null or empty list.
                        MainThread.INSTANCE.run(() -> {
                            LabelContainerView.getInstance().hide();
                            App.instance.showAlertPopup(ThemeHelper.getString("product_not_available"));
                        });
                        break;
                    case 1:
                        Logger2.warn(tag, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                        break;
                    default:
                        Logger2.error(tag, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                        MainThread.INSTANCE.run(() -> {
                            LabelContainerView.getInstance().hide();
                            App.instance.showAlertPopup(ThemeHelper.getString("unable_to_purchase"));
                        });
                        break;
                }
            }
        });

        return request;
    }

    /**
     * Replaces $number in the transfer message with the formatted mobile_number, or with an empty
     * number when the field is missing. Confirming reports the purchase as SUBSCRIPTION_TRANSFER
     * under the subscription's package_id, together with the purchase's order id and token.
     */
    protected void showTransferDialog(Context context, JSONObject subscription, Purchase purchase) {

        String mobileNumber = subscription != null && subscription.has("mobile_number") ? subscription.optString("mobile_number") : "";
        String message = ThemeHelper.getString("transfer_vip_message").replace("$number", CommonUtils.formatPhoneNumber(mobileNumber));

        PopupOverlay.getInstance()
                .show(PopupFactory.createConfirmPopup(context)
                .setTexts(ThemeHelper.getString("go_vip_title"), message, ThemeHelper.getString("transfer").toUpperCase(), ThemeHelper.getString("cancel"))
                .setPositiveColor(ThemeHelper.getColor("gochat_blue")).setCornerRadius(CommonUtils.dpIntToPx(40)).setListener(new PopupFactory.ConfirmListener() {

            @Override
            public void onConfirm(PopupFactory.Popup popup) {

                LoaderPopupView.getInstance().showOnMainThread(null);
                ServiceManager.getInstance().chatListManager
                        .reportPurchase(subscription.optString("package_id"), "SUBSCRIPTION_TRANSFER", purchase.getOrderId(), purchase.getPurchaseToken(), new JsonObjectListener() {

                    @Override
                    public void onJsonObject(JSONObject jsonObject) {

                        if (jsonObject != null && jsonObject.has("status") && jsonObject.optInt("status") == 0) {

                            MainThread.INSTANCE.run(() -> {
                                LoaderPopupView.getInstance().hide();
                                // Only a status 0 reply reaches here. It hides the loader and
                                // announces the purchase to PURCHASE_COMPLETED listeners with the
                                // Purchase as payload.
                                NotificationHub.dispatch("PURCHASE_COMPLETED", purchase);
                            });
                        }
                    }
                });
            }

            @Override
            public void onCancel(PopupFactory.Popup popup) {}
        }).build());
    }

    /**
     * Shows the loader with a 20000 ms timeout that ends in showConnectionError, then loads the
     * packages. On the reply the loader is hidden on the main thread, and the plans dialog opens
     * only for a non-empty list.
     */
    public void loadSubscriptions() {

        LoaderPopupView.getInstance().showWithTimeout(() -> showConnectionError(), 20000);
        loadPackages(new VipView.SubscriptionsCallback() {

            @Override
            public void onSubscriptions(List<JSONObject> list) {

                MainThread.INSTANCE.run(() -> {
                    LoaderPopupView.getInstance().hide();
                    if (list != null && list.size() > 0)
                        ChatActionController.getInstance().showPlansDialog(list, true);
                });
            }
        });
    }

    /**
     * Batch form of the product query: all ids go to the billing lifecycle in one call, and the
     * results come back to listener.
     */
    private void queryProductDetails(ArrayList<String> productIds, SkuDetailsListener listener) {

        App.instance.getBillingClientLifecycle().querySubsSkuDetailsList(productIds, listener);
    }

    /**
     * Fetches the backend purchase list and queries the store for the store_id of every package.
     * Each package whose id comes back gets its ProductDetails under productDetails. The callback
     * receives only those packages, ordered by store_id. For example, backend ids b and a with
     * store details only for a give a list holding just package a.
     */
    private void loadPackages(VipView.SubscriptionsCallback callback) {

        ServiceManager.getInstance().chatListManager.fetchPurchaseList(new JsonArrayListener() {

            @Override
            public void onJsonArray(JSONArray array) {

                // The TreeMap keeps store ids sorted, and packages sharing a store_id collapse to
                // the last one put.
                TreeMap<String, JSONObject> packages = new TreeMap<>();
                if (array != null && array.length() > 0) {

                    for (int i = 0; i < array.length(); i++) {

                        JSONObject packageObject = array.optJSONObject(i);
                        packages.put(packageObject.optString("store_id"), packageObject);
                    }

                    ArrayList<String> productIds = new ArrayList<>(packages.keySet());
                    queryProductDetails(productIds, new SkuDetailsListener() {

                        @Override
                        public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> detailsList) {

                            List<JSONObject> result = new ArrayList<>();
                            // A null or empty details list produces an empty result, not null.
                            if (detailsList != null && detailsList.size() > 0) {

                                for (int i = 0; i < detailsList.size(); i++) {

                                    ProductDetails details = detailsList.get(i);
                                    if (details != null) {

                                        String productId = details.getProductId();
                                        JSONObject packageObject = packages.get(productId);
                                        if (packageObject != null)
                                            JsonUtils.putObject(packageObject, "productDetails", details);
                                    }
                                }

                                // Only packages that the store knows about are offered
                                for (JSONObject packageObject : new ArrayList<>(packages.values())) {

                                    if (packageObject.opt("productDetails") instanceof ProductDetails)
                                        result.add(packageObject);
                                }
                            }
                            else {

                                packages.size();
                            }

                            if (callback != null)
                                callback.onSubscriptions(result);
                        }
                    });
                }
                else {

                    // An empty or null backend list reports null rather than an empty list;
                    // loadSubscriptions treats both cases as nothing to show.
                    callback.onSubscriptions(null);
                }
            }
        });
    }

    /**
     * Shows a title, a message and an upper-cased close label, passing null for the remaining two
     * arguments; showSubscriptionThanks below follows the same pattern.
     */
    public void showVipWelcome() {

        ChatActionController.getInstance().showPopupDialog(ThemeHelper.getString("congratulations"), ThemeHelper.getString("you_are_vip_user"), ThemeHelper.getString("close").toUpperCase(), null, null);
    }

    public void showSubscriptionThanks() {

        ChatActionController.getInstance().showPopupDialog(ThemeHelper.getString("thanks_for_subscription"), ThemeHelper.getString("thanks_for_subscription_check_later"),
                ThemeHelper.getString("close").toUpperCase(), null, null);
    }

    /**
     * Only the first found purchase is considered. It is verified with the backend when it has
     * both an order id and a purchase token. When it lacks either, or when no purchases are found,
     * the plans list is loaded instead.
     */
    public void restorePurchases(Context context) {

        App.instance.getBillingClientLifecycle().fetchVipPurchases(new BillingClientLifecycle.VipPurchasesCallback() {

            @Override
            public void onPurchasesFound(List<Purchase> list) {

                if (list != null && list.size() > 0) {

                    Purchase purchase = list.get(0);
                    if (purchase != null && !TextUtils.isEmpty(purchase.getOrderId())
                            && !TextUtils.isEmpty(purchase.getPurchaseToken())) {

                        verifyPurchase(context, purchase);
                        return;
                    }
                }

                loadSubscriptions();
            }
        });
    }
}
