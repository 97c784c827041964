package com.ixnenex.octochat.backend.managers;

import com.ixnenex.core.Core;
import com.ixnenex.dao.CallLogsDao;
import com.ixnenex.model.CallLogs;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.model.CallViewModel;
import com.ixnenex.utils.MainThread;

import java.util.List;

import app.call.RpcManager;
import app.core.DaoSession;
import app.json.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Closes the current call when the server no longer knows it, and keeps its call log.
 */
public class CallLogManager {
    private static CallLogManager instance;

    public static synchronized CallLogManager getInstance() {
        if (instance == null) {
            instance = new CallLogManager();
        }
        return instance;
    }

    /**
     * The most recent stored call log, or null when there is none.
     */
    public CallLogs getCallLog() {
        List<CallLogs> logs = calllog.CallLogManager.getCallLogs();
        return logs == null || logs.isEmpty() ? null : logs.get(0);
    }

    /**
     * Ends the call the way an "ended" signalling event does: the open call screen handles it,
     * otherwise the call is torn down here. An incoming call that was never answered is logged as
     * missed.
     */
    public void handleCallEvent(JSONObject callData, String reason) {
        CallLogs log = getCallLog();
        CallLogsDao dao = getDao();
        if (log != null && dao != null) {
            CallViewModel model = App.instance.callViewModel;
            if ("incoming_call".equals(log.getInOutType()) && (model == null || !model.callAnswered)) {
                log.setCallStatus("5");
            }
            log.setEndTime(now());
            dao.update(log);
        }
        JSONObject data = callData != null ? callData : new JSONObject();
        JsonUtils.putString(data, "reason", reason);
        RpcManager.CallListener listener = RpcManager.getInstance().callListener;
        if (listener != null) {
            MainThread.INSTANCE.run(() -> listener.onSignalling(data));
        } else {
            MainThread.INSTANCE.run(() -> App.instance.destroyCurrentCall());
        }
    }

    /**
     * Stores the log of a call that ends before any log was written for it.
     */
    public void endCall(JSONObject invitation, boolean incoming) {
        logCall(invitation, incoming);
    }

    /**
     * Completes the log written when the call started: an answered call gets its end time, and an
     * answered incoming call is no longer missed. Returns the call's log, or null when none is kept.
     */
    public CallLogs closeCall(String callId, boolean answered) {
        CallLogsDao dao = getDao();
        CallLogs log = callId == null || dao == null ? null
                : dao.queryBuilder().where(CallLogsDao.Properties.ServerDBId.eq(callId)).limit(1).unique();
        if (log == null || !answered) {
            return log;
        }
        if ("incoming_call".equals(log.getInOutType())) {
            log.setCallStatus("1");
        }
        log.setEndTime(now());
        dao.update(log);
        return log;
    }

    /**
     * Writes the log of a call as it starts; an incoming call stays missed until it is answered.
     */
    public void logCall(JSONObject invitation, boolean incoming) {
        CallLogsDao dao = getDao();
        if (invitation == null || dao == null) {
            return;
        }
        String toUser = incoming ? invitation.optString("callerUsername") : participantNames(invitation.optJSONArray("participants"));
        if (toUser.isEmpty()) {
            return;
        }
        String time = now();
        CallLogs log = new CallLogs(null, toUser, invitation.optBoolean("isVideo") ? "video" : "audio", incoming ? "5" : "0",
                time, time, invitation.optString("callId"), incoming ? "incoming_call" : "outgoing_call", false,
                invitation.optString("callerUsername"));
        dao.insert(log);
    }

    private static String participantNames(JSONArray participants) {
        StringBuilder names = new StringBuilder();
        int count = participants == null ? 0 : participants.length();
        for (int i = 0; i < count; i++) {
            JSONObject participant = participants.optJSONObject(i);
            String name = participant != null ? participant.optString("username") : participants.optString(i);
            if (name.isEmpty() || name.equals(Core.INSTANCE.getUsername())) {
                continue;
            }
            if (names.length() > 0) {
                names.append('&');
            }
            names.append(name);
        }
        return names.toString();
    }

    // call log times are kept in microseconds
    private static String now() {
        return String.valueOf(System.currentTimeMillis() * 1000L);
    }

    private static CallLogsDao getDao() {
        DaoSession session = Core.INSTANCE.getDaoSession();
        if (session == null || Core.INSTANCE.isDBDeleted()) return null;
        return session.getCallLogsDao();
    }
}
