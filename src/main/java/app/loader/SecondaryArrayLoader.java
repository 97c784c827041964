/*
 * Requests a list from the discover manager's requestThingsToDo and stores whatever array comes
 * back. load reuses any non-null array and defers the finish event through runOnMainThread.
 * onResult also hops through runOnMainThread to onData, which stores the value and tells the
 * primary listener.
 */
package app.loader;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.DiscoverManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;

import org.json.JSONArray;

public class SecondaryArrayLoader extends app.loader.DataLoader implements DiscoverManager.ArrayCallback {

    @Override
    public void load() {
        // Only null forces a request; an empty array stored by onData counts as loaded.
        if(SecondaryArrayLoader.this.data != null) {

            if(listener != null)
                ChatActionController.getInstance().runOnMainThread(() -> notifyLoaded());

            return;
        }

        ServiceManager.getInstance()
                .discoverManager
                .requestThingsToDo(this);
    }

    @Override
    public void onResult(JSONArray value) {
        ChatActionController.getInstance().runOnMainThread(() -> onData(value));
    }

    private void onData(JSONArray value) {
        SecondaryArrayLoader.this.data = value;

        if(listener != null)
            listener.serviceDidFinishLoading();
    }

    private void notifyLoaded() {
        listener.serviceDidFinishLoading();
    }
}
