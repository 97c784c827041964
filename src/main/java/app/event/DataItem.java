/*
 * Wraps a JSONObject as a CoreResult; getData returns the same object given to the constructor.
 */
package app.event;

import org.json.JSONObject;

public class DataItem extends CoreResult {
    private JSONObject data;

    public DataItem(JSONObject data) {
        super();
        this.data = data;
    }

    public JSONObject getData() {
        return this.data;
    }
}
