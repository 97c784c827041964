/*
 * Keeps a sticker list as a JSONArray. load reports finish at once when a non-empty array is held;
 * otherwise it asks the discover manager for stickers with this loader as callback. onResult runs
 * setData through ChatActionController.runOnMainThread, which stores the array and tells the
 * primary listener.
 */
package app.loader;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.DiscoverManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;

import org.json.JSONArray;

public class ArrayLoader extends app.loader.DataLoader implements DiscoverManager.ArrayCallback {

    @Override
    public void load() {
        if(ArrayLoader.this.data != null && ArrayLoader.this.data.length() > 0) {
            if(listener != null)
                listener.serviceDidFinishLoading();
            return;
        }

        ServiceManager.getInstance()
                .discoverManager
                .requestStickers(this);
    }

    @Override
    public void onResult(JSONArray value) {
        ChatActionController.getInstance().runOnMainThread(() -> setData(value));
    }

    private void setData(JSONArray value) {
        // The value is stored even when it is null or empty, and in that case the next load sends
        // a new request.
        ArrayLoader.this.data = value;

        if(listener != null)
            listener.serviceDidFinishLoading();
    }
}
