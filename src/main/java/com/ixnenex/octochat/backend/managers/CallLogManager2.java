package com.ixnenex.octochat.backend.managers;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.Call;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.model.GoChatContact;
import com.ixnenex.octochat.activites.MainActivity;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import analytics.EventTracker;
import app.callback.CallListCallback;
import app.callback.CompletionCallback;
import app.event.CallList;
import app.event.CoreResult;
import app.image.HttpClient;
import app.image.RequestHandle;
import app.json.JsonUtils;
import app.listener.JsonObjectListener;
import app.service.message.ServiceEnvelope;
import app.util.PrefsStore;
import calllog.CallLogManager;

import org.json.JSONObject;

/**
 * Keeps the call history shown by the calls tab, backed by the stored call logs, and reports
 * call errors and feedback to the server.
 */
public class CallLogManager2 {
    private static CallLogManager2 instance;

    public boolean isInCall;
    private List<Call> calls = new ArrayList<>();
    private MainActivity activity;
    private final CallLogManager store = new CallLogManager();

    public static synchronized CallLogManager2 getInstance() {
        if (instance == null) {
            instance = new CallLogManager2();
        }
        return instance;
    }

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    public void release() {
        activity = null;
        isInCall = false;
        calls = new ArrayList<>();
    }

    public void clearState() {
        isInCall = false;
    }

    public List<Call> getCalls() {
        return calls;
    }

    public void loadCalls(final CallListCallback callback) {
        store.loadCallLogs(new CallListCallback() {
            @Override
            public void onCallsLoaded(List<Call> items) {
                calls = items != null ? new ArrayList<>(items) : new ArrayList<Call>();
                if (callback != null) callback.onCallsLoaded(calls);
            }
        });
    }

    public void refresh() {
        if (Core.INSTANCE.getDaoSession() == null) return;
        loadCalls(null);
    }

    public void storeCallResult(CoreResult result) {
        if (result instanceof CallList) {
            List<Call> items = ((CallList) result).getCalls();
            calls = items != null ? new ArrayList<>(items) : new ArrayList<Call>();
        }
    }

    public void handleCoreResponse(ServiceEnvelope envelope) {
        if (envelope == null || envelope.request == null || envelope.request.action == null) return;
        switch (envelope.request.action) {
            case "getAllCalls":
                storeCallResult(envelope.event);
                break;
            case "clearCallHistory":
                calls = new ArrayList<>();
                break;
            default:
                break;
        }
    }

    public void saveCall(Call call) {
        if (call == null) return;
        calls.remove(call);
        calls.add(0, call);
    }

    public void removeCall(Call call) {
        if (call == null) return;
        calls.remove(call);
        store.deleteCall(call, new CompletionCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(int code) {
                Logger.logError("CallLogManager2", "call log not removed: " + code);
            }
        });
    }

    public void clear() {
        calls = new ArrayList<>();
        store.deleteAllCallLogs(new CompletionCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(int code) {
            }
        });
    }

    /**
     * Applies the address book changes sent with "REFRESH_CONTACTS_NAMES" (numbers mapped to the
     * created, updated or deleted contacts) to the contacts of the listed calls.
     */
    public void updateContactNames(JSONObject changes) {
        if (changes == null) return;
        JSONObject created = changes.optJSONObject("created");
        JSONObject updated = changes.optJSONObject("updated");
        JSONObject deleted = changes.optJSONObject("deleted");
        for (Call call : calls) {
            for (Contact contact : call.getCallContacts()) {
                String number = contact.getMobileNumber();
                if (number == null || number.isEmpty()) continue;
                Object changed = updated != null ? updated.opt(number) : null;
                if (changed == null && created != null) changed = created.opt(number);
                if (changed instanceof GoChatContact) {
                    String name = ((GoChatContact) changed).localPhoneName;
                    if (name != null && !name.isEmpty()) contact.setName(name);
                } else if (deleted != null && deleted.has(number)) {
                    contact.setName(number);
                }
            }
        }
    }

    public void markCallsSeen(List<Call> missedCalls) {
        if (missedCalls != null && !missedCalls.isEmpty()) {
            PrefsStore.remove("missed_call");
        }
    }

    public void logCallEvent(String eventName) {
        EventTracker.getInstance().trackEvent(eventName);
    }

    public RequestHandle reportCallError(String callId, String step, String error, String remoteId) {
        JSONObject body = new JSONObject();
        JsonUtils.putString(body, "username", Core.INSTANCE.getUsername());
        JsonUtils.putString(body, "call_id", callId);
        JsonUtils.putString(body, "step", step);
        JsonUtils.putString(body, "error", error);
        JsonUtils.putString(body, "remote_id", remoteId);
        return HttpClient.postJson(ApiUrls.getServerApiUrl() + "call/error", body, null);
    }

    public RequestHandle reportTurnFailure(String callId, String step, String error, String remoteId) {
        return reportCallError(callId, step, error, remoteId);
    }

    public RequestHandle sendCallFeedback(String callId, String fromName, String toName, String callType, long duration,
                                          int rating, String description, String appVersion, String osVersion,
                                          final JsonObjectListener listener) {
        JSONObject body = new JSONObject();
        JsonUtils.putString(body, "username", Core.INSTANCE.getUsername());
        JsonUtils.putString(body, "call_id", callId);
        JsonUtils.putString(body, "from", fromName);
        JsonUtils.putString(body, "to", toName);
        JsonUtils.putString(body, "call_type", callType);
        JsonUtils.putString(body, "duration", String.valueOf(duration));
        JsonUtils.putString(body, "rating", String.valueOf(rating));
        JsonUtils.putString(body, "description", description);
        JsonUtils.putString(body, "app_version", appVersion);
        JsonUtils.putString(body, "os_version", osVersion);
        return HttpClient.postJson(ApiUrls.getServerApiUrl() + "call/feedback", body, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                if (listener != null) listener.onJsonObject(JsonUtils.parseJsonObject(response));
            }
        });
    }
}
