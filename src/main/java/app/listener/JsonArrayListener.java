/*
 * Single-method callback that hands one org.json JSONArray to the implementer.
 */
package app.listener;

import org.json.JSONArray;

public interface JsonArrayListener {
    void onJsonArray(JSONArray jsonArray);
}
