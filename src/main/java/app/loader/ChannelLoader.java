/*
 * Fetches channels, stores the raw array and caches each object entry as a Channel in the channel
 * manager. load reuses any non-null array and defers the finish event through runOnMainThread.
 * Otherwise it requests channels with this loader as callback. onResult skips null or empty
 * results and runs saveChannels on the main-thread path.
 */
package app.loader;

import com.ixnenex.model.Channel;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.DiscoverManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelLoader extends app.loader.DataLoader implements DiscoverManager.ArrayCallback {

    @Override
    public void onResult(JSONArray value) {
        if(value == null || value.length() <= 0) return;

        ChatActionController.getInstance().runOnMainThread(() -> saveChannels(value));
    }

    @Override
    public void load() {
        // Only null forces a request; a non-null array counts as loaded even when it is empty.
        if(ChannelLoader.this.data != null) {

            if(listener != null)
                ChatActionController.getInstance().runOnMainThread(() -> notifyLoaded());

            return;
        }

        ServiceManager.getInstance()
                .discoverManager
                .requestChannels(this);
    }

    private void saveChannels(JSONArray value) {
        ChannelLoader.this.data = value;
        for(int i=0, len=ChannelLoader.this.data.length(); i<len; i++) {
            // optJSONObject gives null for entries that are not JSON objects; those are skipped
            // and the loop goes on.
            JSONObject channelJson = ChannelLoader.this.data.optJSONObject(i);
            if(channelJson != null) {
                Channel channel = new Channel(channelJson);
                ServiceManager.getInstance()
                        .channelManager
                        .cacheChannel(channel);
            }
        }

        if(listener != null)
            listener.serviceDidFinishLoading();
    }

    private void notifyLoaded() {
        listener.serviceDidFinishLoading();
    }
}
