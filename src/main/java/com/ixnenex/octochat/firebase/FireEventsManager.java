/*
 * A single shared receiver for chat, call and media events. Callers get it through getInstance and
 * report events such as a chat opening, closing or being deleted, a message or media item being
 * sent, messages loading, or a call ending. getInstance builds the instance on its first call and
 * returns that same object after that. The constructor is public, so separate instances can still
 * be created.
 */
package com.ixnenex.octochat.firebase;

import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.Call;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.model.ChatModel;

import java.util.List;

public class FireEventsManager {
    private static FireEventsManager instance;
    /**
     * Where a sent media item came from, passed to onMediaSent with the message type.
     */
    public enum MediaSource {
        CAMERA,
        GALLERY,
        UNKNOWN
    }
    private final String voipCallerLabel      = "VoIP Caller";
    private final String voipCalleeLabel      = "VoIP Callee";
    private final String deviceLabel          = "Device";
    private final String networkLabel         = "Network";
    private final String statusLabel          = "Status";
    private final String callTypeLabel        = "Call Type";
    private final String durationLabel        = "Duration";
    public FireEventsManager() {

    }

    public static FireEventsManager getInstance() {
        if (instance == null) {
            instance = new FireEventsManager();
        }
        return instance;
    }

    public void onChatOpened(AChat aChat) {

    }

    public void onMessageSent(AChat aChat, Message message) {

    }

    public void onCallEnded(Call call) {

    }

    public void onChatClosed(AChat aChat) {

    }

    public void onChatDeleted(AChat aChat) {

    }

    public void logProfileView(AChat aChat) {

    }

    public void onMediaSent(AChat aChat, ChatModel.MessageType type, MediaSource source) {

    }

    public void onMessagesLoaded(AChat aChat, List<Message> messages) {

    }

    public void onChatUpdated(AChat aChat) {

    }
}
