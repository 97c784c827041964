/*
 * Keeps the process awake, and in the foreground, while the XMPP client still has queued calls. On
 * create it takes a partial wake lock. If the queue is not empty, it registers a listener and
 * promotes itself to a foreground service; if it is empty, it stops at once. onDestroy releases
 * the lock in both cases. onBind returns null, so clients cannot bind to it and it runs only when
 * started.
 */
package app.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.ixnenex.core.service.client.XMPPClient;
import com.ixnenex.utils.Logger;

public class CallQueueService extends Service {
    private static final String TAG = CallQueueService.class.getName();
    PowerManager.WakeLock wakeLock;

    /**
     * Posts an empty notification on a silent channel so the service can run in the foreground.
     * Below Android O nothing is posted and the service stays a background one.
     */
    public void promoteToForeground() {

        Logger.debug(TAG, "goForeground");
        String CHANNEL_ONE_ID = "octochat";
        String CHANNEL_ONE_NAME = "octochat";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_NONE);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ONE_ID).setContentTitle("").setContentText("");
            Notification notification = builder.build();
            startForeground(1, notification);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // A partial lock keeps the CPU running while the screen may be
        // off. It is released in onDestroy, so every create must pair with a destroy.
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CallQueueService.class.getCanonicalName());
        wakeLock.acquire();

        XMPPClient center = XMPPClient.INSTANCE;
        if(!center.isCallQueueEmpty()) {
            center.setOnCallsDequeuedListener(new CallQueueListener(this));
            promoteToForeground();
        } else {
            // Nothing is queued, so the service ends right away; the onDestroy that stopSelf leads
            // to still releases the wake lock taken above.
            stopSelf();
        }

        Logger.debug(TAG, "service created");
    }

    @Override
    public void onDestroy() {

        Logger.debug(TAG, "service destroyed");
        wakeLock.release();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
