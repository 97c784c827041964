/*
 * A started service whose only work is in onTaskRemoved: when the app's task is removed, it stops
 * itself. The other callbacks only log.
 */
package com.ixnenex.octochat.services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import app.util.Logger2;

public class ClosingService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        Logger2.debug("ClosingService", "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID){
        Logger2.debug("ClearFromRecentService", "Service Started");
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger2.debug("ClearFromRecentService", "Service Destroyed");
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Logger2.debug("ClosingService", "onTaskRemoved");
        Logger2.debug("ClosingService", "commitNow");
        // stopSelf is called on AsyncTask's shared background executor rather than on the thread
        // that delivers onTaskRemoved.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                stopSelf();
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
