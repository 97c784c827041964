/*
 * Builds AChat objects for the chat list from stored recent-conversation records and from single
 * messages, and keeps a chat's mute flag in step across two stores. buildChatsFromRecents can
 * first gather the usernames of one-to-one recents and fetch prepared chats in one repository
 * call. Recents it cannot resolve that way fall back to a roster plus vcard attached to the recent
 * and mapped by ChatMapper. loadRecentChats runs that build on AsyncRunner's executor and returns
 * the result on the main thread. awaitMessageStatus waits for one status broadcast instead of
 * polling.
 */
package app.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.util.Pair;

import androidx.core.content.ContextCompat;

import com.ixnenex.core.ContextHost;
import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.dao.RosterDao;
import com.ixnenex.model.Message;
import com.ixnenex.model.Recent;
import com.ixnenex.model.Roster;
import com.ixnenex.model.Vcard;
import com.ixnenex.utils.AsyncRunner;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.JidUtils;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.MainThread;
import com.ixnenex.utils.MessageFactory;
import com.ixnenex.utils.BlockManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import app.callback.NameCallback;
import app.callback.CompletionCallback;
import app.json.JsonUtils;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import app.contacts3.DatabaseHub;

import app.chat.mapping.ChatMapper;

import app.service.message.ResultCodes;

import app.error.DebugLog;

public class ChatLoader {

    /**
     * Receives the result of loadRecentChats on the main thread; the list is null when there were
     * no recents at all.
     */
    public interface ChatsCallback {
        void onChatsLoaded(List<AChat> chats);
    }

    /**
     * Prefers the recent's own jid; only when that is null or empty does it parse the stored last
     * message with Gson and use its chat user. It returns the original null or empty value when
     * neither source yields one.
     */
    private static String getRecentJid(Recent recent) {
        String jid = recent.getJid();
        if (StringUtils.isNullOrEmpty(jid)) {
            if (!StringUtils.isNullOrEmpty(recent.getLastMessage())) {
                Message msg = MessageFactory.createGson().fromJson(recent.getLastMessage(), Message.class);
                if (msg != null) {
                    jid = msg.getChatUser();
                }
            }

        }
        return jid;
    }

    /**
     * Returns null for a null or empty input, otherwise a list in input order that can be empty.
     * Each person appears at most once: the first recent whose key is unused wins and later
     * recents that resolve to the same key are dropped.
     */
    public static List<AChat> buildChatsFromRecents(List<Recent> recents) {
        if (recents == null || recents.size() == 0)
            return null;

        Date getChatsStartDate = new Date();
        List<AChat> chatList = new ArrayList<>();
        // Maps each dedup key (a phone-number form of the user, or else the stripped chat id) to
        // the chat id already added under it.
        JSONObject uIDs = new JSONObject();
        String recentJIds = "", recentJID;
        // When this stored flag is false the batch lookup is skipped entirely and every recent
        // takes the roster path.
        boolean isMigrationDone = BlockManager.instance.getJsonBoolean("M_C");

        Logger.debug("migration", "getAChatsFrom:Getting chats while migration value is: " + isMigrationDone);

        HashMap<String, AChat> aChatsMap = null;
        if (isMigrationDone) {
            int length = recents.size();
            JSONObject uniqueIDs = new JSONObject();
            for (int i = 0; i < length; i++) {
                Recent recent = recents.get(i);
                if (recent == null) {
                    Logger.debug("chat_mig", "getAChatFromRecent:recent is null, will continue!");
                    continue;
                }
                // Only one-to-one recents go into the batch query; every other chat type always
                // takes the roster path in the second loop.
                if (!"chat".equals(recent.getChatType())) {
                    continue;
                }
                recentJID = getRecentJid(recent);
                recentJID = JidUtils.stripDomain(recentJID);
                Logger.debug("chat_mig", "getAChatsFrom:recent JID=" + recentJID);
                // uniqueIDs keeps repeated usernames out of the list, and sqlEscapeString quotes
                // each entry. For example, usernames a, o'b and a give the string 'a','o''b'.
                if (!recentJID.isEmpty() && !uniqueIDs.has(recentJID)) {
                    JsonUtils.put(uniqueIDs, recentJID, recentJID);
                    if (recentJIds.isEmpty())
                        recentJIds = DatabaseUtils.sqlEscapeString(recentJID);
                    else
                        recentJIds = recentJIds.concat("," + DatabaseUtils.sqlEscapeString(recentJID));
                }
            }

            // Receives a comma-separated list of quoted usernames, which is empty when no recent
            // qualified. The second loop looks the result up by the stripped jid.
            aChatsMap = DatabaseHub.goChatContactRepository.getChatMap(recentJIds);
            if (recentJIds != null && recentJIds.isEmpty() && aChatsMap == null) {
                Logger.debug("chat_mig", "getAChatsFrom:map is null!!");
            }
        }
        for (Recent recent : recents) {
            String recentJid = getRecentJid(recent);
            String cleanRecentJid = JidUtils.stripDomain(recentJid);
            String element = recent.getChatType();
            Logger.debug("chat_mig", "recent jid=" + recentJid);

            AChat aNewChat = null;
            Roster roster = null;
            // A prepared chat is used only for a one-to-one recent when the flag is set and the
            // map holds its stripped jid; in every other case a roster is resolved instead.
            if ("chat".equals(element) && isMigrationDone && aChatsMap != null && aChatsMap.containsKey(cleanRecentJid)) {
                aNewChat = aChatsMap.get(cleanRecentJid);
                Logger.debug("chat_mig", "getAChatsFrom:Chat prepared using GoChatContact for username=" + cleanRecentJid + " and chat is=" + (aNewChat == null));
            } else {
                // An existing roster gets its vcard reloaded. A missing one is built on the fly:
                // phone contacts get their stored vcard, and other users get an empty vcard
                // carrying only the jid.
                roster = DatabaseHub.contactRepository.findRoster(recentJid);
                if (roster == null && recentJid != null) {
                    roster = new Roster();
                    if (ContactManager.INSTANCE.isPhoneContact(recentJid)) {
                        Vcard vcard = DatabaseHub.vcardRepository.findVcardByJid(recentJid);
                        roster.setJid(recentJid);
                        roster.setVcard(vcard);
                        roster.setRosterType("chat");
                    } else {
                        Vcard vcard = new Vcard();
                        vcard.setJid(recentJid);
                        roster.setVcard(vcard);
                        roster.setRosterType("chat");
                    }
                } else if (roster != null) {
                    roster.setVcard(DatabaseHub.vcardRepository.findVcardByJid(roster.getJid()));
                } else {
                    Logger.debug("chat_mig", "getAChatsFrom:roster is null!!");
                }
            }

            // roster is set only on the fallback path, so a chat taken from the batch map is never
            // overwritten by ChatMapper here.
            if (roster != null) {
                recent.setRoster(roster);
                aNewChat = ChatMapper.chatFromRecent(recent);
            }

            if (aNewChat == null || aNewChat.getId() == null) {
                Logger.debug("chat_mig", "getAChatsFrom:chat is null or chatID is null!");
            }

            if (aNewChat != null && aNewChat.getId() != null) {
                String chatID = aNewChat.getId();

                // Both batch and mapped chats get the recent's last message (parsed again from
                // JSON), unread count, archive state (stored as 1 for archived), creation date and
                // creator.
                com.ixnenex.model.Message message = MessageFactory.createGson().fromJson(recent.getLastMessage(), com.ixnenex.model.Message.class);
                aNewChat.setLastDbMessage(message);
                aNewChat.setUnreadCount(recent.getUnReadCount());
                aNewChat.setIsArchived(recent.getArchived() == 1);
                aNewChat.setChatCreationDate(recent.getCreationDate());
                aNewChat.setCreator(recent.getCreator());

                // The dedup key is the stripped chat id, replaced by Core's phone-number form when
                // one exists. If chats u1 and p1 both resolve to phone 123, u1 stores key 123 and
                // p1 is skipped by the continue below.
                String uID = JidUtils.stripDomain(chatID);
                String phoneNumber = Core.INSTANCE.getUsernameWithPhoneNumber(uID);
                if (phoneNumber != null && uIDs.has(phoneNumber)) {
                    Logger.debug("chat_mig", "getAChatsFrom:uID continue!");
                    continue;
                } else {
                    if (phoneNumber != null && !phoneNumber.isEmpty()) {
                        uID = phoneNumber;
                    }

                    // A failed JSON put is only logged; the chat is still added, so its key is not
                    // recorded for later duplicates.
                    if (uID != null && !uIDs.has(uID)) {
                        try {
                            uIDs.put(uID, chatID);
                        } catch (JSONException e) {
                            DebugLog.logError(e);
                            Logger.debug("chat_mig", "getAChatsFrom:Exception!");

                        }
                        chatList.add(aNewChat);
                    }
                }
            }
        }
        Logger.toDate(getChatsStartDate, "getAChatsFrom");
        return chatList;
    }

    /**
     * Returns null when the message, its chat user, or the recent found under the chat jid built
     * from that user is missing. Otherwise it attaches a roster to the recent and maps it to an
     * AChat.
     */
    public static AChat buildChatFromMessage(com.ixnenex.model.Message publicMessage, boolean shouldSaveToView) {
        if (publicMessage == null) {
            Logger.debug("Jorin", "getChatFromMessage, message is null!");
            return null;
        }
        String username = publicMessage.getChatUser();
        if (username == null) {
            Logger.debug("Jorin", "getChatFromMessage, chatUser is null!");
            return null;
        }

        String publicJid = JidUtils.toChatJid(publicMessage.getChatUser());
        Recent publicRecent = DatabaseHub.recentChatManager.findRecentByJid(publicJid);
        if (publicRecent == null) {
            Logger.logError("Jorin", "getChatFromMessage, recent is null!");
            return null;
        }

        // A username containing "mix" makes the roster a group chat, and this takes precedence
        // over the recent's broadcast chat type.
        boolean roomIsBroadcast = "broadcast".equals(publicRecent.getChatType());
        boolean roomIsMix = username.contains("mix");

        String recentJid = publicRecent.getJid();
        Logger.logError("Jorin", "recentJid=" + recentJid);
        Roster publicRoster = DatabaseHub.contactRepository.findRoster(publicRecent.getJid());
        // With no stored roster, a new one is built using the recent's jid, or the message's chat
        // user when that is null or empty. Phone contacts keep type chat and get their stored
        // vcard; other users get a type from the room kind and no vcard.
        if (publicRoster == null) {
            String properJID = publicRecent.getJid();
            if (properJID == null || properJID.isEmpty()) {
                properJID = username;
            }

            publicRoster = new Roster();
            publicRoster.setJid(properJID);
            publicRoster.setRosterType("chat");
            if (ContactManager.INSTANCE.isPhoneContact(properJID)) {
                Vcard vcard = DatabaseHub.vcardRepository.findVcardByJid(properJID);
                publicRoster.setJid(properJID);
                publicRoster.setVcard(vcard);
            } else {
                if (roomIsMix)
                    publicRoster.setRosterType("groupchat");
                else if (roomIsBroadcast)
                    publicRoster.setRosterType("broadcast");
                else
                    publicRoster.setRosterType("chat");
            }
        } else {
            // A stored roster has its type overwritten by the room kind on every call. Its jid is
            // filled from the recent if missing, and then its vcard is reloaded for that jid.
            if (roomIsMix)
                publicRoster.setRosterType("groupchat");
            else if (roomIsBroadcast)
                publicRoster.setRosterType("broadcast");
            else
                publicRoster.setRosterType("chat");

            if (publicRoster.getJid() == null) {
                publicRoster.setJid(recentJid);
            }
            publicRoster.setVcard(DatabaseHub.vcardRepository.findVcardByJid(publicRoster.getJid()));
        }

        // ChatMapper reads the roster from the recent, so the roster must be attached before
        // mapping.
        publicRecent.setRoster(publicRoster);

        Logger.debug("Jorin", "-->Before ChatConverter.getAChatFromRecent");
        return ChatMapper.chatFromRecent(publicRecent);
    }

    /**
     * Writes the flag to the IS_MUTE column (as "1" or "0", keyed by the stripped username) and
     * then to the matching Roster entity. The column write happens even if no roster is found, and
     * that case reports ResultCodes.negOne. A null callback is allowed.
     */
    public static void setMute(String jid, boolean isMute, CompletionCallback callback) {
        if (jid != null && !jid.isEmpty()) {
            String chatId = JidUtils.stripDomain(jid);
            String value = isMute ? "1" : "0";
            DatabaseHub.goChatContactRepository.updateByUsername(new String[]{"IS_MUTE"}, new String[]{value}, chatId);

            // toChatPair yields two jid forms; the whereOr matches a roster stored under either
            // one, and unique() expects at most one match.
            Pair<String, String> chatPair = JidUtils.toChatPair(jid);

            Roster roster = Core.INSTANCE.getDaoSession()
                    .getRosterDao()
                    .queryBuilder()
                    .whereOr(RosterDao.Properties.Jid.eq(chatPair.first), RosterDao.Properties.Jid.eq(chatPair.second))
                    .unique();

            if (roster != null) {
                roster.setIsMute(isMute);
                Core.INSTANCE.getDaoSession().getRosterDao().update(roster);
                if (callback != null)
                    callback.onSuccess();
            } else {
                if (callback != null)
                    callback.onError(ResultCodes.negOne);
            }
        } else {
            if (callback != null)
                callback.onError(ResultCodes.negOne);
        }
    }

    /**
     * Loads all recents and builds the chats off the calling thread. The callback then runs on the
     * main thread with the list, which may be null; with a null callback the work still runs but
     * the result is dropped.
     */
    public static void loadRecentChats(ChatsCallback callback) {
        AsyncRunner.executor.execute(new Runnable() {
            @Override
            public void run() {
                Date start = new Date();
                List<Recent> recents = DatabaseHub.recentChatManager.getAllRecents();
                Logger.toDate(start, "getRecentChats");
                List<AChat> chats = buildChatsFromRecents(recents);
                if (callback != null) {
                    MainThread.INSTANCE.run(() -> deliverChats(callback, chats));
                }
            }

            private static void deliverChats(ChatsCallback cb, List<AChat> result) {
                cb.onChatsLoaded(result);
            }
        });
    }

    /**
     * Same as buildChatFromMessage with the flag false.
     */
    public static AChat getChatFromMessage(com.ixnenex.model.Message publicMessage) {
        return buildChatFromMessage(publicMessage, false);
    }

    /**
     * Registers a non-exported receiver for the status action on the app context and unregisters
     * it on the first matching broadcast, so the callback fires at most once. The message_id extra
     * goes to onNameReceived, and its absence reports negOne. Every receiver still pending gets
     * the same broadcast, and a receiver stays registered until one arrives.
     */
    public static void awaitMessageStatus(String chatJid, String requestId, NameCallback callback) {
        ContextCompat.registerReceiver(ContextHost.INSTANCE.getContext(), new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null && action.equals("com.ixnenex.msgstatus")) {
                    ContextHost.INSTANCE.getContext().unregisterReceiver(this);
                    if (intent.hasExtra("message_id")) {
                        callback.onNameReceived(intent.getStringExtra("message_id"));
                    } else {
                        callback.onError(ResultCodes.negOne);
                    }
                }
            }
        }, new IntentFilter("com.ixnenex.msgstatus"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }
}
