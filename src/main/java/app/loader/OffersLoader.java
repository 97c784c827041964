/*
 * Fetches the user's offers from the data manager and sends start and finish events to the
 * registered listeners. The list is created in the constructor, so addListener and the loops use
 * it without a null check. load reports finish from a non-empty cache and ignores calls while a
 * request handle is held. Otherwise it announces start and stores the handle returned by
 * getUserOffers.
 */
package app.loader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ixnenex.octochat.backend.managers.ServiceManager;

import app.listener.JsonObjectListener;

public class OffersLoader extends DataLoader {

    private Thread thread;

    public OffersLoader() {
        super();

        listeners = new ArrayList<>();
    }

    @Override
    public void addListener(Listener listener) {
        if(listener == null) return;
        if(!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void load() {
        if(data != null && data.length() > 0) {
            notifyLoaded();
            return;
        }
        // Avoid repeat same request
        if(request != null) {
            return;
        }

        // Notify listeners that loading starts
        for(Listener listener : listeners) {
            if(listener != null) {
                listener.serviceWillStartLoading();
            }
        }

        // Request offers
        request = ServiceManager.getInstance()
                .dataManager
                .getUserOffers(false, new JsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject response) {
                request = null;
                thread 	= null;

                if(response != null) {
                    // optJSONArray gives null when "offers" is missing or not an array, and a null
                    // response keeps the old data. Either way listeners get the finish event, and
                    // the next load requests again if data is null or empty.
                    data = response.optJSONArray("offers");
                }

                notifyLoaded();
            }

        });

    }

    /** Send load finished events */
    protected void notifyLoaded() {
        for(Listener listener : listeners) {
            if(listener != null) {
                listener.serviceDidFinishLoading();
            }
        }
    }

}
