/*
 * Wraps the event endpoints of the server API: each method builds a JSON body, posts it with
 * HttpClient.postJson to a path under user/event, and hands the parsed reply to the caller's
 * listener. A null or empty reply reaches the listener as null, and a null listener is skipped.
 * The returned RequestHandle comes from HttpClient, except that createEvent returns null without
 * sending a request when the data is null. The username from Core goes into every body except the
 * one for getEvent.
 */
package com.ixnenex.octochat.backend.managers;

import app.image.HttpClient;
import app.image.RequestHandle;
import app.json.JsonUtils;
import app.listener.JsonObjectListener;

import com.ixnenex.core.Core;
import com.ixnenex.utils.ApiUrls;

import org.json.JSONObject;

public class EventApi {

    /**
     * Sends an RSVP for one event; the integer response is sent as its decimal string, so 2
     * becomes "2", and the event id goes in unchecked.
     */
    public RequestHandle respondToEvent(final String eventId, final int response, final JsonObjectListener listener) {

        final String apiEndPoint = ApiUrls.getServerApiUrl() + "user/event/rsvp";
        final String username = Core.INSTANCE.getUsername();
        final JSONObject body = new JSONObject();
        JsonUtils.putString(body, "username", username);
        JsonUtils.putString(body, "event_id", eventId);
        JsonUtils.putString(body, "response", String.valueOf(response));

        return HttpClient.postJson(apiEndPoint, body, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String responseStr) {

                if(responseStr == null || responseStr.isEmpty()) {
                       if(listener != null) {
                           listener.onJsonObject(null);
                       }
                       return;
                }

                // Whatever parseJsonObject returns for the reply text is passed on to the listener
                // unchanged.
                final JSONObject result = JsonUtils.parseJsonObject(responseStr);
                if(listener != null) {
                    listener.onJsonObject(result);
                }
            }
        });
    }

    public RequestHandle createEvent(final String eventData, final JsonObjectListener listener) {

        // Null data ends here: the listener gets null at once, before any request, and the caller
        // receives a null handle instead of a RequestHandle.
        if(eventData == null) {
            if(listener != null) {
                listener.onJsonObject(null);
            }
            return null;
        }

        final String apiEndPoint = ApiUrls.getServerApiUrl() + "user/event/create";
        final String username = Core.INSTANCE.getUsername();
        final JSONObject body = new JSONObject();
        // eventData is sent as a string field, not as a nested JSON object.
        JsonUtils.putString(body, "data", eventData);
        JsonUtils.putString(body, "username", username);

        return HttpClient.postJson(apiEndPoint, body, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String responseStr) {

                if(responseStr == null || responseStr.isEmpty()) {
                    if(listener != null) {
                        listener.onJsonObject(null);
                    }
                    return;
                }

                final JSONObject result = JsonUtils.parseJsonObject(responseStr);
                if(listener != null) {
                    listener.onJsonObject(result);
                }
            }
        });
    }

    /**
     * Fetches one event by id; unlike the other calls the body carries no username.
     */
    public RequestHandle getEvent(final String eventId, final JsonObjectListener listener) {

        final String apiEndPoint = ApiUrls.getServerApiUrl() + "user/event/get";
        final JSONObject body = new JSONObject();
        JsonUtils.putString(body, "event_id", eventId);

        return HttpClient.postJson(apiEndPoint, body, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String responseStr) {

                if(responseStr == null || responseStr.isEmpty()) {
                    if(listener != null) {
                        listener.onJsonObject(null);
                    }
                    return;
                }

                final JSONObject result = JsonUtils.parseJsonObject(responseStr);
                if(listener != null) {
                    listener.onJsonObject(result);
                }
            }
        });
    }

    /**
     * Sends new data for an event; the body holds data, username and event_id, and unlike
     * createEvent there is no early return for null eventData.
     */
    public RequestHandle updateEvent(final String eventId, final String eventData, final JsonObjectListener listener) {

        final String apiEndPoint = ApiUrls.getServerApiUrl() + "user/event/update";
        final String username = Core.INSTANCE.getUsername();
        final JSONObject body = new JSONObject();
        JsonUtils.putString(body, "data", eventData);
        JsonUtils.putString(body, "username", username);
        JsonUtils.putString(body, "event_id", eventId);

        return HttpClient.postJson(apiEndPoint, body, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String responseStr) {

                if(responseStr == null || responseStr.isEmpty()) {
                    if(listener != null) {
                        listener.onJsonObject(null);
                    }
                    return;
                }

                final JSONObject result = JsonUtils.parseJsonObject(responseStr);
                if(listener != null) {
                    listener.onJsonObject(result);
                }
            }
        });
    }
}
