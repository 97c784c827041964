/*
 * Handles the result from the poll editor. On failure, it hides the loader, shows a localized
 * alert and tracks a failure event. On success, it builds a "poll_message" from the PollMessage
 * and sends it to the profile chat. It then saves the poll, pushes the message into the open chat
 * view if there is one, and tracks a creation event. Both paths hide the loader first.
 */
package com.ixnenex.octochat.views.profile;

import analytics.EventTracker;

import app.contacts3.DatabaseHub;
import app.util.MessageFactory;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.PollMessage;
import com.ixnenex.core.sample.model.PollMessageModel;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.chat.polls.PollCreateView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.GsonFactory;

import java.util.Date;

/**
 * Utility class that implements a callback invoked when a poll request executed asynchronously
 * has completed.
 */
class PollCreationCallback implements PollCreateView.PollListener {

    /**
     * Supplies the chat model, the underlying chat, localization and the analytics phone.
     */
    final ChatProfileView profileView;

    /**
     * Initializes this object.
     *
     * @param profileView the profile view instance.
     */
    PollCreationCallback(ChatProfileView profileView) {
        this.profileView = profileView;
    }

    @Override
    public void onPollFailed() {
        LoaderPopupView.getInstance().hide();
        App.instance.showAlertPopup(profileView.localize("failed_to_create_poll"));
        EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_CREATE_POLL_FAILED",profileView.analyticsPhone,new String[]{profileView.chatModel.getId()},profileView.chatModel.getChatRealType());
    }

    @Override
    public void onPollCreated(PollMessage pollMessage) {
        Date date = new Date();
        LoaderPopupView.getInstance().hide();
        // A fresh message id, addressed to the profile chat's id.
        Message message = MessageFactory.create(Core.INSTANCE.getMessageId(), profileView.chatModel.getId());
        MessageDetail messageDetail = new MessageDetail();
        PollMessageModel model = pollMessage.getPollMessage();

        messageDetail.setPollCreator(AppPreferences.instance.getUsername());
        messageDetail.setPollMessage(pollMessage.getPollMessage());
        // The creation date uses the same Date as the rest of the message, converted to
        // microseconds (milliseconds times 1000).
        messageDetail.setPollCreationDate(String.valueOf(date.getTime() * 1000));
        messageDetail.setPollMultiVote(pollMessage.getAllowMultiVote());
        messageDetail.setPollEndDate(pollMessage.getPollEndDate());
        messageDetail.setPollAddNewOptions(pollMessage.getAllowNewOptions());
        messageDetail.setPollMessage(model);
        message.setStatus("N");
        message.setMsgType("poll_message");
        messageDetail.setMessageType("poll_message");
        message.setIsSender(true);
        // The body is serialized only after every detail field is set; changes made to the detail
        // afterwards would not reach the sent body.
        message.setMsgBody(GsonFactory.createGson().toJson(messageDetail));
        // The sender is the own contact's id.
        message.setGroupChatSender(ChatContactManager.getInstance().getOwnContact().getId());
        ChatManager.getInstance().sendMessageDefault(message, profileView.chatModel.mChat, null);
        // The poll is stored after the message has been handed to ChatManager.
        DatabaseHub.pollManager.savePollMessage(pollMessage);
        if (ChatContactManager.getInstance().chatView != null) {
            ChatContactManager.getInstance().chatView.pushPollMessage(profileView.chatModel.mChat, message, false);
        }
        // Analytics ids are the poll id and the chat id.
        EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_CREATE_POLL",profileView.analyticsPhone,new String[]{pollMessage.getId(),profileView.chatModel.getId()}, profileView.chatModel.getChatRealType());
    }
}
