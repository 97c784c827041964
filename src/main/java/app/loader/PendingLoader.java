/*
 * Requests banners from the discover manager and stores whatever array comes back. load reuses any
 * non-null array and defers the finish event through runOnMainThread. onResult also hops through
 * runOnMainThread to onData, which stores the value and tells the primary listener.
 */
package app.loader;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.DiscoverManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;

import org.json.JSONArray;

public class PendingLoader extends app.loader.DataLoader implements DiscoverManager.ArrayCallback {

    @Override
    public void load() {
        if(PendingLoader.this.data != null) {

            if(listener != null)
                ChatActionController.getInstance().runOnMainThread(() -> notifyLoaded());

            return;
        }

        ServiceManager.getInstance()
                .discoverManager
                .requestBanners(this);
    }

    @Override
    public void onResult(JSONArray value) {
        ChatActionController.getInstance().runOnMainThread(() -> onData(value));
    }

    private void onData(JSONArray value) {
        // Null is stored as given, so the next load requests again. An empty array, by contrast,
        // counts as loaded.
        PendingLoader.this.data = value;

        if(listener != null)
            listener.serviceDidFinishLoading();
    }

    private void notifyLoaded() {
        listener.serviceDidFinishLoading();
    }
}
