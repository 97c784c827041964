/*
 * Fetches a balance object from the rewards manager and exposes it as a one-element array. load
 * reports finish from a non-empty cache; otherwise it announces start to the primary and
 * registered listeners and calls getBalanceAsync with this loader as callback. onResult passes
 * non-empty objects to setData through runOnMainThread. setData wraps the object in a new array,
 * stores it and announces finish.
 */
package app.loader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;

import app.rewards.RewardsManager;

public class ProfileLoader extends DataLoader implements RewardsManager.JsonCallback {

    public ProfileLoader() {
        super();
    }

    @Override
    public void onResult(JSONObject obj) {
        // Null or empty objects are ignored, so data stays unset and the next load calls
        // getBalanceAsync again.
        if(obj != null && obj.length() > 0) {
            ChatActionController.getInstance().runOnMainThread(() -> ProfileLoader.this.setData(obj));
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
        if(ProfileLoader.this.data != null && ProfileLoader.this.data.length() > 0) {
            if(this.listener != null)
                this.listener.serviceDidFinishLoading();
            return;
        }

        if(this.listener != null) {
            ProfileLoader.Listener listener = this.listener;
            listener.serviceWillStartLoading();
        }

        if(this.listeners != null && this.listeners.size() > 0) {
            for (int i=0, len=this.listeners.size(); i<len; i++) {
                ProfileLoader.Listener listener = this.listeners.get(i);
                if (listener != null) {
                    listener.serviceWillStartLoading();
                }
            }
        }

        ServiceManager.getInstance()
                .rewardsManager
                .getBalanceAsync(this);
    }

    private void setData(JSONObject obj) {
        // After this, data.length() is 1, so later load calls reuse the cached balance until clear
        // sets data to null.
        final JSONArray array = new JSONArray();
        array.put(obj);
        ProfileLoader.this.data = array;

        if(this.listener != null)
            this.listener.serviceDidFinishLoading();

        if(this.listeners != null) {
            for (int i=0, len=this.listeners.size(); i<len; i++) {
                ProfileLoader.Listener listener = this.listeners.get(i);
                if (listener != null) {
                    listener.serviceDidFinishLoading();
                }
            }
        }
    }
}
