package app.image;

import android.os.Handler;
import android.os.Looper;

import com.ixnenex.octochat.backend.managers.ServiceManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.error.DebugLog;

import image.HttpRequest;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Asynchronous REST calls on OkHttp. A JSON body is sent as a POST, no body as a GET. Listeners
 * are called once on the main thread with the response text, or with null when the call fails or
 * the server answers with an error status; a cancelled call calls nobody. Calls to the signalling host carry the
 * session headers.
 */
public class HttpClient {
    private static final int TIME_OUT = 60;
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static OkHttpClient client;

    private static synchronized OkHttpClient getHttpClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(TIME_OUT, TimeUnit.SECONDS)
                    .readTimeout(TIME_OUT, TimeUnit.SECONDS)
                    .writeTimeout(TIME_OUT, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    public static RequestHandle get(String url, Map<String, String> headers, RequestHandle.ResponseListener listener) {
        return execute(url, null, false, headers, listener);
    }

    public static RequestHandle fetch(String url, Map<String, String> headers, RequestHandle.ResponseListener listener) {
        return get(url, headers, listener);
    }

    public static RequestHandle fetchPage(String url, Map<String, String> headers, HttpRequest.ResponseListener listener) {
        return get(url, headers, html -> {
            if (listener != null) {
                listener.onFetchResult(html);
            }
        });
    }

    public static RequestHandle request(String url, JSONObject body, RequestHandle.ResponseListener listener) {
        return execute(url, body, false, null, listener);
    }

    public static RequestHandle send(String url, JSONObject body, RequestHandle.ResponseListener listener) {
        return request(url, body, listener);
    }

    public static RequestHandle sendWithHeaders(String url, JSONObject body, Map<String, String> headers,
                                                RequestHandle.ResponseListener listener) {
        return execute(url, body, false, headers, listener);
    }

    public static RequestHandle requestWithService(String url, JSONObject body, boolean withSession,
                                                   RequestHandle.ResponseListener listener) {
        return execute(url, body, false, withSession ? ServiceManager.getHeaders() : null, listener);
    }

    public static RequestHandle post(String url, JSONObject body, RequestHandle.ResponseListener listener) {
        return execute(url, body, true, null, listener);
    }

    public static RequestHandle post(String url, JSONObject body, boolean withSession,
                                     RequestHandle.ResponseListener listener) {
        return execute(url, body, true, withSession ? ServiceManager.getHeaders() : null, listener);
    }

    public static RequestHandle postJson(String url, JSONObject body, RequestHandle.ResponseListener listener) {
        return post(url, body, listener);
    }

    public static RequestHandle sendRequest(String url, JSONObject body, boolean withSession, boolean isSecure,
                                            RequestHandle.ResponseListener listener) {
        return sendRequestWithOption(url, body, withSession, isSecure, false, listener);
    }

    /**
     * isSecure marks the body as encrypted with the "isSecure" header, as ClientOkhttp does;
     * forcePost sends a POST even without a body.
     */
    public static RequestHandle sendRequestWithOption(String url, JSONObject body, boolean withSession, boolean isSecure,
                                                      boolean forcePost, RequestHandle.ResponseListener listener) {
        Map<String, String> headers = withSession ? ServiceManager.getHeaders() : new HashMap<>();
        if (isSecure) {
            headers.put("isSecure", String.valueOf(true));
        }
        return execute(url, body, forcePost, headers, listener);
    }

    private static RequestHandle execute(String url, JSONObject body, boolean forcePost, Map<String, String> headers,
                                         final RequestHandle.ResponseListener listener) {
        final RequestHandle handle = new RequestHandle();
        Request request;
        try {
            Request.Builder builder = new Request.Builder().url(url);
            String signallingHost = com.ixnenex.core.Core.INSTANCE.getAppSignallingHost();
            if (headers == null && signallingHost != null && signallingHost.startsWith("http") && url.startsWith(signallingHost)) {
                headers = ServiceManager.getHeaders();
            }
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    if (header.getKey() != null && header.getValue() != null) {
                        builder.header(header.getKey(), header.getValue());
                    }
                }
            }
            if (body != null || forcePost) {
                builder.post(RequestBody.create(JSON, body != null ? body.toString() : ""));
            }
            request = builder.build();
        } catch (Exception e) {
            DebugLog.logError(e);
            deliver(handle, listener, null);
            return handle;
        }

        Call call = getHttpClient().newCall(request);
        handle.setCall(call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                DebugLog.logError(e);
                deliver(handle, listener, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                String text = null;
                try (ResponseBody responseBody = response.body()) {
                    if (response.isSuccessful() && responseBody != null) {
                        text = responseBody.string();
                    }
                } catch (IOException e) {
                    DebugLog.logError(e);
                }
                deliver(handle, listener, text);
            }
        });
        return handle;
    }

    private static void deliver(final RequestHandle handle, final RequestHandle.ResponseListener listener,
                                final String response) {
        if (listener == null) {
            return;
        }
        mainHandler.post(() -> {
            if (!handle.isCancelled()) {
                listener.onResponse(response);
            }
        });
    }
}
