/*
 * Builds a new image message body from the edited file and forwards the stored message to the
 * stored contacts. Unlike ImageCaptionListener, it creates its own MessageDetail, sets the file
 * URL as well as the local path, and derives the file type from the edited path. After forwarding,
 * it registers a NoOpSendCallback as Core's message callback.
 */
package com.ixnenex.octochat.activites;

import android.net.Uri;

import app.callback.CompletionCallback;

import com.ixnenex.core.Core;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.views.common.ImageEditView;
import com.ixnenex.ui.models.MediaDetail;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.MediaFileHelper;
import com.ixnenex.utils.MessageFactory;

import java.util.List;

import org.json.JSONObject;

/**
 * Listener for sending images to contacts.
 * Builds an image message from the edited file and sends it to the contacts.
 */
class ImageSendListener implements ImageEditView.SendCallback {

    private final ChatActionController controller;
    private final Message message;
    private final List contacts;

    ImageSendListener(ChatActionController controller, Message message, List contacts) {
        this.controller = controller;
        this.message = message;
        this.contacts = contacts;
    }

    @Override
    public void send(String caption, JSONObject tags, String localPath,
                    JSONObject transformation, boolean sendThumbnail) {
        MessageDetail messageDetail = new MessageDetail();
        messageDetail.setTagsData(tags);

        // When the new detail has no media object, a new MediaDetail is used, so the setters below
        // always have a target.
        MediaDetail mediaDetail = messageDetail.getMedia();
        if (mediaDetail == null) {
            mediaDetail = new MediaDetail();
        }

        message.setLocalPath(localPath);
        // Both the path and the file URL of the message and its media point at the local edited
        // file.
        message.setFileUrl(localPath);
        mediaDetail.setLocalPath(localPath);
        mediaDetail.setFileUrl(localPath);

        if (sendThumbnail) {
            mediaDetail.setThumbImage(null);
            message.setThumbImage(null);
            mediaDetail.setIsUploading(1);
            message.setIsUploading(1);
            message.setForceUpload(true);
        }

        // The extension is read by parsing localPath as a Uri, so it follows the edited file.
        String fileType = MediaFileHelper.getUriExtension(Uri.parse(localPath));
        message.setFileType(fileType);
        mediaDetail.setFileType(fileType);
        mediaDetail.setCaption(caption);
        message.setCaption(caption);
        message.setMsgType("image");
        messageDetail.setMessageType("image");
        messageDetail.setMedia(mediaDetail);
        // The body is serialised only after the media has been attached to the detail, so the JSON
        // includes it.
        message.setMsgBody(MessageFactory.createGson().toJson(messageDetail));

        controller.forwardToContacts(message, contacts, caption, localPath, false, null, false);

        // The callback is registered only after forwardToContacts has been called.
        CompletionCallback callback = new NoOpSendCallback(this);
        Core.setMessageCallBack(callback);
    }

    @Override
    public void onDismiss() {
        // No-op
    }
}
