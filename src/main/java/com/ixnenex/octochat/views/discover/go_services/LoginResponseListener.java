/*
 * Receives the access response that ServiceDetailView.openService requests for one provider. It
 * wraps that response, together with the link, request object and web view captured when the
 * request was made, in a LoginResponseRunnable.
 */
package com.ixnenex.octochat.views.discover.go_services;

import app.listener.JsonObjectListener;

import org.json.JSONObject;

class LoginResponseListener implements JsonObjectListener {
    final ServiceDetailView serviceDetailView;
    final String link;
    final JSONObject requestObject;
    final GoServicesWebView webView;

    LoginResponseListener(ServiceDetailView serviceDetailView, String link, JSONObject requestObject, GoServicesWebView webView) {
        this.serviceDetailView = serviceDetailView;
        this.link = link;
        this.requestObject = requestObject;
        this.webView = webView;
    }

    @Override
    public void onJsonObject(JSONObject response) {
        // The runnable hides the loader, sets cookies and pushes a view, so it is posted through
        // postToMainThread rather than run inside this callback.
        serviceDetailView.postToMainThread(new LoginResponseRunnable(this,response));
    }
}
