/*
 * Takes the key/value data of incoming push messages, unwraps it and routes it by content. Call
 * payloads, channel messages, invite-earn notices, new-contact notices and app-level notifications
 * become Core events, while group-added notices and chat messages are written to the repositories
 * and posted on the event bus. Chat messages pass through processIncomingMessage into
 * showMessageNow. While the database is not ready, showMessageNow parks them in two static
 * collections, and a later showMessageNow or flushPendingMessages call replays them. Delivery
 * reports pass this handler as the response callback, and onNewToken registers refreshed push
 * tokens with the server.
 */
package app.chat;

import android.util.Log;
import android.util.Pair;

import androidx.core.app.NotificationManagerCompat;

import com.ixnenex.core.ContextHost;
import com.ixnenex.core.Core;
import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.EventMeetMessage;
import com.ixnenex.core.sample.model.EventMessageModel;
import com.ixnenex.core.sample.model.GroupChat;
import com.ixnenex.core.service.client.XMPPClient;
import com.ixnenex.library.models.Contact;
import com.ixnenex.model.GoChatContact;
import com.ixnenex.model.Message;
import com.ixnenex.model.Recent;
import com.ixnenex.model.Roster;
import com.ixnenex.model.Vcard;
import com.ixnenex.ui.models.ApiResponse;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.MainThread;
import com.ixnenex.utils.MessageFactory;
import com.ixnenex.utils.MessageHelper;
import com.ixnenex.utils.ChatHelper;
import com.ixnenex.utils.MediaBitmapUtils;
import com.ixnenex.utils.MediaFileUtils;
import com.ixnenex.utils.StringHelper;
import com.ixnenex.utils.AppPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.call2.RegistrationManager;

import app.call2.GroupManager;

import app.callback.CompletionCallback;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import network.HttpRequest;

import app.json.JsonUtils;

import app.contacts3.ContactRepository;
import app.contacts3.DatabaseHub;
import app.contacts3.MessageRepository;
import app.contacts3.RecentChatManager;

import app.account.ChatLoader;

import app.chat.mapping.ChatMapper;

import app.service.message.ChatEvents;

import app.error.DebugLog;
import app.error.SecurityUtils;

import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.backend.managers.ETNotificationManager;

/**
 * A single shared handler. The pending-message collections and the foreground flag are static, so
 * every instance sees the same state.
 */
public class FirebaseMessageHandler implements HttpRequest.ResponseCallback {
    private static final String TAG = "e";
    /**
     * Public and mutable. handleFirebaseMessage drops chat pushes that reach the foreground check
     * when this is false and the XMPP client is not connected.
     */
    public static boolean inForeground = true;
    /**
     * Created lazily by getInstance.
     */
    private static FirebaseMessageHandler instance;
    /**
     * Ids of messages that arrived before the database was ready, in arrival order. The
     * copy-on-write list lets flushPendingMessages take a snapshot while other threads keep adding
     * ids.
     */
    private static final CopyOnWriteArrayList<String> pendingMessageIds = new CopyOnWriteArrayList<>();
    /**
     * Holds the saved showMessageNow arguments for each parked id: a JSON object of time, sender,
     * group sender, group name and notification id, paired with the decoded detail. showMessageNow
     * removes an entry when it handles that id with the database ready.
     */
    private static final ConcurrentHashMap<String, Pair<JSONObject, MessageDetail>> pendingMessages = new ConcurrentHashMap<>();

    /**
     * Replies with a busy status only while the "user_busy" preference is true, and never for
     * "auto_text" messages, so automatic texts get no busy reply.
     */
    private static void showBusyAlert(String from, String messageType) {
        boolean isBusy = AppPreferences.instance.getJsonBoolean("user_busy");
        if (isBusy && !"auto_text".equals(messageType)) {
            MessageHelper.sendBusyStatus(from);
        }
    }

    /**
     * Not synchronized, so the instance is created by whichever thread calls first.
     */
    public static FirebaseMessageHandler getInstance() {
        if (instance == null) {
            instance = new FirebaseMessageHandler();
        }
        return instance;
    }

    /**
     * Decrypts the payload with SecurityUtils, passing the message id with it, then URL-decodes
     * the result and maps the JSON onto a MessageDetail with the shared Gson.
     */
    private MessageDetail decodeMessageDetail(String messageId, String msg) {
        Logger.debug("FCM", "details=" + messageId + "-" + msg);
        String json = MediaBitmapUtils.urlDecode(SecurityUtils.decryptWithDefaultIv(msg, messageId));
        Logger.verbose("Decoded firebase message", json);
        return MessageFactory.createGson().fromJson(json, MessageDetail.class);
    }

    /**
     * Checks run in a fixed order and the first match wins. "invite_earn" goes to the last branch
     * and "new_contact_joined" to the contact branch. Any other type is checked in turn for a call
     * payload, the foreground/connection check, a channel message in "data", a bot notice, a
     * "normal" group-added notice, and finally an ordinary chat message.
     */
    private void handleFirebaseMessage(final Map<String, String> remoteData) {
        Logger.debug("FCM", "handleFirebaseMessageNew!");
        String type = remoteData.get("type");
        String oneSignalNotificationID = remoteData.get("oneSignalNotificationId");
        Logger.debug("FCM", "msgType=" + type);
        // A missing type counts as "not invite_earn" and takes the message path.
        if (type == null || !type.equals("invite_earn")) {
            // The key loop runs only when logging is on, so quiet builds skip the iteration.
            if (Logger.isEnabled()) {
                for (String key : remoteData.keySet()) {
                    Logger.debug("FCM", "key=" + key + "-value=" + remoteData.get(key));
                }
            }
            // Both this and messageTo read "user_jid", so the two always hold the same trimmed
            // value.
            final String fromJid = StringHelper.trimOrEmpty(remoteData.get("user_jid"));
            final String groupChatID = StringHelper.trimOrEmpty(remoteData.get("group_id"));
            final String groupChatUser = StringHelper.trimOrEmpty(remoteData.get("sent_from"));
            final String messageTo = StringHelper.trimOrEmpty(remoteData.get("user_jid"));
            final String title = StringHelper.trimOrEmpty(remoteData.get("title"));
            final String messageContent = StringHelper.trimOrEmpty(remoteData.get("message_content"));
            final String messageId = remoteData.get("message_id");
            final String groupChatName = remoteData.get("group_name");
            final String messageTime = remoteData.get("message_time");
            String msg = remoteData.get("message_text");
            String chatType = remoteData.get("chat_type");
            String tags = remoteData.get("tags");
            // The local user's own JID. It is the sender in delivery reports, and the contact
            // branch compares against it to ignore its own join notice.
            final String messageFrom = AppPreferences.instance.getOwnJid();
            JSONObject json;
            if (type == null || !type.equals("new_contact_joined")) {
                // A non-empty call payload takes priority over everything else: it is sent out as
                // an FCM_CALL event with the notification id and the push ends here. Malformed
                // JSON is logged and the push is dropped.
                String CallPayloadEx = StringHelper.trimOrEmpty(remoteData.get("CallPayloadEx"));
                if (CallPayloadEx != null && CallPayloadEx.length() > 0) {
                    try {
                        json = new JSONObject(CallPayloadEx);
                        Logger.debug("FCM", "Calling");
                        JsonUtils.putField(json, "oneSignalNotificationId", oneSignalNotificationID);
                        Core.INSTANCE.dispatchEvent("FCM_CALL", json);
                        return;
                    } catch (JSONException e) {
                        DebugLog.logError(e);
                        return;
                    }
                }
                if (!inForeground && !XMPPClient.INSTANCE.isXMPPConnected()) {
                    Logger.debug("FCM", "Messenger App is in foreground and handling firebase message... IGNORE");
                    return;
                }
                String encodedMessage;
                String messageStr = remoteData.get("data");
                String version = remoteData.get("version");
                // The "data" field holds a JSON envelope. A delete flag with a channelId, or a
                // stanza whose body has a "channel_message" object, is handed to channel handling
                // and stops here. Anything else falls through.
                if (messageStr != null && !messageStr.isEmpty()) {
                    json = JsonUtils.parseJson(messageStr);
                    if (json != null) {
                        if (json.optBoolean("isDelete")) {
                            JSONObject deleteData = json.optJSONObject("data");
                            if (!(deleteData == null || !deleteData.has("channelId"))) {
                                JsonUtils.putField(json, "oneSignalNotificationId", oneSignalNotificationID);
                                Core.INSTANCE.dispatchEvent("FCM_CHANNEL_MESSAGE", json);
                                return;
                            }
                        }
                        // The stanza text sits in the nested "data" field and its timestamp in
                        // "created_at".
                        encodedMessage = json.optString("data");
                        String messageTimeStamp = json.optString("created_at");
                        boolean isOld = true;
                        // Only version "2" marks the stanza as not old, and it also copies the
                        // version into the JSON that goes with the event.
                        if (version != null && !version.isEmpty() & version.equals("2")) {
                            isOld = false;
                            try {
                                json.put("version", version);
                            } catch (JSONException e2) {
                                e2.printStackTrace();
                            }
                        }
                        // The parse may return null, or a body that is not channel JSON. Either
                        // way the push goes on to the bot and chat checks below.
                        Message msgFromStanza = MessageFactory.parseStanzaMessage(encodedMessage, messageTimeStamp, false, isOld);
                        if (msgFromStanza != null) {
                            String msgBodyDecoded = msgFromStanza.getMsgBody();
                            if (!(msgBodyDecoded == null || msgBodyDecoded.isEmpty())) {
                                JSONObject body = JsonUtils.parseJson(msgBodyDecoded);
                                if (!(body == null || body.optJSONObject("channel_message") == null)) {
                                    msgFromStanza.setOneSigNotificationID(oneSignalNotificationID);
                                    JsonUtils.putField(json, "oneSignalNotificationId", oneSignalNotificationID);
                                    Pair<JSONObject, Message> pair = new Pair<>(json, msgFromStanza);
                                    Core.INSTANCE.dispatchEvent("FCM_CHANNEL_MESSAGE", pair);
                                    return;
                                }
                            }
                        }
                    }
                }
                String bot = remoteData.get("bot");
                // A push that names a bot says its answer is ready: fetch the unanswered prompts' answers and show the notice.
                if (bot != null && !bot.isEmpty()) {
                    ChatManager.getInstance().syncBotMessages();
                    ETNotificationManager.INSTANCE.showBotAnswerReadyNotification(bot, title, oneSignalNotificationID);
                }
                Logger.debug(TAG, "handleFirebaseMessageNew: chatType=" + (chatType == null ? "null" : chatType));
                Logger.debug(TAG, "handleFirebaseMessageNew: messageId=" + (messageId == null ? "null" : messageId));
                Logger.debug(TAG, "handleFirebaseMessageNew: messageFrom=" + (messageFrom == null ? "null" : messageFrom));
                // A "normal" push means the user was added to a group. If no recent entry exists
                // for the group yet, a "Group Created" notice is stored and the group chat is
                // built first, so the added notice has a chat to belong to.
                if ("normal".equals(type)) {
                    RecentChatManager recentData = DatabaseHub.recentChatManager;
                    Recent recent = recentData.findRecent(groupChatID);
                    Message groupNotice;
                    if (recent == null) {
                        groupNotice = MessageFactory.groupCreationMessage(groupChatID, groupChatUser, "Group Created");
                        DatabaseHub.messageRepository.insertMessage(groupNotice);
                        Pair groupChat = ChatHelper.createGroupChat(groupNotice.getMid(), groupChatUser, groupChatID, title, messageContent);
                        recent = (Recent) groupChat.second;
                        Vcard vcard = (Vcard) groupChat.first;
                        // A fallback for when ChatHelper returns no recent: a fresh entry with no
                        // unread count, not archived, with a groupchat roster carrying the
                        // returned vcard.
                        if (recent == null) {
                            recent = new Recent();
                            recent.setJid(groupChatID);
                            recent.setMid(groupNotice.getMid());
                            recent.setUnReadCount(0);
                            recent.setArchived(0);
                            Roster roster = new Roster();
                            roster.setVcard(vcard);
                            roster.setJid(groupChatID);
                            roster.setRosterType("groupchat");
                            recent.setRoster(roster);
                        }
                    }
                    // Stamped with the push's message time. When this returns null, nothing is
                    // stored, posted or saved for the push.
                    groupNotice = MessageFactory.groupUserAddedMessageAt(groupChatID, groupChatUser, AppPreferences.instance.getJid(), messageTime);
                    if (groupNotice != null) {
                        DatabaseHub.messageRepository.insertMessage(groupNotice);
                        groupNotice.setOneSigNotificationID(oneSignalNotificationID);
                        recent.setLastMessage(groupNotice.getAllMessageInfo());
                        groupNotice.setIsDeleted(Boolean.FALSE);
                        final AChat chat = ChatMapper.chatFromRecent(recent);
                        final Message finalMessage = groupNotice;
                        // Members are fetched, and the bus post is queued for the main thread,
                        // before the recent entry is saved, so listeners may run before the save.
                        GroupManager.getInstance().retrieveGroupMembers(groupChatID, chat, true);
                        MainThread.INSTANCE.run(()-> postChatNotification(chat, finalMessage));
                        recentData.saveRecent(recent);
                    }
                } else if (messageId != null && !fromJid.equalsIgnoreCase(AppPreferences.instance.getJsonString("username"))) {
                    Logger.debug("FCM", "sending delivery status");
                    // The argument order matters: the user_jid value goes in as fromJid, and
                    // "sent_from" as the group sender.
                    processIncomingMessage(messageId, decodeMessageDetail(messageId, msg), tags, messageTime, Core.INSTANCE.getJID(), messageTo, groupChatUser, groupChatName, oneSignalNotificationID);
                    // The report goes from the own JID to the push sender, and is sent after
                    // processing has started or been scheduled.
                    sendDeliveryReport(messageId, messageFrom, fromJid, groupChatUser, chatType);
                }
            } else if (NotificationManagerCompat.from(ContextHost.INSTANCE.getContext()).areNotificationsEnabled()) {
                String mid = remoteData.get("message_id");
                String username = remoteData.get("username");
                // Built from the username plus the fixed chat domain. The notice is ignored when
                // it equals the own JID, but a null username still proceeds.
                String jid = username + "@" + "xmpp.chathost.example";
                if (username == null || !jid.equals(messageFrom)) {
                    String mobileNumber = remoteData.get("mobile_number");
                    // Microseconds, to match the division by 1000 in processIncomingMessage. For
                    // example, 5000 ms becomes "5000000".
                    String currentTime = String.valueOf(new Date().getTime() * 1000);
                    String avatar = remoteData.get("profile_picture");
                    String nickname = remoteData.get("nickname");
                    String status = remoteData.get("status");
                    String message = remoteData.get("body");
                    // A synthetic detail marked "0" for deleted, so showMessageNow treats it as a
                    // live message.
                    MessageDetail messageDetail = new MessageDetail();
                    messageDetail.setMessageType(type);
                    messageDetail.setMessage(message);
                    messageDetail.setMobileNumber(mobileNumber);
                    messageDetail.setDisplayName(nickname);
                    messageDetail.setDeletedMessage("0");
                    jid = MessageFactory.buildJidFromUsername(username);
                    Contact c = new Contact();
                    c.setJid(jid);
                    c.setMobileNumber(mobileNumber);
                    c.setImage(avatar);
                    c.setNickName(nickname);
                    c.setStatus(status);
                    c.setServerUserName(username);
                    c.setOneSignalNotificationID(oneSignalNotificationID);
                    ContactRepository contactData = DatabaseHub.goChatContactRepository;
                    GoChatContact go = contactData.findByUsername(username);
                    // When no local contact row exists, these stay empty or -1, and the type
                    // written back below is -1.
                    String localPhoneName = "";
                    int contactType = -1;
                    int isSyncd = -1;
                    if (go != null) {
                        localPhoneName = go.localPhoneName;
                        contactType = go.type;
                        isSyncd = go.isSynced;
                    }
                    boolean hasLocalName = false;
                    if (!StringHelper.isNullOrEmptyString(localPhoneName)) {
                        c.setName(localPhoneName);
                        messageDetail.setDisplayName(localPhoneName);
                        hasLocalName = true;
                    }
                    // A contact of type 2 that is synced and has no local phone name is rewritten
                    // as type 6.
                    if (!hasLocalName && contactType == 2 && isSyncd == 1) {
                        contactType = 6;
                    }
                    // The four values line up with the column names in the next call. The type is
                    // written as its decimal string.
                    String[] contactValues = new String[]{nickname, status, avatar, contactType + ""};
                    contactData.updateByUsername(new String[]{"NICKNAME", "DESCRIPTION", "IMAGE", "TYPE"}, contactValues, MessageHelper.stripDomain(username));
                    DatabaseHub.contactRepository.saveContact(c, "chat");
                    // Contact listeners are told on the main thread before the synthetic message
                    // is processed.
                    MainThread.INSTANCE.run(()-> dispatchNewContact(c));
                    // Uses the current time instead of a push timestamp, so the message passes
                    // processIncomingMessage's two-minute check.
                    processIncomingMessage(mid, messageDetail, tags, currentTime, Core.INSTANCE.getJID(), jid, groupChatUser, groupChatName, oneSignalNotificationID);
                }
            }
        } else {
            // Every invite-earn field is trimmed, copied under its own key and sent out on the
            // main thread.
            JSONObject json = new JSONObject();
            String messageId = StringHelper.trimOrEmpty(remoteData.get("messageId"));
            String menu = StringHelper.trimOrEmpty(remoteData.get("menu"));
            String category = StringHelper.trimOrEmpty(remoteData.get("category"));
            String earnedPoints = StringHelper.trimOrEmpty(remoteData.get("earned_points"));
            String title = StringHelper.trimOrEmpty(remoteData.get("title"));
            String body = StringHelper.trimOrEmpty(remoteData.get("body"));
            String messageText = StringHelper.trimOrEmpty(remoteData.get("message"));
            JsonUtils.putField(json, "messageId", messageId);
            JsonUtils.putField(json, "type", type);
            JsonUtils.putField(json, "menu", menu);
            JsonUtils.putField(json, "category", category);
            JsonUtils.putField(json, "earned_points", earnedPoints);
            JsonUtils.putField(json, "title", title);
            JsonUtils.putField(json, "body", body);
            JsonUtils.putField(json, "message", messageText);
            JsonUtils.putField(json, "oneSignalNotificationId", oneSignalNotificationID);
            MainThread.INSTANCE.run(()-> dispatchInviteEarn(json));
        }
    }

    /**
     * Runs on the main thread through MainThread.
     */
    private static void dispatchInviteEarn(JSONObject json) {
        Core.INSTANCE.dispatchEvent("FCM_INVITE_EARN", json);
    }

    private static void dispatchNewContact(Contact c) {
        Core.INSTANCE.dispatchEvent("FCM_NEW_CONTACT", c);
    }

    /**
     * Posts the group-added notice as a received message on the event bus.
     */
    private static void postChatNotification(AChat chat, Message finalMessage) {
        BusSingleton.INSTANCE.postResponse(ChatEvents.messageReceived(chat, finalMessage));
    }

    /**
     * Sends the delivery status through MessageHelper, passing this handler as the callback, so
     * the server reply goes to onApiResponse.
     */
    private void sendDeliveryReport(String messageId, String messageFrom, String messageTo, String groupChatUser, String chatType) {
        JSONObject deliveryStatus = new JSONObject();
        JsonUtils.putField(deliveryStatus, "messageId", messageId);
        JsonUtils.putField(deliveryStatus, "messageFrom", messageFrom);
        JsonUtils.putField(deliveryStatus, "messageTo", messageTo);
        JsonUtils.putField(deliveryStatus, "groupChatUser", groupChatUser);
        JsonUtils.putField(deliveryStatus, "chatType", chatType);
        MessageHelper.sendStatusReport(messageId, messageFrom, messageTo, groupChatUser, chatType, this);
    }

    /**
     * Returns true when a message must not be shown again. An "event_reminder" is always skipped
     * and a "poll_message" never is. An event with any type other than "event_attendance" is
     * skipped only if already stored. In every other case a message is skipped only if it is
     * stored and its deleted flag is "0". For example, a stored message pushed again with flag "1"
     * is processed so its deletion can be applied.
     */
    private static boolean shouldSkipMessage(String messageId, MessageDetail messageDetail) {
        boolean skip = true;
        Message hasMessage = DatabaseHub.messageRepository.findMessageById(messageId);
        if (messageDetail != null) {
            String type = messageDetail.getMessageType();
            if (type != null && type.equalsIgnoreCase("event_message")) {
                EventMessageModel eventModel = messageDetail.getEventMessage();
                if (eventModel != null) {
                    String eventType = eventModel.getEventType();
                    if (eventType != null && eventType.equalsIgnoreCase("event_reminder")) {
                        return true;
                    }
                    if (!(eventType == null || eventType.equalsIgnoreCase("event_attendance"))) {
                        skip = hasMessage != null;
                        return skip;
                    }
                }
            } else if (type != null && type.equalsIgnoreCase("poll_message")) {
                return false;
            }
        }
        if (hasMessage == null || messageDetail == null || !messageDetail.getIsDeletedMessage().equals("0")) {
            skip = false;
        }
        return skip;
    }

    /**
     * With the database ready it replays parked messages, drops this id from the parked map, runs
     * the skip check, builds and stores the message, handles polls and events, then posts it and
     * applies sender deletion. Without the database it parks every argument by message id. Any
     * exception is logged and the message is dropped.
     */
    private static void showMessageNow(String messageId, String msgTime, final String msgFrom, String msgSentFrom, String groupChatName, MessageDetail messageDetail, String oneSignalID) {
        Message message;
        try {
            Core core = Core.INSTANCE;
            if (core.isDBReady()) {
                // Parked messages are replayed first, so they reach listeners ahead of this newer
                // one.
                if (pendingMessageIds.size() > 0) {
                    flushPendingMessages();
                }
                // Removed before the skip check, so a replayed message leaves the map even when it
                // turns out to be skipped.
                pendingMessages.remove(messageId);
                if (shouldSkipMessage(messageId, messageDetail)) {
                    return;
                }
                message = ChatHelper.createReceivedMessage(messageId, msgTime, msgFrom, msgSentFrom, messageDetail);
                if (message != null) {
                    message.setOneSigNotificationID(oneSignalID);
                    Logger.debug(TAG, "showMessageNow: messageID=" + message.getMid());
                    Logger.debug(TAG, "showMessageNow: messageBody=" + message.getMsgBody());
                    Logger.debug(TAG, "showMessageNow: msgTime=" + (message.getMsgTime() == null ? "null" : message.getMsgTime()));
                    if (messageDetail != null) {
                        String chatType = messageDetail.getMessageType();
                        if (chatType != null && chatType.equalsIgnoreCase("poll_message")) {
                            // The poll creation date, when numeric, replaces the message time for
                            // the stored poll. A decimal such as "1.5E9" keeps its whole part. An
                            // empty or non-numeric date falls back to the message time.
                            String realMessageTime;
                            String mediaMessage = messageDetail.getMessage();
                            String creationTime = messageDetail.getPollCreationDate();
                            if (creationTime == null || creationTime.isEmpty()) {
                                realMessageTime = message.getMsgTime();
                            } else if (JsonUtils.isLongNumber(creationTime)) {
                                realMessageTime = String.valueOf(Long.parseLong(creationTime));
                            } else if (JsonUtils.isFloatNumber(creationTime)) {
                                realMessageTime = String.valueOf(Double.valueOf(creationTime).longValue());
                            } else {
                                realMessageTime = message.getMsgTime();
                            }
                            // The poll is saved under the chat user and group sender, using the
                            // adjusted time. A message text of "poll_update" also raises an update
                            // notice.
                            DatabaseHub.pollManager.savePollFromDetail(message.getChatUser(), message.getGroupChatSender(), message.getMid(), realMessageTime, messageDetail);
                            if (!(mediaMessage == null || !mediaMessage.equalsIgnoreCase("poll_update"))) {
                                core.notifyMessageUpdateReceived(message);
                            }
                        }
                        // The event is stored under the message id. "event_update" records the
                        // event id against the sender's bare name, and the three listed types
                        // raise an update notice.
                        if (chatType != null && chatType.equalsIgnoreCase("event_message")) {
                            EventMessageModel eventMessageModel = messageDetail.getEventMessage();
                            if (eventMessageModel != null) {
                                DatabaseHub.eventsDatabaseManager.insertEvent(eventMessageModel, message.getMid());
                                String eventType = eventMessageModel.getEventType();
                                List<String> eventTypes = Arrays.asList("event_update", "event_attendance", "event_cancel");
                                if (eventType != null) {
                                    if (eventType.equalsIgnoreCase("event_update")) {
                                        core.addEventUpdate(eventMessageModel.getEventID(), MessageHelper.stripDomain(message.getGroupChatSender()));
                                    }
                                    if (eventTypes.contains(eventType)) {
                                        core.notifyMessageUpdateReceived(message);
                                    }
                                }
                            }
                        } else if (messageDetail.getEventMessage() != null) {
                            EventMeetMessage eventMessage = new EventMeetMessage();
                            eventMessage.setGroupId(message.getChatUser());
                            eventMessage.setEventModel(messageDetail.getEventMessage());
                            DatabaseHub.eventsDatabaseManager.insertEventFromMessage(eventMessage);
                        }
                    }
                }
                core.notifyNewMessageReceived(message);
                // Fills in each chat-type roster's vcard by JID.
                List<Roster> rosters = DatabaseHub.contactRepository.getRostersByType("chat");
                if (!(rosters == null || rosters.size() <= 0 || rosters == null)) {
                    for (Roster roster : rosters) {
                        roster.setVcard(DatabaseHub.vcardRepository.findVcardByJid(roster.getJid()));
                    }
                }
                String chatUser;
                if (message != null) {
                    chatUser = message.getChatUser();
                } else {
                    chatUser = null;
                }
                if (chatUser == null) {
                    Logger.debug("FCMCHAT", "chatUser=null");
                } else {
                    Logger.debug("FCMCHAT", "chatUser=" + message.getChatUser());
                }
                // A group chat that has no stored title takes the group name from the push.
                AChat chat = ChatLoader.getChatFromMessage(message);
                if ((chat instanceof GroupChat) && ((GroupChat) chat).getTitle() == null) {
                    ((GroupChat) chat).setTitle(groupChatName);
                }
                boolean isDeletedFromSender = false;
                if (messageDetail != null) {
                    // The deleted flag must be numeric. A value that is not a number throws here,
                    // the outer catch logs it, and the message is never posted.
                    isDeletedFromSender = Integer.parseInt(messageDetail.getIsDeletedMessage()) == 1;
                }
                if (message != null) {
                    message.setMarkDeleted(isDeletedFromSender);
                }
                final AChat aChat = chat;
                final Message finalMessage = message;
                // The bus post is queued on the main thread before the deletion steps below run on
                // this thread.
                MainThread.INSTANCE.run(() -> postChatUpdate(aChat, finalMessage));
                // For a message the sender deleted, the message, its links and its files are
                // marked deleted. Local media is removed only when no forwarded message still uses
                // the same file.
                if (isDeletedFromSender && message != null) {
                    JSONArray messageIds = new JSONArray();
                    messageIds.put(message.getMid());
                    MessageRepository userData = DatabaseHub.messageRepository;
                    userData.markMessagesDeleted(messageIds);
                    cleanupMessages(messageIds);
                    if (MediaFileUtils.isMediaType(message.getMsgType())) {
                        Message existingMsg = userData.findMessageById(message.getMid());
                        if (existingMsg != null && !userData.isForwardedFile(existingMsg.getLocalPath())) {
                            MediaFileUtils.deleteLocalMedia(existingMsg);
                        }
                    }
                }
                if (messageDetail != null) {
                    showBusyAlert(msgFrom, messageDetail.getMessageType());
                }
                return;
            }
            // The database is not ready: the arguments are parked until a later showMessageNow or
            // flushPendingMessages call.
            Log.d("app_vns", "db is not ready, message is moved to pending!");
            pendingMessageIds.add(messageId);
            JSONObject pendingData = new JSONObject();
            JsonUtils.putField(pendingData, "msgTime", msgTime);
            JsonUtils.putField(pendingData, "msgFrom", msgFrom);
            JsonUtils.putField(pendingData, "msgSentFrom", msgSentFrom);
            JsonUtils.putField(pendingData, "groupName", groupChatName);
            JsonUtils.putField(pendingData, "oneSignalNotificationID", oneSignalID);
            pendingMessages.put(messageId, new Pair<>(pendingData, messageDetail));
        } catch (Exception e) {
            DebugLog.logError(e);
        }
    }

    /**
     * Copies the parked ids and clears the list before replaying. showMessageNow calls back into
     * this method, and the cleared list stops that from replaying the same ids again. Entries with
     * no saved data or no detail are skipped.
     */
    public static void flushPendingMessages() {
        List<String> totalPendingMessages = new ArrayList<>(pendingMessageIds);
        pendingMessageIds.clear();
        if (totalPendingMessages.size() > 0) {
            for (String pendingMessageID : totalPendingMessages) {
                Pair<JSONObject, MessageDetail> messageData = pendingMessages.get(pendingMessageID);
                if (!(messageData == null || messageData.first == null || messageData.second == null)) {
                    JSONObject params = messageData.first;
                    showMessageNow(pendingMessageID, params.optString("msgTime"), params.optString("msgFrom"), params.optString("msgSentFrom"), params.optString("groupName"), messageData.second, params.optString("oneSignalNotificationID"));
                }
            }
        }
    }

    /**
     * Turns each id into a string and marks matching link and file records deleted.
     */
    private static void cleanupMessages(JSONArray ids) {
        List<String> jsonIDs = new ArrayList<>();
        for (int index = 0; index < ids.length(); index++) {
            jsonIDs.add(ids.opt(index).toString());
        }
        DatabaseHub.linkManager.markLinksDeleted(jsonIDs);
        DatabaseHub.filesDatabaseManager.markFilesDeleted(jsonIDs);
    }

    /**
     * Replies that contain "Content-Type" are cut to start at the first "{" before parsing. If no
     * "{" exists the cut throws, and the exception is only logged.
     */
    @Override
    public void onApiResponse(String newStr) {
        Logger.debug(TAG, "onApiResponse= " + newStr);
        try {
            if (newStr != null && newStr.contains("Content-Type")) {
                newStr = newStr.substring(newStr.indexOf("{"), newStr.length());
            }
            if (newStr != null) {
                ApiResponse response = MessageFactory.createGson().fromJson(newStr, ApiResponse.class);
                if (!response.isError()) {
                    response.getData();
                }
            }
        } catch (Exception e) {
            Logger.logStackTrace(e);
        }
    }

    /**
     * A "custom" key holds JSON with the notification id under "i" and the payload under "a". The
     * payload is flattened into a new map: String and JSONObject values become strings, Integer
     * values become decimal strings, and other value types are dropped. If "custom" doesn't parse
     * or has no "a" object, the original data is used.
     */
    public void onMessageReceived(Map<String, String> data, long timeInMillis) {
        if (data != null) {
            Map<String, String> notificationData = data;
            String notificationId;
            Logger.debug("FCM", data.toString());
            Logger.debug("FCM_onMessageReceived", data.toString());
            Logger.debug("vns_fcm", "messageReceivedOn=" + data.toString());
            if (data.containsKey("custom")) {
                Logger.debug("app_vns", "firebase message received!");
                Logger.debug("FCM", "notificationData has custom");
                JSONObject json = JsonUtils.parseJson(data.get("custom"));
                if (json != null) {
                    notificationId = json.optString("i");
                    Logger.debug("app_vns", "notificationID(i)=" + notificationId);
                    json = json.optJSONObject("a");
                } else {
                    notificationId = null;
                }
                if (json != null) {
                    notificationData = new HashMap<>();
                    Iterator<String> iter = json.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        try {
                            if ((json.get(key) instanceof String) || (json.get(key) instanceof JSONObject)) {
                                Logger.debug("FCM", "notificationData put " + key + " : " + json.optString(key));
                                notificationData.put(key, json.optString(key));
                                // The notification id is added only while copying a String or
                                // JSONObject value, and only when it is non-empty.
                                if (notificationId != null && !notificationId.isEmpty()) {
                                    notificationData.put("oneSignalNotificationId", notificationId);
                                }
                            } else if (json.get(key) instanceof Integer) {
                                notificationData.put(key, String.valueOf(json.get(key)));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            Logger.debug("FCM", notificationData.toString());
            String isCustom = notificationData.get("is_custom");
            // Only "true" or "1" (ignoring case) counts as an app-level notice. Everything else
            // goes to the chat routing, as long as the map is not empty.
            if (isCustom == null || (!isCustom.equalsIgnoreCase("true") && !isCustom.equalsIgnoreCase("1"))) {
                if (notificationData.size() > 0) {
                    handleFirebaseMessage(notificationData);
                }
            } else {
                // Writes into the caller's original map, so that map must be mutable. The
                // flattened copy is not what gets dispatched.
                data.put("sentTime", String.valueOf(timeInMillis));
                Core.INSTANCE.dispatchEvent("APP_LEVEL_NOTIFICATION", data);
            }
        }
    }

    /**
     * The received token is always saved. Registration is skipped when the token equals the last
     * one the server accepted. The token and player id are saved only after success, so a failed
     * update is tried again on the next call.
     */
    public void onNewToken(final String token) {
        if (token != null) {
            Logger.debug(TAG, "vns_onesignal:onNewToken");
            final AppPreferences prefs = AppPreferences.instance;
            prefs.putString("received_token", token);
            String oldToken = prefs.getJsonString("firebase_token");
            if (!StringUtils.isNullOrEmpty(oldToken) && oldToken.equals(token)) {
                return;
            }
            final String playerId = Core.INSTANCE.getPlayerId();
            RegistrationManager.getInstance().updateFirebaseToken(token, playerId, new CompletionCallback() {
                @Override
                public void onSuccess() {
                    prefs.putString("firebase_token", token);
                    prefs.putString("ONE_SIGNAL_PLAYER_ID", playerId);
                    Logger.debug(TAG, "vns_onesignal:onNewToken:updateToken:onSuccess");
                }

                @Override
                public void onError(int code) {
                    Logger.debug(TAG, "vns_onesignal:onNewToken:updateToken:onError=" + code);
                }
            });
        }
    }

    /**
     * Attaches tags to the detail and updates the sender's stored phone number when it differs
     * from the local record. The message is then shown right away or after a domain check,
     * depending on its timestamp.
     */
    protected void processIncomingMessage(final String messageId, final MessageDetail detail, String tags, final String messageTime, String jid, final String fromJid, final String sentFrom, final String groupName, final String oneSignalID) {
        try {
            if (!(tags == null || tags.isEmpty() || detail == null)) {
                detail.setTags(tags);
            }
            String mobileNumber = "";
            if (detail != null) {
                mobileNumber = detail.getMobileNumber();
            }
            String username = MessageHelper.stripDomain(fromJid);
            // Skipped for JIDs containing "mix" and for a null sender.
            if (fromJid != null && !fromJid.contains("mix") && username != null) {
                Core core = Core.INSTANCE;
                String localMobileNumber = core.getPhoneNumberWithUsername(username);
                // Updates only when the pushed number is non-empty and differs from the stored
                // one, ignoring case.
                if (!(mobileNumber == null || mobileNumber.isEmpty() || (localMobileNumber != null && localMobileNumber.equalsIgnoreCase(mobileNumber)))) {
                    core.updateMSIDN(mobileNumber, username);
                }
            }
            Date currentDate = new Date();
            String showTime = messageTime;
            Core core = Core.INSTANCE;
            // Any non-null NTP status counts as synced, which bypasses the time check.
            boolean isNtpSync = core.getNTPStatus() != null;
            long timeInMillyDiff = 0;
            if (JsonUtils.isLongNumber(showTime)) {
                // The message time is in microseconds, so it is divided by 1000 before comparing
                // with now in milliseconds. For example, with now at 1,000,000 ms and a time of
                // 850,000,000, the gap is 150,000 ms, over the 120,000 limit. A time that is not
                // numeric leaves the gap at 0.
                timeInMillyDiff = Math.abs(currentDate.getTime() - (Long.parseLong(showTime) / 1000));
            }
            // Without NTP sync, a message time more than two minutes off waits for the domain check
            if (timeInMillyDiff <= 120000 || isNtpSync) {
                showMessageNow(messageId, messageTime, fromJid, sentFrom, groupName, detail, oneSignalID);
            } else {
                // The message is shown whatever the domain check returns. The callback only delays
                // it.
                core.checkAvailableDomain(new Core.DomainAvailabilityDelegate() {
                    @Override
                    public void onDomainChecked(int i, JSONObject jSONObject) {
                        FirebaseMessageHandler.showMessageNow(messageId, messageTime, fromJid, sentFrom, groupName, detail, oneSignalID);
                    }
                });
            }
        } catch (Exception e) {
            DebugLog.logError(e);
        }
    }

    /**
     * Posts the received message and its chat on the event bus. Called on the main thread.
     */
    private static void postChatUpdate(AChat chat, Message finalMessage) {
        BusSingleton.INSTANCE.postResponse(ChatEvents.messageReceived(chat, finalMessage));
    }
}
