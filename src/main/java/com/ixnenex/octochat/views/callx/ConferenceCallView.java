/*
 * Drives the screen of a one-to-one or group voice or video call: the participant tiles, the
 * caller banner, the incoming-call swipe buttons and the in-call controls, with taps, drags and
 * gestures turned into call actions. Call events arrive through listener callbacks: peer status,
 * remote and local streams, hold, mute and resume signals, server signalling and video-switch
 * commands. Most are posted to the main thread and update a state field that refreshCallState
 * turns into labels, button states and a running duration. Most fields are copied into
 * App.instance.callViewModel by their setters so that setupInitialValues can rebuild a recreated
 * view, and a tick callback advances the duration, auto-hides video overlays and polls the
 * phone-call state. The call session and EGL context are static and shared, and finishCall
 * releases them together with the view model.
 */
package com.ixnenex.octochat.views.callx;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import analytics.EventTracker;
import app.events2.NotificationHub;
import app.call.CallSession;
import app.call.ConnectionStats;
import app.call.RpcManager;
import app.call.RtcCallListener;
import app.call.SignalingListener;
import app.call2.CallApi;
import app.call2.MediaTransfer;
import app.calling.CallFeedbackManager;
import app.calling.ParticipantView;
import app.calling.VideoSinkProxy;
import app.contacts3.DatabaseHub;
import app.error.DebugLog;
import app.error.SecurityUtils;
import app.image.ImageLoader;
import app.listener.CallControlListener;
import app.listener.PermissionCallback;
import calllog.CallLogManager;
import app.util.CommonUtils;
import app.util.ForegroundTicker;
import app.util.Logger2;
import app.voip.VoipServiceHelper;
import callview.CallStatsView;
import app.config.ThemeHelper;
import app.json.JsonUtils;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.Chat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.model.CallLogs;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.BaseActivity;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.activites.calls.ConferenceCallActivity;
import com.ixnenex.octochat.backend.managers.AudioRouter;
import com.ixnenex.octochat.backend.managers.CallLogManager2;
import com.ixnenex.octochat.backend.managers.CallSignalManager;
import com.ixnenex.octochat.backend.managers.ChatContactManager;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.backend.managers.ETNotificationManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.navigation.NavigationView;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.model.CallViewModel;
import com.ixnenex.octochat.model.ContactDirectory;
import com.ixnenex.octochat.services.VoipService;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.calls.CallUtils;
import com.ixnenex.octochat.views.contacts.ContactsView;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.MainThread;
import com.ixnenex.utils.MessageHelper;
import com.ixnenex.utils.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/**
 * Acts as its own tap, touch, WebRTC, signalling, control and tick listener. The control buttons,
 * the front participant tile, the call session and ForegroundTicker therefore all call straight
 * back into this one view, and no other object sits between them.
 */
public class ConferenceCallView extends NavBarMenuView implements IconButton.OnTapListener,
        RtcCallListener, ForegroundTicker.Tickable, SignalingListener,
        View.OnTouchListener, CallControlListener {

    /**
     * Tap-versus-drag threshold in raw pixels, not dp. isWithinTouchSlop treats a release within
     * 15 px of the touch-down point on both axes as a tap, which swaps the two tiles instead of
     * snapping the front tile to a corner.
     */
    private static int touchSlop = 15;
    /**
     * Static, so every instance of this view shares one call session. It is taken from the model
     * by setupWebRtcFromModel and setupInitialValues, replaced in onWebRTCReady, exposed through
     * getWebRtcClient, and destroyed and cleared only in releaseCall. Most methods check it for
     * null because signals and taps can arrive before the session is ready or after the call
     * ended.
     */
    protected static CallSession webRtcClient;
    /**
     * Shared rendering context, created lazily by getEglBase. finishCall releases it and sets it
     * to null, so the next call creates a fresh one instead of reusing a released context.
     */
    private static EglBase eglBase;
    private static final String TAG = ConferenceCallView.class.getSimpleName();
    /**
     * In-flight configuration request. While it is non-null, fetchCallConfig starts no new
     * request. The response callback clears it, and finishCall and releaseCall cancel it.
     */
    protected Call call;
    private String language;
    private PopupFactory.PopupItem switchVideoPopup;
    private CallLayoutView participantsLayout;
    /**
     * Offset from the finger to the front tile's corner, captured on ACTION_DOWN. During
     * ACTION_MOVE the tile is placed at the raw finger position plus this offset, so it keeps the
     * same grip point instead of jumping under the finger.
     */
    float dragOffsetX;
    float dragOffsetY;
    /**
     * Raw touch-down coordinates. isWithinTouchSlop compares them with the current point to tell a
     * tap from a drag.
     */
    float touchDownX;
    float touchDownY;
    /**
     * Current call phase. refreshCallState turns it into labels and button states, and setState
     * copies it to the view model and the pending-call bundle.
     */
    private CallViewModel.State state;
    /**
     * State saved when a reconnect or renegotiation begins in onStatusChanged. The next qualifying
     * status restores and clears it, and null means nothing is saved.
     */
    private CallViewModel.State previousState;
    /**
     * Last phone-call state seen by handlePhoneCallState. The call resumes only on a change back
     * to 0, not on every tick that reads 0.
     */
    private int lastCallStatus;
    /**
     * Microphone state that handlePhoneCallState restores when a hold ends. holdCall mutes the
     * microphone without changing this value.
     */
    private boolean lastMicEnabled;
    /**
     * Microphone state to apply once the session exists. The mic button toggles it before the
     * session is ready, and startWebRtcEngineConfirmed copies it into the model.
     */
    private boolean defaultMicOn;
    /**
     * Latest pending-call data passed to setPendingCallData. declineIncomingCall reads
     * callerSocketId and callId from it.
     */
    private JSONObject invitation;
    /**
     * Peer ids that reported status 7 in onStatusChanged. Once the socket is connected,
     * sendPendingRenegotiations sends each of them an init and removes it from the list.
     */
    private List<String> pendingRenegotiation;
    private BaseView overlayContainer;
    private CallerInfoView callOverlay;
    public String usedTurn;
    protected IncomingCallControlsView incomingButtons;
    protected OngoingCallControlsView outgoingButtons;
    protected CallStatsView turnOverlay;
    protected GestureDetector gestureDetector;
    /**
     * Set once showOverlayContent runs, so that onExitCompactMode knows to bring the caller banner
     * content back after picture-in-picture.
     */
    private boolean pendingOverlay;
    /**
     * Mobile numbers of the other participants joined with '&'. updateParticipants rebuilds it,
     * and every analytics event passes it as its value.
     */
    private String participantNumbers;

    /**
     * One-element arrays holding the raw Y at touch-down and the swiped button's starting top
     * margin. ACTION_MOVE and ACTION_UP read them again to compute how far the incoming-call
     * button has been dragged.
     */
    final int[] startRawPosition = new int[1];
    final int[] startMargin = new int[1];

    /**
     * Set when an init could not be sent because the RPC socket was not yet connected.
     * onSocketConnected sends the inits and clears it.
     */
    public boolean pendingInitParticipant = false;
    public boolean userSpeakerValue = false;
    /**
     * True when refreshAudioState last saw a wired or Bluetooth headset. Answering a video call
     * turns the speaker on only when this is false.
     */
    public boolean headsetConnected = false;

    /**
     * Local speaker state. It is written through setSpeakerEnable so the view model holds the same
     * value.
     */
    protected boolean speakerEnabled = false;
    protected boolean stateFlag = false;
    protected boolean bluetoothEnabled = false;
    protected boolean overlayHidden = false;
    /**
     * Starts true, so the front tile cannot be dragged and layoutMyParticipant does nothing. This
     * holds until setDragDisabled(false) runs, for example when leaving compact mode.
     */
    protected boolean dragDisabled = true;
    /**
     * Gates the answer-time comparison in updateParticipants that decides which joined peers this
     * client sends inits to.
     */
    protected boolean allowJoin = true;

    /**
     * Scale factors for the 100 x 150 dp front-tile size that onTouch uses when clamping and
     * snapping the tile. At 1.0 the tile is treated as exactly that size.
     */
    float scaleX = 1.0f;
    float scaleY = 1.0f;

    /**
     * Swipe geometry for the incoming-call buttons, in pixels. A dragged button's translation is
     * clamped between margin2 (110 dp up) and -margin (6 dp up), and a release at or beyond
     * positionTolerance (75 dp up) triggers its action. A release 80 dp above the start answers;
     * one at 60 dp springs back. margin is also the gap from the screen edges when the front tile
     * snaps to a corner.
     */
    int margin = dpToPx(6);
    int positionTolerance = dpToPx(75);
    int margin2 = -dpToPx(110);

    /**
     * Corner the front tile was last snapped to, or MOVING while it is dragged.
     * layoutMyParticipant uses it to choose a top or a bottom position.
     */
    private CallViewModel.MyParticipantPosition myPosition = CallViewModel.MyParticipantPosition.TOPLEFT;
    /**
     * Call length counted in ticks. incrementDuration raises it while the call is ongoing or
     * reconnecting, and the status line shows it through CommonUtils.formatDuration.
     */
    private int duration = 0;
    /**
     * Ticks left before a video call's overlays hide. incrementDuration counts it down. It
     * restarts at 5 on first appearance and at 10 after the overlays are shown or the screen is
     * touched.
     */
    private int autoHideCountdown = 5;
    private boolean pickingContact = false;
    private boolean callAnswered = false;
    private boolean bluetoothSet = false;
    private boolean userInteracting = false;
    /**
     * Countdown run by tickDuration. When an incoming call's count reaches 0,
     * checkIfCallStillExists asks the server once and sets the count to -1 so the check does not
     * repeat. startTicker restores it to 2.
     */
    private int reconnectAttempts = 2;
    /**
     * Budget of configuration fetches. fetchCallConfig spends one before each request, and
     * handleTurnFailure retries while any remain. Starting from 3, three failed fetches in a row
     * end the call; a usable response resets it to 3.
     */
    private int turnRetries = 3;

    /**
     * The user's audio route choice. AUTOMATIC and BLUETOOTH_ON allow Bluetooth, and the speaker
     * button sets SPEAKER_ON. BLUETOOTH_OFF keeps SCO from starting even while a headset is
     * connected.
     */
    private CallUtils.UserPreferredAudio preferredAudio = CallUtils.UserPreferredAudio.AUTOMATIC;
    /**
     * Posted 200 ms after enableBluetoothAudio(true). The preference is checked again when it
     * runs, so a BLUETOOTH_OFF chosen during the delay stops SCO from starting; in that case it
     * only logs.
     */
    private final Runnable bluetoothRunnable = new Runnable() {
        @Override
        public void run() {
            Logger2.debug("app_bt", "enableBluetoothAudio:startBluetoothSco");
            if (preferredAudio != CallUtils.UserPreferredAudio.BLUETOOTH_OFF) {
                AudioRouter.getInstance().startBluetoothSco("enableBluetoothAudio");
            } else if (AudioRouter.getInstance().isBluetoothScoActive()) {
                Logger2.debug("app_bt", "BLUETOOTH_OFF, calling refreshAudioState!!");
            }
        }
    };

    /**
     * isVideo is the call type. wasIncoming snapshots isIncoming each time a control set is shown,
     * for use by updateVideoButton.
     */
    private boolean isVideo = false;
    private boolean isIncoming = false;
    private boolean wasIncoming = false;
    private boolean speakerOn = false;

    /**
     * Every participant from the latest signalling, the local user included, each tagged with a
     * boolean 'pending'. otherParticipants holds the same objects without the local user.
     */
    private JSONArray participants = null;
    private JSONArray otherParticipants = null;

    /**
     * Guards switchCamera so a second tap during a switch is ignored. Both the success and the
     * error callback clear it.
     */
    private boolean cameraSwitching = false;
    /**
     * Whether the local camera is sending. setIsVideo sets it together with isVideo, and
     * toggleVideo flips it.
     */
    private boolean videoEnabled = false;

    /**
     * Whether the remote side's video is on. The turn_on, turn_off and accepted switch commands
     * set it, and it is passed to the tile layout.
     */
    private boolean turnOnVideo = true;
    /**
     * Cleared when the remote side rejects or accepts a switch, or when the local user cancels the
     * dialog. While it is true, requestSwitchToVideo does nothing.
     */
    private boolean switchRequestPending = false;

    /**
     * Local hold and the remote hold and mute flags. While any of them is set, setStatusLabelText
     * leaves the status line alone, so the ticking duration does not overwrite the hold or mute
     * text.
     */
    private boolean onHold = false;
    private boolean receivedHold = false;
    private boolean receivedMute = false;

    /**
     * Answers the call once a permission prompt is granted; a refusal does nothing here.
     */
    private final PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public void onResult(boolean granted) {
            if (granted) {
                answerAfterPermissions();
            }
        }
    };
    /**
     * onPause sets pausedInBackground and onResume clears it. onDelayedPause pauses video only if
     * the flag is still set 500 ms later, and then sets resumeOnFocus so that onEnterCompactMode
     * resumes the video.
     */
    private boolean pausedInBackground = false;
    private boolean resumeOnFocus = false;

    public ConferenceCallView(@NonNull Context context) {
        super(context);
    }

    /**
     * Passing true hides every navigation bar, as while an incoming call rings. Passing false
     * re-applies the transparent call styling from configureNavigationBar.
     */
    private void setNavigationVisible(boolean hideBars) {
        if (hideBars) {
            mNavigationView.hideAllBars();
        } else {
            configureNavigationBar();
        }
    }

    /**
     * Only video calls auto-hide, and only when the overlays are not already fully hidden. During
     * RECONNECTING the caller banner stays up with its name hidden and its status shown, so the
     * reconnecting text remains visible over full-screen video. Afterwards the front tile moves up
     * into the freed space and the stats panel hides.
     */
    private void hideCallOverlays() {
        if (isVideo && !isOverlayHidden()) {
            NavigationView navView = mNavigationView;
            if (navView != null) {
                navView.navBar.setVisibility(INVISIBLE);
            }

            if (overlayContainer != null) {
                overlayContainer.setVisibility(INVISIBLE);
            }

            if (callOverlay != null) {
                callOverlay.hideAvatarView();
                if (callOverlay.isShown()) {
                    if (state != CallViewModel.State.RECONNECTING) {
                        callOverlay.hide();
                    } else {
                        callOverlay.show();
                        callOverlay.hideCallerName();
                        callOverlay.showCallStatus();
                    }
                }
            }
            overlayHidden = true;

            layoutMyParticipant(true);
            turnOverlay.hide();
        }
    }

    /**
     * Returns the chat button to its resting size and position after a swipe, whichever way the
     * swipe ended.
     */
    private void resetChatButton() {
        FrameLayout.LayoutParams chatButtonParams = (FrameLayout.LayoutParams) incomingButtons.getChatButton().getLayoutParams();
        incomingButtons.getChatButton().setLayoutParams(chatButtonParams);

        incomingButtons.getChatButton().setIconSize(dpToPx(44), dpToPx(44), Gravity.CENTER);
        incomingButtons.getChatButton().setTranslationY(0.0F);
    }

    /**
     * Puts the call on hold locally. The hold text goes to the banner, the host controller and the
     * ongoing notification (the notification only when a call notification id exists), then the
     * session is held and each other participant gets a 'hold' signal. The mic is muted and its
     * button disabled so the user cannot unmute during the hold. lastMicEnabled is left unchanged
     * so handlePhoneCallState can restore it later.
     */
    private void holdCall() {
        if (webRtcClient == null) return;

        String text = localize("onhold");

        if (callOverlay != null) callOverlay.setCallingStatusText(text);

        ChatActionController.getInstance().navigateTo(text);

        ETNotificationManager eTNotificationManager = ETNotificationManager.INSTANCE;
        if (eTNotificationManager.mCallNotificationId >= 0)
            eTNotificationManager.updateOngoingNotification(state, text);
        setIsOnHold(true);

        webRtcClient.holdCall();
        broadcastSignal("hold");

        webRtcClient.setMicEnabled(false);
        updateMicButton(webRtcClient.isMicEnabled());
        if (outgoingButtons != null && outgoingButtons.getMicroButton() != null) {
            outgoingButtons.getMicroButton().setEnabledAnimated(false);
        }
    }

    /**
     * A move counts as a tap only while it stays strictly under touchSlop on both axes. From (100,
     * 200), a release at (110, 214) is a tap, but one at (100, 215) is not.
     */
    private boolean isWithinTouchSlop(float x1, float x2, float y1, float y2) {
        return Math.abs(x1 - x2) < touchSlop && Math.abs(y1 - y2) < touchSlop;
    }

    /**
     * True only when the navigation bar exists and is hidden and each overlay that exists is
     * hidden too. A missing navigation view or bar therefore yields false.
     */
    private boolean isOverlayHidden() {
        boolean hidden = false;
        if (mNavigationView != null &&
                mNavigationView.navBar != null &&
                mNavigationView.navBar.isHidden()) {
            hidden = true;
        }

        if (overlayContainer != null) {
            hidden = hidden && overlayContainer.isHidden();
        }

        if (callOverlay != null) {
            hidden = hidden && callOverlay.isAvatarHidden();
        }

        Logger2.debug(TAG, "isOverlayHidden: " + hidden);

        return hidden;
    }

    /**
     * Brings back whichever overlays are hidden and restarts the auto-hide countdown at 10 ticks.
     * It then moves the front tile back below the controls, and shows the stats panel only when
     * stats are enabled in preferences.
     */
    private void showCallOverlays() {
        if (mNavigationView != null && mNavigationView.navBar != null && mNavigationView.navBar.isHidden()) {
            mNavigationView.navBar.show();
        }

        if (overlayContainer != null && overlayContainer.isHidden()) {
            overlayContainer.setVisibility(VISIBLE);
        }

        if (callOverlay != null && callOverlay.isAvatarHidden()) {
            callOverlay.showAvatar();
        }

        if (callOverlay != null && callOverlay.isHidden()) {
            callOverlay.show();
            callOverlay.callControls.show();
            callOverlay.showCallStatus();
        }

        autoHideCountdown = 10;
        overlayHidden = false;

        layoutMyParticipant(false);

        if (AppPreferences.instance.isStatsEnabled()) {
            turnOverlay.show();
        }
    }

    /**
     * Called after the microphone prompt for a voice call. If the system will no longer show a
     * rationale, a popup points to the app settings, with the app name put in place of $app. If a
     * rationale can still be shown, the refusal declines the call.
     */
    private void handleAudioPermissionResult(Context context, boolean permitted) {
        if (permitted) {
            answerCallConfirmed();
        } else {
            ConferenceCallActivity runningActivity = (ConferenceCallActivity) context;

            if (runningActivity == null) return;

            if (!ActivityCompat.shouldShowRequestPermissionRationale(runningActivity, Manifest.permission.RECORD_AUDIO)) {
                String appName = runningActivity.getResources().getString(net.gochat.app.R.string.app_name);
                PopupFactory.PopupItem popup = PopupFactory.create(runningActivity)
                        .setText(localize("microphone_permission_settings_message").replace("$app", appName), null,
                                localize("not_now").toUpperCase(), localize("settings").toUpperCase())
                        .setWidth(CommonUtils.dpIntToPx(40))
                        .setPadding(1, 16, 1).setTextSize(1, 14).setListener(new MicPermissionPopupListener(this, runningActivity));
                ChatActionController.getInstance().showPopupItem(popup, (View) getParent());
            } else {
                declineIncomingCall();
            }
        }
    }

    /**
     * A grant starts the video answer, with the speaker on unless a headset is connected. On
     * refusal, if the system would still show a rationale for both microphone and camera, the
     * ringtone stops and the call is declined. Otherwise a popup offers the settings screen.
     */
    private void handleVideoPermissionResult(Context context, boolean permitted) {
        if (permitted) {
            setSpeakerPhone("handleAnswerVideoCallPermission: requestAudioPermission", !headsetConnected);
            requestAudioPermission();
            answerVideoCall();
        } else {
            ConferenceCallActivity runningActivity = (ConferenceCallActivity) context;
            if (ActivityCompat.shouldShowRequestPermissionRationale(runningActivity, Manifest.permission.RECORD_AUDIO)
                    && ActivityCompat.shouldShowRequestPermissionRationale(runningActivity, Manifest.permission.CAMERA)) {
                ETNotificationManager.INSTANCE.stopCallRingtone();
                declineIncomingCall();
            } else {
                String appName = runningActivity.getResources().getString(net.gochat.app.R.string.app_name);
                PopupFactory.PopupItem popup = PopupFactory.create(runningActivity)
                        .setText(localize("camera_and_microphone_permission_settings_message").replace("$app", appName), null,
                                localize("not_now").toUpperCase(), localize("settings").toUpperCase())
                        .setWidth(CommonUtils.dpIntToPx(40))
                        .setPadding(1, 16, 1).setTextSize(1, 14).setListener(new CameraPermissionPopupListener(this, runningActivity));
                ChatActionController.getInstance().showPopupItem(popup, (View) getParent());
            }
        }
    }

    /**
     * Handles a remote hold signal. The peer's socket id is decrypted with the auth token and
     * stripped of its domain to get a username, which is matched case-insensitively against
     * participants. With two or fewer participants the whole call shows as on hold and the model
     * is marked reconnecting. In a larger call only that peer's tile loses its video and has
     * startRendering called; a video call also marks the model.
     */
    private void onParticipantHold(String eventInfo) {
        if (webRtcClient != null && eventInfo != null) {
            String socketId = webRtcClient.getSocketId(eventInfo);
            if (socketId != null && !socketId.isEmpty()) {
                String userName = MessageHelper.stripDomain(SecurityUtils.decryptWithDefaultIv(socketId, ApiUrls.getAuthToken()));
                if (participants != null && participants.length() > 0) {
                    int participantsCount = participants.length();
                    for (int i = 0; i < participantsCount; i++) {
                        String username = participants.optJSONObject(i).optString("username");
                        if (username != null && username.equalsIgnoreCase(userName)) {
                            if (participantsCount <= 2) {
                                receivedHold = true;
                                CallViewModel model = App.instance.callViewModel;
                                if (model != null) {
                                    model.reconnecting = true;
                                }

                                String text = localize("onhold");
                                if (callOverlay != null) {
                                    callOverlay.setCallingStatusText(text);
                                }
                                ChatActionController.getInstance().navigateTo(text);

                                ETNotificationManager eTNotificationManager = ETNotificationManager.INSTANCE;
                                if (eTNotificationManager.mCallNotificationId >= 0) {
                                    eTNotificationManager.updateOngoingNotification(state, text);
                                }
                                return;
                            }
                            if (isVideo) {
                                receivedHold = true;
                                CallViewModel model = App.instance.callViewModel;
                                if (model != null) {
                                    model.reconnecting = true;
                                }
                            }

                            HashMap<String, CallParticipantView> views = participantsLayout.participants;
                            if (views != null && views.containsKey(username)) {
                                CallParticipantView view = participantsLayout.participants.get(username);
                                if (view != null) {
                                    view.setVideoActive(false);
                                    view.startRendering();
                                }
                            }
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs 250 ms after leaving compact mode. It re-applies the call state to the tiles, restores
     * full-size layout params and lets the tile layout rebuild itself.
     */
    private void refreshParticipantLayout() {
        refreshParticipantUi(isVideo, videoEnabled, turnOnVideo, isIncoming);
        resetLayoutParams();
        participantsLayout.resetLayout();
    }

    /**
     * Shows the local camera in the local tile by adding that tile's sink to the track and hiding
     * its profile picture. Errors from the sink are logged rather than thrown, so the status
     * refresh at the end still runs.
     */
    private void attachLocalVideoTrack(VideoTrack videoTrack) {
        if (videoTrack != null && participantsLayout != null) {
            ParticipantView myParticipant = participantsLayout.getMyParticipant();
            if (myParticipant != null) {
                try {
                    myParticipant.setVideoVisible(true);
                    VideoSinkProxy videoSink = myParticipant.videoSink;
                    if (videoSink != null) {
                        videoTrack.addSink(videoSink);
                    }
                    myParticipant.setProfileHidden(true);
                } catch (Exception e) {
                    DebugLog.logError(e);
                }
            }
        }
        updateCallStatus();
    }

    /**
     * Works like onParticipantHold, but for remote mute signals. In a call of two or fewer,
     * receivedMute and the model follow the signal and the banner, host controller and
     * notification show the muted text. In a group call only the matching tile changes: its video
     * is marked inactive and its audio indicator gets the muted value.
     */
    private void onParticipantMuted(String eventInfo, boolean muted) {
        if (webRtcClient != null && eventInfo != null) {
            String socketId = webRtcClient.getSocketId(eventInfo);
            if (socketId != null && !socketId.isEmpty()) {
                String userName = MessageHelper.stripDomain(SecurityUtils.decryptWithDefaultIv(socketId, ApiUrls.getAuthToken()));
                if (participants != null && participants.length() > 0) {
                    int participantsCount = participants.length();
                    for (int i = 0; i < participantsCount; i++) {
                        String username = participants.optJSONObject(i).optString("username");
                        if (username != null && username.equalsIgnoreCase(userName)) {
                            if (participantsCount <= 2) {
                                receivedMute = muted;
                                CallViewModel model = App.instance.callViewModel;
                                if (model != null) {
                                    model.muted = muted;
                                }

                                String text = localize("muted");
                                if (callOverlay != null) {
                                    callOverlay.setCallingStatusText(text);
                                }
                                ChatActionController.getInstance().navigateTo(text);

                                ETNotificationManager eTNotificationManager = ETNotificationManager.INSTANCE;
                                if (eTNotificationManager.mCallNotificationId >= 0) {
                                    eTNotificationManager.updateOngoingNotification(state, text);
                                }
                                return;
                            }
                            if (isVideo) {
                                receivedMute = muted;
                                CallViewModel model = App.instance.callViewModel;
                                if (model != null) {
                                    model.muted = muted;
                                }
                            }
                            HashMap<String, CallParticipantView> views = participantsLayout.participants;
                            if (views != null && views.containsKey(username)) {
                                CallParticipantView view = participantsLayout.participants.get(username);
                                if (view != null) {
                                    view.setVideoActive(false);
                                    view.setAudioActive(muted);
                                }
                            }
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs 250 ms after entering compact mode; it releases the tile renderers while the view is
     * small.
     */
    private void refreshCompactLayout() {
        refreshParticipantUi(isVideo, videoEnabled, turnOnVideo, isIncoming);
        participantsLayout.releaseRenderers();
    }

    /**
     * Pauses video only for a video call that is active, outside picture-in-picture, and still
     * backgrounded 500 ms after onPause. A quick pause and resume therefore does not stop the
     * stream.
     */
    private void onDelayedPause() {
        if (webRtcClient != null && isVideo && !isPictureInPicture() && isCallActive() && pausedInBackground) {
            resumeOnFocus = true;
            webRtcClient.pauseVideo();
        }
    }

    /**
     * Reapplies the tile state and layout after resume. If the switch-to-video dialog was last
     * shown over the main screen, it is detached and shown again over this view so the pending
     * question is not lost.
     */
    private void onDelayedResume() {
        refreshParticipantUi(isVideo, videoEnabled, turnOnVideo, isIncoming);
        resetLayoutParams();
        if (CallUtils.getInstance().getSwitchToVideoParent() == CallUtils.SWITCH_TO_VIDEO_PARENT.MAIN) {
            if (switchVideoPopup != null) {
                switchVideoPopup.removeFromParent();
            }
            ChatActionController.getInstance().dismissPopups();
            ChatActionController.getInstance().showOverlay(switchVideoPopup, this, null, true);
        }
    }

    /**
     * Clears a remote hold for the matching participant, whatever the call size. receivedHold and
     * the model's reconnecting flag are reset, and that participant's tile stops rendering.
     */
    private void onParticipantResumed(String eventInfo) {
        if (webRtcClient != null && eventInfo != null) {
            String socketId = webRtcClient.getSocketId(eventInfo);
            if (socketId != null && !socketId.isEmpty()) {
                String userName = MessageHelper.stripDomain(SecurityUtils.decryptWithDefaultIv(socketId, ApiUrls.getAuthToken()));
                if (participants != null && participants.length() > 0) {
                    int participantsCount = participants.length();
                    for (int i = 0; i < participantsCount; i++) {
                        String username = participants.optJSONObject(i).optString("username");
                        if (username.equalsIgnoreCase(userName)) {
                            receivedHold = false;
                            CallViewModel model = App.instance.callViewModel;
                            if (model != null) {
                                model.reconnecting = false;
                            }
                            HashMap<String, CallParticipantView> views = participantsLayout.participants;
                            if (views != null && views.containsKey(username)) {
                                CallParticipantView view = participantsLayout.participants.get(username);
                                if (view != null) {
                                    view.stopRendering();
                                }
                            }
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reached when a peer reports status 5. The call data is read before finishCall, so the
     * 'ended' signal can still be posted afterwards.
     */
    private void handleCallEnded() {
        JSONObject callData = RpcManager.getInstance().callData;
        Logger2.debug("conf_vns", "calling finishCall from onStatusChanged END_CALL");
        finishCall();
        if (callData != null) {
            JsonUtils.putObject(callData, "ended", Boolean.TRUE);
            CallSignalManager.getInstance().postEvent(callData, "signalling", true);
        }
    }

    /**
     * Offers a feedback prompt for the most recent logged call. The log's start and end times must
     * both be numeric with the end after the start; a start of 1000 and an end of 1000 gives no
     * prompt. The popup appears only if the feedback manager finds the call eligible and the app
     * is visible when that answer arrives. onDestroy passes the audio and video packet-loss
     * averages as the two strings.
     */
    private void queueCallReport(String talkTime, String lostService) {
        List<CallLogs> logs = CallLogManager.getCallLogs();
        if (logs != null && logs.size() > 0) {
            CallLogs lastLog = logs.get(0);
            String endTime = lastLog.getEndTime();
            String startTime = lastLog.getStartTime();
            if (JsonUtils.isNumber(endTime) && JsonUtils.isNumber(startTime) && Long.parseLong(endTime) > Long.parseLong(startTime)) {
                CallFeedbackManager.getInstance().requestFeedbackPrompt(new CallFeedbackManager.BooleanCallback() {
                    @Override
                    public void onResult(boolean eligible) {
                        if (eligible) {
                            if (!ChatActionController.getInstance().isAppVisible()) {
                                return;
                            }
                            CallFeedbackManager.getInstance().showCallFeedbackPopup(lastLog, talkTime, lostService);
                        }
                    }
                });
            }
        }
    }

    /**
     * Reapplies the audio mode, then the speaker flag from speakerEnabled. The delayed call in
     * enableSpeakerMode therefore ends with the stored speaker choice.
     */
    private void applyAudioMode(int audioMode) {
        AudioRouter.getInstance().setAudioMode(audioMode);
        AudioRouter.getInstance().setSpeakerOn(speakerEnabled);
    }

    /**
     * Creates the shared EGL context on first use. The renderers and the session model both
     * receive this same instance.
     */
    public static EglBase getEglBase() {
        if (eglBase == null) {
            eglBase = EglBase.create();
        }
        return eglBase;
    }

    /**
     * Runs when a remote stream arrives and before answering. Nothing changes while any headset is
     * connected. Otherwise the mode is set and the speaker forced on at once; 100 ms later the
     * same mode is applied again with the speaker taken from speakerEnabled, so a voice call with
     * the speaker off ends on the earpiece.
     */
    private void enableSpeakerMode() {
        if (AudioRouter.getInstance().isAnyHeadsetConnected()) {
            return;
        }
        Logger2.debug(TAG, "-->enableSpeakerMode, on_off_speaker=");
        int audioMode;
        if (AudioRouter.getInstance().isHeadsetConnected()) {
            audioMode = 6;
        } else {
            audioMode = 3;
        }
        AudioRouter.getInstance().setAudioMode(audioMode);
        AudioRouter.getInstance().setSpeakerOn(true);
        int delayedMode = audioMode;
        MainThread.INSTANCE.runDelayed(() -> applyAudioMode(delayedMode), 100L);
    }

    /**
     * Any pending SCO start is cancelled first, so on and off requests do not overlap. Enabling is
     * deferred 200 ms through bluetoothRunnable. Disabling stops SCO at once, routes to the
     * non-Bluetooth device chosen for the call type and speaker state, and records that Bluetooth
     * is no longer set.
     */
    private void enableBluetoothAudio(boolean enable) {
        Logger2.error(TAG, "enableBluetoothAudio:  " + enable);
        boolean scoOn = AudioRouter.getInstance().isBluetoothScoActive();
        Logger2.debug("app_bt", "enableBluetoothAudio:isBluetoothScoOn=" + scoOn + " yesOrNo=" + enable);
        removeCallbacks(bluetoothRunnable);
        Logger2.debug("app_bt", "enableBluetoothAudio:mPreferredAudio=" + preferredAudio.name());
        if (enable) {
            postDelayed(bluetoothRunnable, 200L);
        } else {
            if (scoOn) {
                Logger2.debug("app_bt", "enableBluetoothAudio:stopBluetoothSco");
            }
            AudioRouter.getInstance().stopBluetoothSco(AudioRouter.getInstance().getNonBluetoothDeviceInfo(isVideo, speakerEnabled));
            setDidSetBluetooth(false);
        }
    }

    /**
     * Writes the status text to the banner, the host controller and the ongoing notification.
     * While the call is held or a remote hold or mute is shown, the text is only logged, so the
     * hold or mute label stays.
     */
    private void setStatusLabelText(String text) {
        if (!onHold && !receivedHold && !receivedMute) {
            if (callOverlay != null) {
                callOverlay.setCallingStatusText(text);
            }
            ChatActionController.getInstance().navigateTo(text);
            ETNotificationManager.INSTANCE.updateOngoingNotification(state, text);
            return;
        }
        Logger2.debug("locked_call", "will not show state, isOnHold=" + onHold);
        Logger2.debug("locked_call", "will not show state, mDidReceiveOnHold=" + receivedHold);
        Logger2.debug("locked_call", "will not show state, mDidReceiveOnMute=" + receivedMute);
        Logger2.debug("locked_call", "will not show state, mstate=" + text);
    }

    /**
     * Collects the mobile numbers of all participants other than the local user, compared
     * case-insensitively, and joins them with '&'. For participants me, alice (111) and bob (222)
     * the result is '111&222'; with no others it is the empty string.
     */
    private String getOtherPhoneNumbers(JSONArray participantList) {
        String username = Core.INSTANCE.getUsername();
        ArrayList numbers = new ArrayList<>();
        if (participantList != null) {
            int length = participantList.length();
            for (int i = 0; i < length; i++) {
                JSONObject participant = participantList.optJSONObject(i);
                if (participant != null) {
                    String participantUsername = participant.optString("username");
                    String mobileNumber = participant.optString("mobileNumber");
                    if (!username.equalsIgnoreCase(participantUsername) && mobileNumber != null) {
                        numbers.add(mobileNumber);
                    }
                }
            }
        }
        return numbers.size() > 0 ? TextUtils.join("&", numbers) : "";
    }

    /**
     * Keeps a tile's status text clear of the controls. The reference point is the mic button's
     * top in a video call and the overlay container's top in a voice call; y is the tile's bottom
     * minus 35 dp. With dpToPx taken as 1, top margin 0, offset 500 and height 300 give y = 765.
     * With the reference at 780, 765 + 30 > 780, so the status offset becomes 765 + 30 - 780 + 5 =
     * 20.
     */
    private void adjustParticipantPosition(CallParticipantView participantView, BaseView.LayoutInfo layoutInfo) {
        if (layoutInfo != null && participantView != null && participantsLayout != null
                && layoutInfo.offset != null && layoutInfo.size != null) {
            int[] location = new int[2];
            if (isVideo) {
                if (outgoingButtons != null && outgoingButtons.getMicroButton() != null) {
                    outgoingButtons.getMicroButton().getLocationInWindow(location);
                }
            } else {
                if (overlayContainer != null) {
                    overlayContainer.getLocationInWindow(location);
                }
            }

            int y = ((FrameLayout.LayoutParams) participantsLayout.getLayoutParams()).topMargin
                    + layoutInfo.offset.getSecond() + layoutInfo.size.getHeight() - dpToPx(30) - dpToPx(5);
            // push the participant up when it would overlap the controls below it
            if (dpToPx(30) + y > location[1]) {
                participantView.setStatus(y + dpToPx(30) - location[1] + dpToPx(5));
            }
        }
    }

    /**
     * Moves the front tile vertically to match myPosition when the controls appear or disappear.
     * It does nothing while dragging is disabled, with more than two tiles, or before the overlays
     * exist. For a top corner, y is 6 dp plus either half the navigation height (overlays hidden)
     * or the bottom of the banner controls. For a bottom corner, y is the screen height minus the
     * 150 dp tile, minus the controls' inset only while the overlays are shown.
     */
    private void layoutMyParticipant(boolean isBackground) {
        if (dragDisabled) return;
        if (participantsLayout == null) return;
        if (overlayContainer == null) return;
        if (outgoingButtons == null) return;
        if (callOverlay == null) return;
        if (callOverlay.callControls == null) return;

        if (participantsLayout.participants.size() > 2) return;

        int rightPad = dpToPx(6);
        int navY = dpToPx(56) + getStatusBarTop();
        int parentHeight = getScreenHeight();

        overlayContainer.measure(0, 0);
        outgoingButtons.measure(0, 0);
        // Height of the bottom controls beyond 95 dp; the tile stays this far above the bottom
        // edge while the controls are visible.
        int bottomInset = overlayContainer.getMeasuredHeight() - dpToPx(95);

        participantsLayout.frontContainer.measure(0, 0);
        int maxHeight = (int) (dpToPx(150) * 1.0F);

        callOverlay.measure(0, 0);
        callOverlay.callControls.measure(0, 0);
        int topY = dpToPx(6) + navY + callOverlay.callControls.getMeasuredHeight();

        CallViewModel.MyParticipantPosition position = myPosition;
        if (position == null) return;

        int y = position != CallViewModel.MyParticipantPosition.TOPRIGHT
                && position != CallViewModel.MyParticipantPosition.TOPLEFT
                ? parentHeight - maxHeight - (!isBackground ? bottomInset : 0)
                : rightPad + (isBackground ? navY / 2 : topY);
        participantsLayout.animateFrontY(y, 400);
    }

    /**
     * Answer path for voice calls. If the microphone permission is already granted the call is
     * answered directly; otherwise the permission is requested and its result goes to
     * handleAudioPermissionResult. Nothing happens when the context is not the conference
     * activity.
     */
    private void handleSwitchToVideoPermission() {
        Context context = getContext();
        if (!(context instanceof ConferenceCallActivity)) return;

        PermissionsManager manager = PermissionsManager.getInstance();
        ConferenceCallActivity activity = (ConferenceCallActivity) context;
        if (!manager.isRecordingGranted(activity)) {
            PermissionsManager.getInstance().requestRecordingWithCallback(permitted -> handleAudioPermissionResult(context, permitted), null, activity, false);
        } else {
            answerCallConfirmed();
        }
    }

    /**
     * Answer path for video calls. With both camera and microphone granted, the speaker is set on
     * unless a headset is connected and the video answer starts. Otherwise both permissions are
     * requested and the result goes to handleVideoPermissionResult.
     */
    private void answerIncomingPermissions() {
        Context context = getContext();
        if (!(context instanceof ConferenceCallActivity)) return;

        PermissionsManager manager = PermissionsManager.getInstance();
        ConferenceCallActivity activity = (ConferenceCallActivity) context;
        if (manager.hasCameraPermission(activity) && PermissionsManager.getInstance().isRecordingGranted(activity)) {
            Logger2.debug(TAG, "-->enableSpeakerMode, answerIncomingCall=");
            setSpeakerPhone("handleAnswerVideoCallPermission", !headsetConnected);
            requestAudioPermission();
            answerVideoCall();
        } else {
            PermissionsManager.getInstance().requestRecordingWithCallback(permitted -> handleVideoPermissionResult(context, permitted), null, activity, true);
        }
    }

    /**
     * Called when local video becomes available again in a video call with the camera on. The
     * model's renegotiating flag is cleared, so refreshCallState does not replay a pause.
     * turnOnVideo gets the peer's username in a one-to-one call and null in a group call.
     */
    @Override
    public void onVideoResumed() {
        if (videoEnabled && isVideo) {
            CallViewModel model = App.instance.callViewModel;
            if (model != null) {
                model.renegotiating = false;
            }
            boolean singleParticipant = otherParticipants != null && otherParticipants.length() == 1;
            String username = null;
            if (singleParticipant) {
                JSONObject receiver = otherParticipants.optJSONObject(0);
                if (receiver != null) {
                    username = receiver.optString("username");
                }
            }
            RpcManager.getInstance().turnOnVideo(username);
        }
    }

    /**
     * Retries the configuration fetch while turnRetries is positive. Once the budget is spent, the
     * failure is reported against the current call id with the given reason and the call is hung
     * up.
     */
    public void handleTurnFailure(String error) {
        if (turnRetries > 0) {
            fetchCallConfig();
        } else {
            String callId = RpcManager.getInstance().callId;
            CallLogManager2.getInstance().reportTurnFailure(callId, "turn_failure", error, "");
            hangup();
        }
    }

    /**
     * Resumes the local camera for video calls only; in a voice call, or with no session, nothing
     * happens.
     */
    public void resumeVideo() {
        if (webRtcClient != null && isVideo) {
            webRtcClient.resumeVideo();
        }
    }

    /**
     * Applies the call configuration to Core, then starts the WebRTC engine. Each tuning value is
     * first reset to its default and then overridden only if the key is present, so a missing key
     * does not keep the previous call's value. A response with only lowerPLBound 2 yields bounds 2
     * and 5, switching policy 1 and a delay of 5. startIndex has no default and is left as it was
     * when absent.
     */
    public void handleTurnResponse(JSONObject config) {
        if (config == null) {
            handleTurnFailure("NO_CONFIG_DATA");
            return;
        }

        if (config.has("profilesList")) {
            Core.INSTANCE.setRtcConfigList(config.optJSONArray("profilesList"));
        }

        Core core = Core.INSTANCE;
        core.setIgnoreProfiles(false);
        if (config.has("ignoreProfiles")) {
            core.setIgnoreProfiles(config.optBoolean("ignoreProfiles"));
        }

        if (config.has("startIndex")) {
            core.setProfilesStartIndex(config.optInt("startIndex"));
        }

        core.setProfilesSwitchingPolicy(1);
        if (config.has("profilesSwitchingPolicy")) {
            core.setProfilesSwitchingPolicy(config.optInt("profilesSwitchingPolicy"));
        }

        core.setLowerPLBound(3);
        core.setUpperPLBound(5);
        if (config.has("lowerPLBound")) {
            core.setLowerPLBound(config.optInt("lowerPLBound"));
        }
        if (config.has("upperPLBound")) {
            core.setUpperPLBound(config.optInt("upperPLBound"));
        }

        core.seDefaultProfileSwitchingDelay(5);
        if (config.has("defaultProfileSwitchingDelay")) {
            core.seDefaultProfileSwitchingDelay(config.optInt("defaultProfileSwitchingDelay"));
        }

        String turnUserName = config.optString("tempusername");
        String turnPassword = config.optString("temppassword");

        // Empty TURN credentials count as a failure, so they use up the retry budget like a failed
        // fetch.
        if (turnUserName.isEmpty() || turnPassword.isEmpty()) {
            handleTurnFailure("NO_TURN_CREDENTIALS");
            return;
        }

        // A usable response restores the retry budget and caches the credentials in preferences
        // before the engine starts on the main thread.
        turnRetries = 3;
        AppPreferences pref = AppPreferences.instance;
        pref.putString("coturn_username", turnUserName);
        pref.putString("coturn_password", turnPassword);
        postToMainThread(() -> startWebRtcEngineWithTurn(turnUserName, turnPassword));
    }

    /**
     * Sends inits now if the RPC socket is connected; otherwise sets pendingInitParticipant so
     * onSocketConnected sends them later. Without a session nothing is sent and nothing is queued.
     */
    protected void sendInitIfReady() {
        if (webRtcClient == null) {
            Logger2.debug("locked_call", "sendInitMessageToOtherParticipants, but webRtcClient is null! return");
            return;
        }
        if (RpcManager.getInstance().isConnected()) {
            sendInitToParticipants();
        } else {
            pendingInitParticipant = true;
            Logger2.debug("locked_call", "sendInitMessageToOtherParticipants, but rpc is not yet connected");
        }
    }

    @Override
    public void onAddRemoteStream(VideoTrack videoTrack, String eventInfo) {
        Logger2.debug(TAG, "onAddRemoteStream!!\n" + eventInfo);

        postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (eventInfo != null && videoTrack != null) {
                    Logger2.debug(TAG, "onAddRemoteStream!!\n" + eventInfo);
                    Logger2.debug(TAG, "mParticipantsMap size=!!\n" + participantsLayout.participants.size());

                    ETNotificationManager.INSTANCE.stopCallerTone(getContext());
                    for (String key : participantsLayout.participants.keySet()) {
                        CallParticipantView tempView = participantsLayout.participants.get(key);
                        if (tempView != null) {
                            JSONObject tempData = tempView.getData();
                            if (tempData != null) {
                                // Any early phase counts. The first tile with data moves the call
                                // to CONNECTED, showing the connecting display first unless the
                                // call is already CONNECTING. Later tiles then see CONNECTED and
                                // skip this step.
                                if (state == CallViewModel.State.INCOMING || state == CallViewModel.State.CALLING
                                        || state == CallViewModel.State.CONNECTING || state == CallViewModel.State.RINGING
                                        || state == CallViewModel.State.PENDING) {
                                    if (state != CallViewModel.State.CONNECTING) {
                                        Logger2.debug("conf_vns", "onAddRemoteStream -> showConnectingDisplay");
                                        showConnectingState();
                                    }
                                    setState(CallViewModel.State.CONNECTED);
                                }
                                String socketId = tempData.optString("socketId");
                                boolean pending = tempData.optBoolean("pending");
                                Logger2.debug(TAG, "pending invitation=\n" + pending);

                                String username = tempData.optString("username");
                                Logger2.debug(TAG, "participant username=\n" + username);

                                Logger2.debug(TAG, "temp Data socketId-->" + socketId);

                                // A match on either the socket id or the username is accepted;
                                // empty values never match.
                                if ((!socketId.isEmpty() && socketId.equals(eventInfo)) || (!username.isEmpty() && username.equals(eventInfo))) {
                                    try {
                                        // The sink is removed before it is added, so the same
                                        // track is not attached to a tile twice.
                                        videoTrack.removeSink(tempView.videoSink);
                                    } catch (Exception e) {
                                        DebugLog.logError(e);
                                    }
                                    try {
                                        Logger2.debug(TAG, "remoteStream.addSink!!\n" + eventInfo);
                                        VideoSinkProxy videoSink = tempView.videoSink;
                                        if (videoSink != null) {
                                            videoTrack.addSink(videoSink);
                                            tempView.videoSink.peerId = eventInfo;
                                        }
                                    } catch (Exception e2) {
                                        DebugLog.logError(e2);
                                    }
                                    enableSpeakerMode();
                                    // In a video call the tile switches to its video surface and
                                    // hides its profile picture. In a voice call it only marks the
                                    // stream as active.
                                    if (isVideo) {
                                        Logger2.debug(TAG, "setupVideoCallSurface!!\n" + eventInfo);
                                        tempView.setupVideoCallSurface(false);
                                        tempView.setProfileHidden(true);
                                    } else {
                                        Logger2.debug(TAG, "not videoCall!!\n" + eventInfo);
                                        tempView.setVideoActive(true);
                                    }
                                } else {
                                    Logger2.debug(TAG, "temp Data socketId-->" + socketId);
                                }
                            } else {
                                Logger2.debug(TAG, "temp Data is null!!");
                            }
                        } else {
                            Logger2.debug(TAG, "view is null!! for key-->" + key);
                        }
                    }
                }
            }
        });
    }

    /**
     * Tells the server that the local user hung up, then tears down locally through finishCall.
     */
    public void hangup() {
        Logger2.debug("DEBUG_CALL", "hangupHandler--------------------");
        RpcManager.getInstance().hangUp();
        Logger2.debug("conf_vns", "calling finishCall from hangupHandler");
        finishCall();
    }

    /**
     * Sends an init to each joined participant, other than the local user, that the session has
     * not seen yet. Pending participants are skipped because they have not answered. Each init is
     * recorded in pendingInits under both the username and the socket id, and the socket is mapped
     * to the peer's encrypted JID before the signal goes out. The payload carries the call type
     * and the local JID encrypted with the auth token.
     */
    protected void sendInitToParticipants() {
        Logger2.debug("locked_call", "sendInitMessageToOtherParticipantsConfirmed");
        if (webRtcClient == null) {
            Logger2.debug("locked_call", "sendInitMessageToOtherParticipantsConfirmed mWebRtcClient is null!");
            return;
        }
        String userName = Core.INSTANCE.getUsername();
        if (participants != null) {
            int length = participants.length();
            for (int i = 0; i < length; i++) {
                JSONObject user = participants.optJSONObject(i);
                String username = user.optString("username");
                boolean pending = user.optBoolean("pending");
                if (!username.equalsIgnoreCase(userName)) {
                    if (pending) {
                        Logger2.debug("locked_call", "pending username: " + username + " init not sent!");
                    } else if (webRtcClient.isNewPeer(username)) {
                        webRtcClient.pendingInits.put(username, username);
                        JSONObject payload = new JSONObject();
                        JsonUtils.putString(payload, "type", !isVideo ? "audio" : "video");
                        Core core = Core.INSTANCE;
                        JsonUtils.putString(payload, "INIT_JID", SecurityUtils.encryptWithDefaultIv(core.getJID(), ApiUrls.getAuthToken()));
                        String socketID = user.optString("socketId");
                        String jid = core.usernameToJid(username);
                        CallSession client = webRtcClient;
                        client.audioOnly = !isVideo;
                        client.socketId = RpcManager.getInstance().getSocketId();
                        webRtcClient.addSocketId(socketID, SecurityUtils.encryptWithDefaultIv(jid, ApiUrls.getAuthToken()));
                        webRtcClient.pendingInits.put(socketID, socketID);
                        webRtcClient.sendSignal(socketID, "init", payload);
                        Logger2.debug("locked_call", "sending init to:" + socketID);
                    }
                } else {
                    Logger2.debug("locked_call", "participantList username is myself, init is not sent!");
                }
            }
        } else {
            Logger2.debug("locked_call", "participantList is null!");
        }
    }

    /**
     * Sends one signal to every participant other than the local user, pending ones included,
     * addressed by socket id. Payloads carry the call type and the encrypted local JID. A 'mute'
     * signal also carries 'muted' from the session's current mic state, so it must be sent after
     * the mic is toggled.
     */
    protected void broadcastSignal(String signalType) {
        if (webRtcClient != null && participants != null) {
            String userName = Core.INSTANCE.getUsername();
            for (int i = 0; i < participants.length(); i++) {
                JSONObject user = participants.optJSONObject(i);
                String username = user.optString("username");
                if (!username.equalsIgnoreCase(userName)) {
                    JSONObject payload = new JSONObject();
                    JsonUtils.putString(payload, "type", !isVideo ? "audio" : "video");

                    if (signalType.equals("mute")) {
                        JsonUtils.putObject(payload, "muted", !webRtcClient.isMicEnabled());
                    }

                    Core core = Core.INSTANCE;
                    JsonUtils.putString(payload, "INIT_JID", SecurityUtils.encryptWithDefaultIv(core.getJID(), ApiUrls.getAuthToken()));
                    String socketID = user.optString("socketId");
                    if (socketID != null) {
                        String jid = core.usernameToJid(username);
                        CallSession client = webRtcClient;
                        client.audioOnly = !isVideo;
                        client.socketId = RpcManager.getInstance().getSocketId();
                        webRtcClient.addSocketId(socketID, SecurityUtils.encryptWithDefaultIv(jid, ApiUrls.getAuthToken()));
                        webRtcClient.sendSignal(socketID, signalType, payload);
                    }
                }
            }
        }
    }

    /**
     * Created only once. The three buttons use this view as their touch listener, so swipes on
     * them go through onTouch rather than through tap handlers.
     */
    protected void createIncomingButtons() {
        if (incomingButtons != null) return;

        Context context = getContext();
        incomingButtons = new IncomingCallControlsView(context);

        incomingButtons.getAcceptButton().setOnTouchListener(this);
        incomingButtons.getDeclineButton().setOnTouchListener(this);
        incomingButtons.getChatButton().setOnTouchListener(this);

        if (overlayContainer != null) {
            setBackgroundColor(getColor("incoming_call_bg"));
            overlayContainer.addView(incomingButtons);
        }
    }

    /**
     * Gives the navigation bar a transparent background, white buttons and a centered title that
     * names the call type.
     */
    protected void configureNavigationBar() {
        mNavigationView.setNavigationBarBackgroundColor(getColor("nav_full_transparent"));
        mNavigationView.showBackButton();
        mNavigationView.applyWhiteButtons();

        mNavigationView.setTitleFont(0, 16);

        mNavigationView.setCenterTitle(localize(isVideo ? "yalla_video_call" : "gochat_voice_call"));
        mNavigationView.setTitleColor(getColor("call_status_color"));
        mNavigationView.applyTitleSpacing();
    }

    /**
     * When both control sets already exist, the incoming controls are only hidden. Otherwise the
     * ongoing controls are built, wired to onTap and added to the bottom container, and audio
     * routing is re-evaluated now that the Bluetooth button exists. Video calls hide the speaker
     * button; voice calls hide the camera-switch button.
     */
    protected void createOutgoingButtons() {
        if (outgoingButtons != null && incomingButtons != null) {
            incomingButtons.hideAllControls();
            return;
        }

        outgoingButtons = new OngoingCallControlsView(getContext());
        bindOutgoingButtons(true);

        if (overlayContainer != null) {
            overlayContainer.addView(outgoingButtons);
        }
        refreshAudioState();

        if (isVideo) {
            outgoingButtons.getSpeakerButton().hide();
        } else {
            outgoingButtons.getRotateCameraButton().hide();
        }
    }

    /**
     * The add-contact button takes the requested state only when group calls are enabled in Core;
     * otherwise it is disabled. Nothing changes in picture-in-picture.
     */
    public void setAddParticipantEnabled(NavigationView navigationView, boolean enabled) {
        if (navigationView != null && navigationView.navBar != null && !isPictureInPicture()) {
            if (Core.INSTANCE.isGroupCallEnabled()) {
                navigationView.navBar.addContactButton.setEnabledOnMainThread(enabled);
            } else {
                navigationView.navBar.addContactButton.setEnabledOnMainThread(false);
            }
        }
    }

    /**
     * Switches an answered call to the connecting display, with the navigation bar styled and the
     * ongoing controls shown.
     */
    public void showAnsweredCallUI() {
        Logger2.debug("call_vns", "showAnsweredCallUI");
        setNavigationVisible(false);
        Logger2.debug("conf_vns", "showAnsweredCallUI -> showConnectingDisplay");
        showConnectingState();
        showIncomingOrOutgoingUi(false);
    }

    /**
     * Moves to CONNECTING and refreshes the labels without counting a tick.
     */
    protected void showConnectingState() {
        Logger2.debug("conf_vns", "connecting instance=" + toString());
        setState(CallViewModel.State.CONNECTING);
        updateCallUiDefault();
    }

    /**
     * Picture-in-picture exists only from API 26, so older devices report false. The context is
     * cast to BaseActivity before it is queried.
     */
    public boolean isPictureInPicture() {
        boolean isPiP = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }
        Activity context = (BaseActivity) getContext();
        if (context != null && context.isInPictureInPictureMode()) {
            isPiP = true;
        }
        Logger2.error(TAG, "is in Picture=" + isPiP);
        return isPiP;
    }

    /**
     * Creates any missing control set first, each followed by a status refresh so it gets laid
     * out. It then updates wasIncoming, shows one set and hides the other. Voice calls also switch
     * to the voice-call background colour.
     */
    public void showIncomingOrOutgoingUi(boolean showIncoming) {
        Logger2.debug("call_vns", "showIncomingOrOutgoing=" + showIncoming);
        if (incomingButtons == null) {
            createIncomingButtons();
            updateCallStatus();
        }
        if (outgoingButtons == null) {
            createOutgoingButtons();
            updateCallStatus();
        }
        wasIncoming = isIncoming;
        if (showIncoming) {
            if (incomingButtons != null) {
                incomingButtons.show();
            }
            if (outgoingButtons != null) {
                outgoingButtons.hide();
            }
        } else {
            if (incomingButtons != null) {
                incomingButtons.hide();
            }
            if (outgoingButtons != null) {
                outgoingButtons.show();
            }
        }

        if (!isVideo) {
            setBackgroundColor(getColor("voice_call_bg"));
        }
    }

    /**
     * Records that banner content has been shown, so onExitCompactMode brings it back after
     * picture-in-picture.
     */
    protected void showOverlayContent() {
        pendingOverlay = true;
        if (callOverlay != null) {
            callOverlay.showContent();
        }
    }

    /**
     * Setting this view as the front container's touch listener is what makes the tile draggable,
     * and removing it disables dragging. The flag changes only when the container exists.
     */
    public void setDragDisabled(boolean disabled) {
        FrameLayout frontParticipant = participantsLayout.frontContainer;
        if (frontParticipant != null) {
            if (disabled) {
                frontParticipant.setOnTouchListener(null);
                dragDisabled = true;
            } else {
                frontParticipant.setOnTouchListener(this);
                dragDisabled = false;
            }
        }
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        eglBase = getEglBase();

        callAnswered = false;
        defaultMicOn = true;

        state = CallViewModel.State.PENDING;

        participantsLayout = new CallLayoutView(context);
        participantsLayout.setViewDelegate(this);
        addView(participantsLayout);

        turnOverlay = new CallStatsView(context);
        turnOverlay.setBackgroundColor(getColor("player_overlay"));
        turnOverlay.hide();
        addView(turnOverlay);

        overlayContainer = new BaseView(context);
        addView(overlayContainer);

        CallerInfoView infoView = new CallerInfoView(context);
        callOverlay = infoView;
        infoView.callControls = this;
        addView(infoView);

        setBackgroundColor(getColor("call_bg"));
        gestureDetector = new GestureDetector(context, new CallGestureListener());
        language = isRtlLayout() ? "ar" : "en";
        turnRetries = 3;
        updateCallStatus();
    }

    /**
     * Starts call setup. When stats are enabled, the stats panel shows the TURN server in use. If
     * RpcManager already holds TURN data it is applied directly; otherwise a fetch starts. Both
     * paths lead to handleTurnResponse and then startWebRtcEngineConfirmed.
     */
    public synchronized void startWebRtcEngine() {
        turnRetries = 3;
        AppPreferences pref = AppPreferences.instance;
        String savedUsername = pref.getJsonString("SAVED_TURN_USERNAME");
        pref.getJsonString("SAVED_TURN_PASSWORD");
        pref.getJsonString("coturn_username");
        pref.getJsonString("coturn_password");
        if (savedUsername != null) {
            savedUsername.isEmpty();
        }

        if (pref.isStatsEnabled() && turnOverlay != null) {
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    turnOverlay.setUsedTurn(usedTurn);
                }
            });
        }

        CallViewModel model = App.instance.callViewModel;
        if (model != null) {
            model.turnRequested = true;
        }

        if (RpcManager.getInstance().turnData != null && RpcManager.getInstance().turnData.length() > 0) {
            Logger2.debug("call_vns", "handleTurnResponse");
            handleTurnResponse(RpcManager.getInstance().turnData);
        } else {
            Logger2.debug("call_vns", "fetchCallConfig");
            fetchCallConfig();
        }
    }

    /**
     * Hands the TURN credentials, the EGL context, this listener and the initial mic state to the
     * view model. It then asks VoipService to start WebRTC and to call back onWebRTCReady. Without
     * the service, the model records pendingWebRtcInit instead and nothing starts here. An
     * outgoing call starts the caller tone, passing the inverse of speakerEnabled. Without a
     * model, nothing after the Core calls runs.
     */
    public synchronized void startWebRtcEngineConfirmed(String username, String password) {
        Core core = Core.INSTANCE;
        core.getCoturnUrl();
        core.getTurnListUrl();
        core.getStunListUrl();

        CallViewModel model = App.instance.callViewModel;
        if (model == null) return;

        if (usedTurn == null || usedTurn.isEmpty()) {
            Logger2.error(TAG, "Attention!! used turn is null!!");
        }

        model.turnUsername = username;
        model.turnPassword = password;
        model.eglBase = getEglBase();
        model.callListener = this;
        model.defaultMicOn = defaultMicOn;

        VoipService voipService = App.instance.voipService;
        if (voipService != null) {
            Logger2.debug("vns_ser", "init WebRPC from startWebRtcEngineConfirmed!");
            model.pendingWebRtcInit = false;
            voipService.setWebRtcListener(this::onWebRTCReady);
            App.instance.voipService.startWebRtc(usedTurn);
        } else {
            Logger2.debug("vns_ser", "cannot init WebRPC voipService is null!");
            model.pendingWebRtcInit = true;
        }

        if (!isIncoming) {
            ETNotificationManager.INSTANCE.startCallerTone(getContext(), !speakerEnabled);
        }
    }

    /**
     * Only for voice calls with no switch request pending and exactly one other participant. Once
     * the camera is available, the switch dialog opens. If the camera is refused for an incoming
     * request, the request is rejected on the server.
     */
    public void requestSwitchToVideo(boolean incoming) {
        if (!isVideo && !switchRequestPending) {
            if (otherParticipants.length() != 1) return;

            String username = otherParticipants.optJSONObject(0).optString("username");

            requestCameraPermission(incoming, new PermissionCallback() {
                @Override
                public void onResult(boolean granted) {
                    if (granted) {
                        showSwitchToVideoDialog(incoming);
                    } else if (incoming) {
                        RpcManager.getInstance().rejectVideoSwitch(username);
                    }
                }
            });
        }
    }

    /**
     * Swaps which of exactly two tiles fills the screen and which sits in the front container.
     * Each tile flips its front flag, resets its surface and moves to the other parent; it is
     * removed before it is added because a view can have only one parent. With any other tile
     * count nothing happens.
     */
    public void swapParticipantViews() {
        if (participantsLayout == null) return;

        ArrayList<CallParticipantView> participantViews = new ArrayList<>(participantsLayout.participants.values());

        if (participantViews.size() == 2) {
            ParticipantView participant1 = participantViews.get(0);
            boolean isInFront = participant1.isInFront();
            participant1.setIsInFront(!isInFront);
            participant1.setupVideoCallSurface(participant1.isVideoCall());
            participant1.setProfileHidden(true);

            if (isInFront) {
                participantsLayout.frontContainer.removeView(participant1);
                participantsLayout.addView(participant1);
            } else {
                participantsLayout.removeView(participant1);
                participantsLayout.frontContainer.addView(participant1);
            }

            ParticipantView participant2 = participantViews.get(1);
            boolean isInFront2 = participant2.isInFront();
            participant2.setIsInFront(!isInFront2);
            participant2.setupVideoCallSurface(participant2.isVideoCall());
            participant2.setProfileHidden(true);

            if (isInFront2) {
                participantsLayout.frontContainer.removeView(participant2);
                participantsLayout.addView(participant2);
            } else {
                participantsLayout.removeView(participant2);
                participantsLayout.frontContainer.addView(participant2);
            }

            participantsLayout.applyCallState(isVideo, videoEnabled, turnOnVideo, isIncoming, state);
        }
    }

    /**
     * Called once per tick while the call is ongoing or reconnecting. In a video call each tick
     * lowers the auto-hide countdown: at 0 with no touch in progress the overlays hide, and an
     * ongoing touch restarts it at 10. Starting from 5, the fifth untouched tick hides them.
     */
    public void incrementDuration() {
        int newDuration = ++duration;
        CallViewModel model = App.instance.callViewModel;
        if (model != null) {
            model.duration = newDuration;
        }

        if (isVideo) {
            autoHideCountdown--;
            if (autoHideCountdown <= 0 && !userInteracting) {
                hideCallOverlays();
            } else if (userInteracting) {
                autoHideCountdown = 10;
            }
        }
    }

    /**
     * Flips between cameras. The local preview is mirrored only for the front camera. The busy
     * flag is cleared in both outcomes, so a failed switch does not block later taps.
     */
    protected void switchCamera() {
        if (cameraSwitching) return;
        if (webRtcClient == null) return;
        cameraSwitching = true;
        webRtcClient.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean isFront) {
                if (participantsLayout != null) {
                    ParticipantView mine = participantsLayout.getMyParticipant();
                    if (mine != null) {
                        SurfaceViewRenderer renderer = mine.videoRenderer;
                        if (renderer != null) {
                            renderer.setMirror(isFront);
                        }
                    }
                }
                cameraSwitching = false;
                EventTracker.getInstance().trackEventWithValue("VIDEO_CALL_SWITCH_CAMERA", participantNumbers, null);
            }

            @Override
            public void onCameraSwitchError(String err) {
                cameraSwitching = false;
            }
        });
    }

    /**
     * Registers for ticks, which drive tick(), and restarts the server-check countdown at 2.
     */
    public void startTicker() {
        reconnectAttempts = 2;
        ForegroundTicker.getInstance().addTickable(this);
    }

    /**
     * Sets the mic icon and logs a mute or unmute analytics event for the call type. It also runs
     * during hold and resume, not only on taps, so those paths log events too.
     */
    protected void updateMicButton(boolean isOn) {
        if (outgoingButtons != null && outgoingButtons.getMicroButton() != null) {
            if (isOn) {
                outgoingButtons.getMicroButton().setIconResource(ThemeHelper.getThemedIcon("unmute"), 0);
                if (isVideo) {
                    EventTracker.getInstance().trackEventWithValue("VIDEO_CALL_UNMUTE", participantNumbers, null);
                } else {
                    EventTracker.getInstance().trackEventWithValue("AUDIO_CALL_UNMUTE", participantNumbers, null);
                }
            } else {
                outgoingButtons.getMicroButton().setIconResource(ThemeHelper.getThemedIcon("mute"), 0);
                if (isVideo) {
                    EventTracker.getInstance().trackEventWithValue("VIDEO_CALL_MUTE", participantNumbers, null);
                } else {
                    EventTracker.getInstance().trackEventWithValue("AUDIO_CALL_MUTE", participantNumbers, null);
                }
            }
        }
    }

    /**
     * Voice answer after permissions. The session is taken from the model; if it is missing, or
     * the RPC socket is not connected, a toast shows and the accept button resets. Otherwise the
     * view shows connecting, stops the ringtone, removes the notification, joins and shows the
     * ongoing controls. Join results: status 0 sends inits, 5 is ignored, and any other value
     * finishes the call. A missing status fails has(); optInt then reads 0, which is not 5, so the
     * call finishes too.
     */
    protected void answerCallConfirmed() {
        Logger2.debug("locked_call", "answerCallConfirmed!");
        setupWebRtcFromModel();

        if (webRtcClient == null) {
            Logger2.debug("conf_vns", "calling resetAcceptButtonState!");
            ChatActionController.getInstance().showToast(localize("null_webrtc"));
            resetAcceptButton();
            return;
        }

        Pair pair = RpcManager.getInstance().getConnectionStatus(true);
        if (pair != null && !(Boolean) pair.first) {
            if (webRtcClient == null) {
                Logger2.debug("locked_call", "mWebRtcClient is null, cannot answer!");
            } else {
                Logger2.debug("locked_call", "RPC is not connected, cannot answer!");
            }
            ChatActionController.getInstance().showToast((String) pair.second);
            resetAcceptButton();
            return;
        }

        String callId = RpcManager.getInstance().callId;
        Logger2.debug("conf_vns", "answerCallConfirmed -> showConnectingDisplay");
        showConnectingState();

        ETNotificationManager manager = ETNotificationManager.INSTANCE;
        manager.stopCallRingtone();
        manager.removeCallNotification(callId);

        if (PopupOverlay.getInstance() != null) {
            PopupOverlay.getInstance().clearPendingPopups();
        }

        RpcManager.getInstance().joinCall(new RpcManager.JoinCallback() {
            @Override
            public void onJoinResult(JSONObject callData) {
                if (callData != null) {
                    Logger2.debug("conf_vns", "callData=" + callData.toString());
                    if (!callData.optString("callId").isEmpty()) {
                        allowJoin = true;
                        if (callData.has("status") && callData.optInt("status") == 0) {
                            sendInitIfReady();
                        } else if (callData.optInt("status") != 5) {
                            Logger2.debug("conf_vns", "calling finishCall from didJoinCall \n callData=" + callData.toString());
                            finishCall();
                        }
                    }
                }
            }
        });
        showIncomingOrOutgoingUi(false);
        setCallAnswered(true);
        App.instance.callFlag = true;
    }

    /**
     * Single-tap handler. In a video call that is ongoing or reconnecting, it shows or hides the
     * overlays depending on whether the bottom controls container is hidden.
     */
    public void toggleCallOverlays() {
        if (isVideo) {
            if (state == CallViewModel.State.ON_GOING || state == CallViewModel.State.RECONNECTING) {
                if (overlayContainer != null && overlayContainer.isHidden()) {
                    showCallOverlays();
                } else {
                    hideCallOverlays();
                }
            }
        }
    }

    /**
     * Chooses the video button icon. In a voice call only the on state changes it. In a video
     * call, on also enables the camera-switch button, while off normally shows the video-off icon
     * and disables camera switching.
     */
    protected void updateVideoButton(boolean isOn) {
        if (outgoingButtons != null && outgoingButtons.getVideoButton() != null) {
            if (isOn) {
                if (isVideo) {
                    outgoingButtons.getVideoButton().setIconResource(ThemeHelper.getThemedIcon("video_on"), 0);
                    outgoingButtons.getRotateCameraButton().setEnabledAnimated(true);
                } else {
                    outgoingButtons.getVideoButton().setIconResource(ThemeHelper.getThemedIcon("voice_video_on"), 0);
                }
            } else if (isVideo) {
                if (!wasIncoming && isIncoming) {
                    outgoingButtons.getVideoButton().setIconResource(ThemeHelper.getThemedIcon("video_on"), 0);
                    if (!isIncoming) {
                        outgoingButtons.getVideoButton().setIconResource(ThemeHelper.getThemedIcon("video_off"), 0);
                        outgoingButtons.getRotateCameraButton().setEnabledAnimated(false);
                    }
                } else {
                    outgoingButtons.getVideoButton().setIconResource(ThemeHelper.getThemedIcon("video_off"), 0);
                    outgoingButtons.getRotateCameraButton().setEnabledAnimated(false);
                }
            }
        }
    }

    /**
     * Shared answer step after the phone-state permission. A speaker failure is swallowed so the
     * answer still proceeds. Video calls then check camera and microphone; voice calls check the
     * microphone.
     */
    public void answerAfterPermissions() {
        try {
            enableSpeakerMode();
        } catch (Exception e) {
        }
        if (isVideo) {
            answerIncomingPermissions();
        } else {
            handleSwitchToVideoPermission();
        }
    }

    /**
     * Turns the local camera on or off during a video call. In a one-to-one call the peer is told
     * through RpcManager; in a group call only the local stream changes. The local tile's
     * video-off icon follows the new state, and turning the camera on makes its video visible
     * again.
     */
    protected void toggleVideo() {
        if (!isVideo) return;

        videoEnabled = !videoEnabled;

        JSONArray peers = otherParticipants;
        boolean singleParticipant = peers != null && peers.length() == 1;
        String username = null;

        if (singleParticipant) {
            JSONObject receiver = otherParticipants.optJSONObject(0);
            if (receiver != null) {
                username = receiver.optString("username");
            }
        }

        if (videoEnabled) {
            if (singleParticipant && username != null) {
                RpcManager.getInstance().turnOnVideo(username);
            }
            EventTracker.getInstance().trackEventWithValue("VIDEO_CALL_ENABLE_VIDEO", participantNumbers, null);
        } else {
            if (singleParticipant && username != null) {
                RpcManager.getInstance().turnOffVideo(username, false);
            }
            EventTracker.getInstance().trackEventWithValue("VIDEO_CALL_DISABLE_VIDEO", participantNumbers, null);
        }

        updateVideoButton(videoEnabled);

        ParticipantView myParticipant = participantsLayout.getMyParticipant();

        if (webRtcClient != null) {
            webRtcClient.setVideoEnabled(videoEnabled);

            if (myParticipant != null) {
                myParticipant.setVideoOffIconHidden(videoEnabled);
                if (videoEnabled) {
                    myParticipant.setVideoVisible(true);
                }
            }
        }
    }

    /**
     * Video answer. It runs the same checks as answerCallConfirmed, but the ongoing controls and
     * the connecting state are applied after the join request is sent. Join results: 0 sends
     * inits, 5 is ignored, and any other status, or no status, finishes the call.
     */
    public void answerVideoCall() {
        setupWebRtcFromModel();
        if (webRtcClient == null) {
            ChatActionController.getInstance().showToast(localize("null_webrtc"));
            resetAcceptButton();
            return;
        }
        Pair pair = RpcManager.getInstance().getConnectionStatus(true);
        if (pair != null && !(Boolean) pair.first) {
            ChatActionController.getInstance().showToast((String) pair.second);
            resetAcceptButton();
            return;
        }

        ETNotificationManager manager = ETNotificationManager.INSTANCE;
        manager.stopCallRingtone();
        manager.removeCallNotification(RpcManager.getInstance().callId);

        if (PopupOverlay.getInstance() != null) {
            PopupOverlay.getInstance().clearPendingPopups();
        }

        RpcManager.getInstance().joinCall(new RpcManager.JoinCallback() {
            @Override
            public void onJoinResult(JSONObject callData) {
                if (callData != null && !callData.optString("callId").isEmpty()) {
                    if (callData.has("status")) {
                        int status = callData.optInt("status");
                        Logger2.debug(TAG, "received join status=" + status);
                        if (status != 0) {
                            if (status == 5) {
                                return;
                            }
                            Logger2.debug("conf_vns", "calling finishCall from answerVideoCallConfirmed");
                            finishCall();
                        } else {
                            sendInitIfReady();
                        }
                    } else {
                        Logger2.debug(TAG, "join callData has no status");
                        Logger2.debug("conf_vns", "calling finishCall from answerVideoCallConfirmed else");
                        finishCall();
                    }
                }
            }
        });
        showIncomingOrOutgoingUi(false);
        showConnectingState();
        setCallAnswered(true);
        App.instance.callFlag = true;
    }

    /**
     * Adopts the model's session only when none is set; an existing session is not replaced here.
     */
    protected void setupWebRtcFromModel() {
        CallViewModel model = App.instance.callViewModel;
        if (model != null && webRtcClient == null) {
            webRtcClient = model.signalingClient;
        }
    }

    /**
     * Chat button on an incoming call. It marks the chat busy, moves the call to
     * picture-in-picture or the main screen, stops the ringtone and opens the caller's chat.
     * Nothing happens when no chat can be found.
     */
    protected void openCallerChat() {
        AChat callerChat = getCallerChat();
        if (callerChat != null) {
            callerChat.setBusyForCall(true);
            ConferenceCallActivity conferenceCallActivity = (ConferenceCallActivity) getContext();
            if (conferenceCallActivity != null) {
                conferenceCallActivity.enterPipOrMain(true);
            }
            if (isVideo) {
                EventTracker.getInstance().trackEventWithValue("INCOMING_VIDEO_CALL_WRITE_BUTTON", participantNumbers, null);
            } else {
                EventTracker.getInstance().trackEventWithValue("INCOMING_AUDIO_CALL_WRITE_BUTTON", participantNumbers, null);
            }

            ETNotificationManager.INSTANCE.stopCallRingtone();
            ChatActionController.getInstance().chat = callerChat;
            NotificationHub.dispatch("OPEN_CHAT_VIEW", callerChat);
        }
    }

    /**
     * Stores the callback on the activity so the permission result can reach it, and requests the
     * camera with request code 1000 when it is missing. When the camera is already granted, or on
     * versions before API 23, the callback is cleared and the switch dialog opens directly without
     * the callback being called.
     */
    protected void requestCameraPermission(boolean incoming, PermissionCallback permissionCallback) {
        ConferenceCallActivity conferenceActivity = (ConferenceCallActivity) getContext();
        conferenceActivity.cameraPermissionCallback = permissionCallback;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(conferenceActivity, Manifest.permission.CAMERA) != 0) {
                conferenceActivity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 1000);
            } else {
                conferenceActivity.cameraPermissionCallback = null;
                showSwitchToVideoDialog(incoming);
            }
        } else {
            conferenceActivity.cameraPermissionCallback = null;
            showSwitchToVideoDialog(incoming);
        }
    }

    /**
     * Enables add-participant while fewer than three tiles exist, sets the title colour in video
     * calls, and passes the call state on to the tile layout.
     */
    public void refreshParticipantUi(boolean isVideo, boolean videoEnabled, boolean turnOnVideo, boolean isIncoming) {
        CallLayoutView layoutView = this.participantsLayout;
        if (layoutView != null) {
            if (this.mNavigationView != null) {
                setAddParticipantEnabled(this.mNavigationView, layoutView.participants.size() < 3);

                if (isVideo) {
                    this.mNavigationView.setTitleColor(getColor("call_status_color"));
                }
            }
            this.participantsLayout.applyCallState(isVideo, this.videoEnabled, turnOnVideo, isIncoming, this.state);
        }
    }

    @Override
    public void onTap(BaseView view) {
        switch (view.mIndex) {
            case 3: {
                boolean micEnabled;
                if (webRtcClient != null) {
                    webRtcClient.toggleMic();
                    micEnabled = webRtcClient.isMicEnabled();
                    updateMicButton(micEnabled);
                    setLastMicEnableValue(micEnabled);
                } else {
                    setDefaultMicroValue(!isDefaultMicOn());
                    micEnabled = isDefaultMicOn();
                    updateMicButton(micEnabled);
                }
                if (isCallActive()) {
                    broadcastSignal("mute");
                    break;
                }
                CallViewModel model = App.instance.callViewModel;
                if (model != null) {
                    model.pendingMute = !micEnabled;
                }
                break;
            }
            case 4:
                if (isVideo) {
                    toggleVideo();
                    break;
                }
                requestSwitchToVideo(false);
                break;
            case 5: {
                boolean speakerMode = !speakerEnabled;
                Logger2.debug("user_bt", "User set speaker to=" + speakerMode);
                if (speakerMode) {
                    setPreferredAudio(CallUtils.UserPreferredAudio.SPEAKER_ON);
                } else {
                    setPreferredAudio(CallUtils.UserPreferredAudio.AUTOMATIC);
                }
                setUserSpeakerValue(speakerMode);
                if (bluetoothEnabled && preferredAudio != CallUtils.UserPreferredAudio.BLUETOOTH_OFF) {
                    enableBluetoothFrom("TOGGLE_SPEAKER", false);
                }
                setSpeakerPhone("TOGGLE_SPEAKER", speakerMode);
                break;
            }
            case 6:
                switchCamera();
                break;
            case 7:
                hangup();
                break;
            case 8: {
                Logger2.debug("app_bt", "TOGGLE_BLUETOOTH previous state=" + bluetoothEnabled);
                boolean enable = !bluetoothEnabled;
                Logger2.debug("usr_bt", "TOGGLE_BLUETOOTH:" + enable);
                if (enable) {
                    setPreferredAudio(CallUtils.UserPreferredAudio.BLUETOOTH_ON);
                } else {
                    setPreferredAudio(CallUtils.UserPreferredAudio.BLUETOOTH_OFF);
                }
                enableBluetoothFrom("TOGGLE_BLUETOOTH", enable);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Runs only when the countdown is exactly 0, and sets it to -1 first, so the server is asked
     * at most once per countdown. A non-zero result code finishes the call on the main thread.
     */
    protected void checkIfCallStillExists() {
        if (reconnectAttempts == 0) {
            reconnectAttempts = -1;
            Logger2.debug(TAG, "checkIfCallStillExist");
            RpcManager.getInstance().verifyCallExists(new CallApi.ResultCallback() {
                @Override
                public void onResult(int code) {
                    Logger2.debug(TAG, "checkIfCallStillExist code=" + code);
                    if (code != 0) {
                        postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                Logger2.debug("conf_vns", "calling finishCall from checkIfCallExist code != 0");
                                finishCall();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Re-lays out the screen using the status of the stored invitation, or 0 when there is no
     * model or no invitation.
     */
    protected void updateCallStatus() {
        int status = 0;
        CallViewModel model = App.instance.callViewModel;
        if (model != null) {
            JSONObject invitationData = model.invitation;
            if (invitationData != null) {
                status = invitationData.optInt("status");
            }
        }
        updateCallUi(status);
    }

    /**
     * Polled every tick. A phone state of 2 holds the call unless it is already held. A change to
     * 0 from a non-zero value resumes a held call: peers get 'resume', and the mic and video
     * return to their pre-hold values. Comparing with lastCallStatus stops a resume from repeating
     * on every tick that reads 0.
     */
    protected void handlePhoneCallState() {
        int phoneState = App.instance.getCallState();
        if (phoneState == 2) {
            lastCallStatus = phoneState;
            CallViewModel model = App.instance.callViewModel;
            if (model != null) {
                model.callStatus = phoneState;
            }
            if (!onHold) {
                holdCall();
            }
        } else if (phoneState == 0 && lastCallStatus != 0) {
            lastCallStatus = phoneState;
            CallViewModel model = App.instance.callViewModel;
            if (model != null) {
                model.callStatus = phoneState;
            }
            speakerOn = AudioRouter.getInstance().isSpeakerOn();
            if (onHold) {
                setIsOnHold(false);
                if (webRtcClient != null) {
                    webRtcClient.resumeCall();
                    broadcastSignal("resume");
                    webRtcClient.setMicEnabled(lastMicEnabled);
                    webRtcClient.setVideoEnabled(videoEnabled);
                    updateMicButton(webRtcClient.isMicEnabled());

                    if (outgoingButtons != null && outgoingButtons.getMicroButton() != null) {
                        outgoingButtons.getMicroButton().setEnabledAnimated(true);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds layout params for the current call type. Video tiles fill the screen; voice tiles
     * start below the measured caller banner plus 12 dp and leave 75 dp at the bottom. A status of
     * 3 hides the banner avatar. Once the ongoing controls exist, the incoming ones are hidden.
     * The stats panel sits 70 dp below the navigation and status bars.
     */
    protected void updateCallUi(int status) {
        int statsTopOffset = dpToPx(70);
        int bottomMargin = dpToPx(75);

        if (callOverlay != null) {
            if (status == 3) {
                callOverlay.hideAvatarView();
            }
            callOverlay.updateLayout();
        }

        FrameLayout.LayoutParams participantsLayoutLP;
        if (isVideo) {
            if (incomingButtons != null && incomingButtons.getAcceptButton() != null) {
                incomingButtons.getAcceptButton().setIconResource(ThemeHelper.getThemedIcon("gochat_answer_video_call"), 0);
            }
            if (mNavigationView != null) {
                mNavigationView.setCenterTitle(localize("yalla_video_call"));
            }

            participantsLayoutLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            participantsLayoutLP.topMargin = 0;
        } else {
            callOverlay.measure(0, 0);
            participantsLayoutLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            participantsLayoutLP.topMargin = callOverlay.getMeasuredHeight() + dpToPx(12);
            participantsLayoutLP.bottomMargin = bottomMargin;

            if (outgoingButtons != null && outgoingButtons.getVideoButton() != null) {
                outgoingButtons.getVideoButton().setIconResource(ThemeHelper.getThemedIcon("voice_video_on"), 0);
            }
        }
        if (participantsLayout != null) {
            participantsLayout.setLayoutParams(participantsLayoutLP);
        }

        FrameLayout.LayoutParams overlayContainerLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        overlayContainerLP.gravity = Gravity.BOTTOM;
        overlayContainer.setLayoutParams(overlayContainerLP);

        if (incomingButtons != null) {
            incomingButtons.layoutControls();
        }

        if (outgoingButtons != null) {
            if (incomingButtons != null) {
                incomingButtons.hideAllControls();
            }
            outgoingButtons.layoutControls();
        }

        FrameLayout.LayoutParams turnOverlayLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        turnOverlayLP.topMargin = statsTopOffset + dpToPx(56) + getStatusBarHeight();
        turnOverlay.setLayoutParams(turnOverlayLP);

        refreshParticipantUi(isVideo, videoEnabled, turnOnVideo, isIncoming);
    }

    /**
     * Acts only when the layout direction has changed since the last check. It then updates the
     * resource configuration and reapplies the status text and title.
     */
    public void refreshLocale() {
        String lang;
        if (isRtlLayout()) {
            lang = "ar";
        } else {
            lang = "en";
        }
        if (!lang.equals(language)) {
            language = lang;
            Configuration configuration = getResources().getConfiguration();
            configuration.setLayoutDirection(new Locale(lang));
            getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());

            updateCallStatus();
            if (mNavigationView != null) {
                mNavigationView.setCenterTitle(localize(isVideo ? "yalla_video_call" : "gochat_voice_call"));
            }
        }
    }

    /**
     * Per-tick work: checks the phone-call state, refreshes the call state as a tick, and counts
     * reconnectAttempts down to 0 but not below. The count goes from 2 to 1 on the first tick and
     * to 0 on the second; on an incoming call, reaching 0 runs the server check.
     */
    public void tickDuration() {
        handlePhoneCallState();
        refreshCallState(true);
        int attempts = this.reconnectAttempts;
        if (attempts > 0) {
            int remaining = this.reconnectAttempts = attempts - 1;
            CallViewModel model = App.instance.callViewModel;
            if (model != null) {
                model.reconnectAttempts--;
            }
            if (remaining == 0 && isIncoming) {
                checkIfCallStillExists();
            }
        }
    }

    /**
     * Encodes the state as its enum ordinal for saving, or -1 when it is unset; restoreCallState
     * turns the ordinal back into a state.
     */
    public int getCallState() {
        CallViewModel.State state = this.state;
        if (state == null) {
            return -1;
        }
        return state.ordinal();
    }

    /**
     * Finds or creates the chat with the first other participant. The contact id is normalized by
     * removing the XMPP domain and appending it once, so a bare name and a full JID map to the
     * same id. Returns null when there is no other participant or no contact.
     */
    public AChat getCallerChat() {
        JSONArray others = otherParticipants;
        if (others != null && others.length() != 0) {
            String username = otherParticipants.optJSONObject(0).optString("username");
            Contact contactFromUsername = ContactManager.INSTANCE.getContactFromUsername(username);
            if (contactFromUsername != null) {
                String jid = contactFromUsername.getId().replace("@" + ThemeHelper.xmppDomain, "").concat("@" + ThemeHelper.xmppDomain);
                Chat chat = (Chat) ChatManager.getInstance().getChat(jid);
                if (chat == null) {
                    chat = new Chat();
                    chat.setId(jid);
                    chat.setContact(contactFromUsername);
                }
                return chat;
            }
        }
        return null;
    }

    /**
     * Builds the banner title from the other participants, joined with ', '. A known contact with
     * a phone number gives its name, or the directory name when that name is empty; if the phone
     * number equals the username, a database copy replaces the cached contact. Otherwise the
     * directory name for the mobile number is used unless it equals the username once symbols are
     * stripped, else the formatted number. Participants without a number add nothing.
     */
    protected String getParticipantsName() {
        if (otherParticipants == null) {
            Logger2.error(TAG, "otherParticipantList is null!!!");
            return "";
        }
        ArrayList names = new ArrayList<>();
        for (int i = 0; i < otherParticipants.length(); i++) {
            JSONObject participant = otherParticipants.optJSONObject(i);
            if (participant != null) {
                String username = participant.optString("username");
                String mobileNumber = participant.optString("mobileNumber");
                Contact contact = null;
                if (mobileNumber != null) {
                    contact = ContactManager.INSTANCE.getContactFromUsername(username);
                }
                if (contact != null && contact.getPhoneNumber() != null && !contact.getPhoneNumber().isEmpty()) {
                    if (username.equals(contact.getPhoneNumber())) {
                        Contact storedContact = DatabaseHub.goChatContactRepository.getFirstContact(username);
                        if (storedContact != null) {
                            ContactManager.INSTANCE.addContact(storedContact);
                            contact = storedContact;
                        }
                    }
                    String name = contact.getName();
                    if (StringHelper.isNullOrEmptyString(name)) {
                        name = ContactDirectory.getInstance().getDisplayNameFromDirectory(contact.getPhoneNumber());
                    }
                    names.add(name);
                } else {
                    String number = participant.optString("mobileNumber");
                    if (!number.isEmpty()) {
                        String directoryName = ContactDirectory.getInstance().getDisplayNameFromDirectory(mobileNumber);
                        if (directoryName != null && !directoryName.isEmpty() && !CommonUtils.stripPhoneSymbols(directoryName).equalsIgnoreCase(username)) {
                            names.add(directoryName);
                        } else {
                            names.add(CommonUtils.formatPhoneNumber(number));
                        }
                    } else {
                        Logger2.error(TAG, "Call name issue!!! mobileNumber is empty!");
                        Logger2.error(TAG, "Call name issue!!!\n" + participant.toString());
                    }
                }
            } else {
                Logger2.error(TAG, "Call name issue!!! participantObj is null!");
            }
        }
        return TextUtils.join(", ", names);
    }

    public void clearParticipants() {
        if (participantsLayout != null) {
            participantsLayout.clearParticipants();
        }
    }

    /**
     * Restores the full-screen call after picture-in-picture. It enables dragging, brings back
     * banner content if it had been shown, shows the controls and navigation bar, and pauses video
     * again if the app is still in the background. The tile layout is rebuilt 250 ms later.
     */
    public void onExitCompactMode() {
        setDragDisabled(false);
        if (pendingOverlay) {
            if (callOverlay != null && (callOverlay.isHidden() || callOverlay.isContentHidden())) {
                showOverlayContent();
            }
        }

        if (overlayContainer != null) {
            overlayContainer.show();
        }

        if (mNavigationView != null && mNavigationView.navBar.isHidden()) {
            mNavigationView.navBar.show();
        }

        if (App.instance.inBackground) {
            if (webRtcClient != null) {
                webRtcClient.pauseVideo();
            }
        }

        postDelayed(() -> refreshParticipantLayout(), 250L);
    }

    /**
     * Drops RpcManager's call state, cancels a pending configuration request, stops ticks,
     * destroys the shared session and clears the tiles. The order matters: ticks stop before the
     * session goes away, so tick() does not request stats from a destroyed session.
     */
    protected synchronized void releaseCall() {
        RpcManager.getInstance().clearCall();
        Call currentCall = call;
        if (currentCall != null) {
            currentCall.cancel();
        }
        ForegroundTicker.getInstance().removeTickable(this);
        call = null;
        if (webRtcClient != null) {
            webRtcClient.onDestroy();
            webRtcClient = null;
        }
        clearParticipants();
    }

    /**
     * Shrinks to picture-in-picture. It hides banner content, resumes video that onDelayedPause
     * had paused, disables dragging, and hides the controls and navigation bar. Renderers are
     * released 250 ms later.
     */
    public void onEnterCompactMode() {
        if (callOverlay != null) {
            callOverlay.hideContent();
        }

        if (resumeOnFocus) {
            resumeVideo();
        }

        setDragDisabled(true);

        if (overlayContainer != null) {
            overlayContainer.setVisibility(INVISIBLE);
        }
        if (mNavigationView != null) {
            mNavigationView.navBar.setVisibility(INVISIBLE);
        }

        postDelayed(() -> refreshCompactLayout(), 250L);
    }

    /**
     * Removes the peer connection of a participant reported as having left, but only when the
     * session knows that socket id.
     */
    protected void handleClientLeft(JSONObject clientLeft) {
        if (webRtcClient == null) {
            return;
        }
        String socketId = clientLeft.optString("socketId");
        if (webRtcClient.hasSocketId(socketId)) {
            webRtcClient.removePeer(socketId);
        }
    }

    /**
     * Called back by VoipService once the session is ready. The session becomes the shared one and
     * is saved to the model for reuse. An outgoing call starts the caller tone. An incoming call
     * that was answered before the session was ready is answered now, with the flag cleared first
     * so the answer does not run twice. Queued RPC messages are then flushed.
     */
    public void onWebRTCReady(CallSession client) {
        Logger2.debug("vns_webrtc", "onWebRTCReady!");
        Logger2.debug("conf_vns", "onWebRTCReady");
        webRtcClient = client;
        setLastMicEnableValue(VoipServiceHelper.getInstance().isVoipReady());

        if (!isIncoming) {
            ETNotificationManager.INSTANCE.startCallerTone(getContext(), !speakerEnabled);
        } else {
            ConferenceCallActivity cActivity = (ConferenceCallActivity) getContext();
            if (cActivity.shouldAnswer()) {
                cActivity.setShouldAnswer(false);
                Logger2.debug("vns_webrtc", "onWebRTCReady: answerIncomingCall!");
                Logger2.debug("conf_vns", "calling setShouldAnswer(false) in onWebRTCReady!");
                answerIncomingCall();
            } else {
                Logger2.debug("conf_vns", "onWebRTCReady! shouldAnswer is false!!!");
            }
        }

        CallViewModel model = App.instance.callViewModel;
        if (model != null) {
            model.signalingClient = webRtcClient;
        }
        RpcManager.getInstance().flushOfflineMessages();
    }

    /**
     * Control set for the phases before connection. The banner name is refreshed, the mic, speaker
     * and camera-switch buttons are enabled, and the video switch and add-participant stay
     * disabled until the call connects.
     */
    protected void refreshCallingControls() {
        if (callOverlay != null) {
            callOverlay.setCallerNameText(getParticipantsName());
        }

        if (outgoingButtons != null) {
            if (outgoingButtons.getRotateCameraButton() != null) {
                outgoingButtons.getRotateCameraButton().setEnabledAnimated(true);
            }
            if (outgoingButtons.getSpeakerButton() != null) {
                outgoingButtons.getSpeakerButton().setEnabledAnimated(true);
            }
            if (outgoingButtons.getMicroButton() != null) {
                outgoingButtons.getMicroButton().setEnabledAnimated(true);
            }
            if (outgoingButtons.getVideoButton() != null) {
                outgoingButtons.getVideoButton().setEnabledAnimated(false);
            }

            if (mNavigationView != null) {
                setAddParticipantEnabled(mNavigationView, false);
            }
        }
    }

    /**
     * Declines the call. The server is told the user is busy only when the invitation has a caller
     * socket id. The ringtone then stops, the notification for the call id is removed, RpcManager
     * declines and the call finishes.
     */
    public void declineIncomingCall() {
        String userName = Core.INSTANCE.getUsername();
        String callerSocketId;
        String callId;

        if (invitation != null) {
            callerSocketId = invitation.optString("callerSocketId");
            callId = invitation.optString("callId");
        } else {
            callerSocketId = null;
            callId = null;
        }
        if (callerSocketId != null) {
            new CallApi().declineCall(userName, callId, "busy", null);
        }
        ETNotificationManager manager = ETNotificationManager.INSTANCE;
        manager.stopCallRingtone();
        manager.removeCallNotification(callId);
        RpcManager.getInstance().declineCall(false);
        Logger2.debug("conf_vns", "calling finishCall from declineIncomingCall");
        finishCall();
    }

    /**
     * Leaves video running in picture-in-picture and pauses it otherwise.
     */
    public void pauseVideo() {
        if (webRtcClient != null && !isPictureInPicture()) {
            webRtcClient.pauseVideo();
        }
    }

    @Override
    public void tick() {
        tickDuration();
        if (AppPreferences.instance.isStatsEnabled()) {
            CallViewModel.State state = this.state;
            if (state == CallViewModel.State.CONNECTED || state == CallViewModel.State.ON_GOING) {
                if (webRtcClient != null) {
                    webRtcClient.requestStats(new CallSession.StatsListener() {
                        @Override
                        public void onStatsReady(HashMap<String, HashMap<String, ConnectionStats>> stats) {
                            postToMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    turnOverlay.updateStats(stats);
                                }
                            });
                        }
                    });
                }
            }
        }
    }

    /**
     * Reuses a recycled tile when one exists, otherwise builds a new one. The tile's action button
     * cancels a pending invitation only when the local user sent that invitation; the participant
     * is then removed on the server and its tile dropped.
     */
    protected CallParticipantView obtainParticipantView() {
        if (participantsLayout.recycledParticipants.size() > 0) {
            return participantsLayout.recycledParticipants.remove(0);
        }

        CallParticipantView participantView = new CallParticipantView(getContext());

        if (isIncoming) {
            participantView.setBackground(getColor("incoming_call_bg"));
        }

        participantView.callStatusView.actionButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView b) {
                String userName = Core.INSTANCE.getUsername();

                JSONObject data = participantView.getData();
                if (data != null && data.optBoolean("pending")) {
                    String caller = data.optString("caller");
                    String participantName = data.optString("username");

                    if (!caller.isEmpty() && caller.equalsIgnoreCase(userName)) {
                        JSONArray arr = new JSONArray();
                        arr.put(data);
                        RpcManager.getInstance().removeParticipants(arr, isVideo, usedTurn);
                        participantsLayout.removeParticipant(participantName);
                    }
                }
            }
        });
        return participantView;
    }

    /**
     * Opens the switch-to-video confirmation for the first other participant. For an incoming
     * request the message names that contact, preferring the directory name, and formats the name
     * as a phone number when it equals the phone number. Any earlier dialog is removed first.
     * Continue either sends a request or accepts the remote one; cancel rejects an incoming
     * request. Nothing opens when there are no other participants.
     */
    public void showSwitchToVideoDialog(boolean incoming) {
        String title = localize("switch_to_videoCall");
        String btnContinue = localize("switch");
        String message = localize("switch_call_description");

        if (otherParticipants.length() == 0) return;

        String username = otherParticipants.optJSONObject(0).optString("username");

        Contact contact = ContactManager.INSTANCE.getContactFromUsername(username);

        if (incoming && contact != null) {
            String contactName = contact.getName();
            String contactPhone = contact.getPhoneNumber();
            String nameFromDirectory = ContactDirectory.getInstance().getDisplayNameById(contact.getId());

            if (nameFromDirectory != null && !nameFromDirectory.isEmpty()) {
                contactName = nameFromDirectory;
            }
            String displayName = contactName != null && !contactName.isEmpty() && contactPhone != null && !contactPhone.isEmpty()
                    && contactName.equals(contactPhone) ? CommonUtils.formatPhoneNumber(contactName) : contactName;

            message = localize("switch_request_message").replace("$name", displayName);
        }

        FrameLayout frameLayout = new FrameLayout(getContext());
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        frameLayout.setOnClickListener(null);
        frameLayout.setSoundEffectsEnabled(false);

        PopupOverlay overlay = PopupOverlay.getInstance();

        if (switchVideoPopup != null) {
            if (overlay != null) {
                overlay.removePopup(switchVideoPopup);
            }
            ChatActionController.getInstance().dismissPopups();
        }

        switchVideoPopup = PopupFactory.createPopup(getContext()).setText(title, message, btnContinue, localize("cancel")).setListener(new PopupFactory.PopupListener2() {
            @Override
            public void onContinue(PopupFactory.PopupItem popupItem) {
                CallUtils.getInstance().setSwitchToVideoParent(CallUtils.SWITCH_TO_VIDEO_PARENT.NONE);

                if (overlay != null) {
                    overlay.removePopup(switchVideoPopup);
                }

                ChatActionController.getInstance().dismissPopups();
                if (switchVideoPopup != null) {
                    switchVideoPopup.removeFromParent();
                }
                if (!incoming) {
                    showToast(localize("switch_video_request_sent"));
                    RpcManager.getInstance().requestVideoSwitch(username);
                    ChatActionController.getInstance().onContactSelected(contact, "Request Switch to video call");
                } else {
                    acceptVideoSwitch(username);
                }
            }

            @Override
            public void onOpenSettings(PopupFactory.PopupItem popupItem) {
                CallUtils.getInstance().setSwitchToVideoParent(CallUtils.SWITCH_TO_VIDEO_PARENT.NONE);

                switchRequestPending = false;
                if (incoming) {
                    RpcManager.getInstance().rejectVideoSwitch(username);
                    ChatActionController.getInstance().onContactSelected(contact, "Reject Switch to video call");
                } else {
                    ChatActionController.getInstance().onContactSelected(contact, "Cancel Switch to video call");
                }
                ChatActionController.getInstance().dismissPopups();

                if (switchVideoPopup != null) {
                    switchVideoPopup.removeFromParent();
                }
            }
        });

        // Records whether the popup landed on this view or on the main screen, so onDelayedResume
        // can show it again after a resume.
        if (ChatActionController.getInstance().showOverlay(switchVideoPopup, this, null, true) instanceof ConferenceCallView) {
            CallUtils.getInstance().setSwitchToVideoParent(CallUtils.SWITCH_TO_VIDEO_PARENT.CONF);
        } else {
            CallUtils.getInstance().setSwitchToVideoParent(CallUtils.SWITCH_TO_VIDEO_PARENT.MAIN);
        }
    }

    @Override
    public void onLocalStream(VideoTrack videoTrack) {
        if (isVideo) {
            postToMainThread(() -> attachLocalVideoTrack(videoTrack));
        }
    }

    /**
     * Entry point for Bluetooth changes; it always lets the change adjust the speaker. The source
     * string is used only in logs.
     */
    public void enableBluetoothFrom(String source, boolean isOn) {
        Logger2.debug("e_b", "enableBluetooth from:" + source);
        enableBluetooth(isOn, true);
    }

    /**
     * Recomputes routing from the connected devices. Wired plus Bluetooth turns Bluetooth off.
     * Wired alone turns the speaker off in video and keeps the current speaker value in voice.
     * Bluetooth alone is used when the preference is AUTOMATIC or BLUETOOTH_ON, and a voice call
     * also needs the speaker off, so a voice call with AUTOMATIC and the speaker on gets false.
     * With nothing connected Bluetooth is turned off. The Bluetooth button is shown only while a
     * Bluetooth headset is connected.
     */
    public void refreshAudioState() {
        AudioRouter router = AudioRouter.getInstance();
        boolean wiredConnected = router.wiredHeadsetConnected;
        boolean bluetoothConnected = router.bluetoothHeadsetConnected;
        boolean enable = true;
        headsetConnected = wiredConnected || bluetoothConnected;
        Logger2.debug("app_bt", "refreshAudioState");
        if (wiredConnected) {
            Logger2.debug("app_bt", "isWiredHeadsetConnected");
            if (bluetoothConnected) {
                Logger2.debug("app_bt", "isBluetoothHeadsetConnected");
                enableBluetoothFrom("refreshAudioState:isBluetoothHeadsetConnected", false);
            } else if (isVideo) {
                Logger2.debug("app_bt", "isBluetoothHeadsetConnected isVideo, speakerMode false!");
                setSpeakerPhone("refreshAudioState:isWiredHeadsetConnected:isVideo", false);
            } else {
                Logger2.debug("app_bt", "isBluetoothHeadsetConnected mSpeakerEnable=" + speakerEnabled);
                setSpeakerPhone("refreshAudioState:isWiredHeadsetConnected:isAudio", speakerEnabled);
            }
        } else if (bluetoothConnected) {
            Logger2.debug("app_bt", "isBluetoothHeadsetConnected");
            if (isVideo) {
                CallUtils.UserPreferredAudio userPreferredAudio = preferredAudio;
                if (userPreferredAudio != CallUtils.UserPreferredAudio.AUTOMATIC && userPreferredAudio != CallUtils.UserPreferredAudio.BLUETOOTH_ON) {
                    enable = false;
                }
                Logger2.debug(TAG, "refreshAudioState:shouldEnableBluetooth=" + enable);
                enableBluetoothFrom("refreshAudioState:isBluetoothHeadsetConnected:isVideo", enable);
            } else {
                CallUtils.UserPreferredAudio userPreferredAudio = preferredAudio;
                boolean prefersBluetooth = userPreferredAudio == CallUtils.UserPreferredAudio.AUTOMATIC
                        || userPreferredAudio == CallUtils.UserPreferredAudio.BLUETOOTH_ON;
                Logger2.debug(TAG, "refreshAudioState:isBluetoothHeadsetConnected Audio=" + prefersBluetooth);
                enableBluetoothFrom("refreshAudioState:isBluetoothHeadsetConnected:isAudio", speakerEnabled || !prefersBluetooth ? false : enable);
            }
        } else {
            Logger2.debug("app_bt", "bluetooth disabled");
            enableBluetoothFrom("refreshAudioState:nothing connected", false);
        }
        OngoingCallControlsView buttons = outgoingButtons;
        if (buttons != null) {
            buttons.setBluetoothShown(bluetoothConnected);
        }
    }

    /**
     * Records the Bluetooth choice and updates its button. With modifySpeaker, the speaker is
     * turned off while Bluetooth is on. When Bluetooth is off, video turns the speaker on unless a
     * wired headset is connected, and voice keeps the current value. Without the ongoing controls,
     * only the flag is stored.
     */
    public void enableBluetooth(boolean isBluetoothEnable, boolean modifySpeaker) {
        Logger2.debug("harb_bt", "enableBluetooth: isBluetoothEnable=" + isBluetoothEnable + " modifySpeaker=" + modifySpeaker);
        setBluetoothEnable(isBluetoothEnable);
        if (outgoingButtons == null) {
            Logger2.debug("app_bt", "enableBluetooth:mOutgoingButtonsLayout is null!! nothing is done");
            return;
        }
        Logger2.debug("app_bt", "enableBluetooth:mBluetoothEnable=" + bluetoothEnabled);
        updateBluetoothButton(bluetoothEnabled);
        if (modifySpeaker) {
            Logger2.debug("app_bt", "enableBluetooth:modifySpeaker=" + modifySpeaker);
            if (bluetoothEnabled) {
                setSpeakerPhone("enableBluetooth", false);
            } else if (isVideo) {
                setSpeakerPhone("from enableBluetooth false and isVideo", !AudioRouter.getInstance().wiredHeadsetConnected);
            } else {
                setSpeakerPhone("from enableBluetooth false and isAudio", speakerEnabled);
            }
        }
    }

    /**
     * Restores full-screen layout params for the navigation view and for this view.
     */
    protected void resetLayoutParams() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        if (mNavigationView != null) {
            mNavigationView.setLayoutParams(layoutParams);
        }
        setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isIncoming && !callAnswered) {
            declineIncomingCall();
        } else {
            CallViewModel model = App.instance.callViewModel;
            String talkTime = "0";
            String lostService;
            CallSession client;
            if (model != null && (client = model.signalingClient) != null) {
                talkTime = client.getAudioPacketLossAverage();
                if (talkTime == null) {
                    talkTime = "0";
                }
                lostService = model.signalingClient.getVideoPacketLossAverage();
                if (lostService == null) {
                    lostService = "0";
                }
            } else {
                lostService = "0";
            }

            hangup();
            queueCallReport(talkTime, lostService);
        }
    }

    @Override
    public void onNavBarClick(int buttonId, JSONObject buttonData) {
        // Button 13 opens the contact picker to add one participant. Current participants are
        // excluded by a quoted list such as 'alice','bob', built from tile keys with the domain
        // stripped, and the chosen contact is invited with the call type and the TURN server in
        // use.
        if (buttonId == 13) {
            ContactsView contactsView = new ContactsView(getContext());
            String exclusionList = "";

            for (String participantKey : participantsLayout.participants.keySet()) {
                String key = MessageHelper.stripDomain(participantKey);
                if (!key.isEmpty()) {
                    if (exclusionList.isEmpty()) {
                        exclusionList = "'" + key + "'";
                    } else {
                        exclusionList = exclusionList.concat(",'" + key + "'");
                    }
                }
            }

            contactsView.setContactsSourceAsync(true, exclusionList);
            contactsView.maxSelectionCount = 1;
            contactsView.setViewTitle(localize("select_contact"));
            contactsView.shiftTopMargin(getStatusBarTop());
            setNavigationViewItemState(contactsView, true);
            contactsView.updateLayoutParams();
            setPickingContact(true);
            updateCallUiDefault();

            contactsView.selectionListener = new ContactsView.ContactsSelectionListener() {
                @Override
                public void onContactsSelected(List<Contact> list) {
                    setPickingContact(false);
                    updateCallUiDefault();

                    if (list != null && list.size() > 0) {
                        Contact contact = list.get(0);
                        String userName = contact.getUsername();
                        RpcManager.getInstance().inviteUser(userName, contact.getMobileNumber(), isVideo, usedTurn);
                        participantsLayout.resetFrontPosition();
                    }
                }
            };
            return;
        }
        // Button 0 moves the call to picture-in-picture or the main screen, unless an overlay is
        // active.
        if (buttonId == 0) {
            if (ChatActionController.getInstance().isOverlayActive()) {
                return;
            }
            ((ConferenceCallActivity) getContext()).enterPipOrMain(true);
        }
    }

    @Override
    public void onNotification(String name, Object data) {
        super.onNotification(name, data);
        // Shows or hides the stats panel when a CONFIGURATION_CHANGED notification carries an
        // Integer: 1 shows it, any other value hides it.
        if (name != null && name.equalsIgnoreCase("CONFIGURATION_CHANGED") && (data instanceof Integer)) {
            if (((Integer) data).intValue() == 1) {
                turnOverlay.show();
            } else {
                turnOverlay.hide();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger2.debug(TAG, "-->onPause");
        pausedInBackground = true;
        postDelayed(() -> onDelayedPause(), 500L);
    }

    @Override
    public void onResume() {
        super.onResume();

        onResumeDefaults();
        if (webRtcClient != null && isVideo) {
            resumeOnFocus = false;
            webRtcClient.resumeVideo();
            pausedInBackground = false;
        }

        refreshLocale();
        postDelayed(() -> onDelayedResume(), 250L);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int navY = dpToPx(56) + getStatusBarTop();
        int screenWidth = getScreenWidth();
        int screenHeight = getScreenHeight();
        int width = (int) (dpToPx(100) * scaleX);
        int height = (int) (dpToPx(150) * scaleY);

        // Vertical limits for the tile: the top limit is below the banner controls and the bottom
        // limit above the bottom controls. With overlays hidden, the top limit becomes half the
        // navigation height and the bottom limit the screen edge.
        overlayContainer.measure(0, 0);
        overlayContainer.getMeasuredWidth();
        int bottomMargin;
        if (outgoingButtons != null) {
            outgoingButtons.measure(0, 0);
            bottomMargin = overlayContainer.getMeasuredHeight() - dpToPx(95);
        } else {
            bottomMargin = 0;
        }

        callOverlay.measure(0, 0);
        callOverlay.callControls.measure(0, 0);
        int topY = dpToPx(6) + navY + callOverlay.callControls.getMeasuredHeight();

        if (overlayHidden) {
            topY = navY / 2;
            bottomMargin = 0;
        }

        int buttonBarY = (int) event.getRawY();
        FrameLayout.LayoutParams params1 = null, params2 = null, params3 = null;
        if (incomingButtons != null && incomingButtons.getAcceptButton() != null && incomingButtons.getDeclineButton() != null && incomingButtons.getChatButton() != null) {
            params1 = (FrameLayout.LayoutParams) incomingButtons.getAcceptButton().getLayoutParams();
            params2 = (FrameLayout.LayoutParams) incomingButtons.getDeclineButton().getLayoutParams();
            params3 = (FrameLayout.LayoutParams) incomingButtons.getChatButton().getLayoutParams();
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Touch-down on a swipe button: all controls hide, and the start Y and the
                // button's margin are stored. For the chat button the reply hint shows. For the
                // decline and chat buttons the accept hint returns after one second.
                if (incomingButtons != null && (view == incomingButtons.getAcceptButton() || view == incomingButtons.getDeclineButton() || view == incomingButtons.getChatButton())) {
                    incomingButtons.hideAllControls();
                    startRawPosition[0] = buttonBarY;

                    if (params1 != null && view == incomingButtons.getAcceptButton()) {
                        startMargin[0] = params1.topMargin;
                    }

                    if (params2 != null && view == incomingButtons.getDeclineButton()) {
                        startMargin[0] = params2.topMargin;
                        incomingButtons.showDeclineControls();
                        incomingButtons.hideDeclineControls();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                incomingButtons.hideDeclineControls();
                                incomingButtons.showAcceptControls();
                            }
                        }, 1000L);
                    }

                    if (params3 != null && view == incomingButtons.getChatButton()) {
                        startMargin[0] = params3.topMargin;
                        incomingButtons.showReplyControls();
                        incomingButtons.hideDeclineControls();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                incomingButtons.hideReplyControls();
                                incomingButtons.showAcceptControls();
                            }
                        }, 1000L);
                    }
                } else {
                    // Touch-down on the tile: the grip offset and the start point are stored for
                    // the move and release steps.
                    if (participantsLayout != null) {
                        dragOffsetX = participantsLayout.frontContainer.getX() - event.getRawX();
                        dragOffsetY = participantsLayout.frontContainer.getY() - event.getRawY();
                    }
                    touchDownX = event.getRawX();
                    touchDownY = event.getRawY();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (incomingButtons != null && (view == incomingButtons.getAcceptButton() || view == incomingButtons.getDeclineButton() || view == incomingButtons.getChatButton())) {
                    // The translation is the start margin plus the vertical drag, clamped between
                    // margin2 and -margin. With a start margin of 0, dragging 50 dp up gives -50
                    // dp, dragging 150 dp up stops at -110 dp, and any downward drag stays at -6
                    // dp.
                    int deltaY = buttonBarY - startRawPosition[0];
                    int newY = startMargin[0] + deltaY;
                    incomingButtons.measure(0, 0);
                    if (view == incomingButtons.getAcceptButton()) {
                        incomingButtons.getAcceptButton().setAnimation(null);
                        if (newY < -margin && newY >= margin2) {
                            incomingButtons.getAcceptButton().setTranslationY(newY);
                        } else if (newY < margin2) {
                            incomingButtons.getAcceptButton().setTranslationY(margin2);
                        } else {
                            incomingButtons.getAcceptButton().setTranslationY(-margin);
                        }
                        incomingButtons.getAcceptButton().setLayoutParams(params1);
                    }

                    if (view == incomingButtons.getDeclineButton()) {
                        if (newY < -margin && newY >= margin2) {
                            incomingButtons.getDeclineButton().setTranslationY(newY);
                            // During a decline or chat drag, the button's hint animation is hidden
                            // on a 1 ms post.
                            if (newY < margin * 4) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        incomingButtons.hideDeclineAnimationOnly();
                                    }
                                }, 1L);
                            }
                        } else if (newY < margin2) {
                            incomingButtons.getDeclineButton().setTranslationY(margin2);
                        } else {
                            incomingButtons.getDeclineButton().setTranslationY(-margin);
                        }
                        incomingButtons.getDeclineButton().setLayoutParams(params2);
                    }

                    if (view == incomingButtons.getChatButton()) {
                        if (newY < -margin && newY >= margin2) {
                            incomingButtons.getChatButton().setTranslationY(newY);
                            if (newY < margin * 4) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        incomingButtons.hideReplyAnimationOnly();
                                    }
                                }, 1L);
                            }
                        } else if (newY < margin2) {
                            incomingButtons.getChatButton().setTranslationY(margin2);
                        } else {
                            incomingButtons.getChatButton().setTranslationY(-margin);
                        }
                        incomingButtons.getChatButton().setLayoutParams(params3);
                    }
                } else {
                    float rawX = event.getRawX();
                    float rawY = event.getRawY();

                    // The tile moves only after the finger has left the touch-slop area; from then
                    // on the position is MOVING.
                    if (!isWithinTouchSlop(touchDownX, rawX, touchDownY, rawY)) {
                        myPosition = CallViewModel.MyParticipantPosition.MOVING;
                        float moveX = rawX + dragOffsetX;
                        float moveY = rawY + dragOffsetY;
                        // Clamps the tile to the screen. x becomes 0 past the left edge, and
                        // screen width minus tile width past the right edge. y becomes the top
                        // limit when above it, otherwise the bottom limit when the tile would
                        // cross it.
                        float clampedX = width + moveX >= screenWidth ? screenWidth - width : moveX;
                        float clampedY = height + moveY >= screenHeight - bottomMargin ? screenHeight - height - bottomMargin : moveY;
                        float x = 0.0F;
                        if (!(moveX <= 0.0F)) {
                            x = clampedX;
                        }
                        float minY = topY;
                        if (moveY <= minY) {
                            clampedY = minY;
                        }
                        if (participantsLayout != null) {
                            participantsLayout.animateFrontTo(x, clampedY, 0);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (incomingButtons != null && (view == incomingButtons.getAcceptButton() || view == incomingButtons.getDeclineButton() || view == incomingButtons.getChatButton())) {
                    // On release, a button dragged 75 dp or more upward triggers its action:
                    // answer, decline or open chat. A shorter drag springs the button back to
                    // rest.
                    int deltaY = buttonBarY - startRawPosition[0];
                    int newY = startMargin[0] + deltaY;
                    if (view == incomingButtons.getAcceptButton()) {
                        if (newY <= -positionTolerance) {
                            incomingButtons.hideAllControls();
                            answerIncomingCall();
                        } else {
                            incomingButtons.startSwipeAnimation();
                            incomingButtons.showAcceptControls();
                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) incomingButtons.getAcceptButton().getLayoutParams();
                            incomingButtons.getAcceptButton().setLayoutParams(params);
                            incomingButtons.getAcceptButton().setIconSize(dpToPx(44), dpToPx(44), Gravity.CENTER);
                            incomingButtons.getAcceptButton().setTranslationY(0.0F);
                        }
                    }

                    if (view == incomingButtons.getDeclineButton()) {
                        if (newY <= -positionTolerance) {
                            incomingButtons.hideAllControls();
                            declineIncomingCall();
                        } else {
                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) incomingButtons.getDeclineButton().getLayoutParams();
                            incomingButtons.getDeclineButton().setLayoutParams(params);
                            incomingButtons.getDeclineButton().setIconSize(dpToPx(44), dpToPx(44), Gravity.CENTER);
                            incomingButtons.getDeclineButton().setTranslationY(0.0F);
                        }
                    }

                    if (view == incomingButtons.getChatButton()) {
                        if (newY <= -positionTolerance) {
                            incomingButtons.hideAllControls();
                            openCallerChat();
                            resetChatButton();
                        } else {
                            resetChatButton();
                        }
                    }
                } else {
                    float rawX = event.getRawX();
                    float rawY = event.getRawY();

                    // A release within the touch slop is a tap and swaps the tiles, unless the
                    // front container is hidden.
                    if (isWithinTouchSlop(touchDownX, rawX, touchDownY, rawY) && !participantsLayout.frontContainer.isHidden()) {
                        swapParticipantViews();
                    } else {
                        // snap the front participant to the nearest screen corner
                        double x = rawX;
                        // Distances from the release point to the four screen corners, in the
                        // order top-left, top-right, bottom-left, bottom-right. On a 1080 x 2000
                        // screen, a release at (900, 300) gives about 949, 350, 1923 and 1709, so
                        // the tile snaps top-right. Because the comparison uses <=, a tie goes to
                        // the later corner.
                        double xSquared = Math.pow(x, 2.0);
                        double y = rawY;
                        float topLeft = (float) Math.sqrt(xSquared + Math.pow(y, 2.0));
                        double dxRight = rawX - screenWidth;
                        float topRight = (float) Math.sqrt(Math.pow(dxRight, 2.0) + Math.pow(y, 2.0));
                        double xSquared2 = Math.pow(x, 2.0);
                        double dyBottom = rawY - screenHeight;
                        float[] distance = {topLeft, topRight, (float) Math.sqrt(xSquared2 + Math.pow(dyBottom, 2.0)),
                                (float) Math.sqrt(Math.pow(dxRight, 2.0) + Math.pow(dyBottom, 2.0))};
                        float min = distance[0];
                        int minIndex = 0;
                        for (int i = 1; i < 4; i++) {
                            if (distance[i] <= min) {
                                min = distance[i];
                                minIndex = i;
                            }
                        }

                        float newX, newY;

                        // Top corners sit margin below the top limit and bottom corners at the
                        // bottom limit, each margin from the side. The chosen corner is saved for
                        // layoutMyParticipant.
                        if (minIndex == 0) {
                            newX = margin;
                            newY = margin + topY;
                            myPosition = CallViewModel.MyParticipantPosition.TOPLEFT;
                        } else if (minIndex == 1) {
                            newX = screenWidth - (width + margin);
                            newY = margin + topY;
                            myPosition = CallViewModel.MyParticipantPosition.TOPRIGHT;
                        } else if (minIndex == 2) {
                            newX = margin;
                            newY = screenHeight - height - bottomMargin;
                            myPosition = CallViewModel.MyParticipantPosition.BOTTOMLEFT;
                        } else {
                            newX = screenWidth - width - margin;
                            newY = screenHeight - height - bottomMargin;
                            myPosition = CallViewModel.MyParticipantPosition.BOTTOMRIGHT;
                        }

                        participantsLayout.animateFrontTo(newX, newY, 400);
                    }
                }
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                userInteracting = true;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                userInteracting = false;
                break;
        }
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Rebuilds the state from a saved ordinal and takes the duration from the pending-call bundle
     * when one exists. It then refreshes without counting a tick.
     */
    public void restoreCallState(int callState) {
        setState(CallViewModel.State.values()[callState]);
        Bundle bundle = App.instance.getPendingCallBundle();
        if (bundle != null) {
            setDuration(bundle.getInt("callDuration"));
        }
        refreshCallState(false);
    }

    public void updateBluetoothButton(boolean enabled) {
        if (outgoingButtons != null) {
            outgoingButtons.setBluetoothIcon(enabled);
        }
    }

    /**
     * Stores the invitation and rebuilds the participants from it; a null argument is ignored.
     */
    public synchronized void setPendingCallData(JSONObject pendingCallData) {
        if (pendingCallData == null) return;

        setInvitation(pendingCallData);
        updateParticipants(pendingCallData);
    }

    /**
     * Handles peer connection states. 5 ends the call. 6 enters RECONNECTING, but only for a peer
     * that has a tile. The next other status restores previousState, or moves to CONNECTED if that
     * state was RINGING or CONNECTING and the status is 1, and then clears it. Status 4 leaves the
     * state as it is.
     */
    @Override
    public void onStatusChanged(int status, String peerId) {
        if (status == 5) {
            postToMainThread(() -> handleCallEnded());
            return;
        }

        CallViewModel.State currentState = this.state;
        if (currentState != null && status == 6) {
            if (!participantsLayout.participants.containsKey(peerId)) return;

            // The state before the reconnect is saved so it can be put back when the next status
            // arrives. A second peer's report during the reconnect keeps the state saved first.
            if (previousState == null) {
                previousState = this.state;
            }
            setState(CallViewModel.State.RECONNECTING);
            return;
        }

        CallViewModel.State lastState = this.previousState;
        if (lastState != null) {
            if ((lastState == CallViewModel.State.RINGING || lastState == CallViewModel.State.CONNECTING) && status == 1) {
                setState(CallViewModel.State.CONNECTED);
                this.previousState = null;
            } else if (status != 4) {
                setState(lastState);
                this.previousState = null;
            }
        } else if (status == 7) {
            // Status 7 with no saved state starts a renegotiation. The current state is saved and
            // the peer is queued, and sendPendingRenegotiations sends it a fresh init once the
            // socket connects.
            this.previousState = currentState;
            setState(CallViewModel.State.RENEGOCIATION);
            if (pendingRenegotiation == null) {
                pendingRenegotiation = new ArrayList<>();
            }
            pendingRenegotiation.add(peerId);
        }
    }

    /**
     * Enables or disables all six ongoing buttons and attaches or detaches onTap; outgoingButtons
     * must already be set.
     */
    public void bindOutgoingButtons(boolean enabled) {
        OngoingCallControlsView ongoingCallControlsView = outgoingButtons;
        if (ongoingCallControlsView != null) {
            ongoingCallControlsView.setControlsEnabled(enabled);
        }
        outgoingButtons.getHangupButton().setOnTapListener(enabled ? this : null);
        outgoingButtons.getSpeakerButton().setOnTapListener(enabled ? this : null);
        outgoingButtons.getRotateCameraButton().setOnTapListener(enabled ? this : null);
        outgoingButtons.getBluetoothButton().setOnTapListener(enabled ? this : null);
        outgoingButtons.getVideoButton().setOnTapListener(enabled ? this : null);
        outgoingButtons.getMicroButton().setOnTapListener(enabled ? this : null);
    }

    /**
     * Rebuilds the tiles from signalling or invitation data. Joined participants are marked not
     * pending and pending ones pending; both go into participants and, except for the local user,
     * into otherParticipants. Existing tiles whose user is in neither list are detached and
     * recycled. Each remote participant's tile is then updated or created, and the result is
     * stored in the model and laid out.
     */
    public synchronized void updateParticipants(JSONObject callData) {
        if (callData == null) {
            return;
        }
        CallViewModel model = App.instance.callViewModel;
        if (model != null) {
            model.invitation = callData;
        }

        // Starts with every current remote tile key. Each name found in the lists below removes
        // its key, so what remains at the end are the participants who left.
        HashMap<String, String> removedKeys = new HashMap<>();
        String userName = Core.INSTANCE.getUsername();
        HashMap<String, CallParticipantView> currentViews = participantsLayout.participants;
        if (currentViews != null) {
            for (String key : currentViews.keySet()) {
                if (key.equalsIgnoreCase(userName)) {
                    continue;
                }
                removedKeys.put(key, key);
            }
        }
        otherParticipants = new JSONArray();
        JSONArray joinedParticipants = callData.optJSONArray("participants");
        JSONArray pendingParticipants = callData.optJSONArray("pendingParticipants");
        JSONArray allParticipants = new JSONArray();
        if (joinedParticipants != null) {
            long myAnswerTime = -1L;
            for (int i = 0; i < joinedParticipants.length(); i++) {
                JSONObject participant = joinedParticipants.optJSONObject(i);
                if (participant != null) {
                    String username = participant.optString("username");
                    HashMap<String, CallParticipantView> views = participantsLayout.participants;
                    if (views != null && views.containsKey(username)) {
                        CallParticipantView view = participantsLayout.participants.get(username);
                        if (view != null) {
                            JSONObject tempData = view.getData();
                            // A joined participant keeps the call duration already shown on its
                            // tile.
                            if (tempData != null && tempData.optString("username").equalsIgnoreCase(username)) {
                                JsonUtils.putInt(participant, "callDuration", tempData.optInt("callDuration"));
                            }
                        }
                    }
                    if (!username.isEmpty()) {
                        if (!username.equalsIgnoreCase(userName)) {
                            otherParticipants.put(participant);
                        } else if (allowJoin && participant.has("answerTime")) {
                            myAnswerTime = participant.optLong("answerTime");
                        }
                        removedKeys.remove(username);
                        JsonUtils.putObject(participant, "pending", Boolean.FALSE);
                        allParticipants.put(participant);
                    }
                }
            }

            // The later joiner opens each connection: inits go to the other participants who
            // answered earlier. With a local answer time of 1500, alice at 1000 and bob at 2000,
            // only alice gets an init from here.
            if (webRtcClient != null && allowJoin && myAnswerTime > 0L) {
                for (int i = 0; i < otherParticipants.length(); i++) {
                    JSONObject participantData = otherParticipants.optJSONObject(i);
                    if (participantData.has("answerTime") && myAnswerTime > participantData.optLong("answerTime")) {
                        webRtcClient.sendInitIfNeeded(participantData.optString("username"), isVideo);
                    }
                }
            }
        }

        if (pendingParticipants != null) {
            for (int i = 0; i < pendingParticipants.length(); i++) {
                JSONObject participant = pendingParticipants.optJSONObject(i);
                if (participant != null) {
                    String username = participant.optString("username");
                    if (!username.isEmpty()) {
                        if (!username.equalsIgnoreCase(userName)) {
                            otherParticipants.put(participant);
                        }
                        removedKeys.remove(username);
                        JsonUtils.putObject(participant, "pending", Boolean.TRUE);
                        allParticipants.put(participant);
                    }
                }
            }
        }

        // Tiles of participants who left are removed from the map and from their parent, their
        // duration reset and data cleared, and kept for reuse by obtainParticipantView.
        for (String removedKey : removedKeys.keySet()) {
            if (participantsLayout.participants.containsKey(removedKey)) {
                CallParticipantView removedView = participantsLayout.participants.remove(removedKey);
                if (removedView != null) {
                    JsonUtils.putInt(removedView.getData(), "callDuration", 0);
                    removedView.clearData();
                    removedView.removeFromParent();
                    participantsLayout.recycledParticipants.add(removedView);
                }
            }
        }

        int count = allParticipants.length();
        for (int i = 0; i < count; i++) {
            JSONObject participant = allParticipants.optJSONObject(i);
            if (participant != null) {
                String username = participant.optString("username");
                String mobileNumber = participant.optString("mobileNumber");
                // Stores the participant's mobile number for the username when ChatContactManager
                // does not treat the two as the same number.
                if (!ChatContactManager.getInstance().isSameNumber(username, mobileNumber)) {
                    Core.INSTANCE.updateMSIDN(mobileNumber, username);
                }
                if (!username.equalsIgnoreCase(userName)) {
                    String caller = participant.optString("caller");
                    CallParticipantView participantView;
                    if (participantsLayout.participants.containsKey(username)) {
                        participantView = participantsLayout.participants.get(username);
                        if (participantView != null) {
                            participantView.setData(participant);
                        }
                    } else {
                        participantView = obtainParticipantView();
                        participantsLayout.participants.put(username, participantView);

                        // In a video call, a new tile hides its profile when the participant count
                        // is 2 on an incoming call or 1 on an outgoing one.
                        if (isVideo) {
                            boolean incoming = this.isIncoming;
                            if (incoming && count == 2 || !incoming && count == 1) {
                                participantView.setProfileHidden(true);
                            }
                        }

                        participantsLayout.addView(participantView);
                    }
                    ContactManager manager = ContactManager.INSTANCE;
                    Contact contact = manager.getContactFromUsername(username);
                    // When the cached contact's phone number equals the username, the database
                    // copy replaces it in the cache.
                    if (contact != null && username.equals(contact.getPhoneNumberValue())) {
                        Contact storedContact = DatabaseHub.goChatContactRepository.getFirstContact(username);
                        if (storedContact != null) {
                            manager.addContact(storedContact);
                            contact = storedContact;
                        }
                    }
                    if (participantView != null) {
                        participantView.setContact(contact);
                        participantView.setData(participant);
                        participantView.clearStatus();

                        // A pending tile shows its invitation state only after the call has left
                        // CALLING and INCOMING and when more than one participant exists. The flag
                        // passed is true when someone other than the local user sent the
                        // invitation.
                        if (participant.optBoolean("pending")) {
                            CallViewModel.State currentState = state;
                            if (currentState != CallViewModel.State.CALLING && currentState != CallViewModel.State.INCOMING
                                    && caller != null && allParticipants.length() > 1) {
                                if (caller.equalsIgnoreCase(userName)) {
                                    participantView.showParticipant(username, false, mobileNumber, -1);
                                } else {
                                    participantView.showParticipant(username, true, mobileNumber, -1);
                                }
                            }
                        }
                    }
                }
            }
        }

        Logger2.debug("PENDING_PARTICIPANTS", allParticipants.toString());
        // The results are cached and copied into the model, so setupInitialValues can restore
        // them.
        participants = allParticipants;
        String otherPhoneNumbers = participantNumbers = getOtherPhoneNumbers(allParticipants);

        CallViewModel currentModel = App.instance.callViewModel;
        if (currentModel != null) {
            currentModel.participants = participants;
            currentModel.participantNumbers = otherPhoneNumbers;
            currentModel.otherParticipants = otherParticipants;
        }
        updateCallUi(callData.optInt("status"));
    }

    @Override
    public void onVideoPaused() {
        if (!videoEnabled || !isVideo) return;

        if (isCallActive()) {
            boolean singleParticipant = otherParticipants != null && otherParticipants.length() == 1;
            String username = null;
            if (singleParticipant) {
                JSONObject receiver = otherParticipants.optJSONObject(0);
                if (receiver != null) {
                    username = receiver.optString("username");
                }
            }
            RpcManager.getInstance().turnOffVideo(username, true);
        } else {
            CallViewModel model = App.instance.callViewModel;
            if (model != null) {
                model.renegotiating = true;
            }
        }
    }

    /**
     * The audio mode is changed only while the call is active, to 3 (in communication).
     * Bluetooth audio is then kept on when Bluetooth is enabled and not turned off by the user.
     * For a voice call it also needs the speaker to be off; a video call keeps Bluetooth
     * regardless of the speaker.
     */
    public void setSpeakerPhone(String source, boolean isSpeakerOn) {
        Logger2.debug("a_b", "enableSpeakerMode from=" + source);
        Logger2.debug(TAG, "-->enableSpeakerMode, value=" + isSpeakerOn);
        Logger2.debug("app_bt", "speakerMode=" + isSpeakerOn);

        setSpeakerEnable(isSpeakerOn);
        speakerOn = isSpeakerOn;
        if (isCallActive()) {
            AudioRouter.getInstance().setAudioMode(3);
        }
        Logger2.debug("user_bt", "enableSpeakerMode calling setSpeakerPhoneOn with value=" + isSpeakerOn);
        AudioRouter.getInstance().setSpeakerOn(isSpeakerOn);

        if (outgoingButtons != null && outgoingButtons.getSpeakerButton() != null) {
            // The icon change is posted to the main thread and reads speakerEnabled when it runs.
            updateSpeakerImage();

            if (speakerEnabled) {
                if (isVideo) {
                    EventTracker.getInstance().trackEventWithValue("VIDEO_CALL_ENABLE_SPEAKER", participantNumbers, null);
                } else {
                    EventTracker.getInstance().trackEventWithValue("AUDIO_CALL_ENABLE_SPEAKER", participantNumbers, null);
                }
            } else {
                if (isVideo) {
                    EventTracker.getInstance().trackEventWithValue("VIDEO_CALL_DISABLE_SPEAKER", participantNumbers, null);
                } else {
                    EventTracker.getInstance().trackEventWithValue("AUDIO_CALL_DISABLE_SPEAKER", participantNumbers, null);
                }
            }
        }

        Logger2.debug("app_bt", "From enableSpeakerMode, mPreferredAudio=" + preferredAudio.name());
        // With Bluetooth enabled and the AUTOMATIC preference, a voice call with the speaker on
        // gives false and stops SCO, while a video call with the speaker on gives true.
        boolean shouldEnableBluetooth = bluetoothEnabled && (isVideo || !speakerEnabled) && preferredAudio != CallUtils.UserPreferredAudio.BLUETOOTH_OFF;

        Logger2.debug("user_bt", "enableSpeakerMode shouldEnableBT=" + shouldEnableBluetooth);

        enableBluetoothAudio(shouldEnableBluetooth);
    }

    /**
     * Loads the first other participant's picture into the banner avatar, turning a relative path
     * into a full URL first. Without a participant or a contact, the default profile icon is
     * shown.
     */
    protected void updateAvatarImage() {
        if (otherParticipants == null) return;

        JSONObject participant = otherParticipants.optJSONObject(0);
        if (participant != null) {
            String username = participant.optString("username");
            Contact myContact = ContactManager.INSTANCE.getContactFromUsername(username);
            if (myContact != null) {
                String profilePic = myContact.getPictureUrl();
                ImageLoader.loadWithPlaceholder(profilePic != null && !profilePic.startsWith("http") ? MediaTransfer.buildUrl(profilePic) : profilePic,
                        ThemeHelper.getThemedIcon("contact_profile"), callOverlay.avatarView);
            } else {
                callOverlay.avatarView.setImageResource(ThemeHelper.getThemedIcon("contact_profile"));
            }
        } else {
            callOverlay.avatarView.setImageResource(ThemeHelper.getThemedIcon("contact_profile"));
        }
    }

    /**
     * Each setter writes its field first and then the model; when the model is missing, only the
     * copy is skipped.
     */
    public void setBluetoothEnable(boolean enable) {
        bluetoothEnabled = enable;
        CallViewModel model = App.instance.callViewModel;
        if (model != null) {
            model.bluetoothEnabled = enable;
        }
    }

    public void setCallAnswered(boolean callAnswered) {
        this.callAnswered = callAnswered;
        CallViewModel model = App.instance.callViewModel;
        if (model != null) {
            model.callAnswered = callAnswered;
        }
    }

    public void setDefaultMicroValue(boolean defaultMicOn) {
        this.defaultMicOn = defaultMicOn;
        CallViewModel model = App.instance.callViewModel;
        if (model != null) {
            model.defaultMicOn = defaultMicOn;
        }
    }

    public void setDidSetBluetooth(boolean bluetoothSet) {
        this.bluetoothSet = bluetoothSet;
        CallViewModel model = App.instance.callViewModel;
        if (model != null) {
            model.didSetBluetooth = bluetoothSet;
        }
    }

    public void setDuration(int duration) {
        this.duration = duration;
        CallViewModel model = App.instance.callViewModel;
        if (model != null) {
            model.duration = duration;
        }
    }

    public void setInvitation(JSONObject invitation) {
        this.invitation = invitation;
        CallViewModel model = App.instance.callViewModel;
        if (model != null) {
            model.invitation = invitation;
        }
    }

    public void setIsIncoming(boolean isIncoming) {
        this.isIncoming = isIncoming;
        CallViewModel model = App.instance.callViewModel;
        if (model != null) {
            model.isIncoming = isIncoming;
        }
    }

    public void setIsOnHold(boolean onHold) {
        this.onHold = onHold;
        CallViewModel model = App.instance.callViewModel;
        if (model != null) {
            model.onHold = onHold;
        }
    }

    /**
     * Also resets videoEnabled to the call type, so switching to video turns the camera on and
     * switching to audio turns it off.
     */
    public void setIsVideo(boolean isVideo) {
        this.isVideo = isVideo;
        this.videoEnabled = isVideo;
        CallViewModel model = App.instance.callViewModel;
        if (model != null) {
            model.isVideo = isVideo;
        }
    }

    public void setLastMicEnableValue(boolean lastMicEnableValue) {
        this.lastMicEnabled = lastMicEnableValue;
        CallViewModel model = App.instance.callViewModel;
        if (model != null) {
            model.lastMicEnabled = lastMicEnableValue;
        }
    }

    public void setPickingContact(boolean pickingContact) {
        this.pickingContact = pickingContact;
        CallViewModel model = App.instance.callViewModel;
        if (model != null) {
            model.pickingContact = pickingContact;
        }
    }

    public void setPreferredAudio(CallUtils.UserPreferredAudio preferredAudio) {
        this.preferredAudio = preferredAudio;
        CallViewModel model = App.instance.callViewModel;
        if (model != null) {
            model.preferredAudio = preferredAudio;
        }
    }

    public void setSpeakerEnable(boolean speakerEnable) {
        this.speakerEnabled = speakerEnable;
        CallViewModel model = App.instance.callViewModel;
        if (model != null) {
            model.speakerEnabled = speakerEnable;
        }
    }

    /**
     * Besides the model, the state ordinal is written to the pending-call bundle, so it survives
     * the view being recreated.
     */
    public void setState(CallViewModel.State state) {
        this.state = state;
        if (state == CallViewModel.State.RINGING) {
            Logger2.error(TAG, "should display Ringing!!!!!");
        }
        Bundle pendingCallBundle = App.instance.getPendingCallBundle();
        if (pendingCallBundle != null) {
            pendingCallBundle.putInt("state", state.ordinal());
        }
        CallViewModel model = App.instance.callViewModel;
        if (model != null) {
            model.state = state;
        }
    }

    /**
     * Choosing the speaker while any headset is connected turns the Bluetooth icon off.
     */
    public void setUserSpeakerValue(boolean userSpeakerValue) {
        this.userSpeakerValue = userSpeakerValue;
        CallViewModel model = App.instance.callViewModel;
        if (model != null) {
            model.userSpeakerValue = userSpeakerValue;
        }
        if ((AudioRouter.getInstance().bluetoothHeadsetConnected || AudioRouter.getInstance().wiredHeadsetConnected) && userSpeakerValue) {
            updateBluetoothButton(false);
        }
    }

    /**
     * Restores a recreated view from the model. The shared session is rebound to this view as its
     * UI and call listener, and the fields are copied back. A BLUETOOTH_OFF preference forces
     * Bluetooth off. An answered call shows the ongoing controls, and the last signalling is
     * replayed through updateParticipants to rebuild the tiles.
     */
    public void setupInitialValues(CallViewModel callViewModel) {
        CallSession callSession = callViewModel.signalingClient;
        webRtcClient = callSession;
        if (callSession != null) {
            callSession.setUiListener(this);
            webRtcClient.setCallListener(this);
        }

        state = callViewModel.state;
        lastCallStatus = callViewModel.callStatus;
        duration = callViewModel.duration;
        pickingContact = callViewModel.pickingContact;
        lastMicEnabled = callViewModel.lastMicEnabled;
        defaultMicOn = callViewModel.defaultMicOn;
        boolean answered = callAnswered = callViewModel.callAnswered;
        bluetoothSet = callViewModel.didSetBluetooth;
        onHold = callViewModel.onHold;
        speakerEnabled = callViewModel.speakerEnabled;
        isVideo = callViewModel.isVideo;
        reconnectAttempts = callViewModel.reconnectAttempts;
        isIncoming = callViewModel.isIncoming;
        participants = callViewModel.participants;
        participantNumbers = callViewModel.participantNumbers;
        otherParticipants = callViewModel.otherParticipants;
        userSpeakerValue = callViewModel.userSpeakerValue;
        bluetoothEnabled = callViewModel.bluetoothEnabled;
        if ((preferredAudio = callViewModel.preferredAudio) == CallUtils.UserPreferredAudio.BLUETOOTH_OFF) {
            bluetoothEnabled = false;
        }

        if (answered) {
            showIncomingOrOutgoingUi(false);
        }
        updateSpeakerImage();
        if (webRtcClient != null) {
            updateMicButton(webRtcClient.isMicEnabled());
        }
        JSONObject signallingData = callViewModel.lastSignalling;
        if (signallingData != null) {
            updateParticipants(signallingData);
        }
    }

    /**
     * Accepts the remote switch request after switching the UI to video. With no username given,
     * it targets the first other participant.
     */
    public void acceptVideoSwitch(String username) {
        String target = username == null || username.isEmpty() ? otherParticipants.optJSONObject(0).optString("username") : username;
        switchToVideoMode();
        RpcManager.getInstance().acceptVideoSwitch(target);
    }

    /**
     * Starts a configuration fetch unless one is already in flight, spending one retry first. A
     * response with status 0 and a data object is applied; anything else is a failure. The reason
     * is UNEXPECTED_STATUS when a non-zero status came with no error message; otherwise it is the
     * given error.
     */
    protected void fetchCallConfig() {
        if (call == null) {
            turnRetries--;
            CallViewModel model = App.instance.callViewModel;
            if (model != null) {
                model.turnRequested = true;
            }
            call = new CallApi().fetchConfig(new CallApi.ConfigCallback() {
                @Override
                public void onResponse(JSONObject data, String error) {
                    call = null;
                    if (data != null && data.optInt("status") == 0 && data.optJSONObject("data") != null) {
                        JSONObject configData = data.optJSONObject("data");
                        handleTurnResponse(configData);
                    } else {
                        String reason = data != null && data.optInt("status") != 0 && (error == null || error.isEmpty())
                                ? "UNEXPECTED_STATUS" : error;
                        handleTurnFailure(reason);
                    }
                }
            });
        }
    }

    /**
     * Tears down everything tied to the call, in order: the request and the session through
     * releaseCall, the activity, Bluetooth audio, RpcManager's listener, the tones and the EGL
     * context. The audio mode is reset 1 s later. The model and bundle are cleared so a new view
     * cannot restore this call. otherParticipants is still set, so the caller's chat can be marked
     * not busy.
     */
    public void finishCall() {
        Call currentCall = call;
        if (currentCall != null) {
            currentCall.cancel();
            call = null;
        }
        Logger2.debug("DEBUG", "Sam KLP finish call: ");
        releaseCall();
        Context context = getContext();
        if (context instanceof ConferenceCallActivity) {
            ((ConferenceCallActivity) context).finishCall();
        }

        if (AudioRouter.getInstance().isBluetoothScoActive()) {
            AudioRouter.getInstance().stopBluetoothAudio();
        }
        postDelayed(() -> resetAudioRoute(), 1000L);
        RpcManager.getInstance().callListener = null;
        ETNotificationManager manager = ETNotificationManager.INSTANCE;
        manager.stopCallRingtone();
        manager.stopCallerTone(getContext());
        EglBase base = eglBase;
        if (base != null) {
            base.release();
            eglBase = null;
        }

        App app = App.instance;
        app.callViewModel = null;
        app.setPendingCallBundle(null);

        AChat callerChat = getCallerChat();
        if (callerChat != null) {
            callerChat.setBusyForCall(false);
        }
    }

    /**
     * Turns the state into labels and controls. tick is true only when called from the ticker, so
     * only ticks advance the duration and save it to the bundle.
     */
    protected void refreshCallState(boolean tick) {
        int index = 0;
        boolean enableAdd = true;
        switch (state) {
            case CALLING:
                refreshCallingControls();
                updateAvatarImage();
                setStatusLabelText(localize("calling"));
                break;
            case INCOMING: {
                refreshCallingControls();
                localize("incoming");
                String text;
                if (isVideo) {
                    text = localize("gochat_video_call");
                } else {
                    updateAvatarImage();
                    text = localize("gochat_voice_call");
                }
                setStatusLabelText(text);
                break;
            }
            case CONNECTING:
                refreshCallingControls();
                setStatusLabelText(localize("connecting"));
                if (isIncoming && !isVideo && !callOverlay.isAvatarHidden()) {
                    callOverlay.hideAvatar();
                }
                break;
            case RINGING:
                refreshCallingControls();
                setStatusLabelText(localize("ringing"));
                break;
            // Reconnecting keeps counting time. The banner is forced visible with only its status
            // shown when the banner or its status label is hidden.
            case RENEGOCIATION:
            case RECONNECTING: {
                if (tick) {
                    incrementDuration();
                }
                refreshCallingControls();
                setStatusLabelText(localize("reconnecting"));
                BaseView overlay = callOverlay;
                if (overlay == null || !overlay.isHidden()) {
                    BaseView statusView = callOverlay.callStatusLabel;
                    if (statusView == null || !statusView.isHidden()) {
                        break;
                    }
                }
                callOverlay.hideCallerName();
                callOverlay.show();
                callOverlay.showCallStatus();
                break;
            }
            // CONNECTED lasts one refresh. It enables all controls, switches to ON_GOING with the
            // duration reset to 0, and replays a mute chosen before connection and any video pause
            // that arrived during renegotiation.
            case CONNECTED: {
                if (callOverlay != null) {
                    callOverlay.setCallerNameText(getParticipantsName());
                }
                setStatusLabelText(localize("connected"));
                setState(CallViewModel.State.ON_GOING);
                setDuration(0);
                if (outgoingButtons != null) {
                    if (outgoingButtons.getRotateCameraButton() != null) {
                        outgoingButtons.getRotateCameraButton().setEnabledAnimated(true);
                    }
                    if (outgoingButtons.getSpeakerButton() != null) {
                        outgoingButtons.getSpeakerButton().setEnabledAnimated(true);
                    }
                    if (outgoingButtons.getMicroButton() != null) {
                        outgoingButtons.getMicroButton().setEnabledAnimated(true);
                    }
                    if (outgoingButtons.getVideoButton() != null) {
                        outgoingButtons.getVideoButton().setEnabledAnimated(true);
                    }
                }
                updateVideoButton(videoEnabled);
                CallViewModel model = App.instance.callViewModel;
                if (model != null) {
                    if (model.pendingMute) {
                        broadcastSignal("mute");
                    }
                    if (App.instance.callViewModel.renegotiating) {
                        onVideoPaused();
                    }
                }
                break;
            }
            // The status shows the formatted duration. Add-participant is disabled once three
            // others are in the call and is left unchanged while a contact is being picked.
            case ON_GOING: {
                if (tick) {
                    incrementDuration();
                }
                if (outgoingButtons != null && outgoingButtons.getVideoButton() != null && !outgoingButtons.getVideoButton().isEnabled()) {
                    outgoingButtons.getVideoButton().setEnabledAnimated(true);
                }
                if (outgoingButtons != null && outgoingButtons.getRotateCameraButton() != null && !outgoingButtons.getRotateCameraButton().isEnabled() && videoEnabled) {
                    outgoingButtons.getRotateCameraButton().setEnabledAnimated(true);
                }
                if (outgoingButtons != null && outgoingButtons.getSpeakerButton() != null && !outgoingButtons.getSpeakerButton().isEnabled()) {
                    outgoingButtons.getSpeakerButton().setEnabledAnimated(true);
                }
                if (callOverlay != null) {
                    callOverlay.setCallerNameText(getParticipantsName());
                }
                setStatusLabelText(CommonUtils.formatDuration(duration));
                JSONArray peers = otherParticipants;
                if (peers != null && !pickingContact) {
                    setAddParticipantEnabled(mNavigationView, peers.length() >= 3 ? false : enableAdd);
                }
                JSONArray peerList = otherParticipants;
                if (peerList != null) {
                    int length = peerList.length();
                    for (; index < length; index++) {
                        JSONObject participant = otherParticipants.optJSONObject(index);
                        if (participant != null && !participant.optString("username").isEmpty()) {
                            String username = participant.optString("username");
                            HashMap<String, CallParticipantView> views = participantsLayout.participants;
                            if (views != null && views.containsKey(username)) {
                                CallParticipantView view = participantsLayout.participants.get(username);
                                if (view != null) {
                                    view.getData();
                                }
                            }
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
        // Saves the duration and state to the model after every refresh.
        App app = App.instance;
        CallViewModel model = app.callViewModel;
        if (model != null) {
            model.duration = duration;
            model.state = state;
        }
        Bundle bundle = app.getPendingCallBundle();
        if (bundle != null && tick) {
            bundle.putInt("callDuration", duration);
        }
    }

    @Override
    public void viewWillAppear(Boolean resumed) {
        super.viewWillAppear(resumed);
        ChatActionController.getInstance().closeHost(getContext());
        mNavigationView.hideAllBars();
        mNavigationView.showSettingsButtonAt(0, ThemeHelper.getThemedIcon("attach_button"));
        configureNavigationBar();
        participantsLayout.mNavigationView = mNavigationView;
        NotificationHub.addListener("CONFIGURATION_CHANGED", this);

        if (!resumed) {
            autoHideCountdown = 5;
        } else {
            autoHideCountdown = 10;
        }
        if (!resumed) {
            if (isIncoming) {
                if (!isCallAnswered()) {
                    setNavigationVisible(true);
                    setState(CallViewModel.State.INCOMING);
                    createIncomingButtons();
                } else {
                    setState(CallViewModel.State.ON_GOING);
                    createIncomingButtons();
                }
            } else if (!isCallAnswered()) {
                setState(CallViewModel.State.CALLING);
                createOutgoingButtons();
            } else {
                setState(CallViewModel.State.ON_GOING);
                createOutgoingButtons();
            }

            // This listener stays installed until finishCall sets RpcManager's listener back to
            // null.
            RpcManager.getInstance().callListener = new RpcManager.CallListener() {
                private void handleDecline(JSONObject declineInfo) {
                    String declinedReason = declineInfo.optString("reason");
                    if (!declinedReason.isEmpty()) {
                        showToast(localize(declinedReason));
                    } else {
                        showToast(localize("user_is_on_another_call"));
                    }

                    Logger2.debug("conf_vns", "calling finishCall from onDecline");
                    finishCall();
                }

                @Override
                public void onSignalling(final JSONObject data) {
                    if (data == null) {
                        Logger2.debug("locked_call", "ConferenceCallExNew: signalling data is null!!");
                        return;
                    }
                    postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject signalling = data;
                            if (signalling == null) {
                                Logger2.debug(TAG, "onSignalling data is null!");
                                return;
                            }

                            // Server signalling, handled on the main thread. A busy user with a
                            // reason shows that reason, 'ended' finishes the call, and more than
                            // one participant stops both tones. Status 3 stores the data, updates
                            // participants and handles joins and leaves.
                            int status = signalling.optInt("status");
                            boolean ended = signalling.optBoolean("ended");

                            String busyUsername = signalling.optString("busyUsername");
                            String reason = signalling.optString("reason");
                            if (busyUsername != null && busyUsername.length() > 0 && !reason.isEmpty()) {
                                showToast(localize(reason));
                            }

                            if (ended) {
                                Logger2.debug("conf_vns", "calling finishCall from ended OnSignalling");
                                finishCall();
                                return;
                            }

                            JSONArray listedParticipants = signalling.optJSONArray("participants");
                            if (listedParticipants != null && listedParticipants.length() > 1) {
                                ETNotificationManager eTNotificationManager = ETNotificationManager.INSTANCE;
                                eTNotificationManager.stopCallRingtone();
                                eTNotificationManager.stopCallerTone(getContext());
                            }

                            JSONObject clientJoined = signalling.optJSONObject("clientJoined");
                            JSONObject clientLeft = signalling.optJSONObject("clientLeft");
                            if (status == 3) {
                                CallViewModel model = App.instance.callViewModel;
                                if (model != null) {
                                    model.lastSignalling = signalling;
                                }
                                updateParticipants(signalling);
                                setNavigationVisible(false);
                                if (clientJoined != null) {
                                    participantsLayout.resetFrontPosition();
                                }
                                if (clientLeft != null) {
                                    handleClientLeft(clientLeft);
                                }
                            }
                        }
                    });
                }

                @Override
                public void onSocketConnected() {
                    checkIfCallStillExists();
                    Logger2.debug("locked_call", "onRPCReady, check for pendingInitParticipant!");
                    if (pendingInitParticipant) {
                        Logger2.debug("locked_call", "onRPCReady, pendingInitParticipant is true");
                        sendInitToParticipants();
                        pendingInitParticipant = false;
                    } else {
                        Logger2.debug("locked_call", "onRPCReady, no pendingInitParticipant");
                    }
                    sendPendingRenegotiations();
                }

                @Override
                public void onCallRinging(final JSONObject data) {
                    Logger2.debug("DEBUG_CALL", "onCallRinging");
                    Logger2.debug("locked_call", "onCallRinging received");
                    postToMainThread(() -> {
                        if (participantsLayout.participants != null) {
                            CallParticipantView tempView = participantsLayout.participants.get(data.optString("username"));
                            if (tempView != null) {
                                tempView.setState(localize("ringing"));
                            }
                        }
                    });

                    if (state != CallViewModel.State.CONNECTING && state != CallViewModel.State.CALLING) {
                        Logger2.debug("locked_call", "onCallRinging, but mState is not connecting or calling");
                        Logger2.debug("locked_call", "onCallRinging, but mState=" + state.name());
                    } else {
                        postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                setState(CallViewModel.State.RINGING);
                                updateCallUiDefault();
                            }
                        });
                    }
                }

                @Override
                public void onCallCreated(JSONObject data) {
                }

                @Override
                public void onInviteStatus(JSONObject data) {
                }

                @Override
                public void onCallDeclined(final JSONObject data) {
                    postToMainThread(() -> handleDecline(data));
                }

                @Override
                public void onVideoSwitchStatus(final JSONObject switchData) {
                    postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject data = switchData;
                            String command = data.optString("command");

                            if (command != null) {
                                if (command.equalsIgnoreCase("request")) {
                                    if (App.instance.isAppInBackground()) {
                                        if (switchVideoPopup != null) {
                                            PopupOverlay overlay = PopupOverlay.getInstance();
                                            if (overlay != null) {
                                                overlay.removePopup(switchVideoPopup);
                                            }
                                            ChatActionController.getInstance().dismissPopups();
                                        }
                                        ETNotificationManager.INSTANCE.showSwitchCallNotification(App.instance.getPendingCallBundle());
                                    } else {
                                        requestSwitchToVideo(true);
                                    }
                                } else if (command.equalsIgnoreCase("rejected")) {
                                    switchRequestPending = false;
                                    showToast(localize("switch_video_rejected"));
                                } else if (command.equalsIgnoreCase("accepted")) {
                                    switchRequestPending = false;
                                    switchToVideoMode();
                                    showToast(localize("switch_video_accepted"));
                                    turnOnVideo = true;
                                } else if (command.equalsIgnoreCase("turn_off")) {
                                    if (!data.optBoolean("isBackground") && !videoEnabled) {
                                        if (otherParticipants != null && otherParticipants.length() > 0) {
                                            JSONObject receiver = otherParticipants.optJSONObject(0);
                                            if (receiver != null) {
                                                String username = receiver.optString("username");
                                                RpcManager.getInstance().switchToAudio(username);
                                                switchToAudioMode();
                                                if (isPictureInPicture()) {
                                                    ConferenceCallActivity cActivity = (ConferenceCallActivity) getContext();
                                                    if (cActivity != null) {
                                                        cActivity.moveTaskToBack(false);
                                                        cActivity.showToast(localize("pip_mode_dismissed"));
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        turnOnVideo = false;
                                        refreshParticipantUi(isVideo, videoEnabled, turnOnVideo, isIncoming);
                                    }
                                } else if (command.equalsIgnoreCase("turn_on")) {
                                    turnOnVideo = true;
                                    refreshParticipantUi(isVideo, videoEnabled, turnOnVideo, isIncoming);
                                } else if (command.equalsIgnoreCase("switch_to_audio")) {
                                    switchToAudioMode();
                                }
                            }
                        }
                    });
                }

                @Override
                public void onParticipantRemoved(JSONObject data) {
                }

                @Override
                public void onCallRemoved(final JSONObject data) {
                    postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            Logger2.debug("conf_vns", "calling finishCall from onRemoved");
                            finishCall();
                        }
                    });
                }
            };

            // Speaker defaults apply only to a fresh call that is already active, and with no
            // bundle the call counts as fresh. The speaker starts on for video and off for voice.
            Bundle pendingCallBundle = App.instance.getPendingCallBundle();
            boolean isFreshCall = pendingCallBundle != null ? pendingCallBundle.getBoolean("isFreshCall") : true;

            if (isCallActive() && isFreshCall) {
                setSpeakerEnable(isVideo);
                if (!this.isIncoming && !isCallAnswered()) {
                    if (AudioRouter.getInstance().isAnyHeadsetConnected()) {
                        AudioRouter.getInstance().setSpeakerOn(false);
                        setSpeakerEnable(false);
                    } else {
                        AudioRouter.getInstance().setSpeakerOn(isVideo);
                    }
                }
            }

            // A local track that already exists in the session is attached now.
            CallSession client = webRtcClient;
            if (client != null && isVideo) {
                VideoTrack vTrack = client.getLocalVideoTrack();
                if (vTrack != null) {
                    onLocalStream(vTrack);
                }
            }
        }
        updateCallStatus();
        updateCallUiDefault();
    }

    @Override
    public void viewWillDisappear(Boolean disabled) {
        if (!disabled) {
            NotificationHub.removeListener(this);
        }
    }

    /**
     * Lets the tile layout attach or update video surfaces; voice calls skip this.
     */
    public void updateVideoSurfaces() {
        if (isVideo) {
            participantsLayout.updateVideoSurfaces(webRtcClient, isCallActive());
        }
    }

    /**
     * Sends queued inits once the call is answered and the session exists. The list is copied
     * before the loop because entries are removed inside it. Video calls also re-add each peer's
     * remote stream.
     */
    protected void sendPendingRenegotiations() {
        List<String> pending = this.pendingRenegotiation;
        if (pending != null && pending.size() != 0 && isCallAnswered() && webRtcClient != null) {
            JSONObject payload = new JSONObject();
            JsonUtils.putString(payload, "type", !isVideo ? "audio" : "video");
            JsonUtils.putString(payload, "INIT_JID", SecurityUtils.encryptWithDefaultIv(Core.INSTANCE.getJID(), ApiUrls.getAuthToken()));

            for (String socketID : new ArrayList<>(this.pendingRenegotiation)) {
                webRtcClient.sendSignal(socketID, "init", payload);
                this.pendingRenegotiation.remove(socketID);
                if (isVideo) {
                    webRtcClient.onRemoteStreamAdded(socketID);
                }
            }
        }
    }

    /**
     * Puts the accept button back at rest, restarts its swipe hint if no animation is running, and
     * shows the accept controls again.
     */
    public void resetAcceptButton() {
        IncomingCallControlsView buttons = this.incomingButtons;
        if (buttons != null && buttons.acceptButton != null) {
            buttons.getAcceptButton().setTranslationY(0.0F);
            if (this.incomingButtons.acceptButton.getAnimation() == null) {
                this.incomingButtons.startSwipeAnimation();
            }
            this.incomingButtons.showAcceptControls();
        }
    }

    @Override
    public void onCallerInfoToggled(boolean hideContent) {
        if (hideContent) {
            callOverlay.hideContent();
        } else {
            showOverlayContent();
        }
    }

    /**
     * Resets the audio mode; finishCall runs it 1 s after the call ends.
     */
    private static void resetAudioRoute() {
        AudioRouter.getInstance().resetAudioMode();
    }

    private void startWebRtcEngineWithTurn(String username, String password) {
        startWebRtcEngineConfirmed(username, password);
    }

    public static CallSession getWebRtcClient() {
        return webRtcClient;
    }

    /**
     * Updates the speaker icon from speakerEnabled on the main thread, reading the value when the
     * post runs.
     */
    private void updateSpeakerImage() {
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (outgoingButtons != null && outgoingButtons.getSpeakerButton() != null) {
                    if (speakerEnabled) {
                        outgoingButtons.setSpeakerImage("speaker_on");
                    } else {
                        outgoingButtons.setSpeakerImage("speaker_off");
                    }
                }
            }
        });
    }

    @Override
    public void onRemoteVideoMuted() {
    }

    @Override
    public void onRemoteVideoUnmuted() {
    }

    @Override
    public void onDragLockChanged(boolean locked) {
        setDragDisabled(locked);
    }

    @Override
    public void onParticipantLayout(CallParticipantView remoteView, BaseView.LayoutInfo layoutInfo) {
        adjustParticipantPosition(remoteView, layoutInfo);
    }

    @Override
    public void onDisplayChanged(boolean isDisplayed) {
    }

    /**
     * Answered here means App.instance.callFlag, which the answer methods set, not the
     * callAnswered field.
     */
    public boolean isCallAnswered() {
        return App.instance.callFlag;
    }

    /**
     * Only CONNECTED and ON_GOING count as active; mute signalling, speaker mode and video pausing
     * all check this.
     */
    public boolean isCallActive() {
        CallViewModel.State state = this.state;
        return state != null && (state == CallViewModel.State.CONNECTED || state == CallViewModel.State.ON_GOING);
    }

    public boolean isDefaultMicOn() {
        return defaultMicOn;
    }

    @Override
    public void onAvatarCollapse() {
        callOverlay.hideAvatar();
    }

    public boolean isIncomingCall() {
        return isIncoming;
    }

    @Override
    public void onRemoteMuteChanged(String eventInfo, boolean muted) {
        postToMainThread(() -> onParticipantMuted(eventInfo, muted));
    }

    public boolean isVideoCall() {
        return isVideo;
    }

    protected void showToast(String text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRemoveRemoteStream(VideoTrack videoTrack, String eventInfo) {
    }

    protected void requestAudioPermission() {
    }

    /**
     * Drops to audio on the main thread. With two tiles and a front tile without video, the tiles
     * are swapped first. The activity is told, the speaker and camera-switch buttons change, the
     * speaker goes off, and every tile hides its video.
     */
    protected void switchToAudioMode() {
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (participantsLayout != null && participantsLayout.participants.size() == 2
                        && !participantsLayout.getInFrontParticipant().isVideoCall()) {
                    swapParticipantViews();
                }
                setIsVideo(false);
                showCallOverlays();
                Context context = getContext();
                if (context instanceof ConferenceCallActivity) {
                    ((ConferenceCallActivity) context).setVideo(isVideo);
                }
                if (outgoingButtons != null) {
                    if (outgoingButtons.getSpeakerButton() != null) {
                        outgoingButtons.getSpeakerButton().show();
                    }
                    if (outgoingButtons.getRotateCameraButton() != null) {
                        outgoingButtons.getRotateCameraButton().hide();
                    }
                }
                Logger2.debug(TAG, "-->enableSpeakerMode, switchToAudioMode=");
                setSpeakerPhone("switchToAudioMode", false);
                Iterator<CallParticipantView> iterator = participantsLayout.participants.values().iterator();
                while (iterator.hasNext()) {
                    ParticipantView participantView = iterator.next();
                    participantView.setVideoVisible(false);
                    participantView.setProfileHidden(participantView.isVideoCall());
                    participantView.setVideoOffIconHidden(true);
                }
                updateCallStatus();
            }
        });
    }

    /**
     * Switches to video on the main thread. Camera and remote video are set on and the countdown
     * reset, and the speaker goes on unless a wired headset, or a Bluetooth headset with Bluetooth
     * enabled, is present. Tiles using video switch the session to video; the others have their
     * remote stream re-added.
     */
    protected void switchToVideoMode() {
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                turnOnVideo = true;
                setIsVideo(true);
                autoHideCountdown = 5;
                if (outgoingButtons != null) {
                    if (outgoingButtons.getSpeakerButton() != null) {
                        outgoingButtons.getSpeakerButton().hide();
                    }
                    if (outgoingButtons.getRotateCameraButton() != null) {
                        outgoingButtons.getRotateCameraButton().show();
                    }
                    updateVideoButton(true);
                }
                if (!AudioRouter.getInstance().wiredHeadsetConnected
                        && (!AudioRouter.getInstance().bluetoothHeadsetConnected || !bluetoothEnabled)) {
                    Logger2.debug(TAG, "-->enableSpeakerMode, switchToVideoMode=");
                    setSpeakerPhone("switchToVideoMode", true);
                }
                for (CallParticipantView participantView : participantsLayout.participants.values()) {
                    if (participantView != null) {
                        participantView.setupVideoCallSurface(participantView.isVideoCall());
                        participantView.setProfileHidden(true);
                        if (webRtcClient != null) {
                            if (participantView.isVideoCall()) {
                                webRtcClient.switchToVideo();
                                webRtcClient.enableVideo();
                                continue;
                            }
                            webRtcClient.onRemoteStreamAdded(participantView.getSocketId());
                        }
                    }
                }
                updateCallStatus();
                EventTracker.getInstance().trackEventWithValue("AUDIO_CALL_SWITCH_TO_VIDEO_CALL", participantNumbers, null);
            }
        });
    }

    @Override
    public void onPeerLeft(String peerId) {
    }

    /**
     * First step of every answer: it asks for the phone-state permission. A refusal declines the
     * call, and tapping outside the prompt resets the accept button.
     */
    public void answerIncomingCall() {
        PermissionsManager.getInstance().requestPhoneStatePermission((ConferenceCallActivity) getContext(), null, !isVideo, new PermissionCallback() {
            @Override
            public void onResult(boolean granted) {
                if (!granted) {
                    declineIncomingCall();
                    return;
                }
                answerAfterPermissions();
            }
        }, new PopupOverlay.BackgroundDelegate() {
            @Override
            public void onBackgroundTapped() {
                resetAcceptButton();
            }
        });
    }

    @Override
    public void onRemoteAudioMuted() {
    }

    @Override
    public void onRemoteHold(String eventInfo) {
        postToMainThread(() -> onParticipantHold(eventInfo));
    }

    public CallUtils.UserPreferredAudio getPreferredAudio() {
        return preferredAudio;
    }

    @Override
    public String getTickTag() {
        return null;
    }

    @Override
    public void onLayoutRefresh() {
        updateCallStatus();
    }

    @Override
    public void onRemoteResume(String eventInfo) {
        postToMainThread(() -> onParticipantResumed(eventInfo));
    }

    @Override
    public void onThemeChanged(String newTheme) {
    }

    @Override
    public void onPeerJoined(String peerId) {
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
    }

    public void setIsUserInterActing(boolean interacting) {
        userInteracting = interacting;
    }

    protected void updateCallUiDefault() {
        refreshCallState(false);
    }

    @Override
    public void onRemoteAudioUnmuted() {
    }

    public void onResumeDefaults() {
        autoHideCountdown = 10;
    }

    /**
     * Gesture handling for the call screen. Long press, scroll and fling show the overlays, and a
     * single tap toggles them. onDown returns true so the detector keeps receiving the rest of the
     * gesture.
     */
    private class CallGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            // A long press or a scroll counts as interaction, which holds off the auto-hide until
            // the finger lifts.
            userInteracting = true;
            showCallOverlays();
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            userInteracting = true;
            showCallOverlays();
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            showCallOverlays();
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            toggleCallOverlays();
            return true;
        }
    }
}
