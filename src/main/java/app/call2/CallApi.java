package app.call2;

import com.ixnenex.core.Core;
import com.ixnenex.core.service.client.ClientOkhttp;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.StringHelper;

import java.io.IOException;

import app.json.JsonUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class CallApi {

    private static final String TAG = "CallApi";

    private static CallApi instance;

    public interface ConfigCallback {
        void onResponse(JSONObject data, String error);
    }

    public interface ResultCallback {
        void onResult(int code);
    }

    public static CallApi getInstance() {
        if (instance == null) instance = new CallApi();
        return instance;
    }

    public static JSONObject createEvent(String name, String message) {
        JSONObject event = new JSONObject();
        JsonUtils.putString(event, "event", name);
        JsonUtils.putString(event, "message", message);
        JsonUtils.putString(event, "username", Core.INSTANCE.getUsername());
        JsonUtils.putString(event, "platform", "android");
        JsonUtils.putValue(event, "timestamp", System.currentTimeMillis());
        return event;
    }

    private Call request(String url, JSONObject data, Callback callback) {
        if (HttpUrl.parse(url) == null) {
            return null;
        }
        Request.Builder builder = ClientOkhttp.INSTANCE.getRequestBuilder().url(url).tag(TAG);
        if (data != null) {
            builder.post(RequestBody.create(MediaType.parse("application/json"), data.toString()));
        }
        Call call = ClientOkhttp.INSTANCE.getClient().newCall(builder.build());
        call.enqueue(callback);
        return call;
    }

    /**
     * Asks the API server for the TURN credentials and media profiles of a call.
     */
    public Call fetchConfig(ConfigCallback callback) {
        String url = Core.INSTANCE.getStunUrl();
        if (url == null || url.isEmpty()) {
            url = Core.INSTANCE.getServerAddress() + ApiUrls.turnConfigPath;
        }
        Call call = request(url, null, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onResponse(null, call.isCanceled() ? "CANCELED" : e.getClass().getSimpleName());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JSONObject json = JsonUtils.parseObject(StringHelper.trimOrEmpty(response.body().string()));
                callback.onResponse(json, json == null ? "HTTP_" + response.code() : null);
            }
        });
        if (call == null) {
            callback.onResponse(null, "INVALID_URL");
        }
        return call;
    }

    public void report(JSONObject event) {
        request(ApiUrls.getServerApiUrl() + "user/report", event, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.debug(TAG, "report failed: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }

    public void sendEvent(JSONObject event) {
        report(event);
    }

    public void send(JSONObject data) {
        report(data);
    }

    /**
     * Tells the caller's side that this user declined the call; the callback gets 0 on success.
     */
    public void decline(String username, String callId, String status, ResultCallback callback) {
        JSONObject data = new JSONObject();
        JsonUtils.putString(data, "username", username);
        JsonUtils.putString(data, "callId", callId);
        JsonUtils.putString(data, "status", status);
        Call call = request(ApiUrls.getServerApiUrl() + "call/decline", data, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) callback.onResult(-1);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JSONObject json = JsonUtils.parseObject(StringHelper.trimOrEmpty(response.body().string()));
                if (callback != null) callback.onResult(json == null ? -1 : json.optInt("status", -1));
            }
        });
        if (call == null && callback != null) {
            callback.onResult(-1);
        }
    }

    public void declineCall(String username, String callId, String status, ResultCallback callback) {
        decline(username, callId, status, callback);
    }

    public void sendBusyResponse(String username, String callId, String status, ResultCallback callback) {
        decline(username, callId, status, callback);
    }
}
