/*
 * Holds the state of one voice or video call as public fields on an AndroidX ViewModel, so the
 * state outlives configuration changes while the call screen is rebuilt. The class has no logic of
 * its own. Call code reads and writes the fields directly: the WebRTC EGL context, the signalling
 * session and listeners, TURN credentials, participant and candidate lists, audio preference, and
 * UI flags.
 */
package com.ixnenex.octochat.model;

import android.app.Notification;
import android.util.Pair;

import androidx.lifecycle.ViewModel;

import app.call.CallSession;
import app.call.RtcCallListener;
import app.call.SignalingListener;

import com.ixnenex.octochat.views.calls.CallUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.EglBase;

public class CallViewModel extends ViewModel {
    /**
     * Call phases, from placing or receiving a call through connecting, renegotiation and
     * reconnection. Nothing in this class moves between them, and the state field starts as null.
     */
    public enum State {
        PENDING,
        CALLING,
        INCOMING,
        CONNECTING,
        CONNECTED,
        ANSWERING,
        RECONNECTING,
        RENEGOCIATION,
        POOR_CONNECTION,
        ON_GOING,
        SWITCHING_TO_VIDEO,
        WAITING_PARTICIPANT,
        RINGING
        }

        /**
         * lastSignalling and invitation start as null until they are assigned.
         */
        public JSONObject lastSignalling;
    public JSONObject invitation;



    public State state;

    public CallSession signalingClient;
    public RtcCallListener callListener;
    public SignalingListener callSession;
    public EglBase eglBase;

    public boolean fullScreen = false;
    public int duration = 0;

    public boolean muted;
    public boolean speakerOn = false;
    public boolean videoEnabled;
    public boolean defaultMicOn;
    public boolean callAnswered = false;

    public boolean didSetBluetooth = false;
    public boolean userSpeakerValue = false;
    public boolean reconnecting = false;
    public boolean recording = false;

    public boolean speakerEnabled = false;
    public boolean onHold = false;
    public boolean connected = false;

    /**
     * incoming and isIncoming are separate fields, as are isVideo and videoCall. Nothing here
     * keeps them in step, so set the one the reading code checks.
     */
    public boolean incoming = false;
    public boolean bluetoothEnabled = false;
    public boolean isVideo = false;

    /**
     * Two reconnect attempts by default.
     */
    public int reconnectAttempts = 2;

    public String turnUsername;
    public String turnPassword;

    /**
     * Both arrays start as null. Check for null before use.
     */
    public JSONArray participants = null;
    public JSONArray pendingCandidates = null;
    public String sessionId = null;
    public boolean videoCall = false;
    /**
     * Starts as AUTOMATIC until call code changes it.
     */
    public CallUtils.UserPreferredAudio preferredAudio = CallUtils.UserPreferredAudio.AUTOMATIC;
    public boolean wasVideo = false;

    public boolean localStarted = false;
    public boolean remoteStarted = false;

    public String errorMessage = null;

    public boolean needsRenegotiation = false;
    public boolean renegotiating = false;
    public int retryCount;

    public Pair<Integer, Notification> callNotification;

    public int callStatus;
    public boolean isIncoming;
    public boolean lastMicEnabled;
    public boolean pendingMute;
    public boolean pickingContact;
    public boolean turnRequested;
    public boolean pendingWebRtcInit;
    public String participantNumbers;
    public JSONArray otherParticipants;


    /**
     * Four corner placements plus MOVING. No field of this type is declared in this class.
     */
    public enum MyParticipantPosition {
        TOPLEFT,
        TOPRIGHT,
        BOTTOMLEFT,
        BOTTOMRIGHT,
        MOVING
    }

    public CallViewModel() {
    }

}
