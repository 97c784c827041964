/*
 * Hosts an active call as a foreground service and creates its WebRTC session. onCreate and every
 * onStartCommand register the instance in App.instance.voipService; onDestroy leaves the
 * foreground state and calls App's release. onStartCommand picks a notification in this order: the
 * static cached one, the call model's, one prepared from the pending call bundle, or a newly built
 * one. It then promotes the service to the foreground with a type chosen by Android version,
 * finishes a deferred WebRTC start on a ConferenceCallView, and stops itself if a stop was
 * requested. startWebRtc builds a CallSession from the call model and Core's TURN and STUN
 * settings and hands it to the listener set through setWebRtcListener.
 */
package com.ixnenex.octochat.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.util.Logger2;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.calls.ConferenceCallActivity;
import com.ixnenex.octochat.backend.managers.ETNotificationManager;
import com.ixnenex.octochat.model.CallViewModel;
import com.ixnenex.octochat.views.calls.CallUtils;
import com.ixnenex.octochat.views.callx.ConferenceCallView;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.PendingIntentFlags;

import app.call.CallSession;
import app.call.RpcManager;

import app.config.ThemeHelper;

import app.error.DebugLog;
import app.error.SecurityUtils;

import org.json.JSONArray;

public class VoipService extends Service {

    /**
     * Static, so it outlives a service instance. Once it holds a notification, later starts reuse
     * it instead of building a new one.
     */
    public static Pair<Integer, Notification> lastForegroundNotification;
    /**
     * Set after each start attempt, even when notifications are disabled or startForeground threw.
     */
    public boolean foregroundStarted;
    /**
     * Read only at the end of onStartCommand. When true, the service stops itself right after its
     * foreground attempt.
     */
    public boolean stopRequested;
    /**
     * True only when Android 14 or later started the service from the background with the
     * phone-call type alone. It is reset to false before each foreground attempt.
     */
    public boolean mediaForeground;

    private CallSession webRtcClient;
    private CallUtils.CallReadyListener webRtcListener;

    /**
     * Starts with the voice icon and text and switches both for video. Tapping the notification
     * opens ConferenceCallActivity as ongoing, with the pending call bundle and this notification
     * id.
     */
    private Notification buildOngoingNotification(int incomingNtfId, boolean isVideo, Intent starterIntent) {

        int themedIcon = ThemeHelper.getThemedIcon("voice_call");
        String incomingText = ThemeHelper.getString("incoming_voice_call");

        if(isVideo){
            themedIcon = ThemeHelper.getThemedIcon("video_call");
            incomingText = ThemeHelper.getString("incoming_video_call");
        }

        Intent startIntent = new Intent(App.instance,
                ConferenceCallActivity.class);

        App.instance.applyActiveIconComponent(startIntent, true);

        startIntent.putExtra("isOngoing", true);
        startIntent.putExtra("data", App.instance.getPendingCallBundle());
        startIntent.putExtra("notificationId", incomingNtfId);
        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        PendingIntent openDialogPending = PendingIntent.getActivity(App.instance, 0, startIntent, PendingIntentFlags.getDefaultFlags());

        return new NotificationCompat.Builder(App.instance, "ForegroundServiceChannelID")
                .setSmallIcon(themedIcon)
                .setContentTitle(ThemeHelper.getString("GoChat"))
                .setSubText(ThemeHelper.getString("calling"))
                .setContentText(incomingText)
                .setVibrate(new long[]{0l})
                .setSound(null)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setSilent(true)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setContentIntent(openDialogPending)
                .setColor(ThemeHelper.getColorId("gochat_blue"))
                .build();
    }


    /**
     * Prefers the notification ETNotificationManager prepares from the pending call bundle, and
     * the bundle's isVideo, when present, overrides the video argument. For example, a bundle with
     * isVideo true whose prepared notification is null gets a newly built video notification, even
     * if the caller passed false.
     */
    private Pair<Integer, Notification> getForegroundNotification(boolean video, Intent starterIntent){
        Bundle cachedBundle = App.instance.getPendingCallBundle();
        Pair<Integer, Notification> incomingCallFont = null;
        if(cachedBundle != null){
            incomingCallFont = ETNotificationManager.INSTANCE.prepareOngoingNotification(cachedBundle);
            if(cachedBundle.containsKey("isVideo")){
                video = cachedBundle.getBoolean("isVideo");
            }
        }

        if((incomingCallFont == null) || (incomingCallFont.second == null)){
            String startedCallId = RpcManager.getInstance().callId;
            // Fallback id used when RpcManager has no call id; otherwise the id generator maps the
            // call id to an incoming-call id.
            int notifyId = 99999;
            if(startedCallId != null && !startedCallId.isEmpty()) {
                notifyId = ETNotificationManager.NotificationIdGenerator.INSTANCE.
                        getIdForKey(startedCallId, ETNotificationManager.NotificationIdGenerator.TYPE_INCOMING, false);
            }

            // Stored so that ETNotificationManager's call notification id matches the one shown
            // here.
            ETNotificationManager.INSTANCE.mCallNotificationId = notifyId;
            incomingCallFont = new Pair<>(notifyId, buildOngoingNotification(notifyId, video, starterIntent));
        }

        return incomingCallFont;
    }

    /**
     * Returns without creating a session when there is no call model or its signalingClient is
     * already set. Any exception during creation or setup is logged, and the listener is then not
     * told.
     */
    public void startWebRtc(String myStreamId) {
        CallViewModel call = App.instance.callViewModel;
        if(call == null){
            Logger2.error("voip_service", "non null required var alert!!");
            return;
        }

        Core core = Core.INSTANCE;

        String remoteServer = core.getCoturnUrl();
        JSONArray iceUrls = core.getTurnListUrl();
        JSONArray stunUrls = core.getStunListUrl();

        if(call.signalingClient != null){
            Logger2.debug("vns_webrtc", "webRTCInstance is not null!");
            return;
        }
        try {
            webRtcClient = new CallSession(call.callListener, App.instance.getApplicationContext(),
                    call.eglBase, call.turnUsername, call.turnPassword,
                    remoteServer, iceUrls, stunUrls,
                    myStreamId, call.isVideo
            );
            Logger2.debug("conf_vns", "mWebRTCClient initialized!!!");

            webRtcClient.setMicEnabled(call.defaultMicOn);
            webRtcClient.setLocalJid(SecurityUtils.encryptWithDefaultIv(AppPreferences.instance.getJid(), ApiUrls.getAuthToken()));
            webRtcClient.setCallListener(call.callSession);
            // Only a listener set before this call is notified. One set later must fetch the
            // session through getWebRtcClient.
            if(webRtcListener != null){
                webRtcListener.onCallReady(webRtcClient);
            }

        }catch (Exception e){
            DebugLog.logError(e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        App.instance.voipService = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger2.debug("fg_vns", "onDestroy");
        stopForeground(true);
        App.instance.releaseVoipService();
    }

    @SuppressLint("WrongConstant")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Logger2.debug("fg_vns", "onStartCommand");

        App.instance.voipService = this;

        // Builds a notification only when none is cached: first the call model's, then a new one;
        // call.isVideo is passed as the video flag here.
        if(lastForegroundNotification == null || lastForegroundNotification.second == null) {
            if(App.instance.callViewModel != null){
                lastForegroundNotification = App.instance.callViewModel.callNotification;
                if((lastForegroundNotification == null) || (lastForegroundNotification.second == null)){
                    lastForegroundNotification = getForegroundNotification(App.instance.callViewModel.isVideo, intent);
                }
            }else{
                lastForegroundNotification = getForegroundNotification(false, intent);
            }
        }

        Logger2.debug("voip_service", "onStartCommand 6 startForeground");
        // With notifications disabled, startForeground is skipped entirely and only an analytics
        // event is logged.
        if(!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            App.instance.logAnalyticsEvent("notification_disabled");
        } else {
            try {
                App.instance.logAnalyticsEvent("before_fg");
                mediaForeground = false;
                // For example, API 34 in the background uses the phone-call type alone. API 34 in
                // the foreground and API 31 to 33 add the microphone type, and older versions pass
                // no type.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && App.instance.isAppInBackground()) {
                    startForeground(lastForegroundNotification.first, lastForegroundNotification.second, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
                    mediaForeground = true;
                } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                    startForeground(lastForegroundNotification.first, lastForegroundNotification.second, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
                } else {
                    startForeground(lastForegroundNotification.first, lastForegroundNotification.second);
                }
                App.instance.logAnalyticsEvent("after_fg");
            } catch(Exception ex) {
                // Any failure to enter the foreground is logged and the start continues.
                DebugLog.logError(ex);
            }
        }

        foregroundStarted = true;
        CallViewModel call = App.instance.callViewModel;
        // A deferred WebRTC start resumes only when the call's listener is a ConferenceCallView,
        // using the model's TURN credentials.
        if (call != null && call.pendingWebRtcInit && call.callListener instanceof ConferenceCallView) {
            ((ConferenceCallView) call.callListener).startWebRtcEngineConfirmed(call.turnUsername, call.turnPassword);
        }
        Logger2.debug("voip_service", "onStartCommand 7 return START_NOT_STICKY");

        if(stopRequested) {
            Logger2.debug("voip_service", "Stopping self!");
            stopSelf();
        }

        return START_NOT_STICKY;
    }

    public class LocalBinder extends Binder {
        public VoipService getService() {
            return VoipService.this;
        }
    }

    public CallSession getWebRtcClient(){
        return webRtcClient;
    }
    /**
     * A session with the microphone muted counts as inactive, as does having no session.
     */
    public boolean isWebRtcActive(){
        return (webRtcClient != null && webRtcClient.isMicEnabled());
    }
    public void setWebRtcListener(CallUtils.CallReadyListener cRListener){
        webRtcListener = cRListener;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder, which gives the caller this service instance.
        return new LocalBinder();
    }
}
