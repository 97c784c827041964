/*
 * Loads a services list for one primary listener and an optional list of registered listeners.
 * load either reports finish from a non-empty cache, or announces start to every listener and
 * requests services from the discover manager. onResult passes a non-empty result to setData
 * through runOnMainThread, which stores it and announces finish. hasData reports whether a
 * non-empty array is held.
 */
package app.loader;

import java.util.ArrayList;

import org.json.JSONArray;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.DiscoverManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;

public class CallbackLoader extends DataLoader implements DiscoverManager.ArrayCallback {

    @Override
    public void onResult(JSONArray value) {
        // Null or empty results are dropped before the main-thread hop, so data stays as it was
        // and no finish event follows the start event for that response.
        if(value == null || value.length() <= 0) return;

        ChatActionController.getInstance().runOnMainThread(() -> setData(value));
    }

    @Override
    public void addListener(Listener listener) {
        // Null is ignored, the list is created on first use, and a listener that is already
        // registered is not added a second time.
        if(listener == null) return;

        if(listeners == null) {
            listeners = new ArrayList<>();
        }

        if(!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void load() {
        // Test if have data
        if(CallbackLoader.this.data != null && CallbackLoader.this.data.length() > 0) {
            // On a cached hit only the primary listener gets the finish event; registered
            // listeners hear nothing on this path.
            if(listener != null)
                listener.serviceDidFinishLoading();
            return;
        }

        if(this.listener != null) {
            CallbackLoader.Listener listener = this.listener;
            listener.serviceWillStartLoading();
        }

        if(listeners != null && listeners.size() > 0) {
            for (int i=0, len=listeners.size(); i<len; i++) {
                CallbackLoader.Listener listener = listeners.get(i);
                if (listener != null) {
                    listener.serviceWillStartLoading();
                }
            }
        }

        // Get updated data
        ServiceManager.getInstance()
                .discoverManager
                .requestGoServices(this);
    }

    /**
     * The finish event goes to the primary listener, then to each registered one.
     */
    private void setData(JSONArray value) {
        CallbackLoader.this.data = value;

        if(listener != null)
            listener.serviceDidFinishLoading();

        if(listeners != null && listeners.size() > 0) {
            for (int i=0, len=listeners.size(); i<len; i++) {
                CallbackLoader.Listener registered = listeners.get(i);
                if (registered != null) {
                    registered.serviceDidFinishLoading();
                }
            }
        }
    }

    public boolean hasData() {
        if(data == null) {
            return false;
        }

        return data.length() > 0;
    }

}
