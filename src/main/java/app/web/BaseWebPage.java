package app.web;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.views.NavBarMenuView;

import org.json.JSONObject;

import widgets.ErrorView;

/**
 * A screen that shows one web address under the navigation bar; the address comes from the "url"
 * (or "link") of the data it is given.
 */
public class BaseWebPage extends NavBarMenuView {
    protected WebView webView;
    protected ErrorView failureView;
    protected String source;

    public BaseWebPage(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.topMargin = dpToPx(56);

        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setLayoutParams(params);
        addView(webView);

        failureView = new ErrorView(context);
        failureView.setLayoutParams(params);
        failureView.hide();
        addView(failureView);
    }

    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        if (data == null) return;
        String url = data.optString("url", data.optString("link"));
        if (!url.isEmpty()) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        JSONObject data = getData();
        mNavigationView.setTitleWithFlag(data == null ? "" : data.optString("title"), true);
    }
}
