/*
 * Handles the decline action of an incoming-call notification. It reads callId, socketId and
 * oneSignalNotificationId from the intent and declines the call. It reports the push notification
 * as opened when an id is given, then stops the call service with its notification and stops
 * itself. Declining goes through the open call view when there is one. Otherwise it goes through
 * the call API and RpcManager, and App's call model and in-progress flag are then cleared.
 */
package com.ixnenex.octochat.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import app.util.Logger2;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;

import app.call.RpcManager;

import app.call2.CallApi;
import app.call2.NotificationReceptionManager;

/**
 * Decline intent service
 */

public class DeclineIntentService extends Service {
    private static final String logTag = DeclineIntentService.class.getSimpleName();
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
        Logger2.error(logTag, "-->will stop foreground service");

        String callId = intent.getStringExtra("callId");
        String socketId = intent.getStringExtra("socketId");
        String onesigNotifyId = intent.getStringExtra("oneSignalNotificationId");

        declineCall(callId, socketId);
        if (onesigNotifyId != null && !onesigNotifyId.isEmpty()) {
            NotificationReceptionManager.getInstance().reportOpened(onesigNotifyId);
        }
        App.instance.stopCallServiceWithNotification(true);
        stopSelf();

        return START_NOT_STICKY;
    }


    public void declineCall(String callId, String socketId) {
        if (App.instance.conferenceCallActivity != null && App.instance.conferenceCallActivity.callView != null) {
            App.instance.conferenceCallActivity.callView.declineIncomingCall();
        } else {
            String reason = Core.INSTANCE.getUsername();
            // The API decline is sent only when a socket id is present, with reason "busy" and the
            // username as its first argument. RpcManager's decline and the state reset below
            // happen either way.
            if (socketId != null && !socketId.isEmpty()) {
                new CallApi().decline(reason, callId, "busy", null);
            }

            RpcManager.getInstance().declineCall(false);
            App.instance.callViewModel = null;
            App.instance.callInProgress = false;
        }
    }
}
