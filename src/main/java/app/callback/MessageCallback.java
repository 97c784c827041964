/*
 * Reports received JSON, an added entry, an updated item, or an integer error code.
 */
package app.callback;

import org.json.JSONObject;

public interface MessageCallback {
    void onJsonReceived(JSONObject json);
    void onEntryAdded(int errorCode, String message, int seconds);
    void onItemUpdated(String puid, int seconds);
    void onError(int code);
}
