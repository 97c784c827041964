/*
 * Fetches two JSON arrays over HTTP. fetchRemote loads the services list, with "$lang" chosen from
 * the app's text direction, and keeps the result in items. fetchLocalized loads news in
 * ThemeHelper's language and delivers it on the main thread.
 */
package com.ixnenex.octochat.backend.managers;

import app.config.ThemeHelper;
import app.image.HttpClient;
import app.image.RequestHandle;
import app.json.JsonUtils;
import app.listener.JsonArrayListener;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.utils.ApiUrls;

import org.json.JSONArray;

public class FeedLoader {

    /**
     * Last array from fetchRemote; reset on each response that has a listener, and left null when
     * the response is null.
     */
    public JSONArray items;

    public FeedLoader()
    {

    }

    public synchronized RequestHandle fetchRemote(JsonArrayListener listener)
    {
        String urlStr = ApiUrls.getWorldCupServicesUrl();
        // Returns null, with no request and no callback, when the URL is unset or does not start
        // with "http".
        if (urlStr == null || urlStr.isEmpty() || !urlStr.startsWith("http"))
            return null;

        // RTL layouts get "ar", all others "en".
        urlStr = urlStr.replace("$lang", App.instance.isRtl() ? "ar" : "en");
        return HttpClient.get(urlStr, null, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String result) {
                if (listener != null)
                {
                    items = null;
                    if (result != null)
                        items = JsonUtils.parseJsonArray(result);
                    listener.onJsonArray(items);
                }
            }
        });
    }

    //--- LOCALE News
    public RequestHandle fetchLocalized(JsonArrayListener listener) {
        String urlStr = ApiUrls.getWorldCupNewsUrl().replace("$lang", ThemeHelper.getNewsLanguage());
        return HttpClient.get(urlStr, null, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String result) {
                // Parsing runs on the response callback's thread; only delivery to the listener
                // moves to the main thread.
                JSONArray array = JsonUtils.parseJsonArray(result);
                ChatActionController.getInstance().runOnMainThread(() -> deliver(listener , array));
            }
            private static void deliver(JsonArrayListener listener, JSONArray array) {
                if (listener != null)
                    listener.onJsonArray(array);
            }
        });
    }

}
