/*
 * Callback whose onPayload receives a JSONObject and whose onSkip takes no arguments.
 */
package app.listener;

import org.json.JSONObject;

public interface PayloadListener {
    void onSkip();
    void onPayload(JSONObject payload);
}
