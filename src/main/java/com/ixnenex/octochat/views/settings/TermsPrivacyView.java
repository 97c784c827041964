/*
 * Shows the terms page in a WebView placed 56dp below the top of the view. On creation it loads
 * the terms path for the current layout direction, resolved through ServiceManager.buildUrl. On a
 * non-animated appearance, a background thread requests that URL; if the status is not HTTP 200,
 * the main thread loads a fallback page, or customUrl when one was set. Disappearing interrupts
 * and clears the checking thread, and a non-animated disappearance also notifies the close
 * delegate.
 */
package com.ixnenex.octochat.views.settings;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import app.error.DebugLog;
import app.listener.PermissionCallback;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.utils.StringHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class TermsPrivacyView extends NavBarMenuView {

    protected WebView webView;
    protected CloseDelegate closeDelegate;
    protected String customUrl;
    private String midTitle;
    /**
     * Stays non-null after a check finishes until viewWillDisappear clears it, so at most one
     * check runs per appearance.
     */
    private Thread loadThread;
    public interface CloseDelegate
    {
        /**
         * Called when the view is closed
         */
        void onClose();
    }

    public TermsPrivacyView(@NonNull Context context) {
        super(context);
    }

    /**
     * Overview mode and wide viewport fit full-width pages to the screen, and zoom lets the reader
     * enlarge them. Loading starts here, before the layout params are applied.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        // Middle title
        midTitle = localize("terms_privacy");
        // WebView
        this.webView = new WebView(context);
        WebSettings settings = this.webView.getSettings();
        if (settings != null) {
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);
            settings.setBuiltInZoomControls(true);
            settings.setSupportZoom(true);
        }
        this.webView.setPadding(0, 0, 0, 0);
        addView(this.webView);

        // Load webPage
        loadTermsUrl();
        applyWebViewLayout();
    }

    /**
     * Runs on the background thread started by checkConnectivityAsync. It opens the resolved terms
     * URL with a one-second connect timeout and reports whether the status is 200.
     */
    private void checkUrlReachable(PermissionCallback callback) {

        String url = getFullUrl();

        try {
            if (ChatActionController.getInstance().isNetworkAvailable()) {
                URL u = new URL(url);
                HttpURLConnection huc = (HttpURLConnection) u.openConnection();
                huc.setConnectTimeout(1000); // Short timeout: 1 second
                huc.connect();
                if (callback != null) {
                    callback.onResult(huc.getResponseCode() == HttpURLConnection.HTTP_OK );
                }
            }
        } catch (IOException e) {
            DebugLog.logError(e);
        }
    }

    /**
     * The returned URL is ServiceManager.buildUrl applied to the relative terms path.
     */
    protected String getFullUrl () {
        String url = getTermsUrl();
        Core.INSTANCE.getTermsBaseUrl().concat(url);
        url = ServiceManager.buildUrl(url);
        return url;
    }

    /**
     * Loads the default URL in the webView
     */
    protected void loadFallbackUrl() {

        // The current load is stopped before it is replaced. A non-empty customUrl takes priority
        // over the fixed base joined with the terms path.
        webView.stopLoading();

        String url = getTermsUrl();
        String defaultUrl = "https://terms.example/".concat(url);

        // Loading default url
        if (!StringHelper.isNullOrEmptyString(customUrl)) {
            defaultUrl = customUrl;
        }
        webView.loadUrl(defaultUrl);
    }

    /**
     * Checks in a background thread whether the terms URL answers with HTTP 200
     * @param callback receives the result; it is not called when offline
     *                 or on an I/O error
     */
    public void checkConnectivityAsync(PermissionCallback callback) {
        if(loadThread != null)
        {
            return;
        }
        loadThread = new Thread(()-> checkUrlReachable(callback));
        loadThread.start();
    }

    /**
     * The 56dp top margin keeps the page clear of the top area while it fills the rest of the
     * view.
     */
    protected void applyWebViewLayout()
    {
        // Margins
        int topMargin = dpToPx(56) ;
        // LayoutParams
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, topMargin, 0, 0);
        webView.setLayoutParams(params);

    }

    /**
     * Builds and loads the correct URL in the WebView
     */
    protected void loadTermsUrl(){
        String url = getTermsUrl();
        url = getFullUrl();
        this.webView.loadUrl(url);
    }

    /**
     * Stored so that a failed reachability check reloads this URL instead of the default page.
     */
    public void loadCustomUrl(String url)
    {
        customUrl = url;
        this.webView.loadUrl(url);
    }

    /**
     * RTL layouts get the Arabic document path, and all others get the English one.
     */
    protected String getTermsUrl()
    {
        if(isRtlLayout()) {
            return "tcs/GoChat_Messenger_Terms_Of_Use_Latest_Version_210422_Arabic.html";
        } else {
            return "tcs/GoChat_Messenger_Terms_Of_Use_Latest_Version_210422_English.html";
        }
    }

    public void setCloseDelegate(CloseDelegate closeDelegate) {
        this.closeDelegate = closeDelegate;
    }

    public void setMidTitleMode(String midTitle)
    {
        this.midTitle = midTitle;
    }

    /**
     * Only a non-animated appearance starts the reachability check. The result is handled on the
     * main thread because WebView must be driven from the UI thread, and only a failed check
     * triggers loadFallbackUrl.
     */
    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(midTitle, true);
        if(!animated)
        {
            PermissionCallback callback = new PermissionCallback() {
                @Override
                public void onResult(boolean success) {
                    postToMainThread(()->handleReachability(success));
                }

                private void handleReachability(boolean success)
                {
                    if(!success)
                        loadFallbackUrl();
                }
            };
            checkConnectivityAsync(callback);
        }
    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);
        // Clearing the field lets the next appearance start a new check.
        if(loadThread != null)
        {
            loadThread.interrupt();
            loadThread = null;
        }

        if (animated) {
            return;
        }

        if (this.closeDelegate != null) {
            this.closeDelegate.onClose();
        }
    }
}
