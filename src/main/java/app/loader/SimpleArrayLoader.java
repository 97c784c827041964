package app.loader;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.DiscoverManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;

import org.json.JSONArray;

/**
 * Keeps a games list as a JSONArray. load reports finish at once when a non-empty array is held;
 * otherwise it requests games from the discover manager with this loader as callback. onResult
 * runs setData through runOnMainThread, which stores the array and tells the primary listener.
 */
public class SimpleArrayLoader extends app.loader.DataLoader implements DiscoverManager.ArrayCallback {

    @Override
    public void load() {
        if(SimpleArrayLoader.this.data != null && SimpleArrayLoader.this.data.length() > 0) {
            if(listener != null)
                listener.serviceDidFinishLoading();
            return;
        }

        ServiceManager.getInstance()
                .discoverManager
                .requestGames(this);
    }

    @Override
    public void onResult(JSONArray value) {
        ChatActionController.getInstance().runOnMainThread(() -> setData(value));
    }

    private void setData(JSONArray value) {
        // A null or empty value is stored as is, so the next load requests games again.
        SimpleArrayLoader.this.data = value;

        if(listener != null)
            listener.serviceDidFinishLoading();
    }
}
