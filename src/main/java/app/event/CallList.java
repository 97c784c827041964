/*
 * Carries a list of Call objects as a CoreResult; the list reference is kept as given and returned
 * by getCalls.
 */
package app.event;

import com.ixnenex.core.sample.model.Call;

import java.util.List;

public class CallList extends CoreResult {
    private List<Call> calls;

    public CallList(List<Call> calls) {
        super();
        this.calls = calls;
    }

    public List<Call> getCalls() {
        return this.calls;
    }
}
