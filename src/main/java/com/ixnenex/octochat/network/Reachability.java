/*
 * Polls the device's connectivity on a background HandlerThread and reports changes. start() runs
 * a first check on the caller's thread. Each check then reposts checkRunnable after
 * checkIntervalMs, so later checks run on the timer thread's looper. The first check only records
 * a baseline. After that, each flip between connected and disconnected dispatches NETWORK_CHANGE
 * on the main thread and calls the static listener on the checking thread. stop() removes the
 * pending check and drops the thread and handler.
 */
package com.ixnenex.octochat.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;

import app.events2.NotificationHub;
import app.util.StringUtils2;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;

/**
 * Periodically checks the network state on a background thread
 * and notifies when connectivity changes.
 */
public class Reachability {
    public interface ConnectivityListener{ void onConnectivityChanged(boolean connected);}
    /**
     * A single static slot, so setting it replaces any earlier listener; null means no callback.
     */
    public static ConnectivityListener listener;

    public enum NetworkSpeed {POOR, MODERATE, GOOD, EXCELLENT, UNKNOWN}

    private static HandlerThread timerThread;
    private static Handler handler;
    /**
     * Set by stop(). A check that runs while it is set skips the connectivity test and scheduling,
     * then clears it, so no further check is queued.
     */
    private static boolean paused;
    private static int checkIntervalMs = 5000;
    // -1 until the first check has run
    private static int lastState = -1;

    private static synchronized void checkConnectivity() {
        // Returns before rescheduling, as a null ConnectivityManager below also does. Either way
        // polling ends until start() is called again.
        if (App.instance == null) return;

        if (timerThread == null) {
            timerThread = new HandlerThread("timer_thread");
            timerThread.start();
        }
        if(!paused) {
            if(StringUtils2.isDebuggerAttached()){
                NotificationHub.notifyEvent("NOTIFY_DEBUGGER_ENABLED");
            }
            ConnectivityManager connMgr =
                    (ConnectivityManager) App.instance.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connMgr != null) {
                // 0 means disconnected and 1 means connected. For example, lastState 1 with no
                // connected active network gives 0, which counts as a change.
                int state = 0;
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    state = 1;
                }
                if(lastState == -1){
                    lastState = state;
                }else{
                    if(state != lastState){
                        lastState = state;
                        // state is reassigned above, so it is copied into this effectively final
                        // local for the lambda.
                        int connected = state;
                        ChatActionController.getInstance().runOnMainThread(()->{
                            broadcastNetworkChange(connected != 0);
                        });
                        if(listener != null){
                            listener.onConnectivityChanged(state != 0);
                        }
                    }
                }
                if(handler == null){
                    if(timerThread == null){
                        timerThread = new HandlerThread("timer_thread");
                        timerThread.start();
                    }
                    handler = new Handler(timerThread.getLooper());
                }
                // Each check reposts itself, and this is what keeps polling going.
                handler.postDelayed(checkRunnable, checkIntervalMs);
            }
        }
        paused = false;
    }

    public static void start() {
        paused = false;
        checkConnectivity();
    }

    public static synchronized void stop() {
        if(handler != null)
            handler.removeCallbacks(checkRunnable);
        if(timerThread != null){
            // The looper is quit and the reference dropped, so a later check starts a
            // fresh thread.
            timerThread.quit();
            timerThread.interrupt();
            timerThread = null;
        }
        handler = null;
        paused = true;
    }

    static void runCheck() {
        checkConnectivity();

    }

    private static Runnable checkRunnable = new Runnable() {
        public void run() {
            runCheck();
        }
    };

    private static void broadcastNetworkChange(boolean connected) {
        NotificationHub.dispatch("NETWORK_CHANGE", connected);
    }
}
