/*
 * Receives Firebase Cloud Messaging callbacks and forwards them to the FirebaseMessageHandler
 * singleton. Each incoming message's data map and sent time, and each new registration token, go
 * to that handler. Sent-message callbacks are only logged.
 */
package com.ixnenex.core.service;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ixnenex.utils.Logger;

import app.chat.FirebaseMessageHandler;

public class FirebaseMessageService extends FirebaseMessagingService {
    private final static String TAG = FirebaseMessageService.class.getSimpleName();

    @Override
    public void onMessageSent(String s) {
        super.onMessageSent(s);
        Logger.debug("FCM", "onMessageSent!!");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only the data payload and the send time in milliseconds are passed on; any notification
        // part of the message is not forwarded.
        FirebaseMessageHandler.getInstance().onMessageReceived(remoteMessage.getData(), remoteMessage.getSentTime());
    }

    @Override
    public void onNewToken(String token) {
        FirebaseMessageHandler.getInstance().onNewToken(token);
    }
}
