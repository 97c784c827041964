/*
 * Batches delivery-status acknowledgements for channel messages and sends them to the sync manager
 * on a dedicated handler thread. reportStatus merges one pending entry per message id and starts a
 * 2-second flush loop. Each flush sends a single batch, skips statuses that the server already
 * acknowledged, and allows only one request at a time. Once the server succeeds, the messages are
 * marked delivered locally and their statuses are remembered. If a batch fails, it is queued again
 * unless reset ran in between. The loop stops itself when a flush finds the queue empty.
 */
package app.channel;

import android.os.Handler;
import android.os.HandlerThread;

import app.util.ChannelMessageMapper;

import com.ixnenex.model.ChannelMessage;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.utils.Logger;

import app.image.RequestHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.contacts3.DatabaseHub;

import app.listener.JsonObjectListener;

import app.error.DebugLog;

import app.json.JsonUtils;

import com.ixnenex.octochat.backend.managers.ServiceManager;

public class ChannelAckQueue {
    /**
     * Interval between flush attempts, in milliseconds.
     */
    private static final int ACK_DELAY_MS = 2000;
    /**
     * Created lazily on the ack thread's looper and set back to null whenever the loop stops.
     */
    private Handler handler;
    /**
     * Holds entries in the order they were reported, and shares the same objects as
     * pendingByMessageId. A flush sets it to null once it takes its snapshot.
     */
    private List<JSONObject> pendingMessages;
    /**
     * Remembers the last status the server accepted for each message, so that the same status is
     * not sent again.
     */
    private JSONObject ackedStatuses; // messageId to last status sent
    private HashMap<String, JSONObject> pendingByMessageId;
    /**
     * This is non-null while a request is in flight, and during that time every flush returns
     * early.
     */
    private RequestHandle ackRequest;
    /**
     * While true, scheduleFlush posts nothing. reportStatus sets it to false; an empty flush or
     * reset sets it back to true.
     */
    private boolean idle = true;
    /**
     * Errors are logged so that the loop survives. The task reschedules itself after each run,
     * which means it polls every 2 seconds while a request is in flight and stops when a flush
     * finds nothing pending.
     */
    private final Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            try {
                flushAcks();
            } catch (Exception e) {
                DebugLog.logError(e);
            }
            scheduleFlush();
        }
    };
    /**
     * Started in the constructor because scheduleFlush needs its looper.
     */
    private final HandlerThread ackThread = new HandlerThread("AckThread");

    public ChannelAckQueue() {
        ackThread.start();
    }

    /**
     * Callers must hold the object lock, since this method is not synchronized itself. Status 1 is
     * never overwritten. For example, reporting 1 and then 2 for the same id keeps 1, while
     * reporting 2 and then 1 ends with 1.
     */
    private void queueStatus(String channelId, String messageId, int status) {
        JSONObject existing = (pendingByMessageId != null && pendingByMessageId.containsKey(messageId)) ? pendingByMessageId.get(messageId) : null;
        boolean shouldWriteStatus = true;
        if (existing != null) {
            int currentStatus = existing.optInt("status");
            if (currentStatus == 1) {
                shouldWriteStatus = false;
            }
        }

        if (pendingByMessageId == null)
            pendingByMessageId = new HashMap<>();
        if (pendingMessages == null)
            pendingMessages = new ArrayList<>();

        JSONObject payload = existing;
        if (payload == null) {
            payload = new JSONObject();
            // The list and the map hold the same object, so later updates through the map also
            // change the queued entry.
            pendingMessages.add(payload);
            pendingByMessageId.put(messageId, payload);
        }

        JsonUtils.putString(payload, "channelId", channelId);
        JsonUtils.putString(payload, "messageId", messageId);

        if (shouldWriteStatus) {
            JsonUtils.putInt(payload, "status", status);
        }
    }


    public synchronized void reportStatus(String channelId, String messageId, int status) {
        String joinKey = ChannelMessageMapper.getInstance().joinMessageKey(channelId);
        String unreadKey = ChannelMessageMapper.getInstance().unreadMessagesKey(channelId);
        // Null ids and the channel's join and unread keys are placeholders, and they never reach
        // the server.
        if (messageId == null ||
                messageId.equals(joinKey) ||
                messageId.equals(unreadKey))
            return;

        queueStatus(channelId, messageId, status);

        // Must be cleared before scheduleFlush, which would otherwise return without posting.
        idle = false;
        scheduleFlush();
    }

    public synchronized void flushAcks() {
        // Pending entries stay queued until the in-flight request finishes.
        if (ackRequest != null)
            return;
        if (pendingMessages == null || pendingMessages.size() == 0) {
            if (handler != null) {
                handler.removeCallbacks(flushTask);
            }
            handler = null;
            idle = true;
            return;
        }
        // Works on a copy and starts a fresh queue, so reports that arrive during the request go
        // into the next batch.
        List<JSONObject> batch = new ArrayList<>(pendingMessages);
        pendingMessages = null;
        pendingByMessageId = null;

        int batchSize = batch.size();

        JSONArray ackList = new JSONArray();
        JSONObject ackObjects = new JSONObject();
        JSONObject messagesToService = new JSONObject();

        for (int i = 0; i < batchSize; i++) {
            JSONObject entry = batch.get(i);
            if (entry == null) {
                continue;
            }
            String messageId = entry.optString("messageId");
            String currentStatus = entry.optString("status");
            // The first entry for an id wins within a batch.
            if (!ackObjects.has(messageId)) {
                // An entry is dropped if its status equals the last acknowledged one. For example,
                // if "1" was acknowledged before and "1" arrives again, nothing is sent. Entries
                // with an empty status are never dropped.
                if (ackedStatuses != null && ackedStatuses.has(messageId) && !currentStatus.isEmpty() &&
                        ackedStatuses.optString(messageId).equalsIgnoreCase(currentStatus)) {
                    continue;
                }

                JsonUtils.putJsonObject(ackObjects, messageId, entry);
                ackList.put(entry);
            }
        }
        if (ackList.length() > 0) {
            JSONObject ackMsg = new JSONObject();
            JsonUtils.putJsonArray(ackMsg, "ackList", ackList);
            Logger.debug("channels_ack:", ackList.toString());
            ackRequest = ServiceManager.getInstance().syncManager.acknowledgeChannelMessage(ackMsg, new JsonObjectListener() {
                @Override
                public void onJsonObject(JSONObject response) {
                    new JSONObject();
                    if (response != null) {
                        JSONArray notPresent = response.optJSONArray("messageIdNotPresent");

                        if (notPresent != null && notPresent.length() > 0) {
                            for (int i = 0, size = notPresent.length(); i < size; i++) {
                                String value = notPresent.optString(i);
                                JsonUtils.putString(ackObjects, value, value);

                                String channelId = messagesToService.optString(value);
                                if (!channelId.isEmpty()) {
                                    ChatManager.getInstance().addDeletedChannelMessage(channelId, value);
                                }
                            }
                        }
                    }
                    // Only an explicit status of 0 counts as success. A null response or a missing
                    // status takes the failure branch.
                    if (response != null && response.has("status") && response.optInt("status") == 0) {
                        JSONArray deletedList = response.optJSONArray("deletedList");
                        if (deletedList != null && deletedList.length() > 0) {
                            for (int i = 0, size = deletedList.length(); i < size; i++) {
                                String messageId = deletedList.optString(i);
                                String channelId = messagesToService.optString(messageId);
                                if (!channelId.isEmpty()) {
                                    ChatManager.getInstance().addDeletedChannelMessage(channelId, messageId);
                                }
                            }
                        }

                        // Mark acknowledged messages as delivered
                        if (ackList.length() > 0) {
                            for (int i = 0, count = ackList.length(); i < count; i++) {
                                JSONObject deliveredObj = ackList.optJSONObject(i);
                                if (deliveredObj != null) {
                                    deliveredObj.optString("channelId");
                                    String messageId = deliveredObj.optString("messageId");
                                    ChannelMessage msg = DatabaseHub.channelMessageRepository.findByMessageId(messageId);
                                    // The status is remembered even when the message is not in the
                                    // local database, so deduplication still applies to it.
                                    rememberStatus(messageId, deliveredObj.optString("status"));
                                    if (msg != null) {
                                        // The local row is marked with status "1" after the server
                                        // accepts it.
                                        msg.setStatus("1");
                                        DatabaseHub.channelMessageRepository.update(msg);
                                    }
                                }
                            }
                        }
                    } else {
                        // A refused or failed batch is queued again for the next flush, unless
                        // reset dropped the queue meanwhile.
                        synchronized (ChannelAckQueue.this) {
                            if (!idle) {
                                for (int i = 0, count = ackList.length(); i < count; i++) {
                                    JSONObject failedObj = ackList.optJSONObject(i);
                                    // Going through queueStatus merges a failed entry with any
                                    // newer report for the same id instead of adding a duplicate.
                                    queueStatus(failedObj.optString("channelId"), failedObj.optString("messageId"), failedObj.optInt("status"));
                                }
                            }
                        }
                    }

                    // Cleared on both branches so the next scheduled run can send again.
                    ackRequest = null;

                }
            });
        }
    }

    /**
     * Null or empty ids are ignored, and a new status replaces the previous one for that id.
     */
    public void rememberStatus(String messageId, String status) {
        if (messageId == null || messageId.isEmpty()) {
            return;
        }
        if (ackedStatuses == null) {
            ackedStatuses = new JSONObject();
        }
        JsonUtils.putString(ackedStatuses, messageId, status);
    }

    /**
     * Drops the pending entries and stops the loop. Remembered statuses and any in-flight request
     * are kept, and because idle is now true, a failure of that request is not queued again.
     */
    public synchronized void reset() {
        if (handler != null) {
            handler.removeCallbacks(flushTask);
            handler = null;
        }
        pendingMessages = null;
        idle = true;
        if (pendingByMessageId != null) {
            pendingByMessageId.clear();
        }
    }

    /**
     * Does nothing while idle. Otherwise it creates the handler on the ack thread if needed and
     * posts the flush after ACK_DELAY_MS.
     */
    protected synchronized void scheduleFlush() {
        if (idle) {
            return;
        }
        if (handler == null) {
            handler = new Handler(ackThread.getLooper());
        }
        handler.postDelayed(flushTask, ACK_DELAY_MS);
    }
}
