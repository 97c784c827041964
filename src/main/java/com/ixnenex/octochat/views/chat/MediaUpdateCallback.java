/*
 * Receives the image editor's result when a message's media is edited. send parses the message
 * body into a MessageDetail and writes the caption, file path and product tags into it. For videos
 * it also writes the duration, and it copies the same values onto the message. The detail is then
 * serialized back into the body, and the message is shared with the attachments.
 */
package com.ixnenex.octochat.views.chat;

import app.core.DbUtils;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.common.ImageEditView;
import com.ixnenex.ui.models.MediaDetail;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.DurationFormatter;
import com.ixnenex.utils.MessageFactory;

import java.util.List;

import org.json.JSONObject;

final class MediaUpdateCallback implements ImageEditView.SendCallback {
    final ChatView chatView;
    final com.ixnenex.model.Message message;
    final ChatModel.MessageType type;
    final List attachments;

    MediaUpdateCallback(ChatView caller, com.ixnenex.model.Message msg, ChatModel.MessageType mt, List atts) {
        chatView = caller;
        message = msg;
        type = mt;
        attachments = atts;
    }

    @Override
    public void onDismiss() {
    }

    @Override
    public void send(String caption, JSONObject products, String filePath, JSONObject metadata, boolean hasEdited) {
        MessageDetail msgDetail = DbUtils.createGson().fromJson(message.getMsgBody(), MessageDetail.class);
        // If the body parses to null, the detail fields are skipped, but the body is still
        // rewritten and the message shared.
        if (msgDetail != null) {
            msgDetail.setTagsData(products);
            // Bodies without media get an empty MediaDetail, so the path and caption have
            // somewhere to go.
            if (msgDetail.getMedia() == null) {
                msgDetail.setMedia(new MediaDetail());
            }
            msgDetail.getMedia().setLocalPath(filePath);
            message.setLocalPath(filePath);
            msgDetail.getMedia().setCaption(caption);
            message.setCaption(caption);
            // Both the detail and the message get a null thumbnail and an uploading value of 1.
            // Only the message gets forceUpload.
            if (hasEdited) {
                // The edited file has to be uploaded again
                msgDetail.getMedia().setThumbImage(null);
                message.setThumbImage(null);
                msgDetail.getMedia().setIsUploading(1);
                message.setIsUploading(1);
                message.setForceUpload(true);
            }
            // Duration is set only for videos whose metadata has duration_millis.
            // DurationFormatter turns the milliseconds into the same string for both copies.
            if (type == ChatModel.MessageType.VIDEO && metadata != null && metadata.has("duration_millis")) {
                long duration = metadata.optLong("duration_millis");
                String durationStr = DurationFormatter.formatDuration(duration);
                message.setDuration(durationStr);
                msgDetail.getMedia().setDuration(durationStr);
            }
        }
        message.setMsgBody(MessageFactory.createGson().toJson(msgDetail));
        ChatActionController.getInstance().shareMessage(message, attachments, caption);
        // Raised only after the share call has been made.
        chatView.setNavigationFlag(true);
    }
}
