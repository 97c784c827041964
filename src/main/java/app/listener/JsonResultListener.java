/*
 * Callback with two methods: onResult receives a JSONObject, and onDismiss takes nothing.
 */
package app.listener;

import org.json.JSONObject;

public interface JsonResultListener {
    void onResult(JSONObject result);
    void onDismiss();
}
