/*
 * Runs once per start from a video-switch notification action. It rejects the video switch for the
 * callerUsername extra, cancels the switch notification and stops itself.
 */
package com.ixnenex.octochat.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import app.util.Logger2;

import com.ixnenex.octochat.backend.managers.ETNotificationManager;

import app.call.RpcManager;

/**
 * Cancel video switch service
 */
public class CancelSwitchCallIntentService extends Service {
    private static final String logTag = CancelSwitchCallIntentService.class.getSimpleName();
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger2.error(logTag, "-->onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String caller = intent.getStringExtra("callerUsername");
        RpcManager.getInstance().rejectVideoSwitch(caller);

        ETNotificationManager.INSTANCE.cancelSwitchNotification();
        stopSelf();
        // Not sticky, so the system does not recreate the service just to deliver a null intent.
        return START_NOT_STICKY;
    }
}
