/*
 * Wraps a JSONObject payload with two boolean flags as a CoreResult, all set in the constructor
 * and exposed through getters.
 */
package app.event;

import org.json.JSONObject;

public class JsonPayload extends CoreResult {
    private boolean read;
    private JSONObject payload;
    private boolean incoming;

    public JsonPayload(boolean flagged, boolean incoming, JSONObject payload) {
        super();
        // The constructor's flagged argument is the value that isRead reports.
        this.read = flagged;
        this.incoming = incoming;
        this.payload = payload;
    }

    public boolean isRead() {
        return this.read;
    }

    public JSONObject getPayload() {
        return this.payload;
    }

    public boolean isIncoming() {
        return this.incoming;
    }
}
