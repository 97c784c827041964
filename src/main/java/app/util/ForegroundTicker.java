/*
 * Drives a one-second tick on the main looper for registered Tickable objects while the app is in
 * the foreground. getInstance creates and starts the singleton; start builds the handler and both
 * lists, so the other methods assume it has run. Each tick first applies queued removals, then
 * calls tick on each remaining entry, then reposts itself. Background calls cancel the loop and
 * foreground calls post it again.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;

import app.error.DebugLog;

import java.util.ArrayList;

public class ForegroundTicker {

    private ArrayList<Tickable> tickables;
    /**
     * Holds removals queued while ticking; tickRunnable applies them before iterating, so
     * tickables never changes mid-loop.
     */
    private ArrayList<Tickable> pendingChanges;
    private static ForegroundTicker instance;
    private boolean paused;
    private Handler handler;
    public interface Tickable {
        public String getTickTag();
        public void tick();
    }

    public static ForegroundTicker getInstance() {
        if(instance == null) {
            instance = new ForegroundTicker();
            instance.start();
        }
        return instance;
    }

    public void addTickable(Tickable tickable) {
        // Duplicates by equals are ignored, so a tickable added twice ticks once.
        if(tickables.contains(tickable) == false) {
            tickables.add(tickable);
        }
    }

    public void onForeground(String tag) {
        // Resumes only when paused, so a running loop is not posted a second time.
        if (isPaused()) {
            onEnterForeground(tag);
        }
    }
    public void onEnterBackground(String tag) {
        AppLogger.log("app_callex", "enterBackground=" + tag);
        if(handler != null) {
            handler.removeCallbacks(tickRunnable);
            paused = true;
        }
    }

    public void onEnterForeground(String tag) {
        AppLogger.log("app_callex", "enterForeground=" + tag);
        if(handler != null) {
            handler.post(tickRunnable);
            paused = false;
        }
        else {
            start();
        }
    }

    public boolean hasTickableOfType(Class<?> type) {
        if(tickables != null && tickables.size() > 0) {
            for (Tickable tickable : tickables) {
                if(type.isInstance(tickable)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void removeTickable(Tickable tickable) {
        // While running, removal waits for the next tick; when paused the list changes at once.
        if(isPaused()) {
            tickables.remove(tickable);
        }
        else {
            pendingChanges.add(tickable);
        }
    }

    /**
     * Always deferred; it queues every tickable whose tag equals tag ignoring case and skips null
     * tags.
     */
    public void scheduleRemovalByTag(String tag) {
        if(tickables != null && tickables.size() > 0) {
                for (Tickable tickable : tickables) {
                    String sTag = tickable.getTickTag();
                    if(sTag != null && sTag.equalsIgnoreCase(tag)) {
                        pendingChanges.add(tickable);
                    }
                }
        }
    }

    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            if (handler == null) {
                return;
            }
            try {
                // A throwing tick is logged and ends that round early, but the repost below still
                // runs, so the loop keeps going.
                for (Tickable changesTickable : pendingChanges) {
                    tickables.remove(changesTickable);
                }
                pendingChanges.clear();
                for (Tickable tickable : tickables) {
                    tickable.tick();
                }
            }
            catch (Exception ex) {
                DebugLog.logError(ex);
            }
            handler.postDelayed(tickRunnable, 1000);
        }
    };

    public void start() {
        if(handler != null) {
            return;
        }
        handler = new Handler(Looper.getMainLooper());
        tickables = new ArrayList<>();
        pendingChanges = new ArrayList<>();

        handler.post(tickRunnable);
        paused = false;
    }

    public boolean isPaused() {
        return handler == null || paused;
    }

}
