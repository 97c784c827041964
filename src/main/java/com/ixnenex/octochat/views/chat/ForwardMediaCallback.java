/*
 * Finishes forwarding an edited image or video. When the edit view sends, the caption, tags, local
 * path, quality choice and video duration are written into the forwarded message and its JSON
 * body. The message is then shared with the chosen contacts, and navigation is re-enabled.
 */
package com.ixnenex.octochat.views.chat;

import com.ixnenex.model.Message;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.views.common.ImageEditView;
import com.ixnenex.ui.models.MediaDetail;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.DurationFormatter;
import com.ixnenex.utils.MessageFactory;

import app.core.DbUtils;

import java.util.List;

import org.json.JSONObject;

class ForwardMediaCallback implements ImageEditView.SendCallback {
    ForwardMediaCallback(final ChatMessageManager chatMessageManager, final Message sentMessage, final Message originalMessage, final List contacts) {
        this.chatMessageManager = chatMessageManager;
        this.sentMessage = sentMessage;
        this.originalMessage = originalMessage;
        this.contacts = contacts;
    }

    @Override
    public void onDismiss() {
    }

    /**
     * A high-quality send drops the thumbnail and forces a fresh upload with is_uploading 1. A
     * duration_millis value in imageData is formatted by DurationFormatter and stored on both the
     * body and the message.
     */
    @Override
    public void send(final String data, final JSONObject tags, final String imagePath, final JSONObject imageData, final boolean highQuality) {
        MessageDetail msgDetail = DbUtils.createGson().fromJson(sentMessage.getMsgBody(), MessageDetail.class);
        if (msgDetail != null) {
            msgDetail.setTagsData(tags);
            if (msgDetail.getMedia() == null) {
                msgDetail.setMedia(new MediaDetail());
            }
            msgDetail.getMedia().setLocalPath(imagePath);

            sentMessage.setLocalPath(imagePath);

            msgDetail.getMedia().setCaption(data);
            sentMessage.setCaption(data);
            if (highQuality) {

                msgDetail.getMedia().setThumbImage(null);
                sentMessage.setThumbImage(null);
                msgDetail.getMedia().setIsUploading(1);
                sentMessage.setIsUploading(1);
                sentMessage.setForceUpload(true);
            }
            if (imageData != null) {
                if (imageData.has("duration_millis")) {
                    long duration = imageData.optLong("duration_millis");
                    String durationStr = DurationFormatter.formatDuration(duration);
                    msgDetail.getMedia().setDuration(durationStr);
                    sentMessage.setDuration(durationStr);
                }
            }
        }
        // The body is rewritten after the edits, so its JSON matches the fields set on the message
        // object.
        sentMessage.setMsgBody(MessageFactory.createGson().toJson(msgDetail));
        // send message
        ChatActionController.getInstance().shareMessage(sentMessage, contacts, data);
        ChatActionController.getInstance().setNavigationEnabled(true);
    }

    final ChatMessageManager chatMessageManager;
    final Message sentMessage;
    final Message originalMessage;
    final List contacts;
}
