/*
 * Coordinates the client side of an active call: it turns the pending call bundle's state and
 * duration into status text for the in-app view and the ongoing notification, routes audio between
 * speaker, Bluetooth SCO and wired headsets, and sends hold and resume signals to the other
 * participants through the CallSession. Most methods read shared state from
 * App.instance.callViewModel and App.instance.getPendingCallBundle(), return early when either is
 * null, and write changes back to both. Remote signalling callbacks such as onCallStatusChanged,
 * onRemoteEnd and onRemoteHangup move onto the main thread through ChatActionController before
 * they touch the call. onCallTick drives the periodic path: it advances the duration and, unless a
 * conference activity is ready, calls restoreAudioRoute, which reconciles hold state, refreshes
 * the status text and picks the audio route again.
 */
package com.ixnenex.octochat.views.calls;

import android.app.Notification;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import app.call.CallSession;
import app.call.RpcManager;
import app.call2.CallApi;
import app.callback.CompletionCallback;
import app.error.DebugLog;
import app.error.SecurityUtils;
import app.util.CommonUtils;
import app.util.Logger2;

import analytics.EventTracker;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.calls.ConferenceCallActivity;
import com.ixnenex.octochat.backend.managers.AudioRouter;
import com.ixnenex.octochat.backend.managers.ETNotificationManager;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.model.CallViewModel;
import com.ixnenex.octochat.views.callx.ConferenceCallView;

import com.ixnenex.utils.ApiUrls;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.VideoTrack;

import app.config.ThemeHelper;

import app.json.JsonUtils;

/**
 * A process-wide singleton: its own state is the few fields below, and everything else it uses
 * lives on App.instance.
 */
public class CallUtils {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static CallUtils instance;
    /**
     * Written only by setSwitchToVideoParent and read only by getSwitchToVideoParent; it stays
     * null until the setter runs.
     */
    private SWITCH_TO_VIDEO_PARENT switchToVideoParent;
    /**
     * Holds the duration that updateCallState copies from the view model, or from the bundle when
     * there is none; it is reset to 0 when CONNECTED is promoted to ON_GOING.
     */
    private int callDuration;
    /**
     * Cleared every time setBluetoothAudio(false) runs.
     */
    private boolean bluetoothPending;

    public enum UserPreferredAudio {
        AUTOMATIC, BLUETOOTH_ON, BLUETOOTH_OFF, SPEAKER_ON, SPEAKER_OFF
    }

    /**
     * Tells which screen a switch to video belongs to, as stored through setSwitchToVideoParent.
     */
    public enum SWITCH_TO_VIDEO_PARENT {
        MAIN, CONF, NONE
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static CallUtils getInstance() {
        if (instance == null) {
            instance = new CallUtils();
        }
        return instance;
    }

    /**
     * Runs on the main thread through refreshCallState. It maps the bundle's stored state ordinal
     * to localized status text, sends that text to ChatActionController.navigateTo and to the
     * ongoing notification, then writes the duration back to both the bundle and the view model so
     * the next refresh starts from it.
     */
    private void updateCallState(final Bundle bundle, boolean syncAudio) {
        String textStatus = "";
        // The view model's duration takes priority; the bundle's callDuration is used only when no
        // view model exists.
        CallViewModel viewModel = App.instance.callViewModel;
        if (viewModel != null) {
            callDuration = viewModel.duration;
        } else {
            callDuration = bundle.getInt("callDuration");
        }
        int stateIndex = bundle.getInt("state");
        boolean onHold = false;
        if (viewModel != null) {

            // Reconnecting is treated the same as hold: both force the "onhold" label below, which
            // overrides the text of any state.
            if (viewModel.onHold || viewModel.reconnecting) {
                onHold = true;
            }
        }

        // seconds always comes from the bundle, even when callDuration came from the view model,
        // and the ON_GOING text is formatted from it. For example, a bundle value of 65 is passed
        // to CommonUtils.formatDuration(65).
        int seconds = bundle.getInt("callDuration");
        // The stored int is an ordinal of CallViewModel.State, so a value outside the range of
        // values() throws ArrayIndexOutOfBoundsException here.
        CallViewModel.State state = CallViewModel.State.values()[stateIndex];

        // Nothing is updated unless the bundle's isDestroyed flag is true; Bundle.getBoolean
        // returns false for a missing key, so a bundle without this key leaves the UI and the
        // notification unchanged.
        boolean valid = bundle.getBoolean("isDestroyed");
        if (valid) {

            // Any state not listed here, such as PENDING, leaves textStatus empty unless the hold
            // override below applies.
            switch (state) {
                case CALLING:
                    textStatus = ThemeHelper.getString("calling");
                    break;
                case INCOMING:
                    textStatus = ThemeHelper.getString("incoming");
                    break;
                case CONNECTING:
                    textStatus = ThemeHelper.getString("connecting");
                    break;
                case RINGING:
                    textStatus = ThemeHelper.getString("ringing");
                    break;
                case RECONNECTING:
                    textStatus = ThemeHelper.getString("reconnecting");
                    break;
                case CONNECTED:
                    textStatus = ThemeHelper.getString("connected");
                    // CONNECTED is shown once and then promoted at once: the bundle is rewritten
                    // to ON_GOING and the duration restarts at 0, so the next refresh shows
                    // elapsed time instead of "connected".
                    state = CallViewModel.State.ON_GOING;
                    stateIndex = state.ordinal();
                    callDuration = 0;
                    bundle.putInt("state", stateIndex);
                    break;
                case ON_GOING:
                    textStatus = CommonUtils.formatDuration(seconds);
                    break;
            }
            if (onHold) {
                textStatus = ThemeHelper.getString("onhold");
            }

            // The in-app view and the notification receive exactly the same string.
            ChatActionController.getInstance().navigateTo(textStatus);

            //sync the notification here
            ETNotificationManager.INSTANCE.updateOngoingNotification(state, textStatus);

            // Writing the duration back keeps the bundle and the view model in step; after a
            // CONNECTED promotion both hold 0.
            bundle.putInt("callDuration", callDuration);
            viewModel = App.instance.callViewModel;
            if (viewModel != null) {
                viewModel.duration = callDuration;
            }
        }
    }

    /**
     * Only recolours the mute icon and logs an analytics event; it does not touch the microphone.
     * enabled=true paints the icon white and logs an UNMUTE event, false paints it gray and logs
     * MUTE. The event uses the VIDEO prefix when the pending bundle's isVideo flag is set and the
     * AUDIO prefix otherwise, including when there is no bundle; sessionId is empty when there is
     * no view model.
     */
    protected void updateMuteState(boolean enabled, IconButton mute) {
        if (mute == null) {
            return;
        }
        String sessionId = "";
        Bundle bundle = App.instance.getPendingCallBundle();
        CallViewModel viewModel = App.instance.callViewModel;
        if (viewModel != null) {
            sessionId = viewModel.sessionId;
        }
        boolean isVideoCall = (bundle != null && bundle.getBoolean("isVideo"));
        if (enabled) {
            mute.getIcon().setColorFilter(Color.WHITE);
            if (isVideoCall) {
                EventTracker.getInstance().trackEventWithValue("VIDEO_CALL_UNMUTE", sessionId, null);

            } else {
                EventTracker.getInstance().trackEventWithValue("AUDIO_CALL_UNMUTE", sessionId, null);
            }
        } else {
            mute.getIcon().setColorFilter(Color.GRAY);
            if (isVideoCall) {
                EventTracker.getInstance().trackEventWithValue("VIDEO_CALL_MUTE", sessionId, null);

            } else {
                EventTracker.getInstance().trackEventWithValue("AUDIO_CALL_MUTE", sessionId, null);
            }
        }
    }

    /**
     * Acts only when the call notification id is not already visible; otherwise it logs and
     * returns. Incoming calls go through showIncomingCall with the bundle, and outgoing calls
     * build an ongoing notification from RpcManager's currentInvitation JSON. When the
     * notification is prepared, the listener runs.
     */
    public void showCallNotification(Bundle bundle, boolean isIncoming, boolean startVoip) {
        ETNotificationManager manager = ETNotificationManager.INSTANCE;
        if (!manager.isNotificationVisible(manager.mCallNotificationId)) {
            JSONObject data = RpcManager.getInstance().currentInvitation;
            ETNotificationManager.CallNotificationListener listener =
                    new ETNotificationManager.CallNotificationListener() {
                        @Override
                        public void onCallNotificationReady(Pair<Integer, Notification> pair) {
                            Logger2.debug("fg_call", "showIncoming: onPrepared!");
                            if (pair == null) {
                                Logger2.debug("vns_call", "pair null!!!");
                            }
                            // With startVoip, the id and notification pair is kept on the view
                            // model only when both are non-null, but the VoIP service is started
                            // even when the pair is null.
                            if (startVoip) {
                                CallViewModel viewModel = App.instance.callViewModel;
                                if (pair != null && viewModel != null) {
                                    viewModel.callNotification = pair;
                                }
                                App.instance.startVoipServiceDefault();
                            }

                        }
                    };

            if (isIncoming) {
                Logger2.error("fg_vns", "-->will show incoming call!");
                manager.showIncomingCall(bundle, listener);
            } else {
                manager.addOngoingCallNotification(data, listener, false);
            }

        } else {
            Logger2.error("fg_vns", "-->cannot start service!");
        }
    }

    /**
     * Only mode 0 does anything; any other value returns without calling the callback.
     */
    public void confirmSwitch(int mode, CompletionCallback callback) {
        if (mode == 0) {
            if (callback != null) {
                callback.onSuccess();
            }

            // The callback has already reported success before this check, so a non-zero result
            // closes the conference after the caller has seen success.
            RpcManager.getInstance().verifyCallExists(new CallApi.ResultCallback() {
                @Override
                public void onResult(int code) {
                    if (code != 0) {
                        closeConference();
                    }
                }
            });
        }
    }


    /**
     * Reconciles the view model with App.getCallState(). A value of 2 records that value and puts
     * the call on hold unless it is already held. A value of 0 following a different stored value
     * records 0 and, if the call was held, resumes it. Every other combination, including 0 after
     * 0, changes nothing, so repeated ticks have no further effect.
     */
    public void resumeCall(IconButton button) {
        CallViewModel viewModel = App.instance.callViewModel;
        if (viewModel == null) {
            return;
        }
        final int state = App.instance.getCallState();
        CallSession callSession = viewModel.signalingClient;
        int lastState = viewModel.callStatus;
        // screenSharing is just a copy of the hold flag here.
        boolean screenSharing = viewModel.onHold;

        if (state == 2) {
            viewModel.callStatus = state;
            if (!screenSharing) {
                holdCall(button);
            }

        } else if (state == 0
                && lastState != 0) {
            //call resumed after external event.
            viewModel.callStatus = state;
            if (screenSharing) {
                viewModel.onHold = false;
                if (callSession != null) {
                    callSession.resumeCall();
                    sendResumeSignals();
                    // Video returns to the user's videoEnabled choice, not simply on, undoing the
                    // forced off in holdCall.
                    callSession.setVideoEnabled(viewModel.videoEnabled);
                    updateMuteState(callSession.isMicEnabled(), button);
                    if (button != null) {
                        // Re-enables the button that holdCall disabled.
                        button.setEnabledAnimated(true);
                    }
                }
            }
        }
    }

    /**
     * Removes a peer from the session by socketId, but only when the session already knows that
     * id.
     */
    public void disconnectPeer(JSONObject data) {
        if (App.instance == null) {
            return;
        }
        CallViewModel viewModel = App.instance.callViewModel;
        if (viewModel == null) {
            return;
        }
        CallSession callSession = viewModel.signalingClient;
        if (callSession == null) {
            return;
        }
        // org.json's optString returns an empty string for a missing key, and that string is then
        // looked up like any other id.
        String leftSocket = data.optString("socketId");
        if (callSession.hasSocketId(leftSocket)) {
            callSession.removePeer(leftSocket);

        }
    }

    /**
     * Any delayed SCO start that is still pending is cancelled first, so quick toggles leave at
     * most one scheduled start. Enabling only schedules startBluetoothSco on the main looper, and
     * only when SCO is not already active. Disabling stops SCO if it is active and clears the
     * pending flags. Exceptions from the router are logged and not rethrown.
     */
    public void setBluetoothAudio(boolean enabled) {
        AudioRouter audio = AudioRouter.getInstance();

        if (bluetoothHandler != null) {
            bluetoothHandler.removeCallbacks(bluetoothRunnable);
            bluetoothHandler = null;
        }
        try {
            boolean bluetoothOn = audio.isBluetoothScoActive();
            if (enabled) {

                if (!bluetoothOn) {
                    bluetoothHandler = new Handler(Looper.getMainLooper());
                    // The SCO start runs 200 ms later; a setBluetoothAudio call within those 200
                    // ms removes it before it runs.
                    bluetoothHandler.postDelayed(bluetoothRunnable, 200);

                }
            } else {
                if (bluetoothOn) {
                    audio.stopBluetoothAudio();
                }
                // These flags are cleared even when SCO was not active.
                bluetoothPending = false;

                CallViewModel viewModel = App.instance.callViewModel;
                if (viewModel != null) {
                    viewModel.didSetBluetooth = false;
                }
                Logger2.debug("CallUtils", "-->isBluetoothOn= " + bluetoothOn);
            }
        } catch (Exception e) {
            DebugLog.logError(e);
        }
    }

    /**
     * Needs the audio service, the view model and the pending bundle; if any of them is missing
     * nothing changes, not even viewModel.speakerEnabled. The stored flag, the system
     * speakerphone, the icon colour and an analytics event are updated together, and Bluetooth is
     * then decided again.
     */
    public void setSpeakerMode(boolean value, IconButton speaker) {
        Logger2.debug("CallUtils", "-->enableSpeakerMode, value=" + value);
        AudioManager audioManager = (AudioManager) App.instance.getSystemService(Context.AUDIO_SERVICE);
        App app = App.instance;
        CallViewModel viewModel = app.callViewModel;

        Bundle bundle = app.getPendingCallBundle();
        if (audioManager == null || viewModel == null || bundle == null) {
            return;
        }
        viewModel.speakerEnabled = value;
        // The mode is set on every call, before the speakerphone is switched.
        boolean isVideoCall = bundle.getBoolean("isVideo");
        // raw audio mode: 3 (in communication)
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(value);
        Logger2.debug("CallUtils", "-->isBluetoothOn= " + audioManager.isBluetoothScoOn());
        if (value) {
            if (speaker != null) {
                speaker.getIcon().setColorFilter(Color.WHITE);
            }
            if (isVideoCall) {
                EventTracker.getInstance().trackEventWithValue("VIDEO_CALL_ENABLE_SPEAKER", viewModel.sessionId, null);
            } else {
                EventTracker.getInstance().trackEventWithValue("AUDIO_CALL_ENABLE_SPEAKER", viewModel.sessionId, null);
            }
        } else {
            if (speaker != null) {
                speaker.getIcon().setColorFilter(Color.GRAY);
            }
            if (isVideoCall) {
                EventTracker.getInstance().trackEventWithValue("VIDEO_CALL_DISABLE_SPEAKER", viewModel.sessionId, null);
            } else {
                EventTracker.getInstance().trackEventWithValue("AUDIO_CALL_DISABLE_SPEAKER", viewModel.sessionId, null);
            }
        }
        // For an incoming call, Bluetooth is requested when the call is video or the speaker is
        // now off; otherwise setBluetoothAudio(false) stops it. For example, an incoming audio
        // call with value=true gives true && (false || false), which is false, so SCO stops while
        // the speaker plays.
        setBluetoothAudio(viewModel.incoming && (isVideoCall || !value));

    }

    /**
     * Sets onHold, tells the session to hold, signals each other participant, turns local video
     * off and disables the button; resumeCall undoes these steps. Returns without changes when
     * there is no view model or no session.
     */
    public void holdCall(IconButton button) {
        CallViewModel viewModel = App.instance.callViewModel;
        if (viewModel == null) {
            return;
        }
        CallSession callSession = viewModel.signalingClient;
        if (callSession == null) {
            return;
        }

        viewModel.onHold = true;
        callSession.holdCall();
        sendHoldSignals();
        callSession.setVideoEnabled(false);
        updateMuteState(callSession.isMicEnabled(), button);
        if (button != null) {
            button.setEnabledAnimated(false);
        }
    }


    /**
     * Posted by setBluetoothAudio(true) and removed by any later setBluetoothAudio call; it hands
     * this class's tag string to AudioRouter.startBluetoothSco.
     */
    private final Runnable bluetoothRunnable = new Runnable() {
        @Override
        public void run() {
            AudioRouter.getInstance().startBluetoothSco("CallUtils:enableBluetoothAudio");
        }
    };

    /**
     * Non-null from the moment a delayed SCO start is scheduled until it is cancelled. It is not
     * reset after the runnable runs, so the next call just removes a callback that has already
     * run.
     */
    private Handler bluetoothHandler = null;

    /**
     * A remote track counts as proof of connection: if the bundle is still in a pre-connection
     * state, it is moved to CONNECTED, so the next updateCallState shows "connected" and then
     * promotes it to ON_GOING.
     */
    public void onRemoteVideoTrack(VideoTrack remoteTrack, String socketId) {
        Bundle b = App.instance.getPendingCallBundle();
        if (b == null) {
            return;
        }
        int stateIndex = b.getInt("state");
        CallViewModel.State state = CallViewModel.State.values()[stateIndex];
        CallViewModel viewModel = App.instance.callViewModel;
        if (viewModel != null) {
            // The view model gets the state as it was read, before the promotion below, so it can
            // still say RINGING while the bundle already says CONNECTED.
            viewModel.state = state;
        }
        // Any state not in this list, such as ON_GOING, is left as it is.
        if (state == CallViewModel.State.INCOMING
                || state == CallViewModel.State.CALLING
                || state == CallViewModel.State.CONNECTING
                || state == CallViewModel.State.RINGING
                || state == CallViewModel.State.PENDING) {
            stateIndex = CallViewModel.State.CONNECTED.ordinal();
            b.putInt("state", stateIndex);
        }
    }

    /**
     * Called on every tick when no conference activity is ready. It first reconciles hold state
     * and queues a status refresh, then counts down reconnectAttempts, then picks the audio route
     * again.
     */
    public void restoreAudioRoute() {
        resumeCall(null);
        refreshCallState(true);

        boolean ended = false;
        App app = App.instance;
        CallViewModel viewModel = app.callViewModel;

        if (viewModel != null) {
            // ended takes the view model's isVideo flag, or the bundle's isVideo when there is no
            // view model, and it steers the route choice below.
            ended = viewModel.isVideo;
            int callType = viewModel.reconnectAttempts;
            // Only the local copy is decremented, so only a stored value of 1 reaches 0 and calls
            // confirmSwitch(0). That call's onSuccess runs right away and sets -1, which keeps
            // this branch off afterwards. A value of 0, a negative value, or 2 and above does
            // nothing here.
            if (callType > 0 && --callType == 0) {
                getInstance().confirmSwitch(callType, new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                        viewModel.reconnectAttempts = -1;
                    }

                    @Override
                    public void onError(int errorCode) {

                    }
                });
            }
        } else {
            Bundle bundle = app.getPendingCallBundle();
            if (bundle != null) {
                ended = bundle.getBoolean("isVideo");
            }
        }

        final AudioRouter audio = AudioRouter.getInstance();
        if (viewModel != null) {
            // Bluetooth is chosen only when the user enabled it, no wired headset is plugged in,
            // SCO is not already running, and either isVideo is set or the speaker is off.
            if (viewModel.bluetoothEnabled
                    && !audio.wiredHeadsetConnected
                    && !audio.isBluetoothScoActive()
                    && (ended || !viewModel.speakerEnabled)) {
                setBluetoothAudio(true);

            } else if (!(audio.isAnyHeadsetConnected() || !ended || viewModel.speakerEnabled)) {
                setSpeakerMode(true, null);
            }
        }
    }

    /**
     * Sets both the bundle and the view model to RINGING; the round trip through values() gives
     * RINGING itself.
     */
    public void onCallRinging(JSONObject data) {
        Logger2.debug("locked_call", "received onCallRinging CallUtils!");
        Bundle b = App.instance.getPendingCallBundle();
        int stateIndex = CallViewModel.State.RINGING.ordinal();
        CallViewModel.State state = CallViewModel.State.values()[stateIndex];
        if (b != null) {
            b.putInt("state", stateIndex);
        }
        CallViewModel viewModel = App.instance.callViewModel;
        if (viewModel != null) {
            viewModel.state = state;
        }
    }

    /**
     * In the foreground, the end is acted on only for a video call that has a view model; in the
     * background, the call is always ended. The work is posted to the main thread.
     */
    public void onRemoteEnd(final JSONObject data) {
        if (!App.instance.isAppInBackground()) {
            CallViewModel viewModel = App.instance.callViewModel;
            if (viewModel == null || !viewModel.videoCall) {
                return;
            }
        }
        ChatActionController.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                endCall(data);
            }
        });
    }

    /**
     * Uses the same foreground and background gate as onRemoteEnd, with an added guard for a null
     * App.
     */
    public void onRemoteHangup(final JSONObject data) {

        App app = App.instance;
        if (app == null) {
            return;
        }
        if (!app.isAppInBackground()) {
            CallViewModel viewModel = App.instance.callViewModel;
            if (viewModel == null || !viewModel.videoCall) {
                return;
            }
        }
        ChatActionController.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                App.instance.destroyCurrentCall();
            }
        });
    }

    /**
     * Destroys the current call whatever reason data carries; data must be non-null because
     * optString is called on it.
     */
    private static void endCall(final JSONObject data) {
        String hangupReason = data.optString("reason");
        hangupReason.isEmpty();
        App.instance.destroyCurrentCall();
    }

    /**
     * Null data is logged and dropped. After that comes the same foreground and background gate as
     * onRemoteEnd, and then the payload is handled on the main thread.
     */
    public void onCallStatusChanged(final JSONObject data) {
        if (data == null) {
            Logger2.debug("locked_call", "CallUtils: signalling data is null!!");
            return;
        }
        if (!App.instance.isAppInBackground()) {
            CallViewModel viewModel = App.instance.callViewModel;
            if (viewModel == null || !viewModel.videoCall) {
                return;
            }
        }
        ChatActionController.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                int state = data.optInt("status");
                boolean ended = data.optBoolean("ended");
                String busyUsername = data.optString("busyUsername");
                String reason = data.optString("reason");
                if (busyUsername != null && busyUsername.length() > 0) {
                    reason.isEmpty();
                }

                // ended=true destroys the call and skips all further handling.
                if (ended) {
                    App.instance.destroyCurrentCall();
                    return;
                }
                JSONArray participants = data.optJSONArray("participants");
                // A participants array with two or more entries stops both the ringtone and the
                // caller tone.
                if (participants != null && participants.length() > 1) {
                    ETNotificationManager manager = ETNotificationManager.INSTANCE;
                    manager.stopCallRingtone();
                    manager.stopCallerTone(App.instance);
                }
                JSONObject clientJoined = data.optJSONObject("clientJoined");
                JSONObject clientLeft = data.optJSONObject("clientLeft");
                // Only status 3 changes call state: the whole payload is kept as lastSignalling,
                // and the peer named in clientLeft is removed through disconnectPeer.
                if (state == 3) {
                    CallViewModel viewModel = App.instance.callViewModel;
                    if (viewModel != null) {
                        viewModel.lastSignalling = data;
                    }
                    if (clientLeft != null) {
                        disconnectPeer(clientLeft);

                    }
                }

            }
        });
    }

    /**
     * Adds one to the duration on each call, but only for video calls in CONNECTED or ON_GOING;
     * for audio calls the duration is not advanced here.
     */
    public void onCallTick() {
        CallViewModel viewModel = App.instance.callViewModel;
        if (viewModel != null && viewModel.videoCall
                && (viewModel.state == CallViewModel.State.CONNECTED
                || viewModel.state == CallViewModel.State.ON_GOING)) {
            viewModel.duration++;
        }
        ConferenceCallActivity conferenceCallActivity = App.instance.conferenceCallActivity;
        // Audio routing is restored on every tick unless a conference activity exists and reports
        // that it is ready.
        boolean notInConference = conferenceCallActivity == null || !conferenceCallActivity.isActivityReady;
        if (notInConference) {
            restoreAudioRoute();
        }
    }

    /**
     * Priority goes wired headset, then Bluetooth, then loudspeaker. With a wired headset,
     * Bluetooth is turned off and the speaker is off; with only Bluetooth, Bluetooth is turned on
     * and the speaker is off. In both cases the current speakerEnabled value is saved as
     * userSpeakerValue so it can be restored once no headset is connected.
     */
    public void syncSpeakerState() {
        AudioRouter audioRouter = AudioRouter.getInstance();
        CallViewModel viewModel = App.instance.callViewModel;
        final boolean wiredConnected = audioRouter.wiredHeadsetConnected,
                bluetoothConnected = audioRouter.bluetoothHeadsetConnected;
        if (wiredConnected) {
            if (viewModel != null) {
                viewModel.userSpeakerValue = viewModel.speakerEnabled;
            }
            if (bluetoothConnected) {
                audioRouter.setBluetoothAudioEnabled(false);

            }
            audioRouter.setSpeakerMode(false);
        } else if (bluetoothConnected) {
            if (viewModel != null) {
                viewModel.userSpeakerValue = viewModel.speakerEnabled;
            }
            audioRouter.setBluetoothAudioEnabled(true);
            audioRouter.setSpeakerMode(false);
        } else {
            audioRouter.setBluetoothAudioEnabled(false);
            if (viewModel != null && viewModel.isVideo) {
                audioRouter.setSpeakerMode(true);
            } else {
                // With no headset, video calls always use the speaker, and audio calls return to
                // the saved userSpeakerValue, or to off when there is no view model.
                audioRouter.setSpeakerMode(viewModel != null && viewModel.userSpeakerValue);
            }
        }


    }

    /**
     * Takes the pending bundle now and posts updateCallState to the main thread; with no bundle
     * nothing is refreshed.
     */
    public void refreshCallState(boolean syncAudio) {

        final Bundle b = App.instance.getPendingCallBundle();
        if (b == null) {
            return;
        }

        // The bundle is changed inside updateCallState, so those writes happen on the main thread.
        ChatActionController.getInstance().runOnMainThread(() -> updateCallState(b, syncAudio));

    }

    /**
     * Sends a "hold" signal to every participant except the local user. Each payload carries the
     * call type and the local JID, passed through SecurityUtils.encryptWithDefaultIv with the auth
     * token. Before each send, the peer's socketId is registered with the session together with
     * its processed JID, and the session's audioOnly flag and own socketId are refreshed.
     */
    protected void sendHoldSignals() {
        CallViewModel viewModel = App.instance.callViewModel;
        if (viewModel == null || viewModel.signalingClient == null || viewModel.participants == null) {
            return;
        }
        String myUsername = Core.INSTANCE.getUsername();
        JSONArray participants = viewModel.participants;
        boolean isVideoCall = false;
        Bundle bundle = App.instance.getPendingCallBundle();

        if (bundle != null) {
            isVideoCall = bundle.getBoolean("isVideo");
        }

        CallSession callSession = viewModel.signalingClient;
        for (int i = 0; i < participants.length(); i++) {
            String username, socketId;
            JSONObject participant = participants.optJSONObject(i);
            username = participant.optString("username");
            // The username match ignores case, so the local user is skipped whatever its casing in
            // the participant list.
            if (username.equalsIgnoreCase(myUsername)) {
                continue;
            }

            JSONObject data;

            data = new JSONObject();
            JsonUtils.putString(data, "type", (isVideoCall) ? "video" : "audio");
            String localJid = Core.INSTANCE.getJID();
            // A new payload object is built for each participant, so every sendSignal call gets
            // its own JSONObject.
            JsonUtils.putString(data, "INIT_JID", SecurityUtils.encryptWithDefaultIv(localJid, ApiUrls.getAuthToken()));

            socketId = participant.optString("socketId");
            if (socketId != null) {
                String peerJid = Core.INSTANCE.usernameToJid(username);
                callSession.audioOnly = !isVideoCall;
                callSession.socketId = RpcManager.getInstance().getSocketId();
                peerJid = SecurityUtils.encryptWithDefaultIv(peerJid, ApiUrls.getAuthToken());
                callSession.addSocketId(socketId, peerJid);
                callSession.sendSignal(socketId, "hold", data);
            }
        }
    }

    public void forwardSignal(JSONObject data) {
        App app = App.instance;
        if (app != null) {
            CallViewModel viewModel = app.callViewModel;
            if (viewModel != null) {
                CallSession callSession = viewModel.signalingClient;
                if (callSession != null) {
                    callSession.forwardToSignalling(data);
                }
            }
        }
    }

    /**
     * Mirrors sendHoldSignals but sends "resume"; both build the same payload and register peers
     * the same way, so a change to one should be made to the other too.
     */
    protected void sendResumeSignals() {
        CallViewModel viewModel = App.instance.callViewModel;
        if (viewModel == null || viewModel.signalingClient == null || viewModel.participants == null) {
            return;
        }
        String myUsername = Core.INSTANCE.getUsername();
        JSONArray participants = viewModel.participants;
        boolean isVideoCall = false;
        Bundle bundle = App.instance.getPendingCallBundle();

        if (bundle != null) {
            isVideoCall = bundle.getBoolean("isVideo");
        }

        CallSession callSession = viewModel.signalingClient;
        for (int i = 0; i < participants.length(); i++) {
            String username, socketId;
            JSONObject participant = participants.optJSONObject(i);
            username = participant.optString("username");
            if (username.equalsIgnoreCase(myUsername)) {
                continue;
            }

            JSONObject data;
            data = new JSONObject();
            JsonUtils.putString(data, "type", (isVideoCall) ? "video" : "audio");
            String localJid = Core.INSTANCE.getJID();
            JsonUtils.putString(data, "INIT_JID", SecurityUtils.encryptWithDefaultIv(localJid, ApiUrls.getAuthToken()));

            socketId = participant.optString("socketId");
            if (socketId != null) {
                String peerJid = Core.INSTANCE.usernameToJid(username);
                callSession.audioOnly = !isVideoCall;
                callSession.socketId = RpcManager.getInstance().getSocketId();
                peerJid = SecurityUtils.encryptWithDefaultIv(peerJid, ApiUrls.getAuthToken());
                callSession.addSocketId(socketId, peerJid);
                callSession.sendSignal(socketId, "resume", data);
            }
        }
    }

    /**
     * Stores the value as given, including null.
     */
    public void setSwitchToVideoParent(SWITCH_TO_VIDEO_PARENT enabled) {

        this.switchToVideoParent = enabled;
    }

    /**
     * On the main thread, finishes the conference view when both the activity and its view exist,
     * then destroys the current call whenever App.instance is set.
     */
    public void closeConference() {
        ChatActionController.getInstance().runOnMainThread(new Runnable() {
            public void run() {
                if (App.instance == null) {
                    return;
                }
                ConferenceCallActivity conferenceCallActivity = App.instance.conferenceCallActivity;
                if (conferenceCallActivity != null) {
                    ConferenceCallView conferenceCallView = conferenceCallActivity.callView;
                    if (conferenceCallView != null) {
                        conferenceCallView.finishCall();
                    }
                }
                App.instance.destroyCurrentCall();

            }
        });
    }

    /**
     * Returns null until setSwitchToVideoParent has been called.
     */
    public SWITCH_TO_VIDEO_PARENT getSwitchToVideoParent() {
        return switchToVideoParent;
    }

    /**
     * A single-method callback that receives the CallSession once it is ready.
     */
    public interface CallReadyListener {
        void onCallReady(CallSession callSession);
    }

}
