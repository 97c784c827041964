/*
 * Finishes forwarding a lone image or video after the user edits it in ImageEditView. send parses
 * the message body JSON and writes the new caption, tags and local path, plus optional upload and
 * duration changes, into both the parsed body and the Message. It then serializes the body back,
 * sends the messages to the chosen contacts, logs the share, and calls setNavigationFlag(true) on
 * the owning view. SharedMediaView.forwardMessages creates it with the message, the list holding
 * it, the picked contacts and the share ids.
 */
package com.ixnenex.octochat.views.chat.media;

import analytics.EventTracker;

import com.ixnenex.model.Message;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.firebase.FireEventsManager;
import com.ixnenex.octochat.views.common.ImageEditView;
import com.ixnenex.ui.models.MediaDetail;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.DurationFormatter;
import com.ixnenex.utils.MessageFactory;

import java.util.List;

import org.json.JSONObject;

class ShareDetailsCallback implements ImageEditView.SendCallback {
    final SharedMediaView owner;
    final Message message;
    /**
     * Raw lists as built by SharedMediaView: messages holds Message objects with message as its
     * first element, contacts holds the picked Contact objects, and ids is null or the pair of
     * joined message ids and chat id used for the share event.
     */
    final List messages;
    final List ids;
    final List contacts;

    @Override
    public void send(String caption, JSONObject tags, String path, JSONObject mediaData, boolean sendRinging) {
        MessageDetail messageDetail = MessageFactory.createGson().fromJson(this.message.getMsgBody(), MessageDetail.class);
        if (messageDetail != null) {
            messageDetail.setTagsData(tags);
            if (messageDetail.getMedia() == null) {
                messageDetail.setMedia(new MediaDetail());
            }

            messageDetail.getMedia().setLocalPath(path);
            message.setLocalPath(path);
            messageDetail.getMedia().setCaption(caption);
            message.setCaption(caption);

            // With the flag set, the thumbnail is cleared and the message is marked uploading
            // (value 1) and forced to upload, on both copies.
            if (sendRinging) {
                messageDetail.getMedia().setThumbImage(null);
                message.setThumbImage(null);
                messageDetail.getMedia().setIsUploading(1);
                message.setIsUploading(1);
                message.setForceUpload(true);
            }

            // Only video messages whose media data carries duration_millis get a new formatted
            // duration.
            if ("video".equals(this.message.getMsgType()) && mediaData != null && mediaData.has("duration_millis")) {
                long durationMillis = mediaData.optLong("duration_millis");
                String formatted = DurationFormatter.formatDuration(durationMillis);
                message.setDuration(formatted);
                messageDetail.getMedia().setDuration(formatted);
            }
        }

        message.setMsgBody(MessageFactory.createGson().toJson(messageDetail));

        FireEventsManager.getInstance().onMessagesLoaded(owner.chat.mChat, messages);

        ChatActionController.getInstance().sendMessages(messages, contacts);

        if (ids != null) {
            EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_SHARE_MESSAGE",
                    owner.chatPhone, (String[]) ids.toArray(new String[0]), owner.chat.getChatRealType());
        }
        owner.setNavigationFlag(true);
    }

    @Override
    public void onDismiss() {

    }

    ShareDetailsCallback(SharedMediaView owner, Message message, List messages, List contacts, List ids) {
        this.owner = owner;
        this.message = message;
        this.messages = messages;
        this.contacts = contacts;
        this.ids = ids;
    }
}
