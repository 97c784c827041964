/*
 * Sends channel impression, subscribe and unsubscribe RPCs through RpcManager, each with a fresh
 * rpc id from Core, and handles their responses. An impression response is turned into a
 * per-message seen-count list and dispatched as SEEN_COUNT_UPDATE. Subscribe and unsubscribe
 * responses set or remove the SUBSCRIBED_CHANNEL_ID setting. queueImpressions sends at once. There
 * is also a timed path in which scheduleFlush posts flushTask on impressionThread when
 * pendingImpressions is not empty, and each run reschedules itself.
 */
package app.channel;

import android.os.Handler;
import android.os.HandlerThread;

import app.util.Logger2;

import com.ixnenex.core.Core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import app.call.RpcManager;

import org.json.JSONArray;
import org.json.JSONObject;

import app.json.JsonUtils;

import app.error.DebugLog;

import app.events2.NotificationHub;

import app.contacts3.DatabaseHub;

public class ImpressionTracker {
    private static final int IMPRESSION_DELAY_MS = 2000;
    public HandlerThread impressionThread;
    public Handler impressionHandler;
    private HashMap<String, JSONObject> pendingImpressions;
    /**
     * String form of the most recent get-id array, replaced on each queueImpressions call.
     */
    private String lastGetMessageIds = "";
    /**
     * Prevents posting flushTask twice. onFlushDone clears it.
     */
    private boolean flushScheduled = false;
    private ArrayList<String> pendingChannelIds = new ArrayList<>();
    /**
     * Each run sends the batch stored under the map's first key. The finally block clears the flag
     * and reschedules, even when sending throws.
     */
    private final Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (!pendingImpressions.isEmpty()) {
                    String key = pendingImpressions.keySet().iterator().next();
                    JSONObject batch = pendingImpressions.get(key);
                    sendImpressionsNow(batch);
                }
            } catch (Exception e) {
                DebugLog.logError(e);
            } finally {
                onFlushDone();
            }
        }
    };

    private void onFlushDone() {
        flushScheduled = false;
        scheduleFlush();
    }

    /**
     * Cancels any posted flush and drops the handler, so the next scheduleFlush creates a new one.
     * It also empties the pending map.
     */
    public void clear() {
        if (impressionHandler != null) {
            impressionHandler.removeCallbacks(flushTask);
            impressionHandler = null;
        }
        if (pendingImpressions != null) {
            pendingImpressions.clear();
        }
    }

    public void handleRpcResponse(JSONObject obj) {
        String rpcType = null;
        if (obj != null) {
            // optString returns "" for a missing key, so an absent rpcType falls through to the
            // channelId branch.
            rpcType = obj.optString("rpcType");
        } else {
            return;
        }
        if (rpcType != null && rpcType.equalsIgnoreCase("impress")) {
            //handle impression response
            if (obj.has("data")) {
                Logger2.debug("impress", "handleChannelSubscriptionStatus : impress");
                JSONArray dataArr = new JSONArray();
                JSONObject data = obj.optJSONObject("data");
                // Turns the id-to-count map into a list. For example, {"m1":3} becomes
                // [{"messageId":"m1","seen_counter":3}], and a count that is not a number becomes
                // 0.
                Iterator it = data.keys();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    int value = data.optInt(key);
                    JSONObject jsonObject = new JSONObject();
                    JsonUtils.putString(jsonObject, "messageId", key);
                    JsonUtils.putInt(jsonObject, "seen_counter", value);
                    JsonUtils.appendObject(dataArr, jsonObject);
                }
                // The list is added to the original object, so listeners receive both "data" and
                // "list".
                JsonUtils.putObject(obj, "list", dataArr);
                handleImpressionResponse(obj);
            }
        } else if (rpcType != null && rpcType.equalsIgnoreCase("unsubscribe")) {
            //handle unsubscribe response
            Logger2.debug("impress", "handleChannelSubscriptionStatus : remove channelId key from sharedPreference");
            DatabaseHub.settingsManager.removeSetting("SUBSCRIBED_CHANNEL_ID");
        } else {
            // Any other rpcType, including subscribe, stores the channel when a channelId is
            // present.
            if (obj.has("channelId")) {
                String channelId = obj.optString("channelId");
                if (channelId != null) {
                    //handle channel subscribe response
                    Logger2.debug("impress", "handleChannelSubscriptionStatus : Subscribed");
                    DatabaseHub.settingsManager.putSetting("SUBSCRIBED_CHANNEL_ID", channelId);
                }
            }
        }
    }

    public void handleImpressionResponse(JSONObject response) {
        Logger2.debug("Impression", "handleImpressionResponse " + response.toString());
        NotificationHub.dispatch("SEEN_COUNT_UPDATE", response);
    }

    public void queueImpressions(String channelId, JSONArray setIds, JSONArray getIds) {
        // A null channel, or two empty id arrays, sends nothing. Both arrays must be non-null,
        // because length is called on them.
        if (channelId == null || (setIds.length() == 0 && getIds.length() == 0)) {
            return;
        }
        lastGetMessageIds = getIds.toString();
        JSONObject batch = new JSONObject();
        JsonUtils.putString(batch, "channelId", channelId);
        JsonUtils.putObject(batch, "setMessageIDs", setIds);
        JsonUtils.putObject(batch, "getMessageIDs", getIds);
        // Sent immediately, bypassing the pending map and the timed flush.
        sendImpressionsNow(batch);
    }

    public void sendImpressionsNow(JSONObject batch) {

        // Modifies the given batch in place and gives each send a new rpc id.
        JsonUtils.putString(batch, "rpcId", Core.INSTANCE.getMessageId());
        JsonUtils.putString(batch, "rpcType", "impress");
        Logger2.debug("Impression", "sendImpressionsNow : requestBody " + batch.toString());
        RpcManager.getInstance().emitEvent("impress", batch);
    }

    protected void scheduleFlush() {
        if (flushScheduled) {
            return;
        }
        // Nothing is posted when no impressions are pending.
        if (pendingImpressions == null || pendingImpressions.isEmpty()) {
            return;
        }
        flushScheduled = true;
        if (impressionHandler == null) {
            // impressionThread must already be set and started, because its looper backs the
            // handler.
            impressionHandler = new Handler(impressionThread.getLooper());
        }
        impressionHandler.postDelayed(flushTask, IMPRESSION_DELAY_MS);
    }

    public void subscribeChannel(String channelId) {
        Logger2.debug("Impression", "channelSubscribe");
        // Null or empty channel ids send nothing.
        if (channelId == null || channelId.isEmpty()) {
            return;
        }
        JSONObject object = new JSONObject();
        JsonUtils.putString(object, "channelId", channelId);
        JsonUtils.putString(object, "rpcType", "subscribe");
        JsonUtils.putString(object, "rpcId", Core.INSTANCE.getMessageId());
        RpcManager.getInstance().emitEvent("subscribe", object);

    }

    public void unsubscribeChannel(String channelId) {
        Logger2.debug("Impression", "channelUnSubscribe");
        // Null or empty channel ids send nothing.
        if (channelId == null || channelId.isEmpty()) {
            return;
        }
        JSONObject object = new JSONObject();
        JsonUtils.putString(object, "channelId", channelId);
        JsonUtils.putString(object, "rpcType", "unsubscribe");
        JsonUtils.putString(object, "rpcId", Core.INSTANCE.getMessageId());
        RpcManager.getInstance().emitEvent("unsubscribe", object);
    }


}
