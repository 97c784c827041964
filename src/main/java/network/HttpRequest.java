package network;

import android.content.Context;

import com.ixnenex.core.service.client.ClientOkhttp;
import com.ixnenex.utils.Logger;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One REST call: the body and callback are set first, and setting the URL sends the request.
 */
public class HttpRequest {

    private static final String TAG = "HttpRequest";

    public interface Callback {
        void onResult(String response);
    }

    public interface ResponseCallback {
        void onApiResponse(String response);
    }

    private final boolean secure;
    private Callback callback;
    private RequestBody body;

    public HttpRequest(Context context, boolean secure) {
        this.secure = secure;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setBody(RequestBody body) {
        this.body = body;
    }

    /**
     * Posts the body, or gets the URL when there is none. The callback receives the response text,
     * or null when the call fails or the server answers with an error status.
     */
    public void setUrl(String url) {
        if (url == null || HttpUrl.parse(url) == null) {
            if (callback != null) callback.onResult(null);
            return;
        }
        Request.Builder builder = ClientOkhttp.INSTANCE.getRequestBuilder(secure).url(url).tag(TAG);
        if (body != null) {
            builder.post(body);
        }
        ClientOkhttp.INSTANCE.getClient().newCall(builder.build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.debug(TAG, "request failed: " + e.getMessage());
                if (callback != null) callback.onResult(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text = response.isSuccessful() && response.body() != null ? response.body().string() : null;
                response.close();
                if (callback != null) callback.onResult(text);
            }
        });
    }
}
