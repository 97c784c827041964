package app.contacts;

import app.error.SecurityUtils;
import app.image.HttpClient;
import app.image.RequestHandle;
import app.json.JsonUtils;
import app.listener.JsonObjectListener;

import com.ixnenex.core.Core;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.StringHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactsApi {

    private static ContactsApi instance;
    private boolean encryptionEnabled = true;
    private static String encryptionKey;
    private static String encryptionIv;
    private static String sessionId;

    public static void reset() {
        ContactsApi.getInstance().clearSession();
        instance = null;
    }

    public static ContactsApi getInstance() {
        if (instance == null) {
            instance = new ContactsApi();
        }
        return instance;
    }

    public RequestHandle fetchContacts(final JsonObjectListener listener) {
        final String serverUrl = ApiUrls.getServerApiUrl();
        final String url = serverUrl + "contacts/check";
        final JSONObject jsonObject = new JSONObject();
        JsonUtils.putString(jsonObject, "username", Core.INSTANCE.getUsername());
        return HttpClient.sendRequest(url, null, false, encryptionEnabled, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject object = JsonUtils.parseJsonObject(response);
                object = decodeResponse(object);

                if(listener != null) {
                    listener.onJsonObject(object);
                }

            }
        });
    }

    public void clearSession() {
        sessionId = null;
        AppPreferences.instance.removeKey("C_S_ID");
    }

    // Encrypted responses carry their payload in the "response" field.
    protected JSONObject decodeResponse(JSONObject object) {
        if(object == null) {
            return object;
        }

        if(encryptionEnabled) {
            object = JsonUtils.parseJsonObject(SecurityUtils.decryptWithIv(object.optString("response"), encryptionKey, encryptionIv));
        }

        return object;
    }

    public void configureEncryption(String key, String iv, boolean enabled) {
        encryptionKey = key;
        encryptionIv = iv;
        encryptionEnabled = enabled;
    }

    public RequestHandle syncContacts(JSONObject contacts, boolean reset, boolean completed, final JsonObjectListener listener) {
        final String serverUrl = ApiUrls.getServerApiUrl();
        final String url = serverUrl + "contacts/sync";
        final Core observation = Core.INSTANCE;
        final String username = observation.getUsername();

        if(!observation.isLoggedIn()) {
            if(listener != null) {
                listener.onJsonObject(null);
            }
            return null;
        }

        JSONObject jsonObject = new JSONObject();
        JsonUtils.putString(jsonObject, "username", username);
        JSONObject dataObject = new JSONObject();

        if(sessionId == null || sessionId.isEmpty()) {
            sessionId = StringHelper.randomAlphanumeric(10);
        }

        JsonUtils.putJsonObject(dataObject, "contacts", contacts);
        JsonUtils.putString(dataObject, "session_id", sessionId);
        JsonUtils.putObject(dataObject, "reset", reset);
        JsonUtils.putObject(dataObject, "completed", completed);

        if(encryptionEnabled) {
            JsonUtils.putString(jsonObject, "data", SecurityUtils.encryptWithIv(dataObject.toString(), encryptionKey, encryptionIv));
        }
        else {
            JsonUtils.putJsonObject(jsonObject, "data", dataObject);
        }

        Logger.debug("ContactsApi", "ContactsRetriever:request");


        return HttpClient.sendRequest(url, jsonObject, false, encryptionEnabled, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                Logger.debug("ContactsApi", "ContactsRetriever:response");
                JSONObject object = JsonUtils.parseJsonObject(response);
                object = decodeResponse(object);

                if(listener != null) {
                    listener.onJsonObject(object);
                }

            }
        });
    }

    public RequestHandle updateContacts(JSONObject created, JSONObject updated, JSONArray deleted, final JsonObjectListener listener) {
        created = created == null ? new JSONObject() : created;
        updated = updated == null ? new JSONObject() : updated;
        deleted = deleted == null ? new JSONArray() : deleted;
        final String serverUrl = ApiUrls.getServerApiUrl();
        final String url = serverUrl + "contacts/update";
        JSONObject jsonObject = new JSONObject();
        JSONObject dataObject = new JSONObject();

        JsonUtils.putString(jsonObject, "username", Core.INSTANCE.getUsername());

        JsonUtils.putJsonObject(dataObject, "created", created);
        JsonUtils.putObject(dataObject, "deleted", deleted);
        JsonUtils.putJsonObject(dataObject, "updated", updated);

        if(!encryptionEnabled) {
            JsonUtils.putJsonObject(jsonObject, "data", dataObject);
        }
        else {
            JsonUtils.putString(jsonObject, "data", SecurityUtils.encryptWithIv(dataObject.toString(), encryptionKey, encryptionIv));
        }


        return HttpClient.sendRequestWithOption(url, jsonObject, false, encryptionEnabled, true, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject object = JsonUtils.parseJsonObject(response);
                object = decodeResponse(object);

                if(listener != null) {
                    listener.onJsonObject(object);
                }

            }
        });
    }


    public String getSessionId() {
        return sessionId;
    }

}
