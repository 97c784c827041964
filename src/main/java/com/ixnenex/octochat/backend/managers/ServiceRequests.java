/*
 * Wraps two service endpoints, each sending one request and passing the parsed JSON object to the
 * listener. The parsed object may be null when the body does not parse. fetchServiceWithLanguage
 * builds its URL from the discover base plus a language query, and returns null without calling
 * the listener when that base is unusable.
 */
package com.ixnenex.octochat.backend.managers;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;

import app.image.HttpClient;
import app.image.RequestHandle;
import app.json.JsonUtils;
import app.listener.JsonObjectListener;

import org.json.JSONObject;

public class ServiceRequests {

    public RequestHandle fetchJustLifeAccess(final JsonObjectListener listener) {
        // The path is resolved by ServiceManager.buildUrl, so this request follows whatever base
        // that helper uses.
        String url = ServiceManager.buildUrl("/services/justlife/getAccess");
        return HttpClient.request(url, null, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonResponse = JsonUtils.parseJsonObject(response);
                if (listener != null) {
                    listener.onJsonObject(jsonResponse);
                }
            }
        });
    }

    public RequestHandle fetchServiceWithLanguage(String servicePath, final JsonObjectListener listener) {
        Core core = Core.INSTANCE;
        String discoverUrl = core.getDiscoverUrl();
        if (discoverUrl == null || discoverUrl.isEmpty() || !discoverUrl.startsWith("http")) {
            return null;
        }

        // servicePath is appended as is. It needs its own leading slash and must not carry a query
        // string, because ?lang= is added next: base B and path /x give B/x?lang=en.
        String fullUrl = discoverUrl + servicePath;
        
        boolean isRtl = App.instance.isRtl();
        String lang = isRtl ? "ar" : "en";

        String urlWithLang = fullUrl + "?lang=" + lang;
        return HttpClient.request(urlWithLang, null, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonResponse = JsonUtils.parseJsonObject(response);
                if (listener != null) {
                    listener.onJsonObject(jsonResponse);
                }
            }
        });
    }
}
