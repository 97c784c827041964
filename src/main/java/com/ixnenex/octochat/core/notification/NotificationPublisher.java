/*
 * Turns an alarm broadcast into a chat reminder. onReceive reads the JSON in the intent's "data"
 * extra, cancels the local notification whose number is its "id", and checks whether that id names
 * a stored event that is flagged as one and not deleted. If so, it loads the event's first message
 * and passes it to showEventReminder. That method builds a reminder copy of the message, resolves
 * its sender, and finds the target chat in the live chat manager or in the recent-chat store. It
 * then persists the copy, raises a message notification, and pushes the copy into the open group
 * chat view if that view shows the same chat.
 */
package com.ixnenex.octochat.core.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.AItem;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.sample.model.EventMessageModel;
import com.ixnenex.core.sample.model.MessageUser;
import com.ixnenex.library.models.Profile;
import com.ixnenex.model.Event;
import com.ixnenex.model.Message;
import com.ixnenex.model.Recent;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.backend.managers.ETNotificationManager;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.chat.ChatGroupView;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.ListUtils;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.MessageFactory;
import com.ixnenex.utils.MessageHelper;

import app.chat.mapping.ChatMapper;
import app.contacts3.DatabaseHub;
import app.core.DbUtils;
import app.events2.LocalNotifier;
import app.json.JsonUtils;

import java.util.Date;

import org.json.JSONObject;

public class NotificationPublisher extends BroadcastReceiver
{
    public static String TAG = "NotificationPublisher";
    public static String NOTIFICATION_ID_KEY = "notification-id";
    public static String NOTIFICATION_KEY = "notification";

    // Cancel the notification
    private void cancelNotification(JSONObject jsonData) {
        // Check if JSONObject is not null
        if (jsonData != null) {
            // Check if the 'id' key exists in the JSONObject
            if (jsonData.has("id")) {
                // Get the notification ID from JSONObject
                String notificationId = jsonData.optString("id");

                // Cancel the notification using the notification ID
                LocalNotifier.getInstance().cancelNotification(App.instance.getApplicationContext(), Integer.valueOf(notificationId));
            }
        }
    }

    /**
     * Returns early when the message is null or its parsed body holds no event model, so no
     * reminder is stored in either case.
     */
    protected void showEventReminder(Message eventMeetMessage) {

        if(eventMeetMessage == null) {
            Logger.logError(TAG, "-->null eventMeetMessage!!");
            return;
        }

        // All setters below act on the cloned object, while eventMeetMessage is only read again
        // for its mid, to link the reminder back to it.
        Message newEventMessage = eventMeetMessage.cloneMessage();

        String chatID = newEventMessage.getChatUser();
        // Changes made to eventMessageModel reach the stored message only because the detail is
        // serialized back into the body before the insert.
        MessageDetail messageDetail = MessageBodyHelper.parseMessageDetail(newEventMessage);
        EventMessageModel eventMessageModel = messageDetail.getEventMessage();

        if(eventMessageModel == null) {
            Logger.logError(TAG, "-->null eventMessageModel!!");
            return;
        }

        eventMessageModel.setEventType("event_reminder");

        newEventMessage.setMid(Core.INSTANCE.getMessageId());
        // Milliseconds are multiplied by 1000, so the time is kept at microsecond scale; for
        // example 1500 ms becomes "1500000".
        newEventMessage.setMsgTime(String.valueOf((new Date().getTime()) * 1000));
        newEventMessage.setStatus("A");
        // The reply link is set on both the message and its parsed detail, so the message field
        // and the serialized body both point at the original.
        newEventMessage.setReplyTo(eventMeetMessage.getMid());
        messageDetail.setReplyTo(eventMeetMessage.getMid());

        // The sender is tried in this order: the event creator's username, then the own contact,
        // then the jid saved in the "user_info" preference.
        Contact contact = null;
        MessageUser eventCreator = eventMessageModel.getEventCreator();
        if(eventCreator != null) {
            String phoneNumber = eventCreator.getMobileNumber();
            String username = eventCreator.getUsername();

            // The literal text "null" is treated like a missing username.
            if(username != null && !username.isEmpty() && !username.equalsIgnoreCase("null")) {
                contact = new Contact();
                contact.setId(Core.INSTANCE.usernameToJid(MessageHelper.stripDomain(username)));

                if(phoneNumber != null && !phoneNumber.isEmpty()) {
                    contact.setPhoneNumber(phoneNumber);
                    contact.setMobileNumber(phoneNumber);
                }
            }

            else {
                contact = ChatContactManager.getInstance().getOwnContact();
            }
        }

        else {
            contact = ChatContactManager.getInstance().getOwnContact();
        }

        // This is the last fallback; if there is no stored profile or no usable jid, the new
        // Contact gets no id set here.
        if(contact == null || contact.getId() == null || contact.getId().isEmpty()) {
            Logger.logError(TAG, "-->null sender ID!");
            contact = new Contact();

            Profile profile;
            String userProfile = AppPreferences.instance.getJsonString("user_info");
            if(userProfile != null && !userProfile.isEmpty()) {
                profile = DbUtils.createGson().fromJson(userProfile, Profile.class);

                if(profile != null) {
                    String userName = profile.getJid();

                    if(userName != null && !userName.isEmpty() && !userName.equalsIgnoreCase("null")) {
                        contact.setId(Core.INSTANCE.usernameToJid(MessageHelper.stripDomain(userName)));
                    }
                }
            }
        }

        newEventMessage.setGroupChatSender(contact.getId());

        // The live chat is tried first; a recent-chat record is mapped into a chat only when the
        // manager has none.
        AChat chat = ChatManager.getInstance().getChat(chatID);

        if(chat == null) {
            Recent recent = DatabaseHub.recentChatManager.findRecent(chatID);
            if(recent != null) {
                chat = ChatMapper.chatFromRecent(recent);
            }
        }

        // The message is stored and notified only when a chat is found; otherwise the reminder is
        // dropped and only an error is logged.
        if(chat != null) {
            Logger.info(TAG, "--> find chat");

            messageDetail.setEventMessage(eventMessageModel);
            newEventMessage.setMsgBody(MessageFactory.createGson().toJson(messageDetail));

            // persist new message.
            DatabaseHub.messageRepository.insertMessage(newEventMessage);
            ETNotificationManager.INSTANCE.addMessageNotification(App.instance, chat, newEventMessage);

            ChatView currentChatView = ChatContactManager.getInstance().chatView;
            // The push only happens when the open view is a group chat view whose current chat id
            // matches chatID, compared ignoring case.
            if (currentChatView instanceof ChatGroupView) {
                AItem currentChat = currentChatView.getCurrentChat();
                if (currentChat != null && currentChat.getId() != null && currentChat.getId().equalsIgnoreCase(chatID)) {
                    currentChatView.pushMessage(currentChatView.getCurrentChat(), newEventMessage, false);
                }
            }
        }

        else {
            Logger.logError(TAG, "Did not find chat, chat is null!!!");
        }
    }

    /**
     * The notification is cancelled before any event checks, so it goes away even when no reminder
     * follows.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Extract the JSON data from the intent
        String jsonData = intent.getStringExtra("data");

        // Parse the JSON data
        JSONObject jsonObject = JsonUtils.parseJsonObject(jsonData);

        // Cancel the notification
        cancelNotification(jsonObject);

        if (jsonObject != null) {
            Logger.info(TAG, "-->onReceive");

            String id = jsonObject.optString("id");
            jsonObject.optString("group_id");
            boolean isEvent = jsonObject.optBoolean("isEvent");

            // The same "id" that named the notification is used as the event key.
            Event event = DatabaseHub.eventsDatabaseManager.findEventById(id);

            if(isEvent && event != null) {
                JSONObject eventCancellation = JsonUtils.parseJsonObject(event.getEventCancellation());

                // An event whose cancellation JSON has "deleted_event" set to true produces no
                // reminder.
                if(eventCancellation != null && eventCancellation.optBoolean("deleted_event")) {
                    return;
                }

                if(!ListUtils.isListEmpty(event.getMessageIdsList())) {
                    Logger.info(TAG, "--> event has Message Ids List : ");

                    // Only the first message id of the event is used to build the reminder.
                    String messageId = event.getMessageIdsList().get(0);

                    Message ev_message = DatabaseHub.messageRepository.findMessageById(messageId);
                    if(ev_message != null) {
                        Logger.info(TAG, "--> first message is exist");

                        showEventReminder(ev_message);
                    }
                }
            }
        }
    }
}
