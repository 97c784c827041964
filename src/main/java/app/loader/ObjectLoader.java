/*
 * Fetches a rewards JSON object and exposes it as a one-element array. load reports finish from a
 * non-empty cache; otherwise it announces start to the primary and registered listeners and
 * registers this loader with addRewardsListener. onResult passes non-empty objects to setData
 * through runOnMainThread. setData wraps the object in a new array, stores it and announces
 * finish.
 */
package app.loader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;

import app.rewards.RewardsManager;

public class ObjectLoader extends DataLoader implements RewardsManager.JsonCallback {

    public ObjectLoader() {
        super();
    }

    @Override
    public void onResult(JSONObject obj) {
        // Null or empty objects are ignored, so data stays unset and the next load calls
        // addRewardsListener again.
        if(obj != null && obj.length() > 0) {
            ChatActionController.getInstance().runOnMainThread(() -> ObjectLoader.this.setData(obj));
        }
    }

    @Override
    public void addListener(Listener listener) {
        if(listener == null) return;

        if(this.listeners == null) {
            this.listeners = new ArrayList<>();
        }

        if(!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    @Override
    public void load() {
        // On a cached hit only the primary listener is told; registered listeners get nothing.
        if(ObjectLoader.this.data != null && ObjectLoader.this.data.length() > 0) {
            if(this.listener != null)
                this.listener.serviceDidFinishLoading();
            return;
        }

        if(this.listener != null) {
            ObjectLoader.Listener listener = this.listener;
            listener.serviceWillStartLoading();
        }

        if(this.listeners != null && this.listeners.size() > 0) {
            for (int i=0, len=this.listeners.size(); i<len; i++) {
                ObjectLoader.Listener listener = this.listeners.get(i);
                if (listener != null) {
                    listener.serviceWillStartLoading();
                }
            }
        }

        ServiceManager.getInstance()
                .rewardsManager
                .addRewardsListener(this);
    }

    private void setData(JSONObject obj) {
        // After this, data.length() is 1, so later load calls take the cache branch until clear
        // sets data to null.
        final JSONArray array = new JSONArray();
        array.put(obj);
        ObjectLoader.this.data = array;

        if(this.listener != null)
            this.listener.serviceDidFinishLoading();

        if(this.listeners != null) {
            for (int i=0, len=this.listeners.size(); i<len; i++) {
                ObjectLoader.Listener listener = this.listeners.get(i);
                if (listener != null) {
                    listener.serviceDidFinishLoading();
                }
            }
        }
    }
}
