package app.callback;

import org.json.JSONObject;

/**
 * Carries raw JSON plus entry and item change events.
 */
public interface MessageCallback {
    void onJsonReceived(JSONObject json);
    void onEntryAdded(int count, String name, int type);
    void onItemUpdated(String name, int type);
    void onError(int code);
}
