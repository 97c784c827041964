/*
 * Single-method callback that hands one org.json JSONObject to the implementer.
 */
package app.listener;

import org.json.JSONObject;

public interface JsonObjectListener {
    void onJsonObject(JSONObject json);
}
