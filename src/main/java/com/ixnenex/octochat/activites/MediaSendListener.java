/*
 * Sends an edited image once the user confirms it in the image edit view. The shared message, its
 * detail and its media detail are updated with caption, local path and tags, and the detail is
 * serialized into the message body. The message then goes to ChannelMessageSender for channels or
 * to the controller's forwardToContacts for other chats. An analytics event is recorded for every
 * send. For channels, the sent message is also pushed into an open chat view after a delay.
 */
package com.ixnenex.octochat.activites;

import android.os.Handler;
import android.os.Looper;

import analytics.EventTracker;

import com.ixnenex.core.Core;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.octochat.views.common.ImageEditView;
import com.ixnenex.ui.models.MediaDetail;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.MessageFactory;

import java.util.ArrayList;
import java.util.List;

import app.channel.ChannelMessageSender;

import org.json.JSONObject;

class MediaSendListener implements ImageEditView.SendCallback {

    final ChatActionController controller;

    final ChatView chat;

    final MessageDetail detail;

    final Message message;

    final MediaDetail mediaDetail;

    final ChatModel currentModel;

    MediaSendListener(ChatActionController controller, ChatView chat, MessageDetail detail, Message message, MediaDetail mediaDetail, ChatModel currentModel) {
        this.controller = controller;
        this.chat = chat;
        this.detail = detail;
        this.message = message;
        this.mediaDetail = mediaDetail;
        this.currentModel = currentModel;
    }

    /**
     * Dismissing leaves the message, detail and media detail unchanged.
     */
    @Override
    public void onDismiss() {
    }

    /**
     * Looks up a ChatView held by the activity's navigator; if one is found and pushMessage
     * returns a stored message, that message is cached with ChannelMessageSender under the chat
     * id.
     */
    private void pushToChatView(ChatModel model, Message sentMessage) {
        BaseView view = controller.activity.navigator.findViewByClass(ChatView.class);
        if (view instanceof ChatView) {
            com.ixnenex.octochat.model.Message pushed = ((ChatView) view).pushMessage(model.mChat, sentMessage, false);
            if (pushed != null) {
                ChannelMessageSender.getInstance().cacheStoredMessage(model.getId(), pushed);
            }
        }
    }

    @Override
    public void send(String caption, JSONObject tagsData, String localPath, JSONObject extras, boolean forceUpload) {
        if (chat != null) {
            chat.clearInputText();
        }
        detail.setMessageType("image");
        message.setCaption(caption);
        mediaDetail.setCaption(caption);
        message.setLocalPath(localPath);
        mediaDetail.setLocalPath(localPath);
        // A forced upload leaves both the message and its media detail with no thumbnail and the
        // uploading flag set to 1.
        if (forceUpload) {
            mediaDetail.setThumbImage(null);
            message.setThumbImage(null);
            mediaDetail.setIsUploading(1);
            message.setIsUploading(1);
            message.setForceUpload(true);
        }
        detail.setMedia(mediaDetail);
        detail.setTagsData(tagsData);
        // The body is serialized only after every detail field is set, so it includes caption,
        // media and tags.
        message.setMsgBody(MessageFactory.createGson().toJson(detail));
        List recipients = new ArrayList<>();
        boolean isGroup;
        // A one-to-one chat sends to its single contact. Groups and broadcasts leave the list
        // empty, set isGroup to true and hand mChat to forwardToContacts.
        if (!currentModel.isGroup() && !currentModel.isBroadcast()) {
            recipients.add(currentModel.getContact());
            isGroup = false;
        } else {
            isGroup = true;
        }
        if (currentModel.isChannel()) {
            ChatView chatView = ChatContactManager.getInstance().chatView;
            if (chatView != null) {
                ChatActionController.getInstance().showScreen(chatView, true);
            } else {
                ChatActionController.getInstance().setNavigationEnabled(true);
            }
            String mid = message.getMid();
            // A missing or empty id is replaced with a fresh one from Core before the channel
            // send.
            if (mid == null || mid.isEmpty()) {
                message.setMid(Core.INSTANCE.getMessageId());
            }
            ChannelMessageSender.getInstance().sendChannelMessage(message, currentModel, new ChannelMessageSentListener(this));
        } else {
            ChatView chatView = ChatContactManager.getInstance().chatView;
            if (chatView != null) {
                chatView.stopCallIfNeeded();
            }
            controller.forwardToContacts(message, recipients, caption, localPath, isGroup, currentModel.mChat, true);
        }
        ChatModel.ChatType chatType = currentModel.getChatType();
        String phone = "N/A";
        String chatId;
        // For a person, the phone part before '@' is tracked and chatId is "N/A". For other chats,
        // chatId is the id cut at its first '@' (for example, "room@host" becomes "room"), and
        // phone stays "N/A".
        if (chatType == ChatModel.ChatType.PERSON) {
            phone = currentModel.getContact().getPhoneNumber().split("@")[0];
            chatId = "N/A";
        } else {
            chatId = currentModel.getId();
            if (chatId != null && chatId.contains("@")) {
                chatId = chatId.substring(0, chatId.indexOf("@"));
            }
        }
        EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_SEND_GIF", phone, new String[] {
            message.getMid(), chatId
        }, currentModel.getChatRealType());
        // The push runs on the main looper 250 ms later and looks up the chat view only then;
        // other chat types get no push here.
        if (currentModel.isChannel()) {
            // Show the sent channel message in an open chat view after a short delay
            new Handler(Looper.getMainLooper()).postDelayed(() -> pushToChatView(currentModel, message), 250L);
        }
    }
}
