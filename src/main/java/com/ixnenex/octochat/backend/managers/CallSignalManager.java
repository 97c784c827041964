package com.ixnenex.octochat.backend.managers;

import com.ixnenex.octochat.views.calls.CallUtils;

import app.call.RpcManager;

import org.json.JSONObject;

/**
 * Hands call events to CallUtils, which handles them while no call screen is attached. An event
 * that is not local is also sent to the signalling server.
 */
public class CallSignalManager {
    private static CallSignalManager instance;

    public static synchronized CallSignalManager getInstance() {
        if (instance == null) {
            instance = new CallSignalManager();
        }
        return instance;
    }

    public void postEvent(JSONObject data, String event, boolean local) {
        if (data == null) {
            return;
        }
        if (!local) {
            RpcManager.getInstance().emitEvent(event, data);
        }
        if ("signalling".equals(event)) {
            CallUtils.getInstance().onCallStatusChanged(data);
        }
    }
}
