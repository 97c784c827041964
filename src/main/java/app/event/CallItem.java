/*
 * Wraps a single Call in a CoreResult so it can be passed along and read back through getCall.
 */
package app.event;

import com.ixnenex.core.sample.model.Call;

public class CallItem extends CoreResult {
    private Call call;
    private String label;

    public CallItem(Call call) {
        super();
        this.call = call;
    }

    public Call getCall() {
        return this.call;
    }

    public String getLabel() {
        return this.label;
    }
}
