/*
 * Handles a permission result for a message's media. When the result succeeds, it reloads the
 * message by id through ChatActionController and copies the stored local path into both the
 * in-memory message and its media detail. A failed result or a missing record leaves both
 * unchanged.
 */
package com.ixnenex.octochat.views.chat;

import app.listener.PermissionCallback;

import com.ixnenex.model.Message;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.ui.models.MediaDetail;

final class MediaDownloadCallback implements PermissionCallback {
    final ChatView chatView;
    final String messageId;
    final Message message;
    final MediaDetail media;

    MediaDownloadCallback(ChatView caller, String msgId, Message msg, MediaDetail mediaDetail) {
        chatView = caller;
        messageId = msgId;
        message = msg;
        media = mediaDetail;
    }

    @Override
    public void onResult(boolean success) {
        if (success) {
            Message updatedMessage = ChatActionController.getInstance().getDbMessage(messageId);
            if (updatedMessage != null) {
                message.setLocalPath(updatedMessage.getLocalPath());
                media.setLocalPath(updatedMessage.getLocalPath());
            }
        }
    }
}
