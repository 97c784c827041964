/*
 * Holds what ProvidersCallback gathered (context, source view and the rank-sorted provider groups)
 * while the saved bill contacts are fetched. It then hands the reply to FetchServicesRunnable,
 * whose callbacks read these fields back.
 */
package com.ixnenex.octochat.views.ewallet;

import android.content.Context;

import app.listener.JsonObjectListener;

import com.ixnenex.octochat.activites.ChatActionController;

import org.json.JSONArray;
import org.json.JSONObject;

class ContactListCallback implements JsonObjectListener {
    final ProvidersCallback providersCallback;
    final Context context;
    final PaymentViewsRouter.SourceView sourceView;
    final JSONArray groupedProviders;

    ContactListCallback(ProvidersCallback providersCallback, Context context, PaymentViewsRouter.SourceView sourceView, JSONArray groupedProviders) {
        this.providersCallback = providersCallback;
        this.context = context;
        this.sourceView = sourceView;
        this.groupedProviders = groupedProviders;
    }

    @Override
    public void onJsonObject(JSONObject response) {
        // The next steps change views, so they run on the main thread whichever thread delivers
        // the response.
        ChatActionController.getInstance().runOnMainThread(new FetchServicesRunnable(this, response));
    }
}
