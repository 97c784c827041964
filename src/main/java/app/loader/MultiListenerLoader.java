/*
 * Loads a list from the discover manager's requestWorldCup for one primary listener and an
 * optional list of registered listeners. load reports finish from a non-empty cache, or announces
 * start to all of them and sends the request with this loader as callback. onResult passes
 * non-empty results to setData through runOnMainThread, which stores the array and announces
 * finish.
 */
package app.loader;

import java.util.ArrayList;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.DiscoverManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;

import org.json.JSONArray;

public class MultiListenerLoader extends app.loader.DataLoader implements DiscoverManager.ArrayCallback {

    @Override
    public void onResult(JSONArray value) {
        // Null or empty results are dropped, leaving data unchanged. No finish event follows the
        // start event that load already sent.
        if(value == null || value.length() <= 0) return;

        ChatActionController.getInstance().runOnMainThread(() -> setData(value));
    }

    @Override
    public void addListener(Listener listener) {
        // Null is ignored, the list is created lazily, and duplicates are not added again.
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
        // A cached hit notifies only the primary listener; registered listeners get no event on
        // this path.
        if(MultiListenerLoader.this.data != null && MultiListenerLoader.this.data.length() > 0) {
            if(listener != null)
                listener.serviceDidFinishLoading();
            return;
        }

        if(this.listener != null) {
            app.loader.DataLoader.Listener listener = this.listener;
            listener.serviceWillStartLoading();
        }

        if(listeners != null && listeners.size() > 0) {
            for (int i=0, len=listeners.size(); i<len; i++) {
                app.loader.DataLoader.Listener listener = listeners.get(i);
                if (listener != null) {
                    listener.serviceWillStartLoading();
                }
            }
        }

        ServiceManager.getInstance()
                .discoverManager
                .requestWorldCup(this);
    }

    /**
     * The finish event goes to the primary listener and to every registered one.
     */
    private void setData(JSONArray value) {
        MultiListenerLoader.this.data = value;

        if(listener != null)
            listener.serviceDidFinishLoading();

        // Unlike the start loop, this loop does not check size first; an empty list just runs zero
        // times.
        if(listeners != null) {
            for (int i=0, len=listeners.size(); i<len; i++) {
                app.loader.DataLoader.Listener l = listeners.get(i);
                if (l != null) {
                    l.serviceDidFinishLoading();
                }
            }
        }
    }
}
