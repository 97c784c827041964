/*
 * Receives the image editor's result when a message is shared to other chats. send updates the
 * message body the way a media edit does: path, caption, re-upload flags, video duration and
 * product tags. It then reports the messages as loaded for the current chat and sends them with
 * the caption to the chosen contacts. Finally it logs a share event and raises the navigation
 * flag.
 */
package com.ixnenex.octochat.views.chat;

import app.core.DbUtils;

import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.firebase.FireEventsManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.common.ImageEditView;
import com.ixnenex.ui.models.MediaDetail;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.DurationFormatter;
import com.ixnenex.utils.MessageFactory;

import analytics.EventTracker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class ShareMessageCallback implements ImageEditView.SendCallback {
    final ChatView chatView;
    final com.ixnenex.model.Message message;
    final ChatModel.MessageType type;
    /**
     * The messages actually sent; only message has its body edited.
     */
    final List messages;
    final List contacts;
    /**
     * When non-null, these ids replace the contact-derived ids in the analytics event.
     */
    final List overrideIds;

    ShareMessageCallback(ChatView caller, com.ixnenex.model.Message msg,
                         ChatModel.MessageType msgType, List msgList,
                         List contactList, List idOverride) {
        chatView = caller;
        message = msg;
        type = msgType;
        messages = msgList;
        contacts = contactList;
        overrideIds = idOverride;
    }

    @Override
    public void onDismiss() {
    }

    @Override
    public void send(String caption, JSONObject products, String filePath,
                     JSONObject metadata, boolean hasEdited) {
        MessageDetail msgDetail = DbUtils.createGson().fromJson(message.getMsgBody(),
                MessageDetail.class);

        // A body that parses to null skips all field updates but is still rewritten, sent and
        // logged.
        if (msgDetail != null) {
            if (msgDetail.getMedia() == null) {
                msgDetail.setMedia(new MediaDetail());
            }
            msgDetail.getMedia().setLocalPath(filePath);
            message.setLocalPath(filePath);
            msgDetail.getMedia().setCaption(caption);
            message.setCaption(caption);
            if (hasEdited) {
                // The edited file has to be uploaded again
                msgDetail.getMedia().setThumbImage(null);
                message.setThumbImage(null);
                msgDetail.getMedia().setIsUploading(1);
                message.setIsUploading(1);
                message.setForceUpload(true);
            }
            if (type == ChatModel.MessageType.VIDEO && metadata != null &&
                    metadata.has("duration_millis")) {
                long duration = metadata.optLong("duration_millis");
                String formattedDuration = DurationFormatter.formatDuration(duration);
                msgDetail.getMedia().setDuration(formattedDuration);
                message.setDuration(formattedDuration);
            }
            msgDetail.setTagsData(products);
        }

        message.setMsgBody(MessageFactory.createGson().toJson(msgDetail));
        // chatView.chatModel is dereferenced directly here, so a model must be set before send
        // runs.
        FireEventsManager.getInstance().onMessagesLoaded(
                chatView.chatModel.mChat, messages);
        ChatActionController.getInstance().sendMessagesWithCaption(messages, contacts, caption);

        // Contact ids without the domain part, used unless ids were passed in
        List chatIds = new ArrayList();
        // The contacts list is cast unchecked to List<Contact>. Each id keeps the part before its
        // first "@", so "12345@host" gives "12345", and an id without "@" stays whole.
        for (Contact contact : (List<Contact>) contacts) {
            chatIds.add(contact.getId().split("@")[0]);
        }
        List eventIds = overrideIds != null ? overrideIds : chatIds;

        // The ids are copied into a String array, so overrideIds must hold only Strings. The chat
        // id and chat type come from the chat view.
        EventTracker.getInstance().trackEventWithChatType(
                "OPEN_CHAT_SHARE_MESSAGE",
                chatView.chatId,
                (String[]) eventIds.toArray(new String[0]),
                chatView.getChatType());
        chatView.setNavigationFlag(true);
    }
}
