// Stand-in for the HMS Core SDK (not served): shows the map data copyright statement.
package com.huawei.hms.maps.provider.util;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.webkit.WebView;

public class CopyrightWebViewDialog extends Dialog {
    public interface CloseListener {
        void onClose();
    }

    public CopyrightWebViewDialog(Context context, LayoutInflater inflater) {
        super(context);
    }

    public void setCloseListener(CloseListener listener) {
        setOnCancelListener(dialog -> listener.onClose());
    }

    public void setContent(String url, String html) {
        WebView webView = new WebView(getContext());
        if (html != null) {
            webView.loadData(html, "text/html", "UTF-8");
        } else {
            webView.loadUrl(url);
        }
        setContentView(webView);
    }
}
