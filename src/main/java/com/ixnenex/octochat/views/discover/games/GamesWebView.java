/*
 * Hosts a game web page inside a navigation-bar view and turns purchase links the page loads into
 * in-app coin purchases. setData builds the page address with an encrypted user id and loads it.
 * GamesWebViewClient watches every loaded resource and, on a purchase link, stores the refid and
 * starts a chain: queryInAppGames, then ProductLoadCallback, consumeCoins, PurchaseCoinsCallback
 * and purchaseCoins. Purchase outcome events from NotificationHub return through onNotification
 * and load a redirection address carrying refid, encrypted id, transaction id and status. The
 * chain and the redirect share the refId, productId, encryptedUserId and currentTask fields.
 */
package com.ixnenex.octochat.views.discover.games;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import app.contacts3.DatabaseHub;
import app.crypto.AesCrypto;
import app.error.DebugLog;
import app.events2.NotificationHub;
import app.image.RequestHandle;
import app.listener.JsonObjectListener;
import com.ixnenex.core.Core;
import com.ixnenex.model.Purchase;
import com.ixnenex.octochat.activites.BaseActivity;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.LabelContainerView;
import com.ixnenex.octochat.views.smiles.main_view_sections.vouchers.PaymentWebView;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.Logger;

import im.delight.android.webview.AdvancedWebView;

import java.io.UnsupportedEncodingException;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

public class GamesWebView extends NavBarMenuView {

    /**
     * Also used as the log tag by the nested callback classes.
     */
    static final String TAG = GamesWebView.class.getSimpleName();
    protected AdvancedWebView webView;
    protected String navTitle;
    protected String userExternalId;
    protected String encryptedUserId;
    /**
     * Handle of the pending product query; while it is non-null, purchase links are not acted on,
     * and ProductLoadCallback sets it back to null.
     */
    protected RequestHandle currentTask;
    /**
     * Refid taken from the last accepted purchase link and sent back in the redirection address.
     */
    protected String refId;
    protected PaymentWebView.PaymentCallback transactionDelegate;
    /**
     * Set from the product query's product_id and used for consumeCoins and for looking up the
     * stored purchase in openRedirectUrl.
     */
    protected String productId;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes activity results to the AdvancedWebView so it can handle results of intents it
        // started.
        webView.onActivityResult(requestCode, resultCode, data);
    }

    public void setTransactionDelegate(PaymentWebView.PaymentCallback transactionDelegate) {
        // The delegate is told of a cancel on nav menu index 0 and of a success as soon as a
        // purchase link is accepted.
        this.transactionDelegate = transactionDelegate;
    }

    public GamesWebView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        webView = new AdvancedWebView(context);
        webView.setWebViewClient(new GamesWebViewClient(this));
        webView.getSettings().setAllowFileAccess(true);
        // Third-party cookies are accepted for this web view only.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        // Lets page media play without a user tap.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        addView(webView);

        // Five purchase events are routed to onNotification; viewWillDisappear removes all of
        // them.
        NotificationHub.addListener("PURCHASE_COMPLETED", this);
        NotificationHub.addListener("PURCHASE_CANCELLED", this);
        NotificationHub.addListener("PURCHASE_OWNED", this);
        NotificationHub.addListener("PURCHASE_NOT_ACKNOWLEDGED", this);
        NotificationHub.addListener("PURCHASE_ERROR", this);

    }

    protected void layoutWebView() {

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Keeps the top 56 dp of this view uncovered by the web page.
        layoutParams.topMargin = dpToPx(56);
        webView.setLayoutParams(layoutParams);

    }

    @Override
    public void onNavBarClick(int menuIndex, JSONObject json) {
        super.onNavBarClick(menuIndex, json);

        // Only menu index 0 reports a cancel, and it passes the user's external id rather than a
        // refid.
        if (menuIndex == 0) {

            if (transactionDelegate != null) {
                transactionDelegate.onPaymentCancel(userExternalId);
            }

        }

    }

    @Override
    public void onNotification(String eventName, Object data) {
        super.onNotification(eventName, data);

        // WebView calls must run on the UI thread, so the event is handled there whatever thread
        // posted it.
        postToMainThread(() -> onPurchaseEvent(eventName));

    }

    private void onPurchaseEvent(String eventName) {

        // Null or empty names are ignored; names not listed in the switch have no effect.
        if (eventName != null && !eventName.isEmpty()) {

            switch (eventName) {

                case "PURCHASE_COMPLETED":

                    LabelContainerView.getInstance().hide();
                    // consumeCoins is started and the redirect loads right away, without waiting
                    // for its callback.
                    ServiceManager.getInstance().settingsManager.consumeCoins(productId, new PurchaseCompletedCallback(this));
                    openRedirectUrl("PURCHASE_COMPLETED");

                    break;

                case "PURCHASE_CANCELLED":
                case "PURCHASE_ERROR":
                case "PURCHASE_OWNED":
                case "PURCHASE_NOT_ACKNOWLEDGED":

                    // All four non-success events redirect with the CANCEL status.
                    openRedirectUrl("PURCHASE_CANCELLED");
                    LabelContainerView.getInstance().hide();

                    break;

            }

        }

    }

    /**
     * Callback for the consumeCoins call after a completed purchase; on a response it posts
     * onPurchaseDone to the main thread and does not read the JSON.
     */
    static class PurchaseCompletedCallback implements JsonObjectListener {

        final GamesWebView gamesView;

        @Override
        public void onJsonObject(JSONObject json) {

            gamesView.postToMainThread(GamesWebView.PurchaseCompletedCallback::onPurchaseDone);
        }

        private static void onPurchaseDone() {

        }

        PurchaseCompletedCallback(GamesWebView gamesView) {
            this.gamesView = gamesView;
        }

    }

    class GamesWebViewClient extends WebViewClient {

        final GamesWebView gamesView;

        // Purchase links opened by the game page are handled in-app instead of being loaded
        @Override
        public void onLoadResource(WebView view, String url) {
            Logger.debug(TAG, "onLoadResource:" + url);

            if (isPurchaseUrl(url)) {

                // A query already in flight means this purchase link is only logged.
                if (gamesView.currentTask != null) {

                    Logger.debug(TAG, "onLoadResource:mCurrentTask is null!");

                } else {

                    String productId = "";

                    // Strips whichever of the three purchase prefixes matched; the first path
                    // segment left is the product id, so a remainder of coins100/x?refid=abc gives
                    // coins100.
                    String path = url.replaceFirst("https://messenger.example//purchase/", "");
                    path = path.replaceFirst("http://messenger.example//purchase/", "");
                    path = path.replaceFirst("messenger.example://purchase/", "");

                    String[] urlParts = path.split("/");

                    // Splitting an empty remainder yields one empty element, which the emptiness
                    // check below rejects.
                    if (urlParts.length > 0) {
                        productId = urlParts[0];
                    }

                    Uri uri = Uri.parse(url);
                    String refId = uri.getQueryParameter("refid");

                    Logger.debug(TAG, "onLoadResource:refId=" + refId);
                    Logger.debug(TAG, "onLoadResource:url=" + url);

                    // Both a product id and a refid are needed; otherwise the resource loads as
                    // normal.
                    if (!StringUtils.isNullOrEmpty(productId) && !StringUtils.isNullOrEmpty(refId)) {

                        gamesView.refId = refId;

                        // Stops the page from fetching the purchase link itself.
                        gamesView.webView.stopLoading();

                        Logger.debug(TAG, "onLoadResource:queryInAppGames");

                        // Storing the handle blocks further purchase links until the query
                        // answers.
                        gamesView.currentTask = ServiceManager.getInstance().settingsManager.queryInAppGames(productId, new ProductLoadCallback(this, refId));

                        if (gamesView.transactionDelegate != null) {
                            // The delegate hears of success when the query starts, before any
                            // payment runs.
                            gamesView.transactionDelegate.onPaymentSuccess(refId);
                        }

                    } else {
                        super.onLoadResource(view, url);
                    }

                }

            } else {
                super.onLoadResource(view, url);
            }

        }

        GamesWebViewClient(GamesWebView gamesView) {
            super();
            this.gamesView = gamesView;
        }

        /**
         * A null address is not a purchase link; three prefixes are accepted.
         */
        private boolean isPurchaseUrl(String url) {
            return url != null && (url.startsWith("https://messenger.example//purchase/")
                    || url.startsWith("http://messenger.example//purchase/")
                    || url.startsWith("messenger.example://purchase/"));
        }

    }

    /**
     * Receives the product query result, records the product id and starts consumeCoins.
     */
    static class ProductLoadCallback implements JsonObjectListener {

        final GamesWebViewClient webViewClient;
        final String refId;

        @Override
        public void onJsonObject(JSONObject data) {

            // Cleared first so a later purchase link can start a new query even if data is null.
            webViewClient.gamesView.currentTask  = null;

            if (data != null) {

                Logger.debug(TAG, "onLoadResource:data=" + data.toString());

                // optString gives an empty string when product_id is absent.
                webViewClient.gamesView.productId = data.optString("product_id");
                Logger.debug(TAG, "onLoadResource:calling consumeCoins on=" + webViewClient.gamesView.productId);

                ServiceManager.getInstance().settingsManager.consumeCoins(webViewClient.gamesView.productId, new PurchaseCoinsCallback(this));

            }

        }

        ProductLoadCallback(GamesWebViewClient webViewClient, String refId) {
            this.webViewClient = webViewClient;
            this.refId = refId;
        }

        /**
         * After consumeCoins answers, starts the purchase flow with the stored product id and
         * refid; the response JSON is not read.
         */
        static class PurchaseCoinsCallback implements JsonObjectListener {

            final ProductLoadCallback loadCallback;

            @Override
            public void onJsonObject(JSONObject json) {

                Logger.debug(TAG, "onLoadResource:calling purchaseCoins on=" + loadCallback.webViewClient.gamesView.productId);
                // The cast needs this view's context to be a BaseActivity, or a ClassCastException
                // is thrown.
                ServiceManager.getInstance().settingsManager.purchaseCoins((BaseActivity) loadCallback.webViewClient.gamesView.getContext(), loadCallback.webViewClient.gamesView.productId, loadCallback.refId);

            }

            PurchaseCoinsCallback(ProductLoadCallback loadCallback) {
                this.loadCallback = loadCallback;
            }

        }

    }

    @Override
    public void setData(JSONObject json) {
        super.setData(json);

        // With no data, the navigation flag is set and no page is loaded.
        if (json == null) {

            setNavigationFlag(true);

        } else {

            isRtlLayout();

            String url = json.optString("url");

            AppPreferences preferences = AppPreferences.instance;
            // The external id, key and IV all come from stored preferences.
            userExternalId = preferences.getJsonString("USER_EXTERNAL_ID");
            String USER_ENCRYPTION_KEY = preferences.getJsonString("USER_ENCRYPTION_KEY");
            String USER_IV_KEY = preferences.getJsonString("USER_IV_KEY");

            try {

                // If encryption throws, the error is logged and the page loads without the
                // appended parameters, and encryptedUserId keeps its earlier value.
                encryptedUserId = AesCrypto.encrypt(userExternalId, USER_ENCRYPTION_KEY, USER_IV_KEY);
                url += "?umrid=" + encryptedUserId;
                url += "&login_src=onmopay";

            } catch (UnsupportedEncodingException e) {

                DebugLog.logError(e);

            } catch (Exception e) {

                DebugLog.logError(e);
            }

            Logger.debug(TAG, "setData url=" + url);

            webView.loadUrl(url);
            // Layout is applied after loading starts, giving the web view its full-size params
            // with the top margin.
            layoutWebView();

        }

    }

    @Override
    public void viewWillAppear(Boolean animated) {

        super.viewWillAppear(animated);

        mNavigationView.hideAllBars();
        mNavigationView.hideAllBars();
        mNavigationView.setTitleWithFlag(navTitle, true);

        applyAutoRotation();

    }

    @Override
    public void viewWillDisappear(Boolean animated) {

        super.viewWillDisappear(animated);

        // Removes this view from every NotificationHub event at once.
        NotificationHub.removeListener(this);

    }

    private void openRedirectUrl(String purchaseState) {

        Logger.debug(TAG, "redirectToPartnerLink=" + purchaseState);

        // With no stored purchase for productId, the transaction id stays empty.
        Purchase purchase = DatabaseHub.purchaseManager.getPurchase(productId);

        String transID  = "";
        if (purchase != null)
            transID = purchase.getGochatTransactionId();


        String url = Core.INSTANCE.getGamesRedirectionUrl() +"?svc=7"+"&refid=" + refId + "&umrid=" + encryptedUserId + "&transactionID=" + transID;

        // Only the two known states add a status parameter; any other value leaves it out.
        if(purchaseState!=null){
            if(purchaseState.equalsIgnoreCase("PURCHASE_COMPLETED")){
                url+="&status=SUCCESS";
            }
            else if(purchaseState.equalsIgnoreCase("PURCHASE_CANCELLED")){
                url+="&status=CANCEL";
            }
        }
        Logger.debug(TAG, "redirectToPartnerLink url=" + url);
        webView.loadUrl(url);

    }

}
