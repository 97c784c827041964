/*
 * Routes instant-messaging events from the app bus to registered listeners and, when no listener
 * claims an incoming message or call, to a single notification listener. After init() registers
 * the singleton on the bus, onResponse dispatches by request action: new messages go to
 * receiveMessage, status changes to receiveMessageStatusUpdate, and incoming or missed calls to
 * receiveNewCall. All three read the shared mListeners list, so register and unregister control
 * who is called.
 */
package com.ixnenex.core.sample.manager;

import bus.ResponseListener;
import app.contacts3.DatabaseHub;
import app.event.CallItem;
import app.event.ChatMessage2;
import app.event.StatusMessageEvent;
import app.service.message.ServiceEnvelope;

import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.Call;
import com.ixnenex.model.Message;
import com.ixnenex.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Central manager for Instant Messaging.
 */
public enum InstantMessageManager {
    INSTANCE;
    private static final String TAG = InstantMessageManager.class.getName();
    private List<MessageListener> mListeners;


    /**
     * Fallback receiver used only when no MessageListener consumes a message or call; null by
     * default, which disables the fallback.
     */
    private NotificationListener mORMNNListener;
    private boolean mUseOctocoreNotification;

    InstantMessageManager() {
        this.mListeners = new ArrayList<>();
        this.mUseOctocoreNotification = true;
        this.mORMNNListener = null;
    }

    /**
     * A null message, or one with no mid, skips the duplicate check below and is still dispatched
     * to every listener.
     */
    private void receiveMessage(AChat chat, Message message) {
        if (message != null && message.getMid() != null) {
            boolean isPoll = false;
            // A message counts as a poll update only when its type is "poll_message" and its
            // body's "message" field equals "poll_update", case ignored.
            if ("poll_message".equals(message.getMsgType())) {
                JSONObject object = message.getBodyObject();
                if (object != null) {
                    String Type = object.optString("message");
                    if (Type != null) {
                        if (Type.equalsIgnoreCase("poll_update")) {
                            isPoll = true;
                        }
                    }
                }
            }
            // a message already stored with status "S" is ignored, unless it is a poll update
            String oldStatus = DatabaseHub.messageRepository.getMessageStatus(message.getMid());
            if (oldStatus != null && oldStatus.equals("S")) {
                if (!isPoll) return;
            }
        }
        // Every listener gets onMessageReceived, but once one reports consuming, the short-circuit
        // stops asking later ones; with listeners A and B, if A consumes, B is still notified but
        // not asked, and no notification is raised.
        boolean isConsumed = false;
        for (MessageListener listener : this.mListeners) {
            listener.onMessageReceived(chat, message);
            if (isConsumed || listener.isConsumingMessageReceived(chat, message)) {
                isConsumed = true;
            }
        }
        // A notification is raised only when no listener consumed the message and a notification
        // listener is set.
        if (!isConsumed && this.mORMNNListener != null) {
            this.mORMNNListener.onMessageNotificationNeeded(chat, message);
        }
    }

    /**
     * Status updates reach every listener and never trigger the notification listener.
     */
    private void receiveMessageStatusUpdate(String messageID, String status, String chatID) {

        Logger.debug("tester", "InstantMessageManager " + messageID + " " + status + " " + chatID);
        for (MessageListener listener : this.mListeners) {
            listener.onMessageStatusUpdateReceived(messageID, status, chatID);
        }
    }

    /**
     * Listeners are only asked whether they consume the call; none receives a separate call
     * callback here.
     */
    private void receiveNewCall(Call c, String callerID) {
        boolean isConsumed = false;
        for (MessageListener listener : this.mListeners) {
            if (isConsumed || listener.isConsumingCallReceived(c)) {
                isConsumed = true;
            }
        }
        if (!isConsumed && this.mORMNNListener != null) {
            this.mORMNNListener.onCallNotificationNeeded(c, callerID);
        }
    }

    @ResponseListener
    public void onResponse(ServiceEnvelope response) {
        Logger.debug(TAG, "response=" + response.request.action.toString());
        if ("messageReceived".equals(response.request.action)) {
            ChatMessage2 m = (ChatMessage2) response.event;
            receiveMessage(m.getChat(), m.getMessage());
        } else if ("statusMessageReceived".equals(response.request.action)) {
            StatusMessageEvent event = (StatusMessageEvent) response.event;
            receiveMessageStatusUpdate(event.getMessageId(), event.getStatus(), event.getChatId());
        } else if ("receiveCall".equals(response.request.action) || "callMissed".equals(response.request.action)) {
            // Events without a payload are dropped for both call actions; the item's label is
            // passed on as the caller ID.
            if (response.event == null) {
                return;
            }
            CallItem dataCall = (CallItem) response.event;
            if (dataCall != null) {
                Logger.debug(TAG, "response= DataCall ---" + response.request.action.toString());
                receiveNewCall(dataCall.getCall(), dataCall.getLabel());
            }
        }
    }

    /**
     * Must be called before any events arrive, since registering on the bus is what connects
     * onResponse.
     */
    public void init() {
        BusSingleton.INSTANCE.register(this);
    }

    /**
     * No duplicate check, so a listener registered twice is called twice; do not register or
     * unregister from inside a callback, because the for-each loops over this ArrayList would
     * throw ConcurrentModificationException.
     */
    public void register(MessageListener listener) {
        this.mListeners.add(listener);
    }

    /**
     * Holds one listener only; a later call replaces the earlier one, and passing null turns the
     * fallback off.
     */
    public void setOnReceivedMessageNeedsNotificationListener(NotificationListener listener) {
        this.mORMNNListener = listener;
    }

    public void unregister(MessageListener listener) {
        this.mListeners.remove(listener);
    }

    public interface NotificationListener {
        void onMessageNotificationNeeded(AChat chat, Message message);

        void onCallNotificationNeeded(Call c, String callerID);
    }

    /**
     * The isConsuming answers decide whether the notification listener is called.
     */
    public interface MessageListener {
        void onMessageReceived(AChat chat, Message message);

        boolean isConsumingMessageReceived(AChat chat, Message message);

        boolean isConsumingCallReceived(Call c);

        void onMessageStatusUpdateReceived(String messageID, String status, String chatID);
    }
}
