/*
 * Base for the loaders. It holds the shared JSON array, a primary listener, an optional listener
 * list and a request handle whose presence means a request is in flight. Subclasses supply load,
 * and addListener does nothing unless it is overridden.
 */
package app.loader;

import app.image.RequestHandle;

import java.util.ArrayList;

public abstract class DataLoader {
    public interface Listener {
        public void serviceWillStartLoading();
        public void serviceDidFinishLoading();
        public void serviceDataUpdate();
    }

    public Listener listener;
    public ArrayList<Listener> listeners;

    protected RequestHandle request;
    public org.json.JSONArray data;

    public void cancel() {
        if(request != null) {
            request.cancel();
            request = null;
        }
    }

    public boolean isLoading() {
        return request != null;
    }

    public abstract void load();

    public void clear() {
        data = null;
    }

    public void addListener(Listener listener) {}
}
