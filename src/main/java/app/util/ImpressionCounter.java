/*
 * Counts foreground ticks down from a focus time and notifies a listener once the count passes
 * zero. The constructor registers the instance with the ticker and stop unregisters it, so an
 * instance keeps receiving ticks until stop is called.
 */
package app.util;

import com.ixnenex.core.Core;

public class ImpressionCounter implements ForegroundTicker.Tickable {
    public interface ImpressionListener {
        void onImpressionCounterEnded();
    }

    private int remaining = 2;
    private ImpressionListener listener;

    public ImpressionCounter() {
        ForegroundTicker.getInstance().addTickable(this);
    }

    public void stop() {
        ForegroundTicker.getInstance().removeTickable(this);
        listener = null;
    }

    public void start(ImpressionListener listener) {
        remaining = Core.INSTANCE.getFocusTime();
        this.listener = listener;
    }

    @Override
    public void tick() {
        // Fires only once. Starting from 2, the ticks go 1, 0, -1, and the third tick calls the
        // listener; remaining then stays at -1 until start resets it.
        if(remaining >= 0) {
            remaining--;
            if (remaining < 0) {
                // Read into a local so that the null check and the call see the same listener,
                // even if clearListener runs between them.
                ImpressionListener listener = this.listener;
                if (listener != null) {
                    listener.onImpressionCounterEnded();
                }
            }
        }
    }

    public void clearListener() {
        listener = null;
    }

    @Override
    public String getTickTag() {
        return null;
    }
}
