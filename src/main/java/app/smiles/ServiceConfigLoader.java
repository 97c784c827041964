/*
 * Looks up one named service entry in the server's service configuration and reports the outcome
 * to a caller. fetchConfig posts the current username and a language code ("ar" in right-to-left
 * mode, else "en") to the checkServiceConfig endpoint and hands the parsed JSON, or null, to a
 * JsonObjectListener. fetchServiceByName supplies that listener, scans the "response" array for a
 * matching "name", and posts onFound or onNotFound to the main thread. Both return the
 * RequestHandle from HttpClient.post for the pending request.
 */
package app.smiles;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.backend.managers.ServiceManager;

import com.ixnenex.utils.MainThread;

import app.image.HttpClient;
import app.image.RequestHandle;

import app.json.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import app.listener.JsonObjectListener;

public class ServiceConfigLoader {

    public interface ServiceCallback {
        void onFound(JSONObject smilesService);
        void onNotFound();
    }

    /**
     * A null result string reaches the listener as a null object, so listeners must treat null as
     * a failed fetch.
     */
    private RequestHandle fetchConfig(JsonObjectListener listener) {
        String url = ServiceManager.buildUrl("smiles/checkServiceConfig");

        JSONObject param = new JSONObject();
        JsonUtils.putString(param, "username", Core.INSTANCE.getUsername());
        JsonUtils.putString(param, "lang", App.instance.isRtl() ? "ar" : "en");

        return HttpClient.post(url, param, ServiceManager.getActive(), new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String result) {
                JSONObject response = result != null ? JsonUtils.parseJsonObject(result) : null;
                if (listener != null) {
                    listener.onJsonObject(response);
                }
            }
        });
    }

    public RequestHandle fetchServiceByName(String targetServiceName, final ServiceCallback callback) {
        return fetchConfig(new JsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject response) {
                // A missing body, or one without a "response" key, is reported the same way as a
                // body with no matching service.
                if (response == null || !response.has("response")) {
                    if (callback != null) MainThread.INSTANCE.run(() -> notifyNotFound(callback));
                    return;
                }

                JSONArray services = response.optJSONArray("response");
                for (int i = 0; i < services.length(); i++) {
                    JSONObject service = services.optJSONObject(i);
                    // The first entry whose name equals targetServiceName wins, compared
                    // case-sensitively; later duplicates are ignored.
                    if (service.has("name") && service.optString("name").equals(targetServiceName)) {
                        // Callbacks go through MainThread.INSTANCE.run rather than being called
                        // directly on the response thread.
                        if (callback != null) MainThread.INSTANCE.run(() -> notifyFound(callback, service));
                        return;
                    }
                }

                if (callback != null) MainThread.INSTANCE.run(() -> notifyNotFound(callback));
            }

            private static void notifyFound(ServiceCallback callback, JSONObject service) {
                callback.onFound(service);
            }

            private static void notifyNotFound(ServiceCallback callback) {
                callback.onNotFound();
            }
        });
    }
}
