/*
 * Wraps the Play Billing client in a process-wide singleton that also observes a lifecycle.
 * create() builds and connects the client, and a successful setup for a logged-in user queries the
 * owned in-app purchases. Query results pass through processPurchases, which stores each purchase
 * locally, registers the acknowledged ones with the chat list manager and acknowledges the rest.
 * launchBillingFlow stores the product id in pendingSku, and onPurchasesUpdated uses it to pick
 * the matching purchase, then acknowledges and completes it with the backend or reports a cancel
 * or a failure, announcing each outcome through NotificationHub. Other methods query product
 * details, consume purchases and derive a VIP subscription expiry date.
 */
package com.ixnenex.octochat.billing;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import app.events.SingleLiveEvent;
import app.util.Logger2;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.common.collect.ImmutableList;
import com.ixnenex.core.Core;
import com.ixnenex.library.models.Profile;
import com.ixnenex.utils.ListUtils;
import com.ixnenex.utils.MainThread;
import com.ixnenex.utils.StringHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import app.contacts3.DatabaseHub;
import app.events2.NotificationHub;
import app.listener.JsonObjectListener;
import app.config.ThemeHelper;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.views.common.LabelContainerView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import org.json.JSONObject;

/**
 * Acts as its own setup listener and purchases-updated listener: create() passes this instance to
 * both the client builder and startConnection, so Play callbacks arrive in onBillingSetupFinished
 * and onPurchasesUpdated.
 */
public class BillingClientLifecycle implements LifecycleObserver, BillingClientStateListener, PurchasesUpdatedListener {

    /**
     * volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile BillingClientLifecycle sInstance = null;
    /**
     * Receives every list that processPurchases lets through, including null, before that list is
     * examined further.
     */
    public SingleLiveEvent<List<Purchase>> purchaseLiveData = new SingleLiveEvent<>();
    /**
     * Replaced on each create() and null before the first one, which is why the public methods
     * test it before use.
     */
    private BillingClient billingClient;
    /**
     * Holds the last non-null in-app list returned to queryPurchases; getPurchases returns it, and
     * it stays null until the first such response.
     */
    private List<Purchase> purchases;
    private Application application;
    /**
     * Rebuilt by processPurchases for each non-empty list and keyed by the first product id, so a
     * later purchase with the same first id replaces an earlier one.
     */
    private HashMap<String, Purchase> purchasesBySku;
    /**
     * Set by launchBillingFlow and never cleared in this class. onPurchasesUpdated and both
     * update*Purchase methods read it, so a later update still sees the last launched id.
     */
    private String pendingSku;

    /**
     * Only getInstance calls this; the Application is kept so that create() can build a
     * BillingClient from it.
     */
    private BillingClientLifecycle(Application application) {
        this.application = application;
    }

    //region Failed Purchase
    private void updateFailedPurchase(String newStatus) {
        // Without a pending product id nothing happens. Otherwise the processing label is shown
        // and the local record for that id decides which backend call is made.
        if (pendingSku != null) {
            LabelContainerView.getInstance().setLabelText(ThemeHelper.getString("processing_purchase"));
            com.ixnenex.model.Purchase purchase = DatabaseHub.purchaseManager.getPurchase(pendingSku);
            if (purchase != null) {
                String transactionId = purchase.getGochatTransactionId();
                // With a stored transaction id, the status is sent through sendTransactionDetails
                // with an empty order id and an empty token. The record's status changes in memory
                // at once but is saved only when the response carries status 0.
                if (transactionId != null && !transactionId.isEmpty()) {
                    purchase.setGochatTransactionStatus(newStatus);
                    final com.ixnenex.model.Purchase savedPurchase = purchase;
                    ServiceManager.getInstance().chatListManager.sendTransactionDetails(newStatus, pendingSku, transactionId, "", "", purchase.getRefId(), new JsonObjectListener() {
                        @Override
                        public void onJsonObject(JSONObject jsonObject) {
                            if (jsonObject != null && jsonObject.has("status")) {
                                int status = jsonObject.optInt("status");
                                if (status == 0) {
                                    savedPurchase.setGochatTransactionStatus(newStatus);
                                    DatabaseHub.purchaseManager.updatePurchase(savedPurchase);
                                }
                            }
                            // Dispatched for every response, null included. pendingSku is read
                            // when the callback runs, not when the request was sent.
                            NotificationHub.dispatch("PURCHASE_ERROR", pendingSku);
                        }
                    });

                    // Returning here skips the reportPurchase fallback below, so exactly one
                    // backend call is made.
                    return;
                }
            }
            // Fallback for a missing record or an empty transaction id. savedPurchase can be null
            // here, hence the null check before saving in the callback.
            final com.ixnenex.model.Purchase savedPurchase = purchase;
            ServiceManager.getInstance().chatListManager.reportPurchase(pendingSku, "SUBSCRIPTION_CANCELLED", null, null, new JsonObjectListener() {
                @Override
                public void onJsonObject(JSONObject jsonObject) {
                    if (jsonObject != null && jsonObject.has("status")) {
                        int status = jsonObject.optInt("status");
                        if (status == 0 && savedPurchase != null) {
                            savedPurchase.setGochatTransactionStatus(newStatus);
                            DatabaseHub.purchaseManager.updatePurchase(savedPurchase);
                        }
                    }
                    // Dispatched whatever the response, so listeners hear about the outcome even
                    // when the backend call gives nothing back.
                    NotificationHub.dispatch("PURCHASE_CANCELLED", pendingSku);
                }
            });

        }
    }


    /**
     * Follows the same steps as updateFailedPurchase. The one difference is that the
     * transaction-id branch dispatches PURCHASE_CANCELLED instead of PURCHASE_ERROR.
     */
    private void updateCancelledPurchase(String newStatus) {
        if (pendingSku != null) {
            LabelContainerView.getInstance().setLabelText(ThemeHelper.getString("processing_purchase"));
            com.ixnenex.model.Purchase purchase = DatabaseHub.purchaseManager.getPurchase(pendingSku);
            if (purchase != null) {
                String transactionId = purchase.getGochatTransactionId();
                if (transactionId != null && !transactionId.isEmpty()) {
                    purchase.setGochatTransactionStatus(newStatus);
                    final com.ixnenex.model.Purchase savedPurchase = purchase;
                    ServiceManager.getInstance().chatListManager.sendTransactionDetails(newStatus, pendingSku, transactionId, "", "", purchase.getRefId(), new JsonObjectListener() {
                        @Override
                        public void onJsonObject(JSONObject jsonObject) {
                            if (jsonObject != null && jsonObject.has("status")) {
                                int status = jsonObject.optInt("status");
                                if (status == 0) {
                                    savedPurchase.setGochatTransactionStatus(newStatus);
                                    DatabaseHub.purchaseManager.updatePurchase(savedPurchase);
                                }
                            }
                            NotificationHub.dispatch("PURCHASE_CANCELLED", pendingSku);
                        }
                    });
                    return;
                }
            }
            final com.ixnenex.model.Purchase savedPurchase = purchase;
            ServiceManager.getInstance().chatListManager.reportPurchase(pendingSku, "SUBSCRIPTION_CANCELLED", null, null, new JsonObjectListener() {
                @Override
                public void onJsonObject(JSONObject jsonObject) {
                    if (jsonObject != null && jsonObject.has("status")) {
                        int status = jsonObject.optInt("status");
                        if (status == 0 && savedPurchase != null) {
                            savedPurchase.setGochatTransactionStatus(newStatus);
                            DatabaseHub.purchaseManager.updatePurchase(savedPurchase);
                        }
                    }
                    NotificationHub.dispatch("PURCHASE_CANCELLED", pendingSku);
                }
            });

        }
    }
    //endregion

    private void consumeGamePurchases(List<Purchase> results) {
        // Used by queryPurchases when performConsume is true. Null entries and purchases without a
        // product id are skipped.
        if (results == null) return;

        for (Purchase p : results) {
            if (p == null) continue;
            String productId = getProductId(p);
            if (productId != null) {
                // Only products whose first id has this prefix are consumed. The listener is null,
                // so the consume result is ignored.
                if (productId.startsWith("net.gochat.games")) {
                    consumePurchase(p.getPurchaseToken(), null);
                }
            }
        }
    }

    /**
     * The app argument matters only on the first call; later calls return the existing instance
     * and ignore it.
     */
    public static BillingClientLifecycle getInstance(Application app) {
        if (sInstance == null) {
            synchronized (BillingClientLifecycle.class) {
                if (sInstance == null) {
                    sInstance = new BillingClientLifecycle(app);
                }
            }
        }
        return sInstance;
    }

    /**
     * Rolls the purchase time forward by one billing period at a time until the result is no
     * longer before now. For example, a P1M purchase made 70 days ago passes about 40 and 9 days
     * ago and ends roughly three weeks ahead. A purchase time already in the future is returned
     * unchanged.
     */
    private Date calculateExpiryDate(long purchaseTime, String billingPeriod) {

        Date PT = new Date(purchaseTime);
        Calendar cal = Calendar.getInstance();
        cal.setTime(PT);

        Date today = new Date();
        Date future = cal.getTime();
        while(future.before(today)) {
            switch(billingPeriod) {
                case "P1W":
                    // A week is added as 168 hours rather than as calendar days.
                    cal.add(Calendar.HOUR, 7*24);
                    break;
                case "P1M":
                    cal.add(Calendar.MONTH, 1);
                    break;
                case "P3M":
                    cal.add(Calendar.MONTH, 3);
                    break;
                case "P6M":
                    cal.add(Calendar.MONTH, 6);
                    break;
                case "P1Y":
                    cal.add(Calendar.YEAR, 1);
                    break;
                default:
                    break;
            }
            future = cal.getTime();
        }

        return cal.getTime();

    }

    //region BillingClientStateListener
    @Override
    public void onBillingSetupFinished(BillingResult result) {
        // Only an OK setup with a logged-in user triggers queryPurchases(true), which also
        // consumes games purchases. Any other result is just logged.
        int responseCode = result.getResponseCode();
        String debugMessage = result.getDebugMessage();
        Logger2.debug("BillingLifecycle", "onBillingSetupFinished: " + responseCode + " " + debugMessage);
        if (responseCode == BillingClient.BillingResponseCode.OK && Core.INSTANCE.isLoggedIn()) {
            queryPurchases(true);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Only logs the disconnect. The client is not rebuilt or reconnected here.
        Logger2.debug("BillingLifecycle", "onBillingServiceDisconnected");
    }
    //endregion

    //region PurchasesUpdatedListener
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchasesX) {
        // A null result is dropped before pendingSku or the list is looked at.
        if (billingResult == null) {
            Logger2.error("BillingLifecycle", "onPurchasesUpdated: null BillingResult");
            return;
        }

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Logger2.debug("BillingLifecycle", "onPurchasesUpdated: $responseCode $debugMessage");

        final Purchase selectedPurchase;

        // No candidate is picked without a pending id or purchases. Otherwise the first purchase
        // whose first product id equals pendingSku wins. For example, pendingSku "a" and a list of
        // purchases for "b" then "a" selects the second.
        if (pendingSku == null || pendingSku.isEmpty() || purchasesX == null || purchasesX.size() < 1) {
            selectedPurchase = null;
        }
        else {
            Purchase value = null;
            int len = purchasesX.size();
            for (int n = 0; n < len; n++) {
                final Purchase item = purchasesX.get(n);
                if (item == null) continue;
                String prodId = getProductId(item);
                if (prodId != null && !prodId.isEmpty() && prodId.equals(pendingSku)) {
                    value = item;
                    break;
                }
            }
            selectedPurchase = value;
        }

        // Response codes not listed below fall through the switch without any action.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                // An OK result with no matching purchase does nothing. When one matches, it is
                // acknowledged with Play first and only then completed with the backend.
                if (selectedPurchase != null) {
                    final Purchase acknowledgedPurchase = selectedPurchase;
                    acknowledgePurchase(selectedPurchase.getPurchaseToken(), new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult result) {
                            // A null acknowledgment result is treated the same as a failed one.
                            if (result == null) {
                                NotificationHub.dispatch("PURCHASE_NOT_ACKNOWLEDGED", acknowledgedPurchase);
                                return;
                            }
                            int responseCode = result.getResponseCode();
                            String debugMessage = result.getDebugMessage();
                            Logger2.debug("BillingLifecycle", "acknowledgePurchase: " + responseCode + " " + debugMessage);
                            if (responseCode == BillingClient.BillingResponseCode.OK) {
                                completePurchase(acknowledgedPurchase, new JsonObjectListener() {
                                    @Override
                                    public void onJsonObject(JSONObject jsonObject) {
                                        // Reached only when completePurchase calls its listener
                                        // back, which its reportPurchase branch skips on a null
                                        // response.
                                        NotificationHub.dispatch("PURCHASE_COMPLETED", acknowledgedPurchase);
                                    }
                                });
                            }
                            else {
                                NotificationHub.dispatch("PURCHASE_NOT_ACKNOWLEDGED", acknowledgedPurchase);
                            }
                        }
                    });
                }
                break;
            // With a pending id, a pack JSON known to the user manager is stored as a package;
            // failing that, the selected purchase is registered. PURCHASE_OWNED is dispatched even
            // when no purchase matched, with a null payload.
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Logger2.info("BillingLifecycle", "onPurchasesUpdated: The user already owns this item");
                if (pendingSku != null) {
                    JSONObject jsonObject = ServiceManager.getInstance().userManager.getPackByProductId(pendingSku);
                    if (jsonObject != null) {
                        ServiceManager.getInstance().chatListManager.putPackage(pendingSku, jsonObject);
                    } else if (selectedPurchase != null) {
                        ServiceManager.getInstance().chatListManager.addPurchase(getProductId(selectedPurchase), selectedPurchase);
                    }
                } else if (selectedPurchase != null) {
                    ServiceManager.getInstance().chatListManager.addPurchase(getProductId(selectedPurchase), selectedPurchase);
                }
                NotificationHub.dispatch("PURCHASE_OWNED", selectedPurchase);
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                // This code is only logged; no event is dispatched and no backend call is made.
                Logger2.error("BillingLifecycle", "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );

                if (purchasesX != null) {
                    int len = purchasesX.size();

                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Logger2.info("BillingLifecycle", "onPurchasesUpdated: User canceled the purchase");
                if (selectedPurchase != null) {
                    // only VIP subscriptions are reported when the purchase is known
                    for (String sku : selectedPurchase.getProducts()) {
                        if (sku.contains("vip")) {
                            updateCancelledPurchase("SUBSCRIPTION_CANCELLED");
                            break;
                        }
                    }
                }
                else {
                    // With no matching purchase, the report still uses pendingSku and sends the
                    // status "cancelled".
                    onPurchaseCancelled();
                }
                break;
            case BillingClient.BillingResponseCode.ERROR:
                // Fired first for every ERROR response, before any backend report.
                NotificationHub.notifyEvent("PURCHASE_ERROR");
                // A matched VIP purchase is reported as SUBSCRIPTION_FAILED, and a matched non-VIP
                // purchase gets nothing more. With no match, onPurchaseError reports pendingSku
                // with the status "error".
                if (selectedPurchase != null) {
                    boolean isVip = false;
                    List<String> skus = selectedPurchase.getProducts();
                    for (String sku : skus) {
                        if (sku.contains("vip")) {
                            isVip = true;
                            break;
                        }
                    }
                    if (isVip) {
                        updateFailedPurchase("SUBSCRIPTION_FAILED");
                        break;
                    }
                }
                else {
                    onPurchaseError();
                }
                break;
        }
    }
    //endregion

    //region Lifecycle
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void create() {
        Logger2.debug("BillingLifecycle", "ON_CREATE");
        // Create a new BillingClient in onCreate().
        // Since the BillingClient can only be used once, we need to create a new instance
        // after ending the previous connection to the Google Play Store in onDestroy().
        billingClient = BillingClient.newBuilder(application)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // A newly built client is not yet connected, so this normally starts the connection; the
        // outcome arrives in onBillingSetupFinished.
        if (!billingClient.isReady()) {
            Logger2.debug("BillingLifecycle", "BillingClient: Start connection...");
            billingClient.startConnection(this);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        Logger2.debug("BillingLifecycle", "ON_DESTROY");
        // The field is not cleared here, so until the next create() the other methods still reach
        // this ended client rather than finding null.
        if (billingClient != null) {
            if (billingClient.isReady()) {
                Logger2.debug("BillingLifecycle", "BillingClient can only be used once -- closing connection");
                // BillingClient can only be used once.
                // After calling endConnection(), we must create a new BillingClient.
                billingClient.endConnection();
            }
        }
    }

    public void reset() {
    }
    //endregion

    //region Process purchases
    private void processPurchases(List<Purchase> purchasesList) {

        // Logs the count, publishes the list, then, for a non-empty list, records every purchase
        // locally. Acknowledged purchases are handed to addPurchase and the others are
        // acknowledged with Play.
        if (purchasesList != null) {
            Logger2.debug("BillingLifecycle", "processPurchases: " + purchasesList.size() + " purchase(s)");
        } else {
            Logger2.debug("BillingLifecycle", "processPurchases: with no purchases");
        }

        if (isPurchaseListUnchanged(purchasesList)) {
            Logger2.debug("BillingLifecycle", "processPurchases: Purchase list has not changed");
            return;
        }

        // Posted before the size check, so observers also see null and empty lists.
        purchaseLiveData.postValue(purchasesList);

        if (purchasesList != null && purchasesList.size() > 0) {
            List<Purchase> pendingAcknowledgements = new ArrayList<>();

            // Replaced only for a non-empty list; a null or empty list leaves the previous map in
            // place.
            purchasesBySku = new HashMap<>();

            for (Purchase purchase : purchasesList) {
                String orderId = purchase.getOrderId();
                String purchaseToken = purchase.getPurchaseToken();
                String prodId = getProductId(purchase);
                long purchaseTime = purchase.getPurchaseTime();
                String developerPayload = purchase.getDeveloperPayload();
                int purchaseState = purchase.getPurchaseState();
                boolean isAcknowledged = purchase.isAcknowledged();
                purchasesBySku.put(prodId, purchase);
                // The purchase time is stored as the decimal string of its millisecond value,
                // together with the acknowledged flag as Play reported it.
                DatabaseHub.purchaseManager.savePurchaseBasic(prodId, orderId, developerPayload, purchaseToken, String.valueOf(purchaseTime), purchaseState, isAcknowledged, "", "");
                if (!isAcknowledged) {
                    pendingAcknowledgements.add(purchase);
                }  else {
                    ServiceManager.getInstance().chatListManager.addPurchase(prodId, purchase);
                }
            }

            // A successful acknowledgment only rewrites the stored record with the flag set to
            // true. addPurchase is not called from this callback.
            if (pendingAcknowledgements.size() > 0) {
                for (final Purchase pendingPurchase : pendingAcknowledgements) {
                    acknowledgePurchase(pendingPurchase.getPurchaseToken(), new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(@NonNull BillingResult result) {
                            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                String orderId = pendingPurchase.getOrderId();
                                String purchaseToken = pendingPurchase.getPurchaseToken();
                                String prodId = getProductId(pendingPurchase);
                                long purchaseTime = pendingPurchase.getPurchaseTime();
                                String developerPayload = pendingPurchase.getDeveloperPayload();
                                int purchaseState = pendingPurchase.getPurchaseState();
                                DatabaseHub.purchaseManager.savePurchaseBasic(prodId, orderId, developerPayload, purchaseToken, String.valueOf(purchaseTime), purchaseState, true, "", "");
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Same query as at setup, but games purchases are not consumed.
     */
    public void refreshPurchases() {
        queryPurchases(false);
    }

    /**
     * A missing client returns silently. A client that is not ready is logged, but the query is
     * still issued. Only the in-app type is queried.
     */
    public void queryPurchases(final boolean performConsume) {
        if (billingClient == null) {
            return;
        }

        if (!billingClient.isReady()) {
            Logger2.error("BillingLifecycle", "queryPurchases: BillingClient is not ready");
        }

        Logger2.debug("BillingLifecycle", "queryPurchases: InApp");
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult,
                                                         List<Purchase> list) {
                        // A null list is still passed on to processPurchases, but the cached
                        // purchases field keeps its previous value.
                        if (list == null) {
                            Logger2.info("BillingLifecycle", "queryPurchases: null purchase result");
                            processPurchases(null);
                        }
                        else {
                            // The cache is updated before processing, so getPurchases already
                            // returns this list while it is being handled.
                            purchases = list;
                            processPurchases(list);
                            if (performConsume) {
                                consumeGamePurchases(list);
                            }
                        }
                    }
                });
    }

    private boolean isPurchaseListUnchanged(List<Purchase> purchasesList) {
        return false;
    }

    /**
     * Without a client, the listener is called at once with nulls. Otherwise a single-product
     * query typed inapp is built, and Play's response goes straight to the caller's listener.
     */
    public void querySkuDetails(String sku, final String skuType, final ProductDetailsResponseListener listener) {
        Logger2.debug("BillingLifecycle", "querySkuDetails");
        if (billingClient == null) {
            if (listener != null) {
                listener.onProductDetailsResponse(null, null);
            }
            return;
        }

        List<QueryProductDetailsParams.Product> skuList;

        skuList = ImmutableList.of(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType("inapp").build());
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(skuList).build();

        billingClient.queryProductDetailsAsync(params, listener);
    }

    /**
     * Shorthand for querySkuDetails with the in-app type.
     */
    public void querySkuDetailsInApp(String sku, final ProductDetailsResponseListener listener) {
        querySkuDetails(sku, "inapp", listener);
    }

    /**
     * Builds one subs product per id, in the order given; an empty list builds a query with no
     * products. A null skus list throws a NullPointerException at size().
     */
    public void querySubsSkuDetailsList(List<String> skus, final ProductDetailsResponseListener listener) {
        Logger2.debug("BillingLifecycle", "querySkuDetails");
        if (billingClient == null) {
            if (listener != null) {
                listener.onProductDetailsResponse(null, null);
            }
            return;
        }

        List<QueryProductDetailsParams.Product> skuList = new ArrayList<>();
        for (int n = 0; n < skus.size(); n++) {
            skuList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(skus.get(n)).setProductType("subs").build());
        }

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(skuList)
                .build();

        Logger2.info("BillingLifecycle", "querySkuDetailsAsync");

        billingClient.queryProductDetailsAsync(params, listener);
    }

    /**
     * Single-id variant of querySubsSkuDetailsList, with the same null-client handling.
     */
    public void querySubsSkuDetails(String sku, final ProductDetailsResponseListener listener) {
        Logger2.debug("BillingLifecycle", "querySkuDetails");
        if (billingClient == null) {
            if (listener != null) {
                listener.onProductDetailsResponse(null, null);
            }
            return;
        }

        List<QueryProductDetailsParams.Product> skuList;

        skuList = ImmutableList.of(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType("subs").build());
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(skuList).build();

        billingClient.queryProductDetailsAsync(params, listener);
    }

    /**
     * Consumes every purchase of the given type. Each consume callback deletes the matching pack
     * from the user manager. The listener gets null once: at once for an empty list, or after the
     * last consume callback. A null list and a missing client never call it.
     */
    public void consumePurchases(String type, final JsonObjectListener listener) {
        if (billingClient == null) {
            return;
        }

        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                if (purchases == null) {
                    Logger2.info("BillingLifecycle", "queryPurchases: null purchase result");
                    processPurchases(null);
                }
                else {
                    final List<String> consumed = new ArrayList<>();
                    final List<Purchase> list = purchases;
                    if (list.size() == 0) {
                        if (listener != null) {
                            listener.onJsonObject(null);
                        }
                    }
                    else {
                        for (final Purchase x : list) {
                            final String purchaseToken = x.getPurchaseToken();
                            ConsumeParams params = ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchaseToken).build();
                            billingClient.consumeAsync(params, new ConsumeResponseListener() {
                                @Override
                                public void onConsumeResponse(@NonNull BillingResult result, @NonNull String token) {
                                    // Callbacks are counted whatever their result code. With three
                                    // purchases, the listener fires on the third callback even if
                                    // some consumes failed.
                                    consumed.add(purchaseToken);
                                    ServiceManager.getInstance().userManager.deletePackById(getProductId(x));
                                    // notify once every purchase has been consumed
                                    if (consumed.size() == list.size()) {
                                        if (listener != null) {
                                            listener.onJsonObject(null);
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Without a client the listener is never called, so a caller waiting on it gets no answer.
     */
    public void acknowledgePurchase(String purchaseToken, AcknowledgePurchaseResponseListener listener) {
        if (billingClient == null) {
            return;
        }

        Logger2.debug("BillingLifecycle", "acknowledgePurchase");
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
        billingClient.acknowledgePurchase(params, listener);
    }

    /**
     * Game products are consumed first, whatever the backend says. If the local record has a
     * transaction id, the status is sent with sendTransactionDetails. Otherwise
     * reportPurchase is used, and the profile level is taken from its response. The listener
     * always runs on the main thread.
     */
    public void completePurchase(Purchase purchase, final JsonObjectListener listener) {
        // A null purchase gets an immediate null callback, and no label or consume happens.
        if (purchase == null) {
            if (listener != null) {
                listener.onJsonObject(null);
            }
            return;
        }
        // The label is hidden again in both backend callbacks.
        LabelContainerView.getInstance().setLabelText(ThemeHelper.getString("processing_purchase"));
        String prodId = getProductId(purchase);
        String orderId = purchase.getOrderId();
        String purchaseToken = purchase.getPurchaseToken();

        // try to consume regardless the following service requests status
        if (prodId != null) {
            if (prodId.startsWith("net.gochat.games")) {
                consumePurchase(purchaseToken, null);
            }
        }

        // Looked up by the first product id. A missing record sends the flow to reportPurchase
        // below.
        final com.ixnenex.model.Purchase purchase2 = DatabaseHub.purchaseManager.getPurchase(prodId);

        if (purchase2 != null) {
            String transactionId = purchase2.getGochatTransactionId();
            // Marked acknowledged and saved with the token before any backend call, so these
            // fields are stored even if that call fails.
            purchase2.setAcknowledged(1);
            purchase2.setPurchaseToken(purchaseToken);
            DatabaseHub.purchaseManager.updatePurchase(purchase2);
            if (!StringHelper.isNullOrEmptyString(transactionId)) {
                // The record's status is set to "completed" in memory at once. It is saved with
                // the final status, "completed" or "success" for GAMES_V2 records, only when the
                // backend answers with status 0.
                purchase2.setGochatTransactionStatus("completed");
                String newStatus = "completed";
                if ("GAMES_V2".equals(purchase2.getPurchaseType())) {
                    newStatus = "success";
                }
                final String newStatusX = newStatus;
                ServiceManager.getInstance().chatListManager.sendTransactionDetails(newStatus, prodId, transactionId, orderId, purchaseToken, purchase2.getRefId(), new JsonObjectListener() {
                    @Override
                    public void onJsonObject(JSONObject jsonObject) {
                        // The response is handled on the main thread because it hides a view and
                        // calls the listener.
                        MainThread.INSTANCE.run(()-> {
                            if (jsonObject != null && jsonObject.has("status")) {
                                int status = jsonObject.optInt("status");
                                if (status == 0) {
                                    purchase2.setGochatTransactionStatus(newStatusX);
                                    DatabaseHub.purchaseManager.updatePurchase(purchase2);
                                }
                            }
                            LabelContainerView.getInstance().hide();
                            if (listener != null) {
                                listener.onJsonObject(jsonObject);
                            }
                        });
                    }
                });

                return;
            }
        }
        // Fallback for a missing record or an empty transaction id. Note that this branch reports
        // SUBSCRIPTION_COMPLETED rather than a transaction status.
        ServiceManager.getInstance().chatListManager.reportPurchase(prodId, "SUBSCRIPTION_COMPLETED", orderId, purchaseToken, new JsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject jsonObject) {
                MainThread.INSTANCE.run(() -> {
                    LabelContainerView.getInstance().hide();
                    // A null response only hides the label; the listener is not called in that
                    // case.
                    if (jsonObject != null) {
                        if (jsonObject.has("status")) {
                            int status = jsonObject.optInt("status");
                            if (status == 0) {
                                DatabaseHub.purchaseManager.updatePurchase(purchase2);
                            }
                        }
                        Core core = Core.INSTANCE;
                        Profile profile = core.getCurrentProfile();
                        // optInt yields 0 when the response has no level, so the profile level
                        // becomes 0.
                        profile.setLevel(jsonObject.optInt("level"));
                        core.setCurrentProfile(profile);
                        if (listener != null) {
                            listener.onJsonObject(jsonObject);
                        }
                    }
                });
            }
        });
    }

    /**
     * A null or empty token gets an immediate null callback. Otherwise the listener gets null
     * after Play answers, whatever the result code.
     */
    public void consumePurchase(String purchaseToken, final JsonObjectListener listener) {

        if (purchaseToken == null || purchaseToken.isEmpty()) {
            if (listener != null) {
                listener.onJsonObject(null);
            }
            return;

        }
        ConsumeParams params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken).build();
        billingClient.consumeAsync(params, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@NonNull BillingResult result, @NonNull String token) {
                if (listener != null) {
                    listener.onJsonObject(null);
                }
            }
        });
    }

    /**
     * Returns the first entry of getProducts(); null for a null purchase or an empty list.
     */
    public String getProductId(Purchase purchase) {
        if (purchase == null || ListUtils.isListEmpty(purchase.getProducts())) {
            return null;
        }
        return purchase.getProducts().get(0);
    }

    /**
     * Reads the map built by the last non-empty processed list. It returns null before any such
     * list and for unknown ids.
     */
    public Purchase getPurchase(String prodId) {
        if (purchasesBySku != null && purchasesBySku.containsKey(prodId)) {
            return purchasesBySku.get(prodId);
        }
        return null;
    }

    /**
     * Returns the cached field as it is; it is null until a non-null in-app query result has
     * arrived.
     */
    public List<Purchase> getPurchases() {
        return purchases;
    }

    /**
     * Used by fetchSubscriptionExpiry: onNoExpiry is called for an empty subs list, onExpiryFound
     * otherwise.
     */
    public interface ExpiryListener {
        void onExpiryFound(Date expiryDate);
        void onNoExpiry();
    }

    public interface VipPurchasesCallback {
        void onPurchasesFound(List<Purchase> vipPurchases);
    }

    /**
     * Picks the VIP subscription with the largest purchase time and uses P1Y when its first id contains
     * "yearly", otherwise P1M. If the list has no VIP entry, purchaseTime stays 0 and the expiry
     * is rolled forward from the epoch.
     */
    public void fetchSubscriptionExpiry(final ExpiryListener listener) {
        // Without a client the listener is never called. Once P1Y is picked it is not set back to
        // P1M. For example, a yearly VIP purchase at time 100 followed by a monthly one at time
        // 200 yields time 200 with P1Y.
        if (billingClient == null) {
            return;
        }

        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.SkuType.SUBS).build();

        billingClient.queryPurchasesAsync(params,
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchasesList) {

                        if (purchasesList != null && purchasesList.size() > 0) {
                            long purchaseTime = 0;
                            String billingPeriod = "P1M";

                            for (Purchase purchase : purchasesList) {
                                if (purchase != null && purchase.getProducts().size() > 0) {
                                    List<String> purchaseIds = purchase.getProducts();
                                    for (String purchaseId : purchaseIds) {
                                        if (purchaseId.contains("vip")) { // make sure VIP groups are differently named from others in play console!!
                                            if (purchase.getPurchaseTime() > purchaseTime) {
                                                purchaseTime = purchase.getPurchaseTime();
                                                if (purchase.getProducts().get(0).contains("yearly")) {
                                                    billingPeriod = "P1Y";
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // A list with subs purchases but no VIP id still reaches this call,
                            // with purchaseTime 0 and P1M.
                            Date expiryDate = calculateExpiryDate(purchaseTime, billingPeriod);
                            listener.onExpiryFound(expiryDate);
                        }
                        else {
                            listener.onNoExpiry();
                        }
                    }
                }
        );
    }

    /**
     * A purchase is added once for each VIP id it holds, so a purchase with two such ids appears
     * twice. When a client exists, the callback is called even with an empty list.
     */
    public void fetchVipPurchases(final VipPurchasesCallback callback) {
        if (billingClient == null) {
            return;
        }

        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.SkuType.SUBS).build();

        billingClient.queryPurchasesAsync(params,
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult,
                                                         @NonNull List<Purchase> purchasesList) {
                        List<Purchase> vipPurchases = new ArrayList<>();
                        if (purchasesList != null && purchasesList.size() > 0) {
                            for (Purchase purchase : purchasesList) {
                                if (purchase != null && purchase.getProducts().size() > 0) {
                                    List<String> purchaseIds = purchase.getProducts();
                                    for (String purchaseId : purchaseIds) {
                                        if (purchaseId.contains("vip")) {
                                            vipPurchases.add(purchase);
                                        }
                                    }
                                }
                            }
                        }
                        callback.onPurchasesFound(vipPurchases);
                    }
                }
        );
    }

    /**
     * A case-sensitive substring test on every product id. A null purchase is never VIP.
     */
    public boolean isVip(Purchase purchase) {
        if (purchase != null) {
            List<String> purchaseIds = purchase.getProducts();
            for (String purchaseId : purchaseIds) {
                if (purchaseId.contains("vip")) {
                    return true;
                }
            }
        }
        return false;
    }
    //endregion

    //region Initiate Purchase
    // launchBillingFlow begins the flow for purchasing an item
    public int launchBillingFlow(Activity activity, String sku, BillingFlowParams params) {
        // Without a client nothing is launched and 0 is returned.
        if (billingClient == null) {
            return 0;
        }

        // Set before launching, and even if the launch fails, so that onPurchasesUpdated can match
        // the result. The sku must equal the first product id of the purchase Play returns for the
        // match to succeed.
        pendingSku = sku;
        BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Logger2.debug("BillingLifecycle", "launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);
        return responseCode;
    }
    //endregion

    //region Purchase Callbacks
    private void onPurchaseCancelled() {
        // "cancelled" becomes both the status sent to the backend and the status stored on the
        // local record.
        updateCancelledPurchase("cancelled");
    }

    private void onPurchaseError() {
        // "error" becomes both the status sent to the backend and the status stored on the local
        // record.
        updateFailedPurchase("error");
    }
    //endregion
}
