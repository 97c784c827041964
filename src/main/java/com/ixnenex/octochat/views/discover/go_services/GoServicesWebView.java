/*
 * Shows a web page with the web view hidden behind a spinning themed loader and a tinted,
 * tap-absorbing overlay until loading finishes. Loading progress drives that overlay, and lack of
 * network or a load error swaps the page for the failure view. When a finished page belongs to the
 * discover URL or the app's own domain, its path after "/d/" is sent to the deep link handler. The
 * last allowed http(s) URL is remembered so a NETWORK_CHANGE notification reporting a connection
 * can reload it.
 */
package com.ixnenex.octochat.views.discover.go_services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.DeepLinkHandler;
import com.ixnenex.octochat.core.BaseView;
import app.web.BaseWebPage;
import app.config.ThemeHelper;
import ui.loader.ImageLoaderView;

import java.net.URISyntaxException;
import java.util.Locale;

public class GoServicesWebView extends BaseWebPage
{
    ImageLoaderView loader ;
    BaseView overlay ;
    public String title ;
    /**
     * Updated only in shouldOverrideUrlLoading for http(s) links and read when the network comes
     * back.
     */
    String lastUrl = null ;
    public GoServicesWebView(Context context) {
        super(context);

    }

    /**
     * Matches hosts case-insensitively. With subdomains allowed, "m.shop.com" matches "shop.com"
     * but "myshop.com" does not, because a leading dot is required. Returns false for a null URL
     * or domain, an empty domain, or a URL without a host.
     */
    private static boolean isHostOf(String url, String domain, boolean allowSubdomains) {
        if (url == null || domain == null || domain.isEmpty()) return false;
        String host = Uri.parse(url).getHost();
        if (host == null) return false;
        host = host.toLowerCase(Locale.ROOT);
        String expected = domain.toLowerCase(Locale.ROOT);
        return host.equals(expected) || (allowSubdomains && host.endsWith("." + expected));
    }

    private void setupLoaderViewLayout(){
        int loaderSize = dpToPx(88) ;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT) ;
        params.gravity = Gravity.CENTER ;
        loader.setLayoutParams(params) ;
        loader.setLoaderSize(loaderSize) ;
    }

    @Override
    protected void initContext(Context context)
    {
        super.initContext(context);
        
        overlay = new BaseView(context) ;
        overlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlay.setBackgroundColor(getColor("attachment_popup_bg"));
        // The empty listener makes the overlay consume taps, so content beneath cannot be touched
        // while loading.
        overlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
        addView(overlay);
        
        loader = new ImageLoaderView(context) ;
        loader.setImage(ThemeHelper.getThemedIcon("go_services_loading")) ;
        loader.setElevation(dpToPx(10)) ;
        loader.startSpin();
        addView(loader);
        


        // Stays hidden until a page finishes or progress reaches 100 while online.
        webView.setVisibility(View.GONE) ;
        webView.setWebViewClient(new WebViewClient() {
            // Splitting on "/d/" keeps the text after the last occurrence, so ".../d/chat/42"
            // yields "chat/42"; a URL without "/d/" is passed whole. It is dispatched only when
            // the handler reports multiple segments.
            private void handlePageFinished(String url) {
                webView.setVisibility(View.VISIBLE);
                hideLoadingOverlay();
                Core core = Core.INSTANCE;
                // Links to the app's own pages are handed to the deep link handler
                if (url.startsWith(core.getDiscoverUrl())
                        || (url.startsWith("https://") && isHostOf(url, "video-call.example", false))
                        || isHostOf(url, core.getAppDomain(), true)) {
                    setNavigationFlag(false);
                    String[] pathSegments = url.split("/d/");
                    String deepLink = pathSegments[pathSegments.length - 1];
                    if (DeepLinkHandler.getInstance().hasMultipleSegments(deepLink)) {
                        DeepLinkHandler.getInstance()
                                .dispatchDeepLink(ChatActionController.getInstance()
                                        .getActivity(), deepLink, null);
                    }
                }
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The loader is hidden here only when offline; when online it is left to the
                // progress callback.
                failureView.show() ;
                webView.setVisibility(View.GONE);
                
                if(!ChatActionController.getInstance().isNetworkAvailable()) {
                    App.instance.showAlertPopup(localize("no_connection_found")) ;
                    hideLoadingOverlay();
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The "http" prefix also covers "https". Returning false lets the web view load
                // the URL itself, and the URL is recorded for reloads.
                if (url.startsWith("http") || url.startsWith("https")) {
                    lastUrl = url ;
                    return false;
                }
                // An intent URL is only parsed to find browser_fallback_url, which is loaded if
                // present. Parse errors are ignored and the intent itself is not started.
                if (url.startsWith("intent")) {
                    try {
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                        if (fallbackUrl != null) webView.loadUrl(fallbackUrl);
                    } catch (URISyntaxException e) {}
                        
                }
                
                // Other schemes are not loaded in the web view
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Posted because handlePageFinished changes view visibility.
                postToMainThread(() -> handlePageFinished(url));
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(final WebView view, final int progress) {
                if (progress < 100) {
                    // showLoadingOverlay does nothing while the loader is already visible, so
                    // repeated progress events do not restart the spin.
                    showLoadingOverlay() ;
                }
                boolean online = ChatActionController.getInstance().isNetworkAvailable();
                if(online && progress == 100) {
                    failureView.hide() ;
                    webView.setVisibility(View.VISIBLE);
                    hideLoadingOverlay();
                }
                else if(!online) {
                    failureView.show() ;
                    webView.setVisibility(View.GONE);
                    hideLoadingOverlay();
                }
                super.onProgressChanged(view, progress);
            }
        });
        
        setupLoaderViewLayout();
    }

    @Override
    public void onNotification(final String event, final Object object) {
        super.onNotification(event, object);
        if (event != null && event.equalsIgnoreCase("NETWORK_CHANGE")) {
            // Expects a Boolean payload where true means the connection is back; it reloads the
            // last recorded URL, or the current page if none was recorded.
            if((Boolean) object && webView != null) {
                
                if(lastUrl != null) webView.loadUrl(lastUrl);
                else webView.reload();
            }
            return ;
        }
    }
    
    protected void hideLoadingOverlay() {
        loader.stopSpin();
        loader.setVisibility(View.GONE);
        overlay.setVisibility(View.GONE);
    }

    protected void showLoadingOverlay(){
        if (loader.getVisibility() != View.VISIBLE){
            loader.startSpin() ;
            loader.setVisibility(View.VISIBLE);
            overlay.setVisibility(View.VISIBLE) ;
        }
    }

    @Override
    public void viewWillAppear(Boolean isResuming) {
        super.viewWillAppear(isResuming) ;
        
        mNavigationView.hideAllBars() ;

        // A null or empty title falls back to the localized "back" text.
        if(title == null || title.isEmpty()) {
            mNavigationView.setTitleWithFlag(localize("back"), true) ;
        }
        else {
            mNavigationView.setTitleWithFlag(title, true) ;
        }

        mNavigationView.showBackButton();
    }
    @Override
    public void viewWillDisappear(Boolean isPausing) {
        super.viewWillDisappear(isPausing) ;
    }
}
