/*
 * Shows a payment page inside an embedded web view and reports the result to a PaymentCallback.
 * setData reads a transaction id and a portal address from a JSON object, then POSTs the
 * URL-encoded id to that portal as a form body and keeps the id. The web view client checks every
 * resource the page loads. When the page reaches a fixed return address, the view flags itself to
 * close and passes the stored id to onPaymentSuccess. A tap on nav-bar button 0 passes the same id
 * to onPaymentCancel. The delegate must be set before either event happens, or the event is not
 * reported.
 */
package com.ixnenex.octochat.views.smiles.main_view_sections.vouchers;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import app.error.DebugLog;

import im.delight.android.webview.AdvancedWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class PaymentWebView extends com.ixnenex.octochat.views.NavBarMenuView  {

    /**
     * Created once in initContext and added as a child view; setData and setWebViewLayout use it,
     * so initContext must run before them.
     */
    protected AdvancedWebView webView;
    protected JSONObject offerData;
    protected PaymentCallback transactionCallback;
    /**
     * Set by setData and handed unchanged to both callback methods; it stays null until setData
     * receives a non-null object.
     */
    protected String transactionId;

    /**
     * Instantiates a new Payment web view.
     *
     * @param context the context
     */
    public PaymentWebView(Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        // Always call the super first
        super.initContext(context);

        webView = new AdvancedWebView(context);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onLoadResource(WebView view, String url) {

                // Only an exact match, ignoring case, counts as success; a return address with a
                // different path or a query string goes to the default handler and the view stays
                // open.
                if (url != null && url.equalsIgnoreCase("https://localhost/android/smiles")) {

                    // This url was detected. Close the view
                    setNavigationFlag(true);

                    // Pass the call to the delegate
                    if (transactionCallback != null) {
                        transactionCallback.onPaymentSuccess(transactionId);
                    }

                } else {
                    super.onLoadResource(view, url);
                }
            }
        });
        addView(webView);

    }

    // Ensures that the webview is properly positioned inside the parent
    protected void setWebViewLayout() {
        FrameLayout.LayoutParams webViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Fills the parent except for a 56 dp strip at the top, where viewWillAppear shows the
        // navigation bar.
        webViewLayoutParams.topMargin = dpToPx(56);
        webView.setLayoutParams(webViewLayoutParams);
    }

    @Override
    public void viewWillAppear(Boolean shouldAnimate) {
        super.viewWillAppear(shouldAnimate);


        // Update the navigation bar
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("payment"),true);
    }

    @Override
    public void onNavBarClick(int buttonType, JSONObject palData) {
        super.onNavBarClick(buttonType, palData);

        // Cancel the transaction if cancel is tapped.
        if (buttonType == 0) {
            // Pass the call to the delegate
            if (transactionCallback != null) {
                transactionCallback.onPaymentCancel(transactionId);
            }
        }

    }



    /**
     * Sets offers the data. This contains the quantity, total and vat percentage.
     *
     * @param offerData the offer data
     */
    public void setOfferData(JSONObject offerData) {
        // Store the data
        this.offerData = offerData;
    }

    @Override
    public void setData(JSONObject jsonObject) {
        super.setData(jsonObject);

        // Make sure a valid object is provided
        if (jsonObject == null) {
            // With no data there is nothing to pay, so the view only flags itself to close and
            // never loads a page.
            setNavigationFlag(true);
            return;
        }

        String transactionId = jsonObject.optString("TransactionID");
        String paymentUrl = jsonObject.optString("PaymentPage");
        String paymentPortal = jsonObject.optString("PaymentPortal");

        // Define the data to send to the URL
        String postData = "";
        // URL Encode the TransactionID and prefix it with its JSON key
        try {
            // The body is form-encoded, so an id "A 1/2" is sent as "TransactionID=A+1%2F2".
            postData="TransactionID=" + URLEncoder.encode(transactionId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // If encoding fails, postData stays empty and the portal receives an empty body, while
            // the id is still stored below.
            DebugLog.logError(e);
        }

        // Save the transaction ID
        this.transactionId = transactionId;

        // load the url string
        webView.postUrl(paymentPortal,postData.getBytes());
        // This is re-applied on every setData call and depends only on webView, which initContext
        // created.
        setWebViewLayout();
    }


    /**
     * Sets transaction delegate to receive the transaction status
     *
     * @param transactionDelegate the transaction delegate instance
     */
    public void setTransactionDelegate(PaymentCallback transactionDelegate) {
        // Store the delegate instance
        this.transactionCallback = transactionDelegate;
    }


    /**
     * Both methods receive the id from the most recent setData. Success fires when the return
     * address loads, and cancel fires on nav-bar button 0.
     */
    public interface PaymentCallback {
        void onPaymentSuccess(String transactionId);
        void onPaymentCancel(String transactionId);
    }

}
