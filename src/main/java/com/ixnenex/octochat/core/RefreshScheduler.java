/*
 * Calls refresh on every registered listener once a minute on the main thread. The constructor
 * posts refreshTask with a 60-second delay, and each refreshComponents run posts it again, so the
 * cycle keeps going. release removes the pending task, drops the handler and both collections, and
 * clears the shared instance. Listeners are held strongly in a list, and the WeakHashMap is used
 * only to check for duplicates.
 */
package com.ixnenex.octochat.core;

import android.os.Handler;
import android.os.Looper;

import app.error.DebugLog;
import app.util.Logger2;

import java.util.ArrayList;
import java.util.WeakHashMap;

public class RefreshScheduler {
    private Handler handler = null;
    private ArrayList<RefreshListener> components;
    private final int refreshIntervalMs = 60000;
    private WeakHashMap<RefreshListener, Boolean> registeredComponents;
    public interface RefreshListener {
        void refresh ();
    }


    private static RefreshScheduler instance = null;
    /**
     * Creates the shared instance lazily and without locking; after release, the next call builds
     * a new scheduler with its own timer.
     */
    public static RefreshScheduler getInstance(){
        if (instance == null){
            instance = new RefreshScheduler();
        }

        return instance;
    }

    public RefreshScheduler() {
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(refreshTask, 60000);
    }


    public void register(RefreshListener component) {
        if (components == null) {
            components = new ArrayList<>();
        }
        if (registeredComponents == null) {
            registeredComponents = new WeakHashMap<>();
        }

        // Registering the same listener twice is ignored; the list check still catches entries the
        // weak map no longer holds.
        if (registeredComponents.containsKey(component) || components.contains(component)) {
            return;
        }

        registeredComponents.put(component, true);
        components.add(component);
    }

    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshComponents();
        }
    };

    private static final String TAG = "e";
    public void refreshComponents() {
        try {
            if (components != null && components.size() > 0) {
                // The size is read again on each pass, so a listener added on this thread during a
                // refresh is also refreshed in the same pass.
                for (int i = 0; i < components.size(); i++) {
                    RefreshListener component = components.get(i);
                    if (component != null) {
                        component.refresh();
                    }
                }
            }

            // The task is posted again only after the loop; if a listener throws, the catch skips
            // this step and no further refresh is scheduled until refreshComponents is called
            // again.
            if (handler != null) {
                handler.postDelayed(refreshTask, refreshIntervalMs);
            }
        } catch (Exception e) {
            DebugLog.logError(e);
            Logger2.debug(TAG, "index problem in refreshComponents");
        }
    }

    public void release(){
        if(handler!=null){
            handler.removeCallbacks(refreshTask);
            handler = null;
        }

        if(registeredComponents!=null){
            registeredComponents.clear();
            registeredComponents = null;
        }

        if(components!=null){
            components.clear();
            components = null;
        }

        instance = null;
    }
}
