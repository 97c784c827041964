/*
 * Delivers a loaded JSONObject, or an integer error code on failure.
 */
package app.callback;

import org.json.JSONObject;

public interface JsonObjectCallback {
    void onJsonLoaded(JSONObject json);
    void onError(int code);
}
