/*
 * Sends three independent user-related requests, each returning a RequestHandle and giving the
 * listener the parsed JSON object, or null when the body does not parse. The first two fetch fixed
 * URLs from ApiUrls with no body. fetchUserExternalId sends a JSON body holding the current
 * username to a path under the discover base URL. Listeners may be null, and the response is then
 * dropped.
 */
package com.ixnenex.octochat.backend.managers;

import com.ixnenex.core.Core;
import com.ixnenex.utils.ApiUrls;

import app.image.HttpClient;
import app.image.RequestHandle;
import app.json.JsonUtils;
import app.listener.JsonObjectListener;

import org.json.JSONObject;

public class UserInfoRequests {
    public RequestHandle fetchUserProfile(final JsonObjectListener listener) {
        String url = ApiUrls.getGamesUrl();
        return HttpClient.request(url, null, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject responseObj = JsonUtils.parseJsonObject(response);
                // Both branches hand the listener the parse result, so it receives null for a body
                // that is not a JSON object.
                if (responseObj != null) {
                    if (listener != null) {
                        listener.onJsonObject(responseObj);
                    }
                } else {
                    if (listener != null) {
                        listener.onJsonObject(null);
                    }
                }
            }
        });
    }

    public RequestHandle fetchUserSettings(final JsonObjectListener listener) {
        String url = ApiUrls.getGamesV2Url();
        return HttpClient.request(url, null, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                if (listener != null) {
                    listener.onJsonObject(JsonUtils.parseJsonObject(response));
                }
            }
        });
    }

    public RequestHandle fetchUserExternalId(final JsonObjectListener listener) {
        String discoverUrl = Core.INSTANCE.getDiscoverUrl();
        // The base URL is used unchecked and the path adds its own leading slash, so the base
        // should not end in one.
        String url = discoverUrl + "/services/user/getUserExternalId";
        String username = Core.INSTANCE.getUsername();
        JSONObject json = new JSONObject();
        // The username is the only field in the body sent with this request.
        JsonUtils.putString(json, "username", username);
        return HttpClient.request(url, json, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                if (listener != null) {
                    listener.onJsonObject(JsonUtils.parseJsonObject(response));
                }
            }
        });
    }
}
