/*
 * Completes the provider login on the main thread. It hides the loader and, when the response
 * holds a data object, stores that object's username and user_code as cookies for the service
 * link. It then opens the web view on that link, as the direct path in
 * ServiceDetailView.openService does.
 */
package com.ixnenex.octochat.views.discover.go_services;

import android.webkit.CookieManager;

import app.json.JsonUtils;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.views.common.LoaderPopupView;

import org.json.JSONObject;

class LoginResponseRunnable implements Runnable {
    final JSONObject response;
    final LoginResponseListener listener;

    LoginResponseRunnable(LoginResponseListener listener, JSONObject response) {
        this.listener = listener;
        this.response = response;
    }

    @Override
    public void run() {
        // The loader is hidden first so that it also closes when the response is null or has no
        // data and the method returns early.
        LoaderPopupView.getInstance().hide();
        if (response == null) return;
        JSONObject dataObj = response.optJSONObject("data");
        if (dataObj == null) return;
        // optString gives an empty string for a missing key, so a cookie with an empty value such
        // as "username=" is still set.
        String username = "username=" + dataObj.optString("username");
        String usercode = "user_code=" + dataObj.optString("user_code");

        CookieManager cookieManager = CookieManager.getInstance();
        // Both cookies are set before the web view is pushed.
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(listener.link, username);
        cookieManager.setCookie(listener.link, usercode);


        // The link goes into the object the listener captured, which openService created empty.
        JsonUtils.putString(listener.requestObject, "link", listener.link);
        listener.webView.setData(listener.requestObject);
        listener.serviceDetailView.setNavigationFlag(false);
        ChatActionController.getInstance().pushView(listener.webView, true);
    }
}
