/*
 * Creates, fetches and updates polls by posting JSON to endpoints under the server API's
 * user/poll/ path through HttpClient. Each method builds its request body, sends it, and passes
 * the parsed response object to an optional listener, which receives null when parsing yields
 * null. Create and update include the stored username, while get sends only the poll id.
 */
package com.ixnenex.octochat.backend.managers;

import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.AppPreferences;

import app.image.HttpClient;
import app.image.RequestHandle;
import app.json.JsonUtils;
import app.listener.JsonObjectListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class PollManager {
   /**
    * The poll definition (name, choices, multi-select flag and image) is built separately and sent
    * as a string inside the outer body's "data" field, next to "username".
    */
   public RequestHandle createPoll(String title, JSONArray options, boolean multiSelect,
                                   final JsonObjectListener listener)
   {
      String url = ApiUrls.getServerApiUrl() + "user/poll/create";
      String username = AppPreferences.instance.getUsername();
      final JSONObject jsonRequest = new JSONObject();
      JSONObject json = new JSONObject();
      JsonUtils.putString(json, "username", username);
      JsonUtils.putString(jsonRequest, "name", title);
      JsonUtils.putObject(jsonRequest, "choices", options);
      JsonUtils.putObject(jsonRequest, "isMultiple", multiSelect);
      JsonUtils.putString(jsonRequest,"image", "");
      // The inner object is sent as a serialized string, not as a nested object.
      JsonUtils.putString(json, "data", jsonRequest.toString());
      return HttpClient.request(url, json, new RequestHandle.ResponseListener() {
         @Override
         public void onResponse(final String response) {
            JSONObject json = JsonUtils.parseJsonObject(response);
            // The submitted poll definition is attached to the parsed response under
            // "jsonRequest", so the listener can see both what was sent and what the server
            // returned.
            JsonUtils.putJsonObject(json, "jsonRequest", jsonRequest);
            if (listener != null)
               listener.onJsonObject(json);
         }
      });
   }

   /**
    * Only "poll_id" is sent, with no username.
    */
   public RequestHandle getPoll(String pollId, final JsonObjectListener listener) {
      String url = ApiUrls.getServerApiUrl() + "user/poll/get";
      JSONObject json = new JSONObject();
      JsonUtils.putString(json, "poll_id", pollId);
      return HttpClient.request(url, json, new RequestHandle.ResponseListener() {
         @Override
         public void onResponse(final String response) {
            JSONObject json = JsonUtils.parseJsonObject(response);
            if (listener != null)
               listener.onJsonObject(json);
         }
      });
   }

   /**
    * updateData is dereferenced for toString, so it must not be null. The result is carried as a
    * string in "data" along with username and poll_id.
    */
   public RequestHandle updatePoll(String pollId, JSONObject updateData, final JsonObjectListener listener) {
      String url = ApiUrls.getServerApiUrl() + "user/poll/update";
      String username = AppPreferences.instance.getUsername();
      JSONObject json = new JSONObject();
      JsonUtils.putString(json, "username", username);
      JsonUtils.putString(json, "poll_id", pollId);
      JsonUtils.putString(json, "data", updateData.toString());
      return HttpClient.request(url, json, new RequestHandle.ResponseListener() {
         @Override
         public void onResponse(final String response) {
            JSONObject json = JsonUtils.parseJsonObject(response);
            if (listener != null)
               listener.onJsonObject(json);
         }
      });
   }
}
