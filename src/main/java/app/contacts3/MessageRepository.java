/*
 * Stores, finds and changes chat messages in a greenDAO database reached through the DaoSession of
 * Core.INSTANCE, and keeps side tables for files, links, starred messages, polls and events in
 * step through the DatabaseHub managers. Most read methods first return early when the database is
 * flagged deleted or the session is missing. They then match a chat under several spellings of its
 * partner: the value as given, the phone from MessageHelper.stripDomain, and that phone joined to
 * kcaStreamHost, hrcStreamHost or the XMPP domain, unless the value contains "mix". Writes go
 * through insertMessage and updateMessage, which both derive display text with applyMessageText
 * before saving. Two in-memory maps, shared by the synchronized status updater, drop repeated
 * status changes.
 */
package app.contacts3;

import android.database.Cursor;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.ixnenex.core.Core;
import com.ixnenex.dao.MessageDao;
import com.ixnenex.dao.TempMessageDao;
import com.ixnenex.model.Message;
import com.ixnenex.model.TempMessage;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.MessageFactory;
import com.ixnenex.utils.MessageHelper;

import app.core.DaoSession;
import app.error.DebugLog;
import app.json.JsonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.DeleteQuery;
import org.greenrobot.greendao.query.QueryBuilder;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MessageRepository {

    /**
     * Shared tag for the Logger.debug and Logger.logError calls that are not filed under their own
     * literal tags.
     */
    private static final String TAG = "l";

    /**
     * Message ids that have already been given status "S" by updateMessageStatus. Only key
     * presence is read, so once an id is here every later status call for it returns early. The
     * map lives as long as this repository object and is touched only inside that synchronized
     * method.
     */
    private HashMap<String, String> mSeenMap = new HashMap<String, String>();
    /**
     * Message ids that have been given status "D". updateMessageStatus then ignores a later "A"
     * for the same id, so an "A" arriving after "D" is never written. Only key presence matters.
     */
    private HashMap<String, String> mAckMap = new HashMap<String, String>();

    /**
     * Derives the display text (MsgText) from the JSON in MsgBody and leaves it unchanged when
     * nothing usable is found. A non-empty plain "message" wins unless the type is poll_message or
     * event_message. Otherwise the contact name, poll text and event text are tried in that order,
     * and each later one overwrites the earlier. Called by insertMessage for new rows and by
     * updateMessage on every update.
     */
    private void applyMessageText(Message incomingMessage) {

        if (incomingMessage == null)
            return;

        // A body that JsonUtils cannot parse yields null here, and then no text is set.
        JSONObject msgBody = JsonUtils.parseObject(incomingMessage.getMsgBody());

        if (msgBody != null) {

            // org.json's optString gives "" for a missing key, so the emptiness checks below cover
            // both absent and blank fields.
            String message_text = msgBody.optString("message");
            // msgType may be null; a message without a type is treated as an ordinary message.
            String msgType=incomingMessage.getMsgType();
            // Example: body {"message":"hi"} with type "text" sets MsgText to "hi". The same body
            // with type "poll_message" skips to the fallbacks below.
            if (!message_text.isEmpty() && !"poll_message".equals(msgType) && !"event_message".equals(msgType)) {
                incomingMessage.setMsgText(message_text);
            } else {

                // A shared contact card becomes its name. message_text is reassigned too, so an
                // event block further down puts its text in front of this name.
                JSONObject contact = msgBody.optJSONObject("contact");
                if (contact != null) {
                    message_text = contact.optString("name");
                    incomingMessage.setMsgText(message_text);

                }
                // The poll is kept as a JSON string inside the body, hence the second parse.
                String poll_message = msgBody.optString("poll_message");
                if(!poll_message.isEmpty()){
                    JSONObject pollMessageObj = JsonUtils.parseObject(poll_message);
                    if(pollMessageObj!=null) {
                        String pollMessage = pollMessageObj.optString("poll_question");
                        JSONArray pollOptions = JsonUtils.parseArray(pollMessageObj.optString("poll_options"));
                        if (pollOptions != null && pollOptions.length() > 0) {
                            // Each option is appended with one trailing space, and nothing
                            // separates the question from the first option. Example: question
                            // "Lunch?" with options ["Yes","No"] gives "Lunch?Yes No ".
                            for (int i = 0, c = pollOptions.length(); i < c; i++) {
                                pollMessage = pollMessage.concat(pollOptions.optString(i) + " ");
                            }
                        }
                        // An empty question with no options leaves in place whatever text the
                        // earlier steps set.
                        if (!pollMessage.isEmpty()) {
                            incomingMessage.setMsgText(pollMessage);
                        }
                    }
                }
                String event_message = msgBody.optString("event_message");
                if(!event_message.isEmpty()){
                    // event_message is likewise a nested JSON string that needs its own parse.
                    JSONObject eventMessageObj = JsonUtils.parseObject(event_message);
                    if(eventMessageObj!=null) {
                        String eventName = eventMessageObj.optString("event_name");
                        String cancelMessage = eventMessageObj.optString("cancel_event");
                        String cancelReason = "";
                        JSONObject cancelEvent;
                        // cancel_event is a nested JSON string too. Its reason is used only when
                        // that string parses and the reason field is non-empty.
                        if (!cancelMessage.isEmpty() && (cancelEvent = JsonUtils.parseObject(cancelMessage)) != null) {

                            if (!cancelEvent.optString("reason").isEmpty()) {
                                cancelReason = cancelEvent.optString("reason");
                            }
                        }
                        String eventType = eventMessageObj.optString("event_type");
                        // formulate the final message
                        String eventText = eventName;
                        // The text is built as the name, then the cancel reason, then a fixed
                        // English-and-Arabic notice for the event_update or event_reminder types.
                        // Any other event_type adds nothing. Example: name "Meet", no reason, type
                        // event_reminder gives "Meet Meet will start in 1 hour" followed by the
                        // Arabic line with the name put in.
                        if(!cancelReason.isEmpty())
                            eventText = eventName.concat(" " + cancelReason);
                        if (eventType.equalsIgnoreCase("event_update"))
                            eventText = eventText.concat(" " + "Event details update!" + " " + "تحديث تفاصيل الحدث!");
                        else if (eventType.equalsIgnoreCase("event_reminder"))
                            eventText = eventText.concat(" " + "$eventName will start in 1 hour".replace("$eventName", eventName) + " " + "$eventName سيبدأ خلال ساعة واحدة".replace("$eventName", eventName));
                        // The event text goes in front of any text gathered so far, either the
                        // body's message or a contact name. With nothing gathered it stands alone.
                        // Example: message "see you" and event text "Meet" give "Meet see you".
                        if(!message_text.isEmpty()){
                            if(!eventText.isEmpty())
                                message_text = eventText + " " +message_text;
                        }else{
                            message_text = eventText;
                        }
                        // An event with no name and no notice leaves MsgText untouched.
                        if (!message_text.isEmpty())
                            incomingMessage.setMsgText(message_text);
                    }
                }
            }
        }
    }

    /**
     * Full-text search over all chats, newest first. A row matches when its MessageText contains
     * the term and its type is not one of the listed system types, or when it is an image or video
     * whose Caption contains the term. Hidden (IsDeleted) and mark-deleted rows are left out.
     * Returns an empty list, not null, when no database is available.
     */
    public List<Message> searchMessages(String search) {
        if (Core.INSTANCE.isDBDeleted())
            return new ArrayList<>();

        DaoSession daoSession = Core.INSTANCE.getDaoSession();
        if (daoSession == null) {
            return new ArrayList<>();
        }

        String[] msgTypes = new String[]{"video", "image"};
        // System and service message types that must not surface as text hits. This exclusion sits
        // only inside the text branch, so the caption of an image or video can still match.
        String[] excludeMessageTypes = new String[]{"notification", "deprecated_chat", "group_creation", "group_description_changed", "change_group_icon", "group_admin_privilege", "group_user_added", "group_user_removed", "group_title_changed", "user_change_number", "chat_security_message","payment_block_sender_message","new_contact_joined","bot_welcome_message"};

        QueryBuilder<Message> queryBuilder = daoSession.getMessageDao().queryBuilder();
        // The term goes into a LIKE pattern unchanged, so % and _ in it act as wildcards, and an
        // empty term matches every non-null text or caption.
        queryBuilder.
                where(MessageDao.Properties.IsDeleted.notEq(true)).
                where(MessageDao.Properties.IsMarkDeleted.notEq(true)).
                whereOr(
                        queryBuilder.and(MessageDao.Properties.MessageText.like("%" + search + "%"),
                                MessageDao.Properties.MsgType.notIn((Object[]) excludeMessageTypes)),
                        queryBuilder.and(MessageDao.Properties.MsgType.in((Object[]) msgTypes),
                                MessageDao.Properties.Caption.like("%" + search + "%")));

        return queryBuilder.orderDesc(MessageDao.Properties.MsgTime).list();
    }

    /**
     * Searches one chat for the term, newest first, using the same text-or-caption rule as
     * searchMessages. Here the type exclusion is a separate condition, so it applies to both
     * branches. Returns null, not an empty list, when the database is flagged deleted, the session
     * is missing or chatPartner is null.
     */
    public List<Message> searchInChat(String search, String chatPartner) {
        if (Core.INSTANCE.isDBDeleted())
            return null;

        DaoSession daoSession = Core.INSTANCE.getDaoSession();
        if (daoSession == null) {
            return null;
        }

        String[] msgTypes = new String[]{"video", "image"};
        String[] excludeMessageTypes = new String[]{"group_creation", "group_user_added", "group_user_removed", "group_title_changed", "group_description_changed", "change_group_icon", "group_admin_privilege", "user_change_number",
                "deprecated_chat", "notification", "chat_security_message","new_contact_joined","bot_welcome_message"};

        QueryBuilder<Message> queryBuilder = daoSession.getMessageDao().queryBuilder();
        //search in chat
        if (chatPartner == null)
            return null;

        // a partner that is a group or cannot be stripped to a phone is matched as given
        String chatPartnerPhone = chatPartner.contains("mix") ? null : MessageHelper.stripDomain(chatPartner);

        // Single-spelling branch: only rows whose ChatUser equals chatPartner exactly are
        // considered.
        if (chatPartnerPhone == null) {
            queryBuilder.where(MessageDao.Properties.ChatUser.eq(chatPartner)).
                    where(MessageDao.Properties.IsDeleted.notEq(true)).
                    where(MessageDao.Properties.IsMarkDeleted.notEq(true)).

                    whereOr(MessageDao.Properties.MessageText.like("%" + search + "%"),
                            queryBuilder.and(MessageDao.Properties.MsgType.in((Object[]) msgTypes),
                                    MessageDao.Properties.Caption.like("%" + search + "%"))).
                    where(MessageDao.Properties.MsgType.notIn((Object[]) excludeMessageTypes));

        } else {
            // Builds the two host-qualified forms of the stripped phone, e.g. "phone@" +
            // kcaStreamHost.
            String chatPartnerPrimaryJid = chatPartnerPhone.concat("@" + ApiUrls.kcaStreamHost);
            // The chat may be stored under the raw value or under either host-qualified JID, so
            // all three are OR-ed. The bare phone and the XMPP-domain form, which other lookups in
            // this class include, are not matched here.
            String chatPartnerSecondaryJid = chatPartnerPhone.concat("@" + ApiUrls.hrcStreamHost);

            queryBuilder.whereOr(MessageDao.Properties.ChatUser.eq(chatPartner),
                    MessageDao.Properties.ChatUser.eq(chatPartnerPrimaryJid),
                    MessageDao.Properties.ChatUser.eq(chatPartnerSecondaryJid));

            // greenDAO ANDs each where() and whereOr() group with the ChatUser alternatives above,
            // so every filter holds whichever of the three spellings matched.
            queryBuilder.where(MessageDao.Properties.IsDeleted.notEq(true)).
                    where(MessageDao.Properties.IsMarkDeleted.notEq(true)).
                    where(MessageDao.Properties.MsgType.notIn((Object[]) excludeMessageTypes)).
                    whereOr(MessageDao.Properties.MessageText.like("%" + search + "%"),
                            queryBuilder.and(MessageDao.Properties.MsgType.in((Object[]) msgTypes),
                                    MessageDao.Properties.Caption.like("%" + search + "%")));
        }
        return queryBuilder.orderDesc(MessageDao.Properties.MsgTime).list();
    }

    /**
     * Lists the group_user_added rows of one chat, newest first. Only the exact ChatUser value is
     * matched, and mark-deleted rows are not filtered out.
     */
    public List<Message> getParticipantAddedMessages(String chatPartner) {
        if (Core.INSTANCE.isDBDeleted())
            return null;

        QueryBuilder<Message> queryBuilder = Core.INSTANCE.getDaoSession().getMessageDao().queryBuilder();
        queryBuilder.where(MessageDao.Properties.MsgType.eq("group_user_added"),
                MessageDao.Properties.ChatUser.eq(chatPartner),
                MessageDao.Properties.IsDeleted.notEq(true));

        return queryBuilder.orderDesc(MessageDao.Properties.MsgTime).list();

    }

    /**
     * Counterpart of getParticipantAddedMessages for group_user_removed rows, with the same
     * matching and ordering.
     */
    public List<Message> getParticipantRemovedMessages(String chatPartner) {
        if (Core.INSTANCE.isDBDeleted())
            return null;

        QueryBuilder<Message> queryBuilder = Core.INSTANCE.getDaoSession().getMessageDao().queryBuilder();
        queryBuilder.where(MessageDao.Properties.MsgType.eq("group_user_removed"),
                MessageDao.Properties.ChatUser.eq(chatPartner),
                MessageDao.Properties.IsDeleted.notEq(true));

        return queryBuilder.orderDesc(MessageDao.Properties.MsgTime).list();
    }

    /**
     * Finds the chat_security_message row of a chat by matching ChatUser against the value as
     * given, the stripped phone, and that phone at the XMPP domain. For values containing "mix",
     * all three spellings are the same string. The query sets no order, so among several matches
     * the row the database returns first is taken. Returns null when nothing matches or an input
     * is missing.
     */
    public Message getSecurityMessage(String chatCombined) {
        if (Core.INSTANCE.getDaoSession() != null && Core.INSTANCE.getDaoSession().getMessageDao() != null && chatCombined != null) {
            String chatPartnerPhone = null;
            String chatPartnerXmppJid = null;

            if (chatCombined.contains("mix")) {
                chatPartnerPhone = chatCombined;
                chatPartnerXmppJid = chatCombined;
            } else {
                // stripDomain may return null; there is then no phone to match, so null is
                // returned.
                chatPartnerPhone = MessageHelper.stripDomain(chatCombined);
                if (chatPartnerPhone == null)
                    return null;
                chatPartnerXmppJid = chatPartnerPhone.concat("@" + Core.INSTANCE.getXmppDomainName());
            }
            QueryBuilder<Message> queryBuilder = Core.INSTANCE.getDaoSession().getMessageDao().queryBuilder();
            queryBuilder.whereOr(MessageDao.Properties.ChatUser.eq(chatCombined),
                    MessageDao.Properties.ChatUser.eq(chatPartnerXmppJid),
                    MessageDao.Properties.ChatUser.eq(chatPartnerPhone));
            queryBuilder.where(MessageDao.Properties.MsgType.eq("chat_security_message"));
            List<Message> secMessageList = queryBuilder.list();
            if (secMessageList != null && secMessageList.size() > 0)
                return secMessageList.get(0);
        }
        return null;
    }

    /**
     * Returns every sent row whose ChatType is "bot" and whose IS_ANSWERED is 0, in no set order.
     * A missing session or a null chatCombined gives null.
     */
    public List<Message> getUnansweredBotMessages(String chatCombined) {
        if (Core.INSTANCE.getDaoSession() != null && chatCombined != null) {
            return Core.INSTANCE.getDaoSession().getMessageDao().queryBuilder()
                    .where(MessageDao.Properties.ChatType.eq("bot"))
                    .where(MessageDao.Properties.IS_ANSWERED.eq(0))
                    .where(MessageDao.Properties.IsSender.eq(true))
                    .list();
        }
        return null;
    }

    /**
     * Sent messages with status "X" that are also mark-deleted, oldest first by MsgTime. Returns
     * null when there is no session.
     */
    public List<Message> getFailedSentMessages() {
        if (Core.INSTANCE.getDaoSession() == null)
            return null;

        return Core.INSTANCE.getDaoSession().queryBuilder(Message.class)
                .where(MessageDao.Properties.IsSender.eq(true))
                .where(MessageDao.Properties.Status.eq("X"))
                .where(MessageDao.Properties.IsMarkDeleted.eq(true))
                .orderAsc(MessageDao.Properties.MsgTime)
                .list();
    }

    /**
     * Sent messages still at status "N", oldest first by MsgTime. They must be neither hidden nor
     * mark-deleted, their upload must not be cancelled (IS_UPLOADING_CANCELLED other than 1), and
     * they must not be in a bot chat.
     */
    public List<Message> getPendingSentMessages() {
        if (Core.INSTANCE.getDaoSession() == null)
            return null;

        return Core.INSTANCE.getDaoSession().queryBuilder(Message.class)
                .where(MessageDao.Properties.IsSender.eq(true))
                .where(MessageDao.Properties.Status.eq("N"))
                .where(MessageDao.Properties.IsMarkDeleted.notEq(true))
                .where(MessageDao.Properties.IsDeleted.notEq(true))
                .where(MessageDao.Properties.IS_UPLOADING_CANCELLED.notEq(1))
                .where(MessageDao.Properties.ChatType.notEq("bot"))
                .orderAsc(MessageDao.Properties.MsgTime)
                .list();
    }

    /**
     * Stores an incoming message, or hands it to updateMessage when a row with the same Mid
     * already exists, so repeated delivery of one message does not add a second row here. In both
     * cases ChatUser is first normalised to the first element of MessageHelper.toChatPair. A null
     * or empty ChatUser is kept as it is. Nothing is saved when the message is null or there is no
     * session.
     */
    public void insertMessage(Message incomingMessage) {
        DaoSession daoSession;

        if (incomingMessage == null)
            return;

        daoSession = Core.INSTANCE.getDaoSession();

        if (daoSession == null) {
            Logger.debug("vns_del", "daoSession is null!");
            return;
        }

        String msgType = incomingMessage.getMsgType();
        Logger.debug("vns_del", "msgType=" + msgType);
        Logger.debug("vns_seen13", "insertMessage msg=" + incomingMessage.getMid());
        Logger.debug("vns_seen13", "insertMessage msg with status=" + incomingMessage.getStatus());
        if (msgType != null && msgType.equalsIgnoreCase("group_user_added"))
            Logger.debug(TAG, "-->inserting participant added!!");
        if (msgType != null && msgType.equalsIgnoreCase("event_message")) {
            Logger.debug(TAG, "-->event message!!");
        }
        String chatUser = incomingMessage.getChatUser();
        String normalizedChatUser = chatUser;
        if (chatUser != null && !chatUser.isEmpty())
            normalizedChatUser = MessageHelper.toChatPair(chatUser).first;
        Logger.logError(TAG, "-->inserting message id:" + incomingMessage.getMid());
        Logger.logError(TAG, "-->inserting message chatUser:" + chatUser);

        // The duplicate check by Mid includes hidden and mark-deleted rows, so a message hidden
        // earlier is updated rather than inserted again.
        List<Message> lm = daoSession.queryBuilder(Message.class)
                .where(MessageDao.Properties.Mid.eq(incomingMessage.getMid()))
                .list();

        if (lm == null || lm.size() == 0) {
            Logger.debug("vns_del", "new message");
            incomingMessage.setChatUser(normalizedChatUser);
            // Text is derived before the insert so that MsgText is stored with the row. IsDeleted
            // is set to a definite false, which the IsDeleted filters elsewhere compare against.
            applyMessageText(incomingMessage);
            incomingMessage.setIsDeleted(false);
            // On insert, only messages of type "file" go to the files table. updateMessage hands
            // every message to it.
            if (incomingMessage.getMsgType() != null && incomingMessage.getMsgType().equalsIgnoreCase("file"))
                DatabaseHub.filesDatabaseManager.saveFileMessage(incomingMessage);
            // A failure in link extraction is logged and does not stop the insert.
            try {
                DatabaseHub.linkManager.addLinksFromMessage(incomingMessage);
            } catch (Exception e) {
                DebugLog.logError(e);
                Logger.debug("vns_del", "link exception");
            }
            // A failed insert is logged and swallowed, not rethrown.
            try {
                Logger.logError(TAG, "-->inserting message id=" + incomingMessage.getMid());
                Logger.debug("vns_del", "insert");
                daoSession.getMessageDao().insert(incomingMessage);
            } catch (Exception e) {
                DebugLog.logError(e);
                Logger.debug("vns_del", "insert exception!");
            }
        } else {
            Logger.debug("vns_del", "updateMessage");
            // updateMessage then writes this incoming object, carrying the normalised ChatUser,
            // through the DAO.
            incomingMessage.setChatUser(normalizedChatUser);
            updateMessage(incomingMessage);
        }

    }

    /**
     * True when at least one visible, non-mark-deleted row has this local path and FORWARDED equal
     * to 1. False when the database is flagged deleted.
     */
    public boolean isForwardedFile(String localpath) {
        if (Core.INSTANCE.isDBDeleted())
            return false;

        List<Message> list = Core.INSTANCE.getDaoSession().queryBuilder(Message.class)
                .where(MessageDao.Properties.LocalPath.eq(localpath))
                .where(MessageDao.Properties.FORWARDED.eq(1))
                .where(MessageDao.Properties.IsMarkDeleted.notEq(true))
                .where(MessageDao.Properties.IsDeleted.notEq(true))
                .list();

        if (list == null || list.isEmpty())
            return false;

        return true;
    }

    /**
     * True when a row with this Mid exists and is not hidden. A null mid gives false without
     * running a query. The isNull alternative counts rows whose IsDeleted is NULL as active,
     * because an SQL comparison with NULL is never true and eq(false) alone would skip them.
     */
    public boolean isMessageActive(String mid) {

        if (Core.INSTANCE.isDBDeleted())
            return false;

        List<Message> list = null;

        if (mid != null)
            list = Core.INSTANCE.getDaoSession().queryBuilder(Message.class)
                    .where(MessageDao.Properties.Mid.eq(mid))
                    .whereOr(MessageDao.Properties.IsDeleted.eq(false),
                            MessageDao.Properties.IsDeleted.isNull())
                    .list();

        if (list == null || list.isEmpty())
            return false;

        return true;
    }

    /**
     * Like isMessageActive, but hidden rows count too: the result is true for any row with this
     * Mid.
     */
    public boolean hasMessage(String mid) {
        if (Core.INSTANCE.isDBDeleted())
            return false;

        List<Message> list = null;

        if (mid != null)
            list = Core.INSTANCE.getDaoSession().queryBuilder(Message.class)
                    .where(MessageDao.Properties.Mid.eq(mid))
                    .list();

        if (list == null || list.isEmpty())
            return false;

        return true;
    }


    /**
     * Marks one visible message as deleted by setting the mark-deleted flag and a Deleted_message
     * flag in its body. It then saves through updateMessage, which also clears the favourite flag
     * of mark-deleted messages. Null or empty ids are ignored, and so are ids with no visible row.
     */
    public void markMessageDeleted(String messageId) {
        if (Core.INSTANCE.isDBDeleted())
            return;

        if (messageId == null || messageId.isEmpty())
            return;
        Message deletedMessage = getActiveMessageById(messageId);
        if (deletedMessage != null) {
            deletedMessage.setMarkDeleted(true);
            // A body that is not valid JSON is left as it is, but the mark-deleted flag is still
            // saved.
            JSONObject msgBody = deletedMessage.getBodyObject();
            if (msgBody != null) {
                JsonUtils.putValue(msgBody, "Deleted_message", true);
                deletedMessage.setMsgBody(msgBody.toString());
            }
            updateMessage(deletedMessage);
        }
    }

    /**
     * Batch form of markMessageDeleted for an array of ids. It also empties message_grouping_ids
     * in each body and removes the poll or event record attached to a deleted poll or event
     * message. Each id is looked up on its own, and ids with no visible row are skipped.
     */
    public void markMessagesDeleted(JSONArray arrGroupedMessages) {
        if (Core.INSTANCE.isDBDeleted())
            return;
        if (arrGroupedMessages == null || arrGroupedMessages.length() == 0)
            return;
        for (int i = 0, count = arrGroupedMessages.length(); i < count; i++) {
            String messageId = arrGroupedMessages.optString(i);
            Message deletedMessage = getActiveMessageById(messageId);
            if (deletedMessage != null) {
                deletedMessage.setMarkDeleted(true);
                JSONObject msgBody = deletedMessage.getBodyObject();
                JsonUtils.putValue(msgBody, "Deleted_message", true);
                JsonUtils.putString(msgBody, "message_grouping_ids", "");
                if (msgBody != null) {
                    deletedMessage.setMsgBody(msgBody.toString());
                    // The type is read from the body's message_type field, not from the row's
                    // MsgType.
                    String msgType = msgBody.optString("message_type");
                    if (msgType.equalsIgnoreCase("poll_message")) {
                        JSONObject pollObject = JsonUtils.parseObject(msgBody.optString("poll_message"));
                        // The poll record is deleted only when the nested poll JSON parses and
                        // carries a non-empty poll_id.
                        if (pollObject != null && !pollObject.optString("poll_id").isEmpty()) {
                            DatabaseHub.pollManager.deletePoll(pollObject.optString("poll_id"));
                        }
                    }
                    if (msgType.equalsIgnoreCase("event_message")) {
                        JSONObject eventObject = JsonUtils.parseObject(msgBody.optString("event_message"));
                        // The event record is deleted only when event_type is empty and event_id
                        // is present, so event_update and event_reminder messages leave the event
                        // record in place.
                        if (eventObject != null && StringUtils.isNullOrEmpty(eventObject.optString("event_type")) && !eventObject.optString("event_id").isEmpty()) {
                            DatabaseHub.eventsDatabaseManager.deleteEvent(eventObject.optString("event_id"));
                        }
                    }
                }
                // Saved through updateMessage, which re-derives the text and clears the favourite
                // flag because the message is now mark-deleted.
                updateMessage(deletedMessage);
            }
        }
    }

    /**
     * Finds the incoming, visible messages of a chat whose status is not "S", sets each one to "S"
     * row by row, and returns them all. For values without "mix", the chat is matched under the
     * raw value, the stripped phone and both host-qualified JIDs. A value that cannot be stripped
     * yields null.
     */
    public List<Message> getAndMarkUnseenMessages(String chatCombined) {

        if (Core.INSTANCE.isDBDeleted())
            return null;
        // Start time for the elapsed-milliseconds figure logged after the loop.
        Date d = new Date();

        List<Message> messageList = null;

        if (chatCombined == null)
            return null;


        if (chatCombined.contains("mix")) {
            messageList = Core.INSTANCE.getDaoSession().getMessageDao().queryBuilder()
                    .where(MessageDao.Properties.ChatUser.eq(chatCombined))
                    .where(MessageDao.Properties.IsSender.notEq(true))
                    .where(MessageDao.Properties.IsDeleted.notEq(true))
                    .where(MessageDao.Properties.Status.notEq("S"))
                    .list();

        } else {
            String chatPartnerPhone = MessageHelper.stripDomain(chatCombined);
            if (chatPartnerPhone == null)
                return null;
            String chatPartnerPrimaryJid = chatPartnerPhone.concat("@" + ApiUrls.kcaStreamHost);
            String chatPartnerSecondaryJid = chatPartnerPhone.concat("@" + ApiUrls.hrcStreamHost);

            messageList = Core.INSTANCE.getDaoSession().getMessageDao().queryBuilder()
                    .whereOr(MessageDao.Properties.ChatUser.eq(chatCombined),
                            MessageDao.Properties.ChatUser.eq(chatPartnerPhone),
                            MessageDao.Properties.ChatUser.eq(chatPartnerPrimaryJid),
                            MessageDao.Properties.ChatUser.eq(chatPartnerSecondaryJid))
                    .where(MessageDao.Properties.IsSender.notEq(true))
                    .where(MessageDao.Properties.IsDeleted.notEq(true))
                    .where(MessageDao.Properties.Status.notEq("S"))
                    .list();
        }

        if (messageList != null && messageList.size() > 0) {
            int messageListSize = messageList.size();
            String currentUserJID = AppPreferences.instance.getJid();
            for (int i = 0; i < messageListSize; i++) {
                Message msg = messageList.get(i);

                // Rows whose GroupChatSender is the current user's JID keep their old status but
                // stay in the returned list. getUnseenMessages instead filters these rows out in
                // SQL.
                if (msg.getGroupChatSender() == null || !msg.getGroupChatSender().equals(currentUserJID)) {
                    msg.setStatus("S");
                    Core.INSTANCE.getDaoSession().getMessageDao().update(msg);
                }
            }
            Logger.debug("updateAllUnseenMessages", String.valueOf(new Date().getTime() - d.getTime()));
        }
        return messageList;
    }

    /**
     * Sets the heard flag on the first row with this Mid and refreshes its starred copy. Because
     * the method is synchronized, callers on the same repository cannot interleave this read and
     * write with each other or with updateMessageStatus.
     */
    public synchronized void setMessageHeard(String mid, boolean heard) {
        if (Core.INSTANCE.isDBDeleted())
            return;
        List<Message> list = Core.INSTANCE.getDaoSession().queryBuilder(Message.class)
                .where(MessageDao.Properties.Mid.eq(mid))
                .list();

        if (!list.isEmpty()) {
            Message message = list.get(0);
            message.setHeard(heard);
            Core.INSTANCE.getDaoSession().getMessageDao().update(message);
            DatabaseHub.favoritesDatabaseManager.updateStarredMessage(message);
        }
    }

    /**
     * Central write path: it re-derives MsgText, refreshes the files, links and starred-message
     * tables, then writes the row. Each side step has its own try, so a failure there is logged
     * and the later steps and the row write still run. A mark-deleted message loses its favourite
     * flag just before the write, after the starred table was refreshed while the flag was still
     * set. Does nothing when the database is flagged deleted or the message is null.
     */
    public void updateMessage(Message updatedMessage) {

        if (Core.INSTANCE.isDBDeleted()) {
            Logger.logError(TAG, "-->db is deleted!!");
            return;
        }

        if (updatedMessage == null) {
            Logger.logError(TAG, "-->message is null!!");
            return;
        }
        Logger.debug("vns_seen13", "updating msg=" + updatedMessage.getMid());
        Logger.debug("vns_seen13", "updating msg with status=" + updatedMessage.getStatus());
        String msgType = updatedMessage.getMsgType();
        if (msgType != null && msgType.equalsIgnoreCase("event_message"))
            Logger.debug(TAG, "-->event message!!");

        try {
            applyMessageText(updatedMessage);
        } catch (Exception e) {
            DebugLog.logError(e);
        }

        try {
            DatabaseHub.filesDatabaseManager.saveFileMessage(updatedMessage);
        } catch (Exception e) {
            DebugLog.logError(e);
        }

        try {
            DatabaseHub.linkManager.addLinksFromMessage(updatedMessage);
        } catch (Exception e) {
            DebugLog.logError(e);
        }

        try {
            // The starred table is refreshed only while the message is a favourite.
            if (updatedMessage.getFavourite())
                DatabaseHub.favoritesDatabaseManager.updateStarredMessage(updatedMessage);
        } catch (Exception e) {
            DebugLog.logError(e);
        }

        if (updatedMessage.isMarkDeleted()) {
            updatedMessage.setFavourite(false);
        }
        try {
            // A failed write is logged, not rethrown.
            Core.INSTANCE.getDaoSession().getMessageDao().update(updatedMessage);
        } catch (Exception e) {
            DebugLog.logError(e);
        }
    }

    /**
     * Sets or clears the favourite flag for each Mid in turn and skips ids with no row. Before
     * saving, a ChatUser without "mix" is replaced by its stripDomain form, so starring also
     * rewrites the stored chat spelling. The write goes straight to the DAO rather than through
     * updateMessage, so the starred table is not refreshed here.
     */
    public void setFavourites(List<String> mids, boolean fav) {
        for (String mid : mids) {
            List<Message> list = Core.INSTANCE.getDaoSession().queryBuilder(Message.class)
                    .where(MessageDao.Properties.Mid.eq(mid))
                    .list();

            if (!list.isEmpty()) {
                Message message = list.get(0);
                String chatUserJID = message.getChatUser();

                if (chatUserJID != null && !chatUserJID.contains("mix"))
                    chatUserJID = MessageHelper.stripDomain(chatUserJID);
                message.setChatUser(chatUserJID);

                message.setFavourite(fav);
                Core.INSTANCE.getDaoSession().getMessageDao().update(message);
            }
        }
    }

    /**
     * Applies a delivery status letter to the first row with this Mid, then refreshes its starred
     * copy. The two maps drop repeats: once "S" has been applied for an id, every later status for
     * it is ignored, and an "A" after a "D" is ignored. Example: calls D, A, S, D for id m1 write
     * D, skip A, write S, and skip the last D. messageStatus must not be null, because
     * equalsIgnoreCase is called on it.
     */
    public synchronized void updateMessageStatus(String messageId, String messageStatus) {

        Logger.debug("vns_seen12", "updateMessageStatus of=" + messageId + " msgStatus=" + messageStatus);

        if (Core.INSTANCE.isDBDeleted()) {
            Logger.debug("vns_seen", "updateMessageStatus isDBDeleted!");
            return;
        }

        if (mSeenMap.containsKey(messageId)) {
            Logger.debug("vns_seen", "mSeenMap.containsKey messageID=" + messageId);
            return;
        }

        // The id is recorded before the write, so the current "S" call still goes through and only
        // later calls are dropped.
        if (messageStatus.equalsIgnoreCase("S"))
            mSeenMap.put(messageId, "1");

        if (messageStatus.equalsIgnoreCase("A"))
            if (mAckMap.containsKey(messageId)) {
                Logger.debug("vns_seen", "msgStatus A messageID=" + messageId);
                return;
            }

        if (messageStatus.equalsIgnoreCase("D"))
            mAckMap.put(messageId, "1");

        List<Message> list = Core.INSTANCE.getDaoSession().queryBuilder(Message.class)
                .where(MessageDao.Properties.Mid.eq(messageId))
                .list();

        Logger.debug("vns_seen1", "updateMessageStatus for messageID=" + messageId);
        Logger.debug("vns_seen1", "updateMessageStatus for messages size=" + list.size());

        if (!list.isEmpty()) {

            Message message = list.get(0);
            message.setStatus(messageStatus);

            // The write is guarded against a missing session or DAO and against exceptions, and
            // each case is only logged. The starred refresh after it runs whether or not the write
            // succeeded.
            try {
                DaoSession daoSession = Core.INSTANCE.getDaoSession();
                if (daoSession != null) {
                    AbstractDao messageDao = daoSession.getMessageDao();
                    if (messageDao != null) {
                        messageDao.update(message);
                    } else {
                        Logger.debug("vns_seen", "messageDao is null for messageID=" + messageId);
                    }
                } else {
                    Logger.debug("vns_seen", "daosession is null for messageID=" + messageId);
                }

            } catch (Exception ex) {
                Logger.debug("vns_seen", "update exception for messageID=" + messageId);
            }
            DatabaseHub.favoritesDatabaseManager.updateStarredMessage(message);
        }
    }

    /**
     * Physically deletes every row whose ChatUser equals recipient exactly, one DAO delete per
     * row, and leaves other spellings of the same chat alone. hideChatMessages, by contrast, only
     * sets IsDeleted.
     */
    public void deleteChatMessages(String recipient) {
        if (Core.INSTANCE.isDBDeleted())
            return;

        if (recipient == null)
            return;

        List<Message> list = Core.INSTANCE.getDaoSession().queryBuilder(Message.class)
                .where(MessageDao.Properties.ChatUser.eq(recipient))
                .list();

        if (list != null && !list.isEmpty()) {
            for (Message message : list) {
                Core.INSTANCE.getDaoSession().getMessageDao().delete(message);
            }
        }
    }

    /**
     * Hides one message by setting IsDeleted, refreshes its link and file records with that flag
     * set, then saves it. Only the first row for the Mid changes, and nothing happens when there
     * is none.
     */
    public void hideMessage(String messageID) {
        List<Message> list = Core.INSTANCE.getDaoSession().queryBuilder(Message.class)
                .where(MessageDao.Properties.Mid.eq(messageID))
                .list();

        if (!list.isEmpty()) {
            Message message = list.get(0);
            message.setIsDeleted(true);
            DatabaseHub.linkManager.addLinksFromMessage(message);
            DatabaseHub.filesDatabaseManager.saveFileMessage(message);
            Core.INSTANCE.getDaoSession().getMessageDao().update(message);
        }

    }

    /**
     * Removes the temp-message rows with this Mid in one bulk delete.
     * executeDeleteWithoutDetachingEntities does not detach cached entity objects, so TempMessage
     * instances already loaded in the session can stay in its identity scope. Errors are logged,
     * not rethrown.
     */
    public void deleteTempMessage(String messageID) {

        DeleteQuery<TempMessage> query = Core.INSTANCE.getDaoSession().getTempMessageDao().queryBuilder().where(TempMessageDao.Properties.Mid.eq(messageID)).buildDelete();
        if (query != null) {
            try {
                query.executeDeleteWithoutDetachingEntities();
            } catch (Exception e) {
                DebugLog.logError(e);
            }
        }
    }


    /**
     * Hides every row whose Mid is in the list and empties message_grouping_ids in each body. An
     * empty list returns before any query runs. Rows go straight to the DAO, so the text, file and
     * link records are not refreshed.
     */
    public void hideMessages(List<String> messageIDs) {

        if (Core.INSTANCE.isDBDeleted())
            return;


        if (messageIDs.isEmpty())
            return;

        List<Message> list = Core.INSTANCE.getDaoSession().queryBuilder(Message.class)
                .where(MessageDao.Properties.Mid.in(messageIDs))
                .list();

        for (Message message : list) {

            if (!list.isEmpty()) {
                message.setIsDeleted(true);
                // When the body does not parse, only IsDeleted changes.
                JSONObject msgBody = message.getBodyObject();
                JsonUtils.putString(msgBody, "message_grouping_ids", "");
                if (msgBody != null)
                    message.setMsgBody(msgBody.toString());
                Core.INSTANCE.getDaoSession().getMessageDao().update(message);

            }
        }

    }


    /**
     * Hides all messages of a chat except its chat_security_message and bot_welcome_message rows.
     * For values without "mix", five spellings are matched: the raw value, the stripped phone, and
     * the phone at the XMPP domain, kcaStreamHost and hrcStreamHost. Only rows with IsDeleted
     * exactly false are picked, so rows already hidden are not written again.
     */
    public void hideChatMessages(String recipient) {

        if (Core.INSTANCE.isDBDeleted())
            return;

        if (recipient == null)
            return;


        List<Message> list = null;

        if (recipient.contains("mix"))
            list = Core.INSTANCE.getDaoSession().queryBuilder(Message.class)
                    .where(MessageDao.Properties.ChatUser.eq(recipient))
                    .where(MessageDao.Properties.MsgType.notEq("chat_security_message"))
                    .where(MessageDao.Properties.MsgType.notEq("bot_welcome_message"))
                    .where(MessageDao.Properties.IsDeleted.eq(false))
                    .list();
        else {
            String chatPartnerPhone = MessageHelper.stripDomain(recipient);
            // A value that stripDomain cannot reduce leaves the chat untouched.
            if (chatPartnerPhone == null)
                return;

            String chatPartnerPrimaryJid = chatPartnerPhone.concat("@" + ApiUrls.kcaStreamHost);
            String chatPartnerSecondaryJid = chatPartnerPhone.concat("@" + ApiUrls.hrcStreamHost);
            String chatPartnerXmppJid = chatPartnerPhone.concat("@" + Core.INSTANCE.getXmppDomainName());

            list = Core.INSTANCE.getDaoSession().queryBuilder(Message.class)
                    .whereOr(MessageDao.Properties.ChatUser.eq(recipient),
                            MessageDao.Properties.ChatUser.eq(chatPartnerXmppJid),
                            MessageDao.Properties.ChatUser.eq(chatPartnerPhone),
                            MessageDao.Properties.ChatUser.eq(chatPartnerPrimaryJid),
                            MessageDao.Properties.ChatUser.eq(chatPartnerSecondaryJid))
                    .where(MessageDao.Properties.MsgType.notEq("chat_security_message"))
                    .where(MessageDao.Properties.MsgType.notEq("bot_welcome_message"))
                    .where(MessageDao.Properties.IsDeleted.eq(false))
                    .list();
        }

        if (list == null || list.isEmpty())
            return;
        for (Message message : list) {
            message.setIsDeleted(true);
            Core.INSTANCE.getDaoSession().getMessageDao().update(message);
        }
    }

    /**
     * Deletes the chat_security_message rows of a chat, matched under the same three spellings as
     * getSecurityMessage. Each row is removed with the entity's own delete(), and a failure on one
     * row is logged without stopping the rest.
     */
    public void deleteSecurityMessages(String chatCombined) {

        if (Core.INSTANCE.getDaoSession() != null && Core.INSTANCE.getDaoSession().getMessageDao() != null && chatCombined != null) {
            String chatPartnerPhone = null;
            String chatPartnerXmppJid = null;

            if (chatCombined.contains("mix")) {
                chatPartnerPhone = chatCombined;
                chatPartnerXmppJid = chatCombined;
            } else {
                chatPartnerPhone = MessageHelper.stripDomain(chatCombined);
                if (chatPartnerPhone == null)
                    return;
                chatPartnerXmppJid = chatPartnerPhone.concat("@" + Core.INSTANCE.getXmppDomainName());
            }
            QueryBuilder<Message> queryBuilder = Core.INSTANCE.getDaoSession().getMessageDao().queryBuilder();
            queryBuilder.whereOr(MessageDao.Properties.ChatUser.eq(chatCombined),
                    MessageDao.Properties.ChatUser.eq(chatPartnerXmppJid),
                    MessageDao.Properties.ChatUser.eq(chatPartnerPhone));
            queryBuilder.where(MessageDao.Properties.MsgType.eq("chat_security_message"));
            List<Message> secMessageList = queryBuilder.list();
            if (secMessageList != null && secMessageList.size() > 0) {
                for (Message msg : secMessageList) {
                    try {
                        msg.delete();
                    } catch (Exception ex) {
                        DebugLog.logError(ex);
                    }
                }
            }
        }
    }

    /**
     * Lists the media and file messages of a chat that have a non-empty LocalPath, newest first,
     * leaving out hidden and mark-deleted rows. Returns null for a null chat or when the database
     * is flagged deleted.
     */
    public List<Message> getDownloadableMessages(String chatCombined) {

        if (Core.INSTANCE.isDBDeleted())
            return null;

        String[] msgTypes = new String[]{"video", "audio", "image", "file"};

        if (chatCombined == null)
            return null;

        QueryBuilder<Message> queryBuilder = Core.INSTANCE.getDaoSession().queryBuilder(Message.class);

        // a partner that is a group or cannot be stripped to a phone is matched as given
        String chatPartnerPhone = chatCombined.contains("mix") ? null : MessageHelper.stripDomain(chatCombined);

        if (chatPartnerPhone == null) {
            // Several conditions passed to one where() are ANDed, the same as chaining separate
            // where() calls.
            queryBuilder.where(MessageDao.Properties.ChatUser.eq(chatCombined),
                    MessageDao.Properties.IsDeleted.notEq(true), MessageDao.Properties.IsMarkDeleted.notEq(true),
                    MessageDao.Properties.MsgType.in((Object[]) msgTypes))
                    .where(MessageDao.Properties.LocalPath.isNotNull())
                    .where(MessageDao.Properties.LocalPath.notEq(""));

        } else {
            String chatPartnerPrimaryJid = chatPartnerPhone.concat("@" + ApiUrls.kcaStreamHost);
            String chatPartnerSecondaryJid = chatPartnerPhone.concat("@" + ApiUrls.hrcStreamHost);
            String chatPartnerXmppJid = chatPartnerPhone.concat("@" + Core.INSTANCE.getXmppDomainName());

            queryBuilder.whereOr(MessageDao.Properties.ChatUser.eq(chatCombined),
                    MessageDao.Properties.ChatUser.eq(chatPartnerPhone),
                    MessageDao.Properties.ChatUser.eq(chatPartnerXmppJid),
                    MessageDao.Properties.ChatUser.eq(chatPartnerPrimaryJid),
                    MessageDao.Properties.ChatUser.eq(chatPartnerSecondaryJid)
            )
                    .where(MessageDao.Properties.IsDeleted.notEq(true),
                            MessageDao.Properties.IsMarkDeleted.notEq(true),
                            MessageDao.Properties.MsgType.in((Object[]) msgTypes))
                    .where(MessageDao.Properties.LocalPath.isNotNull())
                    .where(MessageDao.Properties.LocalPath.notEq(""));
        }
        return queryBuilder.orderDesc(MessageDao.Properties.MsgTime).list();
    }

    /**
     * Returns the ChatUser of the row with this Mid. unique() expects at most one matching row:
     * greenDAO throws when there are more and returns null when there are none.
     */
    public String getChatUserOf(String mid) {
        if (Core.INSTANCE.getDaoSession() == null) {
            return null;
        }

        Message message = Core.INSTANCE.getDaoSession().queryBuilder(Message.class)
                .where(MessageDao.Properties.Mid.eq(mid))
                .unique();

        if (message != null) {
            return message.getChatUser();
        }
        return null;
    }

    /**
     * Loads up to getChatMessageLimit() visible messages of a chat whose MsgTime is at or before
     * refMsgTime, picking the newest first for the limit. MsgTime is compared with the date's
     * milliseconds times 1000. Example: a Date of 1,700,000 ms becomes the bound 1,700,000,000. A
     * null refMsgTime gives the bound 0, so only rows with MsgTime of at most 0 qualify.
     */
    public List<Message> getMessagesBefore(String chatCombined, Date refMsgTime) {

        if (Core.INSTANCE.isDBDeleted())
            return null;

        int limit = ApiUrls.getChatMessageLimit();

        if (chatCombined == null)
            return null;

        long msgTimeVal = 0;
        if (refMsgTime != null) {
            msgTimeVal = refMsgTime.getTime() * 1000;
        }

        // a partner that is a group or cannot be stripped to a phone is matched as given
        String chatPartnerPhone = chatCombined.contains("mix") ? null : MessageHelper.stripDomain(chatCombined);

        if (chatPartnerPhone == null) {
            return Core.INSTANCE.getDaoSession().getMessageDao().queryBuilder()
                    .where(MessageDao.Properties.IsDeleted.notEq(true))
                    .where(MessageDao.Properties.ChatUser.eq(chatCombined))
                    .where(MessageDao.Properties.MsgTime.le(msgTimeVal))
                    .orderDesc(MessageDao.Properties.MsgTime)
                    .limit(limit)
                    .orderAsc(MessageDao.Properties.MsgTime)
                    .list();

        } else {
            String chatPartnerPrimaryJid = chatPartnerPhone.concat("@" + ApiUrls.kcaStreamHost);
            String chatPartnerSecondaryJid = chatPartnerPhone.concat("@" + ApiUrls.hrcStreamHost);
            String chatPartnerXmppJid = chatPartnerPhone.concat("@" + Core.INSTANCE.getXmppDomainName());

            return Core.INSTANCE.getDaoSession().getMessageDao().queryBuilder()
                    .where(MessageDao.Properties.IsDeleted.notEq(true))
                    .whereOr(MessageDao.Properties.ChatUser.eq(chatCombined),
                            MessageDao.Properties.ChatUser.eq(chatPartnerXmppJid),
                            MessageDao.Properties.ChatUser.eq(chatPartnerPhone),
                            MessageDao.Properties.ChatUser.eq(chatPartnerPrimaryJid),
                            MessageDao.Properties.ChatUser.eq(chatPartnerSecondaryJid))
                    .where(MessageDao.Properties.MsgTime.le(msgTimeVal))
                    .orderDesc(MessageDao.Properties.MsgTime)
                    .limit(limit)
                    .orderAsc(MessageDao.Properties.MsgTime)
                    .list();

        }
    }


    /**
     * Lists the visible messages of a chat whose MsgTime lies between frDate and toDate, both
     * bounds included and both converted as in getMessagesBefore. toDate is the upper bound and
     * frDate the lower, and neither may be null because getTime is called on both. Example: frDate
     * 1,000 ms and toDate 2,000 ms select MsgTime from 1,000,000 to 2,000,000. No limit applies.
     */
    public List<Message> getMessagesBetween(String chatCombined, Date toDate, Date frDate) {

        if (Core.INSTANCE.isDBDeleted())
            return null;

        if (chatCombined == null)
            return null;

        long toDateVal = toDate.getTime() * 1000;
        long frDateVal = frDate.getTime() * 1000;

        // a partner that is a group or cannot be stripped to a phone is matched as given
        String chatPartnerPhone = chatCombined.contains("mix") ? null : MessageHelper.stripDomain(chatCombined);

        if (chatPartnerPhone == null) {
            return Core.INSTANCE.getDaoSession().getMessageDao().queryBuilder()
                    .where(MessageDao.Properties.IsDeleted.notEq(true))
                    .where(MessageDao.Properties.ChatUser.eq(chatCombined))
                    .where(MessageDao.Properties.MsgTime.le(toDateVal))
                    .where(MessageDao.Properties.MsgTime.ge(frDateVal))
                    .orderDesc(MessageDao.Properties.MsgTime)
                    .orderAsc(MessageDao.Properties.MsgTime)
                    .list();

        } else {
            String chatPartnerPrimaryJid = chatPartnerPhone.concat("@" + ApiUrls.kcaStreamHost);
            String chatPartnerSecondaryJid = chatPartnerPhone.concat("@" + ApiUrls.hrcStreamHost);
            String chatPartnerXmppJid = chatPartnerPhone.concat("@" + Core.INSTANCE.getXmppDomainName());

            return Core.INSTANCE.getDaoSession().getMessageDao().queryBuilder()
                    .where(MessageDao.Properties.IsDeleted.notEq(true))
                    .whereOr(MessageDao.Properties.ChatUser.eq(chatCombined),
                            MessageDao.Properties.ChatUser.eq(chatPartnerXmppJid),
                            MessageDao.Properties.ChatUser.eq(chatPartnerPhone),
                            MessageDao.Properties.ChatUser.eq(chatPartnerPrimaryJid),
                            MessageDao.Properties.ChatUser.eq(chatPartnerSecondaryJid))
                    .where(MessageDao.Properties.MsgTime.le(toDateVal))
                    .where(MessageDao.Properties.MsgTime.ge(frDateVal))
                    .orderDesc(MessageDao.Properties.MsgTime)
                    .orderAsc(MessageDao.Properties.MsgTime)
                    .list();

        }
    }


    /**
     * Counts the rows of a chat whose IsDeleted is exactly false, mark-deleted rows included.
     * Returns 0 when there is no session, the database is flagged deleted or the chat is null. The
     * phone branch matches the raw value, the stripped phone and both host-qualified JIDs, but not
     * the XMPP-domain form.
     */
    public long countMessages(String chatCombined) {

        if (Core.INSTANCE.getDaoSession() == null || Core.INSTANCE.isDBDeleted())
            return 0;
        if (chatCombined == null)
            return 0;

        // a partner that is a group or cannot be stripped to a phone is matched as given
        String chatPartnerPhone = chatCombined.contains("mix") ? null : MessageHelper.stripDomain(chatCombined);

        if (chatPartnerPhone == null) {
            return Core.INSTANCE.getDaoSession().getMessageDao().queryBuilder()
                    .where(MessageDao.Properties.IsDeleted.eq(false))
                    .where(MessageDao.Properties.ChatUser.eq(chatCombined))
                    .count();

        } else {
            String chatPartnerPrimaryJid = chatPartnerPhone.concat("@" + ApiUrls.kcaStreamHost);
            String chatPartnerSecondaryJid = chatPartnerPhone.concat("@" + ApiUrls.hrcStreamHost);
            return Core.INSTANCE.getDaoSession().getMessageDao().queryBuilder()
                    .where(MessageDao.Properties.IsDeleted.eq(false))
                    .whereOr(MessageDao.Properties.ChatUser.eq(chatCombined),
                            MessageDao.Properties.ChatUser.eq(chatPartnerPhone),
                            MessageDao.Properties.ChatUser.eq(chatPartnerPrimaryJid),
                            MessageDao.Properties.ChatUser.eq(chatPartnerSecondaryJid))
                    .count();
        }
    }

    /**
     * Read-only companion of getAndMarkUnseenMessages: incoming, visible, non-"S" messages of a
     * chat, without those whose GroupChatSender is the current user's JID. The phone branch also
     * drops notification and deprecated_chat rows, and matches only the raw value and the two
     * host-qualified JIDs. Any exception, for example from a missing session, yields an empty
     * list.
     */
    public List<Message> getUnseenMessages(String chatCombined) {
        if (chatCombined == null)
            return new ArrayList<>();

        String chatPartnerPhone, chatPartnerPrimaryJid, chatPartnerSecondaryJid;
        try {
            // a partner that is a group or cannot be stripped to a phone is matched as given
            chatPartnerPhone = chatCombined.contains("mix") ? null : MessageHelper.stripDomain(chatCombined);

            if (chatPartnerPhone == null) {
                // The isNull alternative keeps rows with no group sender, which notEq alone would
                // exclude because comparisons with NULL are never true.
                return Core.INSTANCE.getDaoSession().getMessageDao().queryBuilder()
                        .where(MessageDao.Properties.ChatUser.eq(chatCombined))
                        .where(MessageDao.Properties.IsSender.notEq(true))
                        .whereOr(MessageDao.Properties.GroupChatSender.isNull(), MessageDao.Properties.GroupChatSender.notEq(AppPreferences.instance.getJid()))
                        .where(MessageDao.Properties.IsDeleted.notEq(true))
                        .where(MessageDao.Properties.Status.notEq("S"))
                        .list();

            } else {

                chatPartnerPrimaryJid = chatPartnerPhone.concat("@" + ApiUrls.kcaStreamHost);
                chatPartnerSecondaryJid = chatPartnerPhone.concat("@" + ApiUrls.hrcStreamHost);

                return Core.INSTANCE.getDaoSession().getMessageDao().queryBuilder()
                        .whereOr(MessageDao.Properties.ChatUser.eq(chatCombined),
                                MessageDao.Properties.ChatUser.eq(chatPartnerPrimaryJid),
                                MessageDao.Properties.ChatUser.eq(chatPartnerSecondaryJid))
                        .where(MessageDao.Properties.IsSender.notEq(true))
                        .whereOr(MessageDao.Properties.GroupChatSender.isNull(), MessageDao.Properties.GroupChatSender.notEq(AppPreferences.instance.getJid()))
                        .where(MessageDao.Properties.IsDeleted.notEq(true))
                        .where(MessageDao.Properties.MsgType.notEq("notification"))
                        .where(MessageDao.Properties.MsgType.notEq("deprecated_chat"))
                        .where(MessageDao.Properties.Status.notEq("S"))
                        .list();
            }
        } catch (Exception e) {
            DebugLog.logError(e);
            return new ArrayList<>();
        }
    }

    /**
     * First visible row with this LocalPath, in no set order. Returns null when there is none or
     * the database is flagged deleted.
     */
    public Message getMessageByLocalPath(String localPath) {
        if (Core.INSTANCE.isDBDeleted())
            return null;

        List<Message> messageList = Core.INSTANCE.getDaoSession().queryBuilder(Message.class)
                .where(MessageDao.Properties.LocalPath.eq(localPath))
                .where(MessageDao.Properties.IsDeleted.notEq(true))
                .list();

        if (messageList != null && !messageList.isEmpty()) {
            return messageList.get(0);
        }
        return null;
    }


    /**
     * Finds a chat's group_creation row under the raw value, the stripped phone, and that phone at
     * the XMPP domain. The first returned row is used, and null comes back when nothing matches or
     * the session or chat is missing.
     */
    public Message getGroupCreationMessage(String chatCombined) {

        if (Core.INSTANCE.getDaoSession() != null && Core.INSTANCE.getDaoSession().getMessageDao() != null
                && chatCombined != null) {
            String chatPartnerPhone = null;
            String chatPartnerXmppJid = null;

            if (chatCombined.contains("mix")) {
                chatPartnerPhone = chatCombined;
                chatPartnerXmppJid = chatCombined;
            } else {
                chatPartnerPhone = MessageHelper.stripDomain(chatCombined);
                chatPartnerXmppJid = chatPartnerPhone.concat("@" + Core.INSTANCE.getXmppDomainName());
            }
            QueryBuilder<Message> queryBuilder = Core.INSTANCE.getDaoSession().getMessageDao().queryBuilder();
            queryBuilder.whereOr(MessageDao.Properties.ChatUser.eq(chatCombined),
                    MessageDao.Properties.ChatUser.eq(chatPartnerXmppJid),
                    MessageDao.Properties.ChatUser.eq(chatPartnerPhone));
            queryBuilder.where(MessageDao.Properties.MsgType.eq("group_creation"));
            List<Message> secMessageList = queryBuilder.list();
            if (secMessageList != null && secMessageList.size() > 0)
                return secMessageList.get(0);
        }
        return null;
    }

    /**
     * Returns the last of the chat's visible rows as the query returns them. The query sets no
     * order, so "last" means last in the database's natural order. Needs an open database
     * (isDBOpened) as well as a session, and returns null otherwise.
     */
    public Message getLastMessage(String chatCombined) {
        Message lastMessage = null;
        List<Message> messageList = null;

        if (chatCombined == null)
            return null;
        if (Core.INSTANCE.getDaoSession() == null || !Core.INSTANCE.isDBOpened())
            return null;

        if (chatCombined.contains("mix")) {
            messageList = Core.INSTANCE.getDaoSession().queryBuilder(Message.class)
                    .where(MessageDao.Properties.ChatUser.eq(chatCombined))
                    .where(MessageDao.Properties.IsDeleted.notEq(true)).list();
        } else {
            String chatPartnerPhone = MessageHelper.stripDomain(chatCombined);
            if (chatPartnerPhone == null)
                return null;

            String chatPartnerPrimaryJid = chatPartnerPhone.concat("@" + ApiUrls.kcaStreamHost);
            String chatPartnerSecondaryJid = chatPartnerPhone.concat("@" + ApiUrls.hrcStreamHost);
            String chatPartnerXmppJid = chatPartnerPhone.concat("@" + Core.INSTANCE.getXmppDomainName());

            messageList = Core.INSTANCE.getDaoSession().queryBuilder(Message.class)
                    .whereOr(MessageDao.Properties.ChatUser.eq(chatCombined),
                            MessageDao.Properties.ChatUser.eq(chatPartnerXmppJid),
                            MessageDao.Properties.ChatUser.eq(chatPartnerPhone),
                            MessageDao.Properties.ChatUser.eq(chatPartnerPrimaryJid),
                            MessageDao.Properties.ChatUser.eq(chatPartnerSecondaryJid))
                    .where(MessageDao.Properties.IsDeleted.notEq(true))
                    .list();
        }

        if (messageList != null && !messageList.isEmpty()) {
            lastMessage = messageList.get(messageList.size() - 1);
            return lastMessage;
        }

        return null;
    }

    /**
     * Fetches the rows for a list of Mids in one IN query, in no set order. An empty list gives an
     * empty list before the session is checked, and a missing session gives null. mids must not be
     * null.
     */
    public List<Message> getMessagesByIds(List<String> mids) {
        if (mids.isEmpty())
            return new ArrayList<>();

        if (Core.INSTANCE.getDaoSession() == null)
            return null;

        return Core.INSTANCE.getDaoSession().getMessageDao().queryBuilder().where(MessageDao.Properties.Mid.in(mids)).list();
    }

    /**
     * Opens a cursor over a chat's image, video and audio rows that have a local path and are
     * neither hidden nor mark-deleted, newest first. The caller owns the returned Cursor and must
     * close it. The phone branch matches the raw value and both host-qualified JIDs, not the
     * stripped phone or the XMPP-domain form.
     */
    public Cursor getMediaCursor(String chatPartner) {
        if (Core.INSTANCE.isDBDeleted())
            return null;

        if (chatPartner == null)
            return null;

        String[] msgTypes = new String[]{"video", "audio", "image"};

        // a partner that is a group or cannot be stripped to a phone is matched as given
        String chatPartnerPhone = chatPartner.contains("mix") ? null : MessageHelper.stripDomain(chatPartner);

        if (chatPartnerPhone == null) {
            return Core.INSTANCE.getDaoSession().queryBuilder(Message.class)
                    .where(MessageDao.Properties.ChatUser.eq(chatPartner),
                            MessageDao.Properties.MsgType.in((Object[]) msgTypes),
                            MessageDao.Properties.LocalPath.isNotNull(),
                            MessageDao.Properties.LocalPath.notEq(""))
                    .where(MessageDao.Properties.IsDeleted.notEq(true))
                    .where(MessageDao.Properties.IsMarkDeleted.notEq(true))
                    .orderDesc(MessageDao.Properties.MsgTime).buildCursor().query();
        } else {
            String chatPartnerPrimaryJid = chatPartnerPhone.concat("@" + ApiUrls.kcaStreamHost);
            String chatPartnerSecondaryJid = chatPartnerPhone.concat("@" + ApiUrls.hrcStreamHost);
            return Core.INSTANCE.getDaoSession().queryBuilder(Message.class)
                    .whereOr(MessageDao.Properties.ChatUser.eq(chatPartner),
                            MessageDao.Properties.ChatUser.eq(chatPartnerPrimaryJid),
                            MessageDao.Properties.ChatUser.eq(chatPartnerSecondaryJid))
                    .where(MessageDao.Properties.MsgType.in((Object[]) msgTypes),
                            MessageDao.Properties.LocalPath.isNotNull(),
                            MessageDao.Properties.LocalPath.notEq(""))
                    .where(MessageDao.Properties.IsDeleted.notEq(true))
                    .where(MessageDao.Properties.IsMarkDeleted.notEq(true))
                    .orderDesc(MessageDao.Properties.MsgTime)
                    .buildCursor().query();
        }
    }

    /**
     * List form of the media query in getMediaCursor. Its phone branch, however, matches five
     * spellings, the bare phone and the XMPP-domain form included. Returns null for a null chat or
     * a database flagged deleted.
     */
    public List<Message> getLocalMediaMessages(String chatPartner) {

        if (Core.INSTANCE.isDBDeleted())
            return null;

        String[] msgTypes = new String[]{"video", "audio", "image"};

        if (chatPartner == null)
            return null;

        QueryBuilder<Message> queryBuilder = Core.INSTANCE.getDaoSession().queryBuilder(Message.class);

        // a partner that is a group or cannot be stripped to a phone is matched as given
        String chatPartnerPhone = chatPartner.contains("mix") ? null : MessageHelper.stripDomain(chatPartner);

        if (chatPartnerPhone == null) {
            queryBuilder.where(MessageDao.Properties.ChatUser.eq(chatPartner),
                    MessageDao.Properties.IsDeleted.notEq(true),
                    MessageDao.Properties.IsMarkDeleted.notEq(true),
                    MessageDao.Properties.MsgType.in((Object[]) msgTypes))
                    .where(MessageDao.Properties.LocalPath.isNotNull())
                    .where(MessageDao.Properties.LocalPath.notEq(""));
        } else {
            String chatPartnerPrimaryJid = chatPartnerPhone.concat("@" + ApiUrls.kcaStreamHost);
            String chatPartnerSecondaryJid = chatPartnerPhone.concat("@" + ApiUrls.hrcStreamHost);
            String chatPartnerXmppJid = chatPartnerPhone.concat("@" + Core.INSTANCE.getXmppDomainName());

            queryBuilder.whereOr(MessageDao.Properties.ChatUser.eq(chatPartner),
                    MessageDao.Properties.ChatUser.eq(chatPartnerXmppJid),
                    MessageDao.Properties.ChatUser.eq(chatPartnerPhone),
                    MessageDao.Properties.ChatUser.eq(chatPartnerPrimaryJid),
                    MessageDao.Properties.ChatUser.eq(chatPartnerSecondaryJid)
            )
                    .where(MessageDao.Properties.IsDeleted.notEq(true),
                            MessageDao.Properties.IsMarkDeleted.notEq(true),
                            MessageDao.Properties.MsgType.in((Object[]) msgTypes))
                    .where(MessageDao.Properties.LocalPath.isNotNull())
                    .where(MessageDao.Properties.LocalPath.notEq(""));
        }
        return queryBuilder.orderDesc(MessageDao.Properties.MsgTime).list();
    }

    /**
     * Returns the first row with this Mid that is not hidden. Mark-deleted rows are still
     * returned, so the two mark-deleted methods can find and re-save them. The opened and ready
     * flags are only logged, and any query error is logged and gives null.
     */
    public Message getActiveMessageById(String msgId) {
        if (Core.INSTANCE.isDBDeleted() || msgId == null)
            return null;

        boolean isOpened = Core.INSTANCE.isDBOpened();
        boolean isdbReady = Core.INSTANCE.isDBReady();
        Logger.debug("app_vns", "isOpened=" + isOpened);
        Logger.debug("app_vns", "isDBReady=" + isdbReady);

        try {
            List<Message> messages = Core.INSTANCE.getDaoSession().queryBuilder(Message.class)
                    .where(MessageDao.Properties.Mid.eq(msgId))
                    .where(MessageDao.Properties.IsDeleted.notEq(true))
                    .list();

            if (messages != null && !messages.isEmpty()) {
                return messages.get(0);
            }
        } catch (Exception e) {
            DebugLog.logError(e);
        }
        return null;
    }

    /**
     * Parses a JSON string into a MessageDetail using the Gson from MessageFactory.createGson.
     * Gson returns null for null input and throws JsonSyntaxException on malformed JSON.
     */
    public MessageDetail parseMessageDetail(String messageStr) {
        final Gson gson = MessageFactory.createGson();
        return gson.fromJson(messageStr, MessageDetail.class);
    }

    /**
     * First row with this Mid, hidden or not. Returns null when there is none or the database is
     * flagged deleted.
     */
    public Message findMessageById(String id) {

        if (Core.INSTANCE.isDBDeleted())
            return null;

        List<Message> list = Core.INSTANCE.getDaoSession().queryBuilder(Message.class)
                .where(MessageDao.Properties.Mid.eq(id))
                .list();

        if (list != null && !list.isEmpty()) {
            return list.get(0);
        } else {
            return null;
        }

    }

    /**
     * Status letter of the row with this Mid. Like getChatUserOf it uses unique(), which throws
     * when more than one row shares the Mid.
     */
    public String getMessageStatus(String mid) {
        if (Core.INSTANCE.getDaoSession() == null)
            return null;

        Message message = Core.INSTANCE.getDaoSession().getMessageDao().queryBuilder()
                .where(MessageDao.Properties.Mid.eq(mid))
                .unique();

        if (message != null)
            return message.getStatus();

        return null;
    }

    /**
     * Same result as getChatUserOf, but it takes the first element of list(), so several rows with
     * one Mid do not throw. It is guarded by the deleted flag rather than by the session check.
     */
    public String getChatUserOfMessage(String messageId) {
        if (Core.INSTANCE.isDBDeleted())
            return null;

        List<Message> list = Core.INSTANCE.getDaoSession().queryBuilder(Message.class)
                .where(MessageDao.Properties.Mid.eq(messageId))
                .list();

        if (list != null && !list.isEmpty()) {
            Message message = list.get(0);
            return message.getChatUser();
        }
        return null;
    }

    /**
     * Rows of one chat with one MsgType whose IsDeleted is exactly false. The phone branch matches
     * five spellings.
     */
    public List<Message> getMessagesOfType(String chatCombined, String msgType) {

        if (Core.INSTANCE.isDBDeleted())
            return null;

        if (chatCombined == null)
            return null;

        List<Message> messageList = null;

        // a partner that is a group or cannot be stripped to a phone is matched as given
        String chatPartnerPhone = chatCombined.contains("mix") ? null : MessageHelper.stripDomain(chatCombined);

        if (chatPartnerPhone == null) {
            messageList = Core.INSTANCE.getDaoSession().getMessageDao().queryBuilder()
                    .where(MessageDao.Properties.IsDeleted.eq(false))
                    .where(MessageDao.Properties.ChatUser.eq(chatCombined))
                    .where(MessageDao.Properties.MsgType.eq(msgType))
                    .list();
        } else {
            String chatPartnerPrimaryJid = chatPartnerPhone.concat("@" + ApiUrls.kcaStreamHost);
            String chatPartnerSecondaryJid = chatPartnerPhone.concat("@" + ApiUrls.hrcStreamHost);
            String chatPartnerXmppJid = chatPartnerPhone.concat("@" + Core.INSTANCE.getXmppDomainName());
            messageList = Core.INSTANCE.getDaoSession().getMessageDao().queryBuilder()
                    .where(MessageDao.Properties.IsDeleted.eq(false))
                    .whereOr(MessageDao.Properties.ChatUser.eq(chatCombined),
                            MessageDao.Properties.ChatUser.eq(chatPartnerXmppJid),
                            MessageDao.Properties.ChatUser.eq(chatPartnerPhone),
                            MessageDao.Properties.ChatUser.eq(chatPartnerPrimaryJid),
                            MessageDao.Properties.ChatUser.eq(chatPartnerSecondaryJid))
                    .where(MessageDao.Properties.MsgType.eq(msgType))
                    .list();
        }
        return messageList;
    }

    /**
     * Loads a chat's messages for display. When getChatMessageLimit() is 0, every visible row is
     * returned in no set order. Otherwise the newest rows up to the limit are fetched newest
     * first, and Lists.reverse hands them back oldest first. Example: limit 50 with 80 rows
     * returns the latest 50, the oldest of those first.
     */
    public List<Message> getRecentMessages(String chatCombined) {

        if (Core.INSTANCE.isDBDeleted() || Core.INSTANCE.getDaoSession() == null)
            return null;

        int limit = ApiUrls.getChatMessageLimit();
        QueryBuilder<Message> queryBuilder = Core.INSTANCE.getDaoSession().getMessageDao().queryBuilder();

        if (chatCombined == null)
            return null;

        // a partner that is a group or cannot be stripped to a phone is matched as given
        String chatPartnerPhone = chatCombined.contains("mix") ? null : MessageHelper.stripDomain(chatCombined);

        if (chatPartnerPhone == null) {
            // A limit of 0 is treated as no limit.
            if (limit == 0) {
                return queryBuilder.where(MessageDao.Properties.IsDeleted.notEq(true))
                        .where(MessageDao.Properties.ChatUser.eq(chatCombined))
                        .list();

            } else {
                // This branch admits rows whose IsDeleted is NULL as well as false, and it also
                // compares ChatUser with MessageHelper.stripDomain of the value.
                return Lists.reverse(queryBuilder.whereOr(MessageDao.Properties.IsDeleted.isNull(),
                                MessageDao.Properties.IsDeleted.eq(false))
                        .whereOr(MessageDao.Properties.ChatUser.eq(chatCombined)
                                , MessageDao.Properties.ChatUser.eq(MessageHelper.stripDomain(chatCombined))
                        )
                        .orderDesc(MessageDao.Properties.MsgTime)
                        .limit(limit)
                        .list());
            }

        } else {
            String chatPartnerPrimaryJid = chatPartnerPhone.concat("@" + ApiUrls.kcaStreamHost);
            String chatPartnerSecondaryJid = chatPartnerPhone.concat("@" + ApiUrls.hrcStreamHost);
            String chatPartnerXmppJid = chatPartnerPhone.concat("@" + Core.INSTANCE.getXmppDomainName());
            if (limit == 0) {
                return queryBuilder
                        .where(MessageDao.Properties.IsDeleted.notEq(true))
                        .whereOr(
                                MessageDao.Properties.ChatUser.eq(chatCombined),
                                MessageDao.Properties.ChatUser.eq(chatPartnerPhone),
                                MessageDao.Properties.ChatUser.eq(chatPartnerXmppJid),

                                MessageDao.Properties.ChatUser.eq(chatPartnerPrimaryJid),
                                MessageDao.Properties.ChatUser.eq(chatPartnerSecondaryJid))
                        .list();

            } else {

                // Lists.reverse returns a reversed view of the fetched list, so the caller sees
                // oldest first without a copy being made.
                return Lists.reverse(queryBuilder
                        .where(MessageDao.Properties.IsDeleted.notEq(true))
                        .whereOr(
                                MessageDao.Properties.ChatUser.eq(chatCombined),
                                MessageDao.Properties.ChatUser.eq(chatPartnerXmppJid),
                                MessageDao.Properties.ChatUser.eq(chatPartnerPhone),
                                MessageDao.Properties.ChatUser.eq(chatPartnerPrimaryJid),
                                MessageDao.Properties.ChatUser.eq(chatPartnerSecondaryJid),
                                MessageDao.Properties.ChatUser.eq(chatPartnerPhone))
                        .orderDesc(MessageDao.Properties.MsgTime)
                        .limit(limit)
                        .list());

            }
        }
    }
}
