/*
 * Handles the hang-up action of an ongoing-call notification. It ends the call through the open
 * call view if one exists, otherwise through RpcManager with App's call model cleared. It then
 * cancels the call notification, hides the notification bar, stops the call service with its
 * notification and stops itself.
 */
package com.ixnenex.octochat.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import app.util.Logger2;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ETNotificationManager;

import app.call.RpcManager;

/**
 * Hangup intent service
 */

public class HangupIntentService extends Service {
    private static final String logTag = HangupIntentService.class.getSimpleName();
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
        Logger2.error(logTag, "-->will stop ongoing call service");
        hangupCall();
        App.instance.stopCallServiceWithNotification(true);
        stopSelf();

        return START_NOT_STICKY;
    }

    public void hangupCall() {
        // Both the activity and its callView must be present for the view path; the fallback
        // clears only callViewModel.
        if(App.instance.conferenceCallActivity != null && App.instance.conferenceCallActivity.callView != null){
            App.instance.conferenceCallActivity.callView.hangup();
        }else {
            RpcManager.getInstance().hangUp();
            App.instance.callViewModel = null;
        }

        ETNotificationManager.INSTANCE.cancelCallNotification();

        ChatActionController.getInstance().showNotificationBar(false, true);
    }
}
