/*
 * Handles OneSignal remote notifications as they arrive. It logs the notification id and reports
 * the arrival to NotificationReceptionManager, passing false as the second argument.
 */
package com.ixnenex.octochat.firebase;

import android.content.Context;

import app.call2.NotificationReceptionManager;
import app.util.AppLogger;

import com.onesignal.OneSignal;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationReceivedEvent;

public class NotificationServiceExtension implements OneSignal.OSRemoteNotificationReceivedHandler {
    @Override
    public void remoteNotificationReceived(Context context, OSNotificationReceivedEvent event) {

        AppLogger.debug("app_vns", "remoteNotificationReceived");
        if (event != null) {
            OSNotification notification = event.getNotification();
            if (notification != null) {
                notification.getTitle();
                String notificationID = notification.getNotificationId();
                notification.getBody();
                AppLogger.debug("app_vns", "notificationID=" + notificationID);
                NotificationReceptionManager.getInstance().reportReceived(notification.getNotificationId(), false);
            }
            // This runs for every non-null event, even one with no notification, so each event
            // received gets completed. Completing with null tells OneSignal not to display the
            // notification.
            event.complete(null);
        }
    }
}
