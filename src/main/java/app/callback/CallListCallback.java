/*
 * Callback that hands a loaded list of Call models to its listener.
 */
package app.callback;

import com.ixnenex.core.sample.model.Call;

import java.util.List;

public interface CallListCallback {
    void onCallsLoaded(List<Call> calls);
}
