/*
 * Reacts to the event editor. An "event_update" rewrites every stored message linked to the event,
 * then re-sends the last one found as a fresh update message. Any other type builds and sends a
 * new "event_message". Each send goes through ChatManager to the profile chat, records the event
 * against the sent message id, and pushes the message into the open chat view when there is one.
 * onCancel does nothing.
 */
package com.ixnenex.octochat.views.profile;

import analytics.EventTracker;

import app.core.DbUtils;
import app.contacts3.DatabaseHub;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.EventMessageModel;
import com.ixnenex.model.Event;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.chat.events.EventCreateView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.GsonFactory;

import java.util.Date;
import java.util.List;

/**
 * Utility class that implements a callback to handle the event messages sent from the chat view.
 */
class EventMessageCallback implements EventCreateView.EventCreateListener {

    /**
     * Supplies the chat model, the underlying chat and the analytics phone.
     */
    final ChatProfileView profileView;

    /**
     * Initializes this object.
     *
     * @param profileView the chat profile view instance.
     */
    EventMessageCallback(ChatProfileView profileView) {
        this.profileView = profileView;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onEventSaved(EventMessageModel eventMessageModel) {

        // The type is compared case-insensitively; a null type takes the create branch.
        String eventType = eventMessageModel.getEventType();

        if(eventType != null && eventType.equalsIgnoreCase("event_update")){
            //update the event message
            Event event = DatabaseHub.eventsDatabaseManager.findEventById(eventMessageModel.getEventID());

            // An unknown event id, or an event with no linked message ids, leaves this branch
            // without any further action.
            if(event != null){
                List<String> messageIds = event.getMessageIdsList();
                if(messageIds != null && messageIds.size() > 0) {
                    Message eventMessage = null;
                    // For each linked message, the stored body is parsed, the new fields are
                    // merged into its event model, the body is re-serialized and the message is
                    // persisted. If parsing yields no detail, the original body is written back.
                    // eventMessage ends up holding the last message that was found.
                    for (String messageId : messageIds) {
                        Message message = DatabaseHub.messageRepository.findMessageById(messageId);
                        if(message != null) {
                            String messageBody = message.getMsgBody();
                            MessageDetail messageDetail = DbUtils.createGson().fromJson(messageBody, MessageDetail.class);
                            if(messageDetail != null) {
                                EventMessageModel previousEventMsgModel = messageDetail.getEventMessage();
                                previousEventMsgModel.updateModel(eventMessageModel);
                                messageBody = DbUtils.createGson().toJson(messageDetail);
                            }
                            message.setMsgBody(messageBody);
                            //persist the updated message
                            DatabaseHub.messageRepository.updateMessage(message);

                            eventMessage = message;
                        }
                    }

                    // The re-send happens only when the last found message is of type
                    // "event_message".
                    if (eventMessage != null && "event_message".equalsIgnoreCase(eventMessage.getMsgType())) {
                        MessageDetail messageDetail = GsonFactory.createGson().fromJson(eventMessage.getMsgBody(), MessageDetail.class);
                        // Marks the re-sent copy as an update so it is handled as one when it
                        // arrives.
                        messageDetail.getEventMessage().setEventType("event_update");
                        // The reply target is read before the fresh id is given, so an empty reply
                        // target falls back to the original event message's id.
                        String replyToMessageId = eventMessage.getReplyTo();
                        if (replyToMessageId == null || replyToMessageId.isEmpty()) {
                            replyToMessageId = eventMessage.getMid();
                        }
                        // The stored message was already persisted under its old id above; the
                        // re-sent copy gets a new id, and the event is recorded against that new
                        // id.
                        eventMessage.setMid(Core.INSTANCE.getMessageId());
                        eventMessage.setReplyTo(replyToMessageId);
                        messageDetail.setReplyTo(replyToMessageId);
                        eventMessage.setForwarded(false);
                        eventMessage.setIsSender(true);
                        eventMessage.setGroupChatSender(ChatContactManager.getInstance().getOwnContact().getId());
                        // Send time in microseconds (milliseconds times 1000).
                        eventMessage.setMsgTime(String.valueOf(new Date().getTime()*1000));
                        eventMessage.setMarkDeleted(false);

                        // The body is re-serialized after the reply target and type were changed,
                        // so the message and its detail stay in agreement.
                        eventMessage.setMsgBody(GsonFactory.createGson().toJson(messageDetail));

                        ChatManager.getInstance().sendMessageDefault(eventMessage, profileView.chatModel.mChat, null);
                        DatabaseHub.eventsDatabaseManager.insertEvent(messageDetail.getEventMessage(),eventMessage.getMid());
                        if (ChatContactManager.getInstance().chatView != null) {
                            ChatContactManager.getInstance().chatView.pushEventMessage(profileView.chatModel.mChat, eventMessage, false);
                        }
                    }

                    // The open chat view refreshes every linked message id with the new model,
                    // whether or not a copy was re-sent.
                    if(ChatContactManager.getInstance().chatView != null){
                        ChatContactManager.getInstance().chatView.updateEventMessages(eventMessageModel,messageIds);
                    }
                }
            }
        }else {
            Date date = new Date();
            // In this branch the loader is hidden before the message is built.
            LoaderPopupView.getInstance().hide();
            Message message = new Message();
            MessageDetail messageDetail = new MessageDetail();
            messageDetail.setEventMessage(eventMessageModel);
            message.setChatUser(profileView.chatModel.getId());
            message.setMsgTime(String.valueOf(date.getTime() * 1000));
            message.setMid(Core.INSTANCE.getMessageId());
            message.setStatus("N");
            message.setMsgType("event_message");
            messageDetail.setMessageType("event_message");
            message.setIsSender(true);
            // In this branch the sender is the jid from preferences.
            message.setGroupChatSender(AppPreferences.instance.getJid());
            message.setMsgBody(GsonFactory.createGson().toJson(messageDetail));
            ChatManager.getInstance().sendMessageDefault(message, profileView.chatModel.mChat, null);
            DatabaseHub.eventsDatabaseManager.insertEvent(eventMessageModel,message.getMid());
            if (ChatContactManager.getInstance().chatView != null) {
                ChatContactManager.getInstance().chatView.pushEventMessage(profileView.chatModel.mChat, message, false);

            }
            // Analytics ids are the new message id and the chat id.
            EventTracker.getInstance().trackEventWithChatType("OPEN_CHAT_CREATE_EVENT", profileView.analyticsPhone, new String[]{message.getMid(), profileView.chatModel.getId()}, profileView.chatModel.getChatRealType());
        }
    }
}
