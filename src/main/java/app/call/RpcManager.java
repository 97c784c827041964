package app.call;

import android.os.Bundle;
import android.util.Pair;

import com.ixnenex.core.Core;
import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.core.domain.interactor.communication.Service;
import com.ixnenex.core.service.client.XMPPClient;
import com.ixnenex.model.CallLogs;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.CallLogManager;
import com.ixnenex.octochat.backend.managers.ChatContactManager;
import com.ixnenex.octochat.backend.managers.ETNotificationManager;
import com.ixnenex.octochat.model.CallViewModel;
import com.ixnenex.octochat.views.calls.CallUtils;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.MainThread;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.call2.CallApi;
import app.chat.mapping.CallLogMapper;
import app.config.ThemeHelper;
import app.error.DebugLog;
import app.event.CallItem;
import app.events2.NotificationHub;
import app.json.JsonUtils;
import app.listener.JsonObjectListener;
import app.service.message.ServiceEnvelope;
import app.service.message.ServiceMessage;
import app.util.PrefsStore;
import io.socket.client.Ack;
import io.socket.client.AckWithTimeout;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.transports.WebSocket;

import org.jivesoftware.smack.packet.Stanza;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The signalling socket (Socket.IO). It carries the XMPP stanzas that XMPPClient dispatches as
 * "STANZA" Core events, the call signalling, channel impressions and chat/profile session status.
 */
public class RpcManager {

    private static final String TAG = "RpcManager";
    private static RpcManager instance;

    public static boolean canStartCall = true;

    public String callId;
    public JSONObject currentInvitation;
    public JSONObject callData;
    public JSONObject turnData;
    public boolean incomingCall;
    public CallListener callListener;

    private Socket socket;
    private String signallingHost;
    private boolean errorReported;
    private final SocketClient socketClient = new SocketClient();
    private final List<ConnectCallback> connectCallbacks = new CopyOnWriteArrayList<>();
    private volatile boolean connecting;
    private String signallingQuery;

    private RpcManager() {
        Core.INSTANCE.addEventListener("STANZA", (eventName, args) -> sendStanza(args));
    }

    public static synchronized RpcManager getInstance() {
        if (instance == null) {
            instance = new RpcManager();
        }
        return instance;
    }

    public synchronized void connectTo(String host) {
        String query = Core.INSTANCE.getBaseSignallingQuery("");
        if (socket != null && host != null && host.equals(signallingHost) && query != null && query.equals(signallingQuery)
                && (connecting || socket.connected())) {
            return;
        }
        closeConnection(false);
        if (host == null || !host.startsWith("http") || query == null || query.isEmpty()) {
            Logger.debug(TAG, "connectTo: no host or no session, host=" + host);
            notifyConnectError("no signalling host or session");
            return;
        }
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.query = query;
        options.transports = new String[]{WebSocket.NAME};
        try {
            socket = IO.socket(host, options);
        } catch (URISyntaxException e) {
            DebugLog.logError(e);
            notifyConnectError(e.getMessage());
            return;
        }
        signallingHost = host;
        signallingQuery = query;
        errorReported = false;
        socket.on(Socket.EVENT_CONNECT, args -> onConnected());
        socket.on(Socket.EVENT_DISCONNECT, args -> XMPPClient.INSTANCE.mXMPPConnected = false);
        socket.on(Socket.EVENT_CONNECT_ERROR, args -> {
            connecting = false;
            XMPPClient.INSTANCE.mXMPPConnected = false;
            if (!errorReported) {
                errorReported = true;
                XMPPClient.INSTANCE.authFailure();
                notifyConnectError(args.length > 0 && args[0] != null ? String.valueOf(args[0]) : null);
            }
        });
        socket.on("stanza", this::onStanza);
        socket.on("user_status", args -> {
            JSONObject status = json(args);
            if (status != null) {
                ChatContactManager.getInstance().updateOnlineStatus(status.optString("username"), status.optInt("status"));
            }
        });
        socket.on("invitation", args -> onInvitation(json(args)));
        socket.on("call_signalling", args -> onCallSignalling(json(args)));
        socket.on("call_ringing", args -> {
            if (callListener != null) callListener.onCallRinging(json(args));
        });
        socket.on("call_declined", args -> {
            if (callListener != null) callListener.onCallDeclined(json(args));
        });
        socket.on("call_removed", args -> {
            if (callListener != null) callListener.onCallRemoved(json(args));
            else endCallWithoutView();
        });
        socket.on("video_switch", args -> {
            if (callListener != null) callListener.onVideoSwitchStatus(json(args));
        });
        socketClient.attach(socket);
        connecting = true;
        socket.connect();
    }

    public synchronized void closeConnection(boolean reconnect) {
        if (socket != null) {
            socket.off();
            socket.close();
            socket = null;
            XMPPClient.INSTANCE.mXMPPConnected = false;
        }
        if (reconnect) {
            connectTo(Core.INSTANCE.getAppSignallingHost());
        }
    }

    public boolean isConnected() {
        Socket current = socket;
        return current != null && current.connected();
    }

    public String getSocketId() {
        Socket current = socket;
        return current != null ? current.id() : null;
    }

    public String getSignallingHost() {
        return signallingHost;
    }

    public SocketClient getSocketClient() {
        return socketClient;
    }

    public Pair<Boolean, String> getConnectionStatus(boolean reconnect) {
        if (isConnected()) {
            return new Pair<>(true, "");
        }
        if (!Core.INSTANCE.isNetworkAvailable()) {
            return new Pair<>(false, ThemeHelper.getString("missing_internet_connection"));
        }
        if (reconnect && socket == null) {
            connectTo(Core.INSTANCE.getAppSignallingHost());
        }
        return new Pair<>(false, ThemeHelper.getString("connecting"));
    }

    public void addConnectCallback(ConnectCallback callback) {
        if (callback != null && !connectCallbacks.contains(callback)) {
            connectCallbacks.add(callback);
        }
    }

    public void removeConnectCallback(ConnectCallback callback) {
        connectCallbacks.remove(callback);
    }

    public void emitEvent(String event, JSONObject data) {
        Socket current = socket;
        if (current != null) {
            current.emit(event, data);
        }
    }

    public boolean emitStatus(String event, String id, int type, String status) {
        Socket current = socket;
        if (current == null || !current.connected()) {
            return false;
        }
        JSONObject data = new JSONObject();
        JsonUtils.putString(data, "id", id);
        JsonUtils.putInt(data, "type", type);
        JsonUtils.putString(data, "status", status);
        current.emit(event, data);
        return true;
    }

    public boolean sendProfileSession(String event, String id, int type, String status) {
        return emitStatus(event, id, type, status);
    }

    public void flushOfflineMessages() {
        emitEvent("flush_offline", new JSONObject());
    }

    public void postCallAction(JSONObject action, JsonObjectListener listener, int timeoutMs) {
        Socket current = socket;
        if (current == null) {
            if (listener != null) listener.onJsonObject(null);
            return;
        }
        Ack ack = timeoutMs > 0 ? new AckWithTimeout(timeoutMs) {
            @Override
            public void onSuccess(Object... args) {
                if (listener != null) listener.onJsonObject(json(args));
            }

            @Override
            public void onTimeout() {
                if (listener != null) listener.onJsonObject(null);
            }
        } : args -> {
            if (listener != null) listener.onJsonObject(json(args));
        };
        current.emit("call_action", new Object[]{action}, ack);
    }

    public void startOutgoingCall(String callId, JSONArray participants, boolean isVideo, String turnUrl, JsonObjectListener listener) {
        this.callId = callId;
        incomingCall = false;
        canStartCall = false;
        turnData = null;
        JSONObject data = new JSONObject();
        JsonUtils.putString(data, "callId", callId);
        JsonUtils.putObject(data, "participants", participants);
        JsonUtils.putObject(data, "isVideo", isVideo);
        JsonUtils.putString(data, "turnServer", turnUrl);
        JsonUtils.putString(data, "callerUsername", Core.INSTANCE.getUsername());
        currentInvitation = data;
        CallLogManager.getInstance().logCall(data, false);
        emitWithAck("create_call", data, reply -> {
            callData = reply;
            turnData = reply != null ? reply.optJSONObject("turn") : null;
            if (callListener != null) callListener.onCallCreated(reply);
            if (listener != null) listener.onJsonObject(turnData);
        });
    }

    public void joinCall(JoinCallback callback) {
        JSONObject data = callPayload();
        JsonUtils.putString(data, "turnServer", socketClient.turnServer);
        emitWithAck("join_call", data, reply -> {
            if (reply != null) {
                callData = reply;
                if (reply.optJSONObject("turn") != null) turnData = reply.optJSONObject("turn");
            }
            if (callback != null) callback.onJoinResult(reply);
        });
    }

    public void verifyCallExists(CallApi.ResultCallback callback) {
        if (callId == null || !isConnected()) {
            callback.onResult(11);
            return;
        }
        emitWithAck("verify_call", callPayload(), reply -> callback.onResult(reply != null ? reply.optInt("code", 11) : 11));
    }

    public void inviteUser(String username, String mobileNumber, boolean isVideo, String usedTurn) {
        JSONObject data = callPayload();
        JsonUtils.putString(data, "username", username);
        JsonUtils.putString(data, "mobileNumber", mobileNumber);
        JsonUtils.putObject(data, "isVideo", isVideo);
        JsonUtils.putString(data, "turnServer", usedTurn);
        emitWithAck("invite", data, reply -> {
            if (callListener != null) callListener.onInviteStatus(reply);
        });
    }

    public void removeParticipants(JSONArray participants, boolean isVideo, String usedTurn) {
        JSONObject data = callPayload();
        JsonUtils.putObject(data, "participants", participants);
        JsonUtils.putObject(data, "isVideo", isVideo);
        JsonUtils.putString(data, "turnServer", usedTurn);
        emitWithAck("remove_participants", data, reply -> {
            if (callListener != null) callListener.onParticipantRemoved(reply);
        });
    }

    public void hangUp() {
        if (callId != null) {
            emitEvent("hangup", callPayload());
        }
        clearCall();
    }

    public void declineCall(boolean busy) {
        if (callId != null) {
            JSONObject data = callPayload();
            JsonUtils.putString(data, "reason", busy ? "user_is_on_another_call" : "declined");
            emitEvent("decline", data);
        }
        clearCall();
    }

    public void clearCall() {
        CallViewModel model = App.instance.callViewModel;
        boolean answered = model != null && (model.callAnswered || model.duration > 0);
        CallLogs log = CallLogManager.getInstance().closeCall(callId, answered);
        if (incomingCall && !answered && log != null) {
            postMissedCall(log);
        }
        callId = null;
        currentInvitation = null;
        callData = null;
        turnData = null;
        incomingCall = false;
        canStartCall = true;
    }

    /**
     * Posts "callMissed" with the call's log, which raises the missed call notification, and counts
     * the call on the calls tab's badge.
     */
    private void postMissedCall(CallLogs log) {
        ServiceEnvelope missed = new ServiceEnvelope();
        missed.request = new ServiceMessage(Service.SERVICE_CALL);
        missed.request.action = "callMissed";
        missed.event = new CallItem(CallLogMapper.buildCallFromLog(log));
        BusSingleton.INSTANCE.postResponse(missed);
        String stored = PrefsStore.getString("missed_call");
        int count = (JsonUtils.isInt(stored) ? Integer.parseInt(stored) : 0) + 1;
        PrefsStore.putString("missed_call", String.valueOf(count));
        MainThread.INSTANCE.run(() -> ChatActionController.getInstance().updateNavigationBadge("calls", count));
    }

    public void requestVideoSwitch(String username) {
        sendVideoSwitch(username, "request", false);
    }

    public void acceptVideoSwitch(String username) {
        sendVideoSwitch(username, "accepted", false);
    }

    public void rejectVideoSwitch(String username) {
        sendVideoSwitch(username, "rejected", false);
    }

    public void turnOnVideo(String username) {
        sendVideoSwitch(username, "turn_on", false);
    }

    public void turnOffVideo(String username, boolean isBackground) {
        sendVideoSwitch(username, "turn_off", isBackground);
    }

    public void switchToAudio(String username) {
        sendVideoSwitch(username, "switch_to_audio", false);
    }

    private void sendVideoSwitch(String username, String command, boolean isBackground) {
        JSONObject data = callPayload();
        JsonUtils.putString(data, "to", username);
        JsonUtils.putString(data, "command", command);
        JsonUtils.putObject(data, "isBackground", isBackground);
        emitEvent("video_switch", data);
    }

    private JSONObject callPayload() {
        JSONObject data = new JSONObject();
        JsonUtils.putString(data, "callId", callId);
        return data;
    }

    private void emitWithAck(String event, JSONObject data, JsonObjectListener listener) {
        Socket current = socket;
        if (current == null) {
            listener.onJsonObject(null);
            return;
        }
        current.emit(event, new Object[]{data}, args -> listener.onJsonObject(json(args)));
    }

    private void sendStanza(Object args) {
        Socket current = socket;
        if (!(args instanceof Stanza) || current == null) {
            return;
        }
        current.emit("stanza", ((Stanza) args).toXML(null).toString());
    }

    private void onStanza(Object... args) {
        JSONObject data = json(args);
        if (data == null) {
            return;
        }
        XMPPClient.INSTANCE.processStanzaString(data.optString("xml"));
        JSONObject ack = new JSONObject();
        JsonUtils.putObject(ack, "list", new JSONArray().put(data.optString("id")));
        emitEvent("stanza_ack", ack);
    }

    private void onConnected() {
        connecting = false;
        Logger.debug(TAG, "connected to " + signallingHost);
        errorReported = false;
        XMPPClient.INSTANCE.mXMPPConnected = true;
        XMPPClient.INSTANCE.authSuccess();
        ChatActionController.getInstance().runOnMainThread(() -> NotificationHub.notifyEvent("XMPP_AUTHENTICATED"));
        flushOfflineMessages();
        for (ConnectCallback callback : connectCallbacks) {
            callback.onSuccess();
        }
        if (callListener != null) {
            callListener.onSocketConnected();
        }
    }

    private void notifyConnectError(String message) {
        for (ConnectCallback callback : connectCallbacks) {
            callback.onError(message);
        }
    }

    public void onInvitation(JSONObject invitation) {
        if (invitation == null) {
            return;
        }
        String invitedCallId = invitation.optString("callId");
        if (invitedCallId.equals(callId)) {
            return;
        }
        if (callId != null) {
            JSONObject busy = new JSONObject();
            JsonUtils.putString(busy, "callId", invitedCallId);
            JsonUtils.putString(busy, "reason", "user_is_on_another_call");
            emitEvent("decline", busy);
            CallLogManager.getInstance().logCall(invitation, true);
            return;
        }
        callId = invitedCallId;
        currentInvitation = invitation;
        incomingCall = true;
        canStartCall = false;
        CallLogManager.getInstance().logCall(invitation, true);
        Bundle bundle = new Bundle();
        bundle.putString("invitation", invitation.toString());
        bundle.putBoolean("outgoing", false);
        bundle.putBoolean("isVideo", invitation.optBoolean("isVideo"));
        bundle.putBoolean("isFreshCall", true);
        bundle.putString("notifCallID", invitedCallId);
        App app = App.instance;
        app.setPendingCallBundle(bundle);
        app.callViewModel = new CallViewModel();
        app.callInProgress = true;
        CallUtils.getInstance().showCallNotification(bundle, true, true);
        emitEvent("call_ringing", callPayload());
    }

    private void onCallSignalling(JSONObject data) {
        if (data == null) {
            return;
        }
        if (data.has("participants")) {
            callData = data;
        }
        if (callListener != null) {
            callListener.onSignalling(data);
        } else if (data.optBoolean("ended")) {
            endCallWithoutView();
        }
    }

    private void endCallWithoutView() {
        ETNotificationManager manager = ETNotificationManager.INSTANCE;
        manager.stopCallRingtone();
        manager.cancelCallNotification();
        App.instance.callViewModel = null;
        App.instance.callInProgress = false;
        clearCall();
    }

    private static JSONObject json(Object[] args) {
        return args != null && args.length > 0 && args[0] instanceof JSONObject ? (JSONObject) args[0] : null;
    }

    /**
     * Emits and handles events of the live socket; handlers stay registered across reconnections.
     */
    public class SocketClient {
        private final Map<String, List<Emitter.Listener>> handlers = new HashMap<>();
        private String turnServer;

        public void emit(String event, JSONObject data) {
            emitEvent(event, data);
        }

        public synchronized void addHandler(String event, messaging.SocketEmitter.MessageCallback callback) {
            List<Emitter.Listener> list = handlers.get(event);
            if (list == null) {
                list = new ArrayList<>();
                handlers.put(event, list);
            }
            list.add(callback);
            Socket current = socket;
            if (current != null) {
                current.on(event, callback);
            }
        }

        public synchronized void removeHandler(String event) {
            List<Emitter.Listener> list = handlers.remove(event);
            Socket current = socket;
            if (list != null && current != null) {
                for (Emitter.Listener listener : list) {
                    current.off(event, listener);
                }
            }
        }

        public synchronized void resetHandlers() {
            Socket current = socket;
            if (current == null) {
                return;
            }
            for (Map.Entry<String, List<Emitter.Listener>> entry : handlers.entrySet()) {
                for (Emitter.Listener listener : entry.getValue()) {
                    current.off(entry.getKey(), listener);
                }
            }
        }

        public synchronized void clearHandlers() {
            handlers.clear();
        }

        public void setTurnServer(String turnServer) {
            this.turnServer = turnServer;
        }

        private synchronized void attach(Socket target) {
            for (Map.Entry<String, List<Emitter.Listener>> entry : handlers.entrySet()) {
                for (Emitter.Listener listener : entry.getValue()) {
                    target.on(entry.getKey(), listener);
                }
            }
        }
    }

    public interface ConnectCallback {
        void onSuccess();

        void onError(String errorMsg);
    }

    public interface JoinCallback {
        void onJoinResult(JSONObject callData);
    }

    public interface CallListener {
        void onSignalling(JSONObject data);

        void onSocketConnected();

        void onCallRinging(JSONObject data);

        void onCallCreated(JSONObject data);

        void onInviteStatus(JSONObject data);

        void onCallDeclined(JSONObject data);

        void onVideoSwitchStatus(JSONObject data);

        void onParticipantRemoved(JSONObject data);

        void onCallRemoved(JSONObject data);
    }
}
