/*
 * Applies the image editor's result to a message whose Message, MediaDetail and MessageDetail were
 * built by the caller. The caption and edited path are set on both the message and its media, the
 * media is attached to the detail, and the detail is serialised into the message body. The
 * controller then forwards the message to the stored contacts. The three objects are changed in
 * place, so the caller's references see every change.
 */
package com.ixnenex.octochat.activites;

import com.ixnenex.model.Message;
import com.ixnenex.octochat.views.common.ImageEditView;
import com.ixnenex.ui.models.MediaDetail;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.MessageFactory;

import java.util.List;

import org.json.JSONObject;

/**
 * Listener for image caption/edit callbacks.
 * Applies the caption and edited file to the image message and sends it.
 */
class ImageCaptionListener implements ImageEditView.SendCallback {

    private final ChatActionController controller;
    private final Message message;
    private final MediaDetail mediaDetail;
    private final MessageDetail messageDetail;
    private final List contacts;

    ImageCaptionListener(ChatActionController controller, Message message, MediaDetail mediaDetail,
                        MessageDetail messageDetail, List contacts) {
        this.controller = controller;
        this.message = message;
        this.mediaDetail = mediaDetail;
        this.messageDetail = messageDetail;
        this.contacts = contacts;
    }

    @Override
    public void send(String caption, JSONObject tags, String localPath,
                    JSONObject transformation, boolean sendThumbnail) {
        message.setCaption(caption);
        mediaDetail.setCaption(caption);
        message.setLocalPath(localPath);
        mediaDetail.setLocalPath(localPath);

        // With sendThumbnail set, the existing thumbnail is cleared on both objects, both are
        // flagged as uploading and a forced upload is requested.
        if (sendThumbnail) {
            mediaDetail.setThumbImage(null);
            message.setThumbImage(null);
            mediaDetail.setIsUploading(1);
            message.setIsUploading(1);
            message.setForceUpload(true);
        }

        messageDetail.setMedia(mediaDetail);
        messageDetail.setMessageType("image");
        messageDetail.setTagsData(tags);
        // The body is serialised only after every field is set; a change to messageDetail after
        // this line would not reach the body.
        message.setMsgBody(MessageFactory.createGson().toJson(messageDetail));

        // Both boolean flags are passed as false and the extra argument as null.
        controller.forwardToContacts(message, contacts, caption, localPath, false, null, false);
    }

    @Override
    public void onDismiss() {
        // No-op
    }
}
