/*
 * Keeps a news list. When load finds a non-empty cached array, it filters that array through
 * pushManager.withoutHidden before signalling finish. Otherwise it requests news from the discover
 * manager. onResult hands the array to setData through runOnMainThread, and setData stores it
 * unfiltered, so the hidden-item pass happens only on later loads.
 */
package app.loader;

import org.json.JSONArray;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.DiscoverManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;

public class CachedLoader extends app.loader.DataLoader implements DiscoverManager.ArrayCallback {

    @Override
    public void load() {
        if(CachedLoader.this.data != null && CachedLoader.this.data.length() > 0) {
            // Cached data is passed through pushManager.withoutHidden every time it is reused, before the
            // finish event.
            CachedLoader.this.data = ServiceManager.getInstance().pushManager.withoutHidden(CachedLoader.this.data);

            if(listener != null)
                listener.serviceDidFinishLoading();
            return;
        }

        ServiceManager.getInstance().discoverManager.requestNews(this);
    }

    @Override
    public void onResult(JSONArray value) {
        ChatActionController.getInstance().runOnMainThread(() -> setData(value));
    }

    private void setData(JSONArray value) {
        // A null or empty value is kept as is, so the next load requests news again instead of
        // filtering.
        CachedLoader.this.data = value;

        if(listener != null)
            listener.serviceDidFinishLoading();
    }
}
