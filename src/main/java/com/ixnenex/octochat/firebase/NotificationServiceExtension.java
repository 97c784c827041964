package com.ixnenex.octochat.firebase;

import android.content.Context;

import app.call2.NotificationReceptionManager;
import app.util.AppLogger;

import com.onesignal.OneSignal;
import com.onesignal.n1_2;
import com.onesignal.w1_2;

public class NotificationServiceExtension implements OneSignal.e0_2 {
    @Override
    public void remoteNotificationReceived(Context context, w1_2 event) {

        AppLogger.debug("app_vns", "remoteNotificationReceived");
        if (event != null) {
            // Null checks guard both the event and its notification before anything is read.
            n1_2 notification = event.c();
            if (notification != null) {
                notification.f();
                String notificationID = notification.h();
                notification.d();
                AppLogger.debug("app_vns", "notificationID=" + notificationID);
                // The ID is reported as received with false for the second argument.
                NotificationReceptionManager.getInstance().reportReceived(notification.h(), false);
            }
            // The event is completed with null whether or not a notification was present.
            event.b(null);
        }
    }
}
