/*
 * Fetches the pack list from the user manager and keeps only free packs. load reuses a non-empty
 * cached array; otherwise it cancels any pending request and stores the new handle. The callback
 * clears the handle, rebuilds data from the response's "list" array and notifies the primary
 * listener through MainThread.INSTANCE.run.
 */
package app.loader;

import com.ixnenex.utils.MainThread;

import com.ixnenex.octochat.backend.managers.ServiceManager;

import app.json.JsonUtils;

import app.listener.JsonObjectListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class FreePackLoader extends app.loader.DataLoader {


    @Override
    public void load() {
        if(FreePackLoader.this.data != null && FreePackLoader.this.data.length() > 0) {
            if(listener != null)
                listener.serviceDidFinishLoading();
            return;
        }

        // Cancel any pending request
        cancel();

        request = ServiceManager.getInstance().userManager.fetchPackList(new JsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject response) {
                // Clear the finished request
                request = null;

                if(response != null) {
                    final JSONArray packs = response.optJSONArray("list");

                    // data is replaced by a new empty array before filtering. A response with no
                    // list or no free packs therefore leaves an empty array, and the next load
                    // requests again.
                    FreePackLoader.this.data = new JSONArray();

                    // List
                    if(packs != null && packs.length() > 0) {
                        for(int i=0, len=packs.length(); i<len; i++) {
                            JSONObject pack = packs.optJSONObject(i);
                            if(pack != null) {
                                final JSONArray content = pack.optJSONArray("content");
                                final String price = pack.optString("price");
                                // A pack is kept only when it has a content array and its price
                                // string equals "0", ignoring case. optString returns an empty
                                // string for a missing price, so such packs are dropped. For
                                // example, price "0" with content is kept, but price "0.00" is
                                // not.
                                if(content != null && price.equalsIgnoreCase("0")) {
                                    // Add free pack
                                    JsonUtils.appendObject(FreePackLoader.this.data, pack);
                                }
                            }
                        }
                    }
                }

                // The listener is always called on the main thread. When response is null, data is left
                // as it was.
                MainThread.INSTANCE.run(() -> notifyLoaded());
            }

            private void notifyLoaded() {
                if(listener != null)
                    listener.serviceDidFinishLoading();
            }
        });
    }

}
