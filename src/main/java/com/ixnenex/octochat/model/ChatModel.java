/*
 * Wraps one chat of any kind (person, group, broadcast, channel, bot or list header) and answers
 * what a chat list or chat screen needs to know about it: its kind, title, picture, participants,
 * admins, creator, last displayable message, last-seen status and typing state. Most getters test
 * the runtime class of mChat and cast it, returning an empty string, null, false or UNKNOWN when
 * the chat is absent or of another kind. The local override fields for title, description,
 * picture, online and typing take precedence over the values held by the wrapped chat. Names and
 * numbers are resolved by falling through several sources in turn: the chat's own contact,
 * phone-book contacts, cached contact JSON, the directory and ThemeHelper strings. The last-seen
 * text is built on AsyncRunner through getAsyncLastSeen and handed back on the main thread.
 */
package com.ixnenex.octochat.model;

import app.image.RequestHandle;
import app.json.DateUtils2;
import app.json.JsonUtils;
import app.account2.AccountManager;
import app.config.ThemeHelper;
import app.contacts.ContactDisplay;
import app.error.DebugLog;
import app.util.CommonUtils;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.AItem;
import com.ixnenex.core.sample.model.AMessage;
import com.ixnenex.core.sample.model.ANotificationMessage;
import com.ixnenex.core.sample.model.BotChat;
import com.ixnenex.core.sample.model.BroadcastChat;
import com.ixnenex.core.sample.model.ChannelChat;
import com.ixnenex.core.sample.model.Chat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.sample.model.ContactChangeNumberMessage;
import com.ixnenex.core.sample.model.GroupChat;
import com.ixnenex.core.sample.model.HeaderChat;
import com.ixnenex.model.Bot;
import com.ixnenex.model.Channel;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.chatkit.utils.DateFormatter;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.AsyncRunner;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.JidUtils;
import com.ixnenex.utils.MainThread;
import com.ixnenex.utils.StringHelper;

import app.contacts3.DatabaseHub;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

public class ChatModel implements Serializable
{
    public static String TAG = ChatModel.class.getSimpleName();

    /**
     * Kind of chat reported by getChatType. BROADCAST_LIST and ARCHIVED_LIST come only from header
     * rows, and UNKNOWN covers a null chat or an unrecognised class.
     */
    public enum ChatType
    {
        BOT,
        PERSON,
        GROUP,
        BROADCAST,
        CHANNEL,
        BROADCAST_LIST,
        ARCHIVED_LIST,
        UNKNOWN
    }

    /**
     * Display category of a stored message. getMessageType maps each database msgType string to
     * one of these values, and returns UNKNOWN for a null or unmatched type.
     */
    public enum MessageType
    {
        TEXT,
        STICKER,
        PICTURE,
        AUDIO,
        FILE,
        CONTACT,
        LOCATION,
        VIDEO,
        POLL,
        EVENT,
        ACTION_LINK,
        GROUP_HEADER,
        GROUP_CONTACT_ADDED,
        GROUP_CONTACT_REMOVED,
        GROUP_ICON_CHANGED,
        GROUP_TITLE_CHANGED,
        GROUP_CHANGE_NUMBER,
        UNKNOWN,
        GROUP_DESCRIPTION_CHANGED,
        GROUP_ADMIN_PRIVILEGE,
        NOTIFICATION_MESSAGE,
        CHAT_SECURITY_MESSAGE,
        CHAT_PAYMENT_MESSAGE,
        PAYMENT_BLOCK_SENDER_MESSAGE,
        CHAN_WELCOME_MSG,
        UNREAD_MESSAGES_MSG,
        NEW_CONTACT_JOINED,
        BOT_WELCOME_MSG
    }

    /**
     * The user's role in a channel, decoded by getChannelUserType from the role strings "0" to
     * "3". UNKNOWN means the chat is not a channel, has no channel data, or has a role that
     * matches none.
     */
    public enum ChannelUserType
    {
        NORMAL,
        BANNED,
        ADMIN,
        OWNER,
        UNKNOWN
    }

    /***** Chat Object *****/
    public AChat mChat;
    /**
     * Locally set online flag, written by setIsOnline. isOnline reads it only after both the
     * contact and the backend contact manager report offline.
     */
    protected boolean mIsOnline;
    /**
     * Title override. getTitle returns it whenever it is non-empty, ahead of the wrapped chat's
     * title, and clear() resets it to null.
     */
    public String mChatTitle;
    /**
     * Description override for groups. getGroupDescription prefers it when it is non-empty.
     */
    public String mChatDescription;
    /**
     * Typing flag set by setIsTyping. While it is set, isTyping returns true whatever typing user
     * the wrapped chat names.
     */
    public boolean mIsTyping;
    /**
     * Picture override. getChatPicture returns it when it is non-empty.
     */
    public String mChatPicture;
    /***** Data Object *****/
    public JSONObject mData;
    public JSONObject mProfileData;

    /**
     * Builds the status line shown under the chat title. The checks run in order: an empty string
     * when ChatManager knows the contact, then the typing text, then online, then an empty string
     * when isLastSeenAuthorized is false, else a relative last-online date. It is private and
     * called only from getAsyncLastSeen, because it runs repository lookups.
     */
    private String getLastSeen()
    {
        Contact contact = getContact();
        // A contact that ChatManager reports as known short-circuits every later case, including
        // typing and online, to an empty string.
        if(contact != null && ChatManager.getInstance().isContactKnown(contact.getId()))
        {
            return "";
        }
        if (isTyping())
        {
            // The full typing id is kept for the display-name lookup, while the domain-free form
            // is the key for the JSON lookup and the participant match.
            String typingUser = mChat.getTypingUser();
            String typingJid = JidUtils.stripDomain(typingUser);
            String typingName = null;
            // For groups with the M_C preference on, the name comes from the stored contact JSON.
            // It is the displayName with contacts permission and the formatted phone number
            // without it; an empty displayName leaves typingName null.
            if(isGroup() && AppPreferences.instance.getJsonBoolean("M_C"))
            {
                JSONObject json = DatabaseHub.goChatContactRepository.getContactJson(typingJid);
                if(json != null && json.has(typingJid))
                {
                    JSONObject object = json.optJSONObject(typingJid);
                    if(object != null)
                    {
                        if(!object.optString("displayName").isEmpty())
                        {
                            if(PermissionsManager.getInstance().hasContactsPermission())
                                typingName = object.optString("displayName");
                            else
                                typingName = CommonUtils.formatPhoneNumber(object.optString("phoneNumber"));
                        }
                    }
                }

            }

            // Fallback used when the JSON path did not run or produced nothing.
            if(typingName == null)
                typingName = ChatContactManager.getInstance().getDisplayNameById(typingUser);

            // Last resort for groups: scan the participants for the typing user's domain-free id
            // and take that participant's name, or their formatted mobile number when the name is
            // empty.
            if (this.mChat instanceof GroupChat && StringUtils.isNullOrEmpty(typingName))
                for(Contact contact1: getParticipants())
                {
                    if (contact1 != null && typingJid.equals(JidUtils.stripDomain(contact1.getId())))
                    {
                        typingName = contact1.getName();
                        if(StringHelper.isNullOrEmptyString(typingName))
                            typingName = CommonUtils.formatPhoneNumber(contact1.getMobileNumber());
                        break;
                    }
                }

            // Only group chats name the person typing. For example, a typingName of "Ana" replaces
            // $user in user_is_typing with "Ana". A one-to-one chat, or a group with no resolvable
            // name, gets the plain typing string.
            if(this.mChat instanceof GroupChat && !StringUtils.isNullOrEmpty(typingName))
            {
                return ThemeHelper.getString("user_is_typing").replace("$user", typingName);
            }
            return ThemeHelper.getString("typing");
        }
        else if(isOnline())
        {
            return ThemeHelper.getString("online");
        }
        else if(!isLastSeenAuthorized())
        {
            return "";
        }
        else
        {
            // Only a personal chat yields a contact, so every other kind ends with an empty string
            // here.
            if(contact != null)
            {
                Date lastOnlineDate = contact.getLastOnline();
                // Every branch below assigns a new value, so this initial online_at string never
                // reaches the caller.
                String result = ThemeHelper.getString("online_at");

                if(lastOnlineDate != null)
                {
                    // Yesterday and today show a label plus the clock time. Older dates show
                    // last_seen_at plus a slash date, and a date that cannot be formatted gives an
                    // empty string instead of a bare label.
                    if(DateFormatter.isYesterday(lastOnlineDate))
                    {
                        result = ThemeHelper.getString("yesterday_at").concat(" ").concat(DateUtils2.formatClockTime(lastOnlineDate));
                    }
                    else if(DateFormatter.isToday(lastOnlineDate))
                    {
                        result = ThemeHelper.getString("today_at").concat(" ").concat(DateUtils2.formatClockTime(lastOnlineDate));
                    }
                    else
                    {
                        result = ThemeHelper.getString("last_seen_at");

                        String last = DateUtils2.formatSlashDate(lastOnlineDate);

                        if(last != null)
                        {
                            result = result.concat(" ").concat(last);
                        }
                        else
                        {
                            result = "";
                        }
                    }
                    return result;
                }
                else
                {
                    return "";
                }
            }
            else
            {
                return "";
            }
        }
    }

    /**
     * Compares the two ids after stripping their domains, so a full JID matches its bare user
     * part. For example, "123@host" against "123" gives true. Null or empty input, or a chat with
     * no id, gives false.
     */
    public boolean areEquals(String id)
    {
        if(mChat == null || mChat.getId() == null || id == null || id.isEmpty())
        {
            return false;
        }

        id = JidUtils.stripDomain(id);

        String chatId = JidUtils.stripDomain(mChat.getId());

        return id != null && id.equals(chatId);
    }

    /**
     * Drops only the three override fields, so later getters fall back to the wrapped chat's own
     * title, description and picture. The typing and online flags are left unchanged.
     */
    public void clear()
    {
        mChatDescription = null;
        mChatTitle = null;
        mChatPicture = null;
    }

    /**
     * Clones the chat passed in, not mChat. A null argument, or a CloneNotSupportedException
     * (which is also logged), gives null.
     */
    public AChat copyChat(AChat chat)
    {
        if (chat == null) return null;
        try
        {
            return (AChat) chat.clone();
        }
        catch (CloneNotSupportedException e)
        {
            DebugLog.logError(e);
        }
        return null;
    }

    /**
     * Only broadcast chats carry a single administrator; every other kind returns null.
     */
    public Contact getAdmin()
    {
        Contact admin = null;
        if (isBroadcast())
            admin = ((BroadcastChat) mChat).getAdministrator();

        return admin;
    }

    /**
     * Picture URL for group and broadcast chats only. Every other kind, including UNKNOWN for a
     * null chat, gets an empty string.
     */
    public String getBGPictureUrl()
    {
        ChatModel.ChatType chatType = getChatType();
        if (chatType != null)
        {
            switch (chatType)
            {
                case GROUP:
                    return ((GroupChat) mChat).getPictureUrl();

                case BROADCAST:
                    return ((BroadcastChat) mChat).getPictureUrl();
            }
        }
        return "";
    }

    public Bot getBot()
    {
        if (this.mChat instanceof BotChat)
            return ((BotChat) this.mChat).getBot();
        return null;
    }

    /**
     * Consumable count of the bot. It is 0 when the chat is not a bot chat or carries no bot.
     */
    public int getBotConsumable()
    {
        if (this.mChat instanceof BotChat)
        {
            Bot bot = ((BotChat) this.mChat).getBot();
            if (bot != null) return bot.getConsumable();
        }
        return 0;
    }

    /**
     * Header line for a broadcast. The creator is always rendered as the current user ("you"), and
     * $part is replaced with the formatted participant count; for example, with 3 participants
     * $part becomes CommonUtils.formatInt(3). Non-broadcast chats get an empty string.
     */
    public String getBroadcastCreatedBy()
    {
        if (!isBroadcast())
            return "";

        int nbParticipants = getBroadcastParticipants().size();

        String you = ThemeHelper.getString("you");
        return ThemeHelper.getString("broadcast_created_by")
            .replace("$user", you)
            .replace("$part", CommonUtils.formatInt(nbParticipants));
    }

    /**
     * First tries the creation timestamp stored by recentChatManager, parsed with the pattern
     * yyyy-MM-dd HH:mm:ss. Returns null for non-broadcast chats, or when neither this source nor
     * the fallback below gives a date.
     */
    public Date getBroadcastCreationDate()
    {
        Date creationDate = null;
        if (isBroadcast())
        {
            String chatId = getId();

            String creationDateStr = DatabaseHub.recentChatManager.getChatCreationDate(chatId);

            if (creationDateStr != null)
            {
                creationDate = DateUtils2.parseWithPattern(creationDateStr, "yyyy-MM-dd HH:mm:ss");
                if (creationDate != null) return creationDate;
            }

            // Falls back to the chat's own Date, unless its year is 0 or 1970; those years are
            // treated as unset.
            if (DateUtils2.getYear(this.mChat.getCreationDate()) != 0 &&
                DateUtils2.getYear(this.mChat.getCreationDate()) != 1970)
                creationDate = this.mChat.getCreationDate();
        }
        return creationDate;
    }

    /**
     * Never returns null: a missing title and a non-broadcast chat both give an empty string.
     */
    public String getBroadcastName()
    {
        if (!isBroadcast())
            return "";

        String name = ((BroadcastChat) mChat).getTitle();
        if (name == null)
        {
            name = "";
        }
        return name;
    }

    /**
     * Returns the broadcast's own participant list, or null for any other kind. getParticipants,
     * and through it removeParticipant, use this same list.
     */
    public List<Contact> getBroadcastParticipants()
    {
        if (isBroadcast())
            return ((BroadcastChat) mChat).getParticipants();
        return null;
    }

    public Channel getChannel()
    {
        if (this.mChat instanceof ChannelChat)
            return ((ChannelChat) this.mChat).getChannel();
        return null;
    }

    /**
     * Maps the channel role string: "0" gives NORMAL, "1" BANNED, "2" ADMIN and "3" OWNER. For
     * example, role "2" returns ADMIN, while role "4" or a non-channel chat returns UNKNOWN.
     */
    public ChannelUserType getChannelUserType()
    {
        if (this.mChat instanceof ChannelChat)
        {
            Channel channel = ((ChannelChat) this.mChat).getChannel();
            if (channel != null)
            {
                switch (channel.getUserRole())
                {
                    case "0":
                        return ChannelUserType.NORMAL;

                    case "1":
                        return ChannelUserType.BANNED;

                    case "2":
                        return ChannelUserType.ADMIN;

                    case "3":
                        return ChannelUserType.OWNER;
                }
            }
        }
        return ChannelUserType.UNKNOWN;
    }

    /**
     * A non-empty mChatPicture override wins. Otherwise the wrapped chat's URL is returned, or
     * null when there is no chat.
     */
    public String getChatPicture()
    {
        if (mChatPicture != null && !mChatPicture.isEmpty()) return mChatPicture;

        if (this.mChat != null) return this.mChat.getPictureUrl();

        return null;
    }

    /**
     * Protocol-style type name. The tests run in order, so GroupChat is checked before Chat. A
     * chat that matches none of them, or a null mChat, gives null.
     */
    public String getChatRealType()
    {
        String ret;
        if (this.mChat instanceof GroupChat)
        {
            ret = "groupchat";
        }
        else if (this.mChat instanceof Chat)
        {
            ret = "chat";
        }
        else if (this.mChat instanceof BroadcastChat)
        {
            ret = "broadcast";
        }
        else if (this.mChat instanceof ChannelChat)
        {
            ret = "channel";
        }
        else if (this.mChat instanceof BotChat)
        {
            ret = "bot";
        }
        else
        {
            ret = null;
        }

        return ret;
    }

    /**
     * Branch order decides the result when a chat is an instance of several of the tested classes:
     * ChannelChat is tested first, and GroupChat comes before Chat.
     */
    public ChatType getChatType()
    {
        if (this.mChat == null)
        {
            return ChatType.UNKNOWN;
        }

        ChatType result;
        if (this.mChat instanceof ChannelChat)
        {
            result = ChatType.CHANNEL;
        }
        else if (this.mChat instanceof GroupChat)
        {
            result = ChatType.GROUP;
        }
        else if (this.mChat instanceof Chat)
        {
            result = ChatType.PERSON;
        }
        else if (this.mChat instanceof BroadcastChat)
        {
            result = ChatType.BROADCAST;
        }
        else if (this.mChat instanceof HeaderChat)
        {
            // Header rows are split by their header type, compared ignoring case. For example,
            // "archived" gives ARCHIVED_LIST, and a null or other header type gives UNKNOWN.
            String headerType = ((HeaderChat) this.mChat).getHeaderType();

            if (headerType != null && headerType.equalsIgnoreCase("BROADCAST"))
            {
                result = ChatType.BROADCAST_LIST;
            }
            else if(headerType != null && headerType.equalsIgnoreCase("ARCHIVED"))
            {
                result = ChatType.ARCHIVED_LIST;
            }
            else
            {
                result = ChatType.UNKNOWN;
            }
        }
        else if (this.mChat instanceof BotChat)
        {
            result = ChatType.BOT;
        }
        else
        {
            result = ChatType.UNKNOWN;
        }

        return result;
    }

    /**
     * Resolves the contact of a one-to-one chat; every other kind gives null. The sources are
     * tried in order: ContactManager when the chat holds no contact, then the chat's own contact
     * enriched from the phone book, then a new Contact built from the cached contact JSON.
     */
    public Contact getContact()
    {
        AChat chat = mChat;

        if(chat == null)
        {
            return null;
        }

        Contact contact = null;
        if (getChatType() == ChatType.PERSON)
        {
            Chat personalChat = (Chat) chat;

            // ContactManager is asked only when the chat carries no contact object.
            if(personalChat.getContact() == null)
            {
                contact = ContactManager.INSTANCE.getContactFromId(personalChat.getId());
            }

            if(contact == null)
            {
                // Reached when ContactManager found nothing or was not asked. This is the chat's
                // own contact object, and the lines below change it in place.
                contact = personalChat.getContact();

                if (contact != null)
                {
                    String mobileNumber = contact.getPhoneNumber();

                    // A phone-book match overwrites the contact's name. It fills the picture only
                    // when the contact has none, so an existing picture is kept.
                    Contact phoneContact = ChatContactManager.getInstance().getPhoneContact(mobileNumber);

                    if (phoneContact != null)
                    {
                        contact.setName(phoneContact.getName());

                        if(contact.getPictureUrl() == null || contact.getPictureUrl().isEmpty())
                        {
                            contact.setPictureUrl(phoneContact.getPictureUrl());
                        }
                    }
                }
                else
                {
                    // Neither source had a contact, so one is built from the cached JSON, which
                    // must carry an id. A key missing from the JSON leaves that field unset, and
                    // an empty picture is ignored.
                    JSONObject contactJSON = ChatContactManager.getInstance().getContactJson(personalChat.getId());
                    if(contactJSON != null && contactJSON.has("id"))
                    {
                        contact = new Contact();
                        contact.setId(contactJSON.optString("id"));

                        if(contactJSON.has("phoneNumber"))
                        {
                            contact.setPhoneNumber(contactJSON.optString("phoneNumber"));
                        }

                        if(contactJSON.has("name"))
                        {
                            contact.setName(contactJSON.optString("name"));
                        }

                        if(contactJSON.has("picture") && !contactJSON.optString("picture").isEmpty())
                        {
                            contact.setPictureUrl(contactJSON.optString("picture"));
                        }

                        if(contactJSON.has("isVip"))
                        {
                            contact.setIsVip(contactJSON.optBoolean("isVip"));
                        }
                    }
                }
            }

            // Makes sure every returned contact has an id, using the chat id as the fallback.
            if(contact != null && contact.getId() == null)
                contact.setId(getId());
        }
        return contact;
    }

    public String getContactId()
    {
        String id = null;
        Contact contact = getContact();
        if (contact != null)
        {
            id = contact.getId();
        }
        return id;
    }

    /**
     * Returns an empty string, never null, when there is no contact or the contact has no picture.
     */
    public String getContactImage()
    {
        Contact contact = getContact();
        String image = "";

        if (contact != null && contact.getPictureUrl() != null)
            image = contact.getPictureUrl();

        return image;
    }

    /**
     * Starts from getSenderNumber and strips the phone symbols. Returns the phone-book name for
     * that number if there is one, otherwise the stripped number. An empty sender number gives an
     * empty name.
     */
    public String getContactName()
    {
        String senderMobileNumber = getSenderNumber();

        if(senderMobileNumber == null || senderMobileNumber.isEmpty())
        {
            return "";
        }

        senderMobileNumber = CommonUtils.stripPhoneSymbols(senderMobileNumber);

        Contact phoneContact = ChatContactManager.getInstance().getPhoneContact(senderMobileNumber);

        if(phoneContact != null)
        {
            return phoneContact.getName();
        }

        return senderMobileNumber;
    }

    /**
     * Null when there is no chat; otherwise the chat's stored message list as returned.
     * removeMessage and the last-message scans walk this list from the end.
     */
    public List<com.ixnenex.model.Message> getDBMessages()
    {
        if (mChat == null)
        {
            return null;
        }
        return mChat.getDataBaseMessages();
    }

    /**
     * Same relative format as the last-seen text, but older dates get no label. Yesterday and
     * today give a label plus the clock time, older dates give the bare slash date, and a null or
     * unformattable date gives an empty string.
     */
    public String getDate(Date date)
    {
        String result = "";

        if(date != null)
        {
            if (DateFormatter.isYesterday(date))
            {
                result = ThemeHelper.getString("yesterday_at").concat(" ").concat(DateUtils2.formatClockTime(date));
            }
            else if (DateFormatter.isToday(date))
            {
                result = ThemeHelper.getString("today_at").concat(" ").concat(DateUtils2.formatClockTime(date));
            }
            else
            {
                String last = DateUtils2.formatSlashDate(date);
                if (last != null)
                {
                    result = last;
                }
                else
                {
                    result = "";
                }
            }
        }
        return result;
    }

    /**
     * Name of the first administrator only. The result is never null.
     */
    public String getGroupAdminName()
    {
        String adminName = "";
        if (isGroup())
        {
            List<Contact> admins = ((GroupChat) mChat).getAdministrators();
            if (admins != null && admins.size() > 0)
            {
                Contact contact = admins.get(0);

                String displayName = contact.getName();
                String mobile = contact.getPhoneNumber();

                // A phone number that is missing, empty or the literal string "null" is replaced
                // by the normalized id, and the display name is looked up by that id. If the name
                // is still empty, the contact's phone number is used.
                if(mobile == null || mobile.isEmpty() || mobile.equals("null"))
                {
                    mobile = CommonUtils.normalizeContact(contact.getId());
                    displayName = ChatContactManager.getInstance().getDisplayName(mobile, contact.getId());
                }

                if((displayName == null || displayName.isEmpty()) && contact.getPhoneNumber() != null)
                {
                    displayName = contact.getPhoneNumber();
                }

                if (displayName == null) displayName = "";

                adminName = displayName;
            }
        }
        return adminName;
    }

    public List<Contact> getGroupAdmins()
    {
        if (isGroup()) return ((GroupChat) mChat).getAdministrators();
        return null;
    }

    /**
     * Returns created_by with $user filled in. The creator stored by recentChatManager wins when
     * it resolves to a non-empty name; otherwise the first group admin is used.
     */
    public String getGroupCreatedBy()
    {
        if (!isGroup())
            return "";

        String groupId = getId();

        // First retrieve the creator from database
        String creatorId = DatabaseHub.recentChatManager.getChatCreator(groupId);
        if (creatorId != null)
        {
            creatorId = JidUtils.stripDomain(creatorId);
            String creatorDisplayName;
            // The current username becomes "you". Any other creator is looked up in the directory,
            // and in right-to-left layouts the name gets a left-to-right mark.
            if (creatorId != null && creatorId.equals(AppPreferences.instance.getUsername()))
            {
                creatorDisplayName = ThemeHelper.getString("you");
            }
            else
            {
                creatorDisplayName = ChatContactManager.getInstance().getDisplayNameFromDirectory(creatorId);
                if (App.instance.isRtl()) creatorDisplayName = CommonUtils.addLtrMark(creatorDisplayName);
            }
            if (creatorDisplayName != null && !creatorDisplayName.isEmpty())
            {
                return ThemeHelper.getString("created_by").replace("$user", creatorDisplayName);
            }
        }

        // If there is no creator in database use the first group admin
        List<Contact> admins = getGroupAdmins();
        Contact admin = null;
        if(admins != null && admins.size() > 0) admin = admins.get(0);

        // adminName is used only when the admin supplies neither a phone number nor a normalized
        // id. It already applies the same first-admin fallbacks.
        String adminName = getGroupAdminName();

        String adminContact = "";
        if (admin != null)
        {
            adminContact = admin.getPhoneNumber();
            if(adminContact == null || adminContact.isEmpty())
            {
                adminContact = CommonUtils.normalizeContact(admin.getId());
            }
        }

        String creatorName;
        // The admin's number, or normalized id, is compared with the user's own stripped mobile
        // number to decide on "you"; otherwise the display name is looked up. adminContact stays
        // empty without an admin, so admin is non-null inside this branch.
        if(!adminContact.isEmpty())
        {
            String ownPhone = CommonUtils.stripPhoneSymbols(AppPreferences.instance.getJsonString("mobile_number"));

            if(ownPhone.equals(adminContact))
            {
                creatorName = ThemeHelper.getString("you");

            }
            else
            {
                creatorName = ChatContactManager.getInstance().getDisplayName(adminContact, admin.getId());
            }
        }
        else
        {
            creatorName = adminName;
        }
        return ThemeHelper.getString("created_by").replace("$user", creatorName);
    }

    /**
     * Works like getBroadcastCreationDate: a string in the form yyyy-MM-dd HH:mm:ss is parsed, and
     * if that fails the chat's Date object is used unless its year is 0 or 1970.
     */
    public Date getGroupCreationDate()
    {
        Date creationDate = null;
        if (isGroup())
        {
            GroupChat gc = (GroupChat) mChat;
            String chatId = gc.getId();
            String creationDateStr = gc.getChatCreationDate();

            // The group's own creation date string is tried before the one stored by
            // recentChatManager.
            if(creationDateStr == null || creationDateStr.isEmpty())
            {
                creationDateStr = DatabaseHub.recentChatManager.getChatCreationDate(chatId);
            }

            if (creationDateStr != null)
            {
                creationDate = DateUtils2.parseWithPattern(creationDateStr, "yyyy-MM-dd HH:mm:ss");
                if (creationDate != null) return creationDate;
            }

            if (DateUtils2.getYear(gc.getCreationDate()) != 0 &&
                DateUtils2.getYear(gc.getCreationDate()) != 1970)
                creationDate = gc.getCreationDate();
        }
        return creationDate;
    }

    /**
     * Starts from the chat's creator field and falls back to recentChatManager. The name comes
     * from the local phone book (only with contacts permission), then from the directory. Returns
     * null, not an empty string, when no name resolves; non-group chats get an empty string.
     */
    public String getGroupCreator()
    {
        if(!isGroup())
        {
            return "";
        }

        String senderCreator = mChat.getCreator();

        if(senderCreator == null || senderCreator.isEmpty())
        {
            senderCreator = DatabaseHub.recentChatManager.getChatCreator(getId());
        }

        String senderName = null;
        if(senderCreator != null)
        {
            // This normalized, domain-free form is used for the phone-book and directory lookups,
            // while the current-user test receives the raw creator id.
            String normalizeSender = CommonUtils.normalizeContact(JidUtils.stripDomain(senderCreator));

            if(ChatContactManager.getInstance().isCurrentUserId(senderCreator))
            {
                senderName = ThemeHelper.getString("you");
            }
            else
            {
                if(PermissionsManager.getInstance().hasContactsPermission())
                {
                    senderName = DatabaseHub.goChatContactRepository.getLocalPhoneName(normalizeSender);
                }
                if(StringHelper.isNullOrEmptyString(senderName))
                    senderName = ChatContactManager.getInstance().getDisplayNameFromDirectory(normalizeSender);
                if(App.instance.isRtl())
                    senderName = CommonUtils.addLtrMark(senderName);
            }

            if (senderName != null && !senderName.isEmpty())
            {
                return ThemeHelper.getString("created_by").replace("$user", senderName);
            }
        }

        return null;
    }

    /**
     * Prefers a non-empty mChatDescription override over the group's stored description. Never
     * returns null.
     */
    public String getGroupDescription()
    {
        if (!isGroup())
            return "";

        String desc;
        if (mChatDescription != null && !mChatDescription.isEmpty())
        {
            desc = mChatDescription;
        }
        else
        {
            desc = ((GroupChat) mChat).getDescription();
        }
        if (desc == null) desc = "";

        return desc;
    }

    public String getGroupName()
    {
        if (!isGroup())
            return "";

        String name = ((GroupChat) mChat).getTitle();
        if (name == null) name = "";

        return name;
    }

    public List<Contact> getGroupParticipants()
    {
        if (isGroup())
            return ((GroupChat) mChat).getParticipants();
        return null;
    }

    public String getId()
    {
        if (mChat == null)
            return null;

        return mChat.getId();
    }

    public com.ixnenex.model.Message getLastDbMessage()
    {
        if (mChat == null)
        {
            return null;
        }
        return mChat.getLastDbMessage();
    }

    /**
     * get last database message, excluding the message with the given id
     *
     * @param messageId id of the message to skip
     */
    public com.ixnenex.model.Message getLastDbMessageExcludeMessageId(String messageId)
    {
        if (mChat == null)
        {
            return null;
        }

        com.ixnenex.model.Message result = null;

        List<com.ixnenex.model.Message> messages = mChat.getDataBaseMessages();
        if (messages != null && messages.size() > 0)
        {
            // Walks from the newest message back. It skips the excluded id, number-change
            // messages, and notification or deprecated-chat messages whose sender is unknown or is
            // the current user. The first remaining message found in messageRepository is
            // returned.
            for (int i = messages.size() - 1; i >= 0; i--)
            {
                result = messages.get(i);

                // Clearing result keeps the excluded message from becoming the fallback when it is
                // the oldest entry.
                if (result.getMid().equals(messageId))
                {
                    result = null;
                    continue;
                }

                String msgType = result.getMsgType();

                // A notification passes on to the repository check only if it is a channel message
                // or was sent by someone else. Deprecated-chat entries are judged by their sender
                // in every chat.
                if ((!result.isChannelMessage() && "notification".equalsIgnoreCase(msgType))
                    || "deprecated_chat".equalsIgnoreCase(msgType))
                {
                    AItem sender = MessageBodyHelper.resolveSender(result);

                    if (sender == null || sender.getId() == null ||
                        JidUtils.stripDomain(sender.getId()).equalsIgnoreCase(AppPreferences.instance.getUsername()))
                    {
                        continue;
                    }
                }
                else if ("user_change_number".equals(msgType))
                {
                    continue;
                }

                if (DatabaseHub.messageRepository.hasMessage(result.getMid()))
                {
                    return result;
                }
            }
        }
        // If no candidate is in the repository, the fallback is the last message the loop
        // assigned, even one it skipped. For example, for [A text, B own notification] where A is
        // not stored, A is returned.
        return result;
    }

    /**
     * get last displayable database message from the chat's message list
     */
    public com.ixnenex.model.Message getLastDbMessageFromMessages()
    {
        if (mChat == null)
        {
            return null;
        }

        com.ixnenex.model.Message result = null;

        List<com.ixnenex.model.Message> messages = mChat.getDataBaseMessages();
        if (messages != null && messages.size() > 0)
        {
            // Same walk as getLastDbMessageExcludeMessageId, but with no excluded id, and chat
            // security messages are skipped as well as number-change messages.
            for (int i = messages.size() - 1; i >= 0; i--)
            {
                result = messages.get(i);

                String msgType = result.getMsgType();

                if ((!result.isChannelMessage() && "notification".equalsIgnoreCase(msgType))
                    || "deprecated_chat".equalsIgnoreCase(msgType))
                {
                    AItem sender = MessageBodyHelper.resolveSender(result);

                    if (sender == null || sender.getId() == null ||
                        JidUtils.stripDomain(sender.getId()).equalsIgnoreCase(AppPreferences.instance.getUsername()))
                    {
                        continue;
                    }
                }
                else if ("user_change_number".equals(msgType) || "chat_security_message".equals(msgType))
                {
                    continue;
                }

                if (DatabaseHub.messageRepository.hasMessage(result.getMid()))
                {
                    return result;
                }
            }
        }
        // Same fallback as above: the oldest entry the loop visited, or null when the list is
        // empty.
        return result;
    }

    /**
     * Empty string when there is no chat or no last-message date; otherwise the chat-list format
     * of getLastMessageDate(Date).
     */
    public String getLastMessageDate()
    {
        if (mChat == null)
        {
            return "";
        }
        Date date = mChat.getLastMessageDate();

        if(date == null)
        {
            return "";
        }
        return getLastMessageDate(date);
    }

    /**
     * get last message, excluding the message with the given id
     *
     * @param messageId id of the message to skip
     */
    public AMessage getLastMessageExcludeMessageId(String messageId)
    {
        if (mChat == null)
        {
            return null;
        }

        AMessage result = null;

        List<AMessage> messages = mChat.getMessages();
        if (messages != null && messages.size() > 0)
        {
            // Same scan as getLastDbMessageExcludeMessageId, but over the in-memory AMessage list
            // and classified by class instead of msgType: notification messages are judged by
            // their owner, and number-change messages are skipped.
            for (int i = messages.size() - 1; i >= 0; i--)
            {
                result = messages.get(i);

                if (result.getId().equals(messageId))
                {
                    result = null;
                    continue;
                }

                if (result instanceof ANotificationMessage)
                {
                    AItem sender = result.getOwner();

                    if (sender == null || sender.getId() == null ||
                        JidUtils.stripDomain(sender.getId()).equalsIgnoreCase(AppPreferences.instance.getUsername()))
                    {
                        continue;
                    }
                }
                else if (result instanceof ContactChangeNumberMessage)
                {
                    continue;
                }

                if (DatabaseHub.messageRepository.hasMessage(result.getId()))
                {
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Id of the chat's last stored message, or null when there is no chat or no stored message.
     */
    public String getLastMessageID()
    {
        if (mChat == null)
        {
            return null;
        }
        String result = null;

        com.ixnenex.model.Message message = mChat.getLastDbMessage();
        if (message != null)
        {
            result = message.getMid();
        }

        return result;
    }

    public ChatModel.MessageType getLastMessageType()
    {
        return getMessageType(getLastDbMessage());
    }

    /**
     * Preview text of the last stored message. It is empty unless that message is a text or bot
     * welcome message.
     */
    public String getLastTextMessage()
    {
        return getLastTextMessage(getLastDbMessage());
    }

    /**
     * The match on msgType is case-sensitive, so "Notification" maps to UNKNOWN even though the
     * last-message scans compare that type ignoring case. The pairs text/auto_text and
     * notification/deprecated_chat each map to one type.
     */
    public ChatModel.MessageType getMessageType(com.ixnenex.model.Message dbMessage)
    {
        if (dbMessage == null || dbMessage.getMsgType() == null)
            return MessageType.UNKNOWN;

        switch (dbMessage.getMsgType())
        {
            case "bot_welcome_message":
                return MessageType.BOT_WELCOME_MSG;

            case "sticker":
                return MessageType.STICKER;

            case "action_link_message":
                return MessageType.ACTION_LINK;

            case "payment_message":
                return MessageType.CHAT_PAYMENT_MESSAGE;

            case "channel_welcome_message":
                return MessageType.CHAN_WELCOME_MSG;

            case "user_change_number":
                return MessageType.GROUP_CHANGE_NUMBER;

            case "group_user_added":
                return MessageType.GROUP_CONTACT_ADDED;

            case "group_creation":
                return MessageType.GROUP_HEADER;

            case "group_description_changed":
                return MessageType.GROUP_DESCRIPTION_CHANGED;

            case "group_user_removed":
                return MessageType.GROUP_CONTACT_REMOVED;

            case "payment_block_sender_message":
                return MessageType.PAYMENT_BLOCK_SENDER_MESSAGE;

            case "file":
                return MessageType.FILE;

            case "text":
            case "auto_text":
                return MessageType.TEXT;

            case "deprecated_chat":
            case "notification":
                return MessageType.NOTIFICATION_MESSAGE;

            case "audio":
                return MessageType.AUDIO;

            case "image":
                return MessageType.PICTURE;

            case "video":
                return MessageType.VIDEO;

            case "unread_messages_message":
                return MessageType.UNREAD_MESSAGES_MSG;

            case "chat_security_message":
                return MessageType.CHAT_SECURITY_MESSAGE;

            case "contact":
                return MessageType.CONTACT;

            case "poll_message":
                return MessageType.POLL;

            case "event_message":
                return MessageType.EVENT;

            case "new_contact_joined":
                return MessageType.NEW_CONTACT_JOINED;

            case "location":
                return MessageType.LOCATION;

            case "group_title_changed":
                return MessageType.GROUP_TITLE_CHANGED;

            case "group_admin_privilege":
                return MessageType.GROUP_ADMIN_PRIVILEGE;

            case "change_group_icon":
                return MessageType.GROUP_ICON_CHANGED;

            default:
                return MessageType.UNKNOWN;
        }
    }

    /**
     * Groups are tested before broadcasts. Every other kind, including one-to-one chats, gets
     * null, so callers must check for null.
     */
    public List<Contact> getParticipants()
    {
        if (isGroup())
            return getGroupParticipants();

        if (isBroadcast())
            return getBroadcastParticipants();

        return null;
    }

    /**
     * Comma-separated names for the header line. The current user is shown as "you", and other
     * names fall back from the contact's own name to ContactDisplay to the contact manager. For
     * example, the self entry followed by a contact named Ana gives "you, Ana", in list order.
     */
    public String getParticipantsNames()
    {
        String res = "";
        List<Contact> participants = getParticipants();
        if (participants != null && participants.size() > 0)
        {
            for (int i = 0, nb = participants.size(); i < nb; i++)
            {
                Contact part = participants.get(i);

                if (part == null || part.getId() == null)
                    continue;

                // An entry whose normalized id is empty adds neither a name nor a separator.
                String normalizeContact = CommonUtils.normalizeContact(part.getId());

                if(normalizeContact.isEmpty())
                {
                    continue;
                }

                if (isSelf(part))
                {
                    res = res.concat(ThemeHelper.getString("you"));
                }
                else
                {
                    String displayName = part.getName();

                    if(StringHelper.isNullOrEmptyString(displayName))
                    {
                        displayName = ContactDisplay.getDisplayName(part);

                        if(StringHelper.isNullOrEmptyString(displayName))
                        {
                            displayName = ChatContactManager.getInstance().getDisplayName(normalizeContact, part.getId());
                        }
                    }
                    res = res.concat(displayName);
                }

                if (i < nb - 1)
                    res = res.concat(", ");
            }
        }
        return res;
    }

    public String getPictureUrl()
    {
        String result = "";
        Contact contact = getContact();
        if (contact != null && contact.getPictureUrl() != null)
        {
            result = contact.getPictureUrl();
        }
        return result;
    }

    /**
     * Name shown for the chat. Groups, channels, bots and broadcasts show their title; the rest of
     * the method works out a person's name.
     */
    public String getSenderName()
    {
        if (mChat == null)
            return "";

        // Groups, channels and bots display their title
        if (isGroup() || isChannel() || isBot())
        {
            return getTitle();
        }
        else if(isBroadcast())
        {
            String broadcastName = getTitle();

            return broadcastName;
        }

        String senderName;

        String senderId = getId();

        String senderNumber = mChat.getContactNumber();

        Contact senderContact = getContact();

        AChat chat = mChat;
        // With M_C on and a contact held by the chat, that contact replaces the one from
        // getContact. With contacts permission its display name wins unless it only repeats the
        // chat id; without permission the formatted number is returned.
        if(chat instanceof Chat && ((Chat) chat).getContact() != null && AppPreferences.instance.getJsonBoolean("M_C"))
        {
            senderContact = ((Chat) mChat).getContact();

            String senderMobileNumber = senderContact.getPhoneNumber();

            if(PermissionsManager.getInstance().hasContactsPermission())
            {
                String displayName = ContactDisplay.getDisplayName(senderContact);
                if(displayName != null && !displayName.isEmpty() && !displayName.equals(senderId))
                {
                    return displayName;
                }
            }
            else if(senderMobileNumber != null && !senderMobileNumber.isEmpty())
            {
                return CommonUtils.formatPhoneNumber(senderMobileNumber);
            }
        }

        // A chat number that differs from the chat id is resolved through the display-name lookup.
        // isSameNumber belongs to the backend ChatContactManager; the bare name in this file
        // refers to the same-named class in this package, so the full name is needed.
        if (senderNumber != null &&
            !senderNumber.isEmpty() &&
            !com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().isSameNumber(getId(), senderNumber))
        {
            senderName = ChatContactManager.getInstance().getDisplayName(senderNumber, senderId);
        }
        else
        {
            JSONObject senderJson = ChatContactManager.getInstance().getContactJson(mChat.getId());
            if (senderContact == null && senderJson != null)
            {
                if (senderJson.has("phoneNumber") && !senderJson.optString("phoneNumber").isEmpty())
                {
                    senderNumber = senderJson.optString("phoneNumber");
                    senderName = ChatContactManager.getInstance().getDisplayName(senderNumber, senderJson.optString("id"));
                }
                else if (senderJson.has("name") && !senderJson.optString("name").isEmpty())
                {
                    senderName = senderJson.optString("name");
                }
                else
                {
                    senderName = getSenderNumber();
                }
            }
            else if (senderContact != null)
            {
                senderNumber = senderContact.getPhoneNumber();
                // A literal "null" string counts as no number, and so does a number equal to the
                // contact id. In those cases the normalized id supplies the name, or the stored
                // name does when the id is also missing.
                if (senderNumber != null &&
                    !senderNumber.isEmpty() &&
                    !senderNumber.equals("null") &&
                    !com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().isSameNumber(senderContact.getId(), senderNumber))
                {
                    senderName = ChatContactManager.getInstance().getDisplayName(senderNumber, senderContact.getId());
                }
                else
                {
                    if (senderContact.getId() != null &&
                        !senderContact.getId().equals("null"))
                    {
                        String contactNumber = CommonUtils.normalizeContact(senderContact.getId());
                        senderName = ChatContactManager.getInstance().getDisplayName(contactNumber, senderContact.getId());
                    }
                    else
                    {
                        senderName = senderContact.getName();
                    }
                }
            }
            else
            {
                senderName = getSenderNumber();
            }
        }

        return senderName;
    }

    /**
     * The contact's phone number wins when present. Otherwise, for non-group chats, the chat id
     * without the XMPP domain is passed to Core to recover the phone number for that username. For
     * example, "u1@" plus the domain becomes "u1", which Core's number replaces if one is
     * returned.
     */
    public String getSenderNumber()
    {
        String phoneNumber = "";

        Contact senderContact = getContact();

        if(senderContact != null &&
            senderContact.getPhoneNumber() != null &&
            !senderContact.getPhoneNumber().isEmpty())
        {
            return senderContact.getPhoneNumber();
        }

        if (this.mChat != null && !isGroup())
        {
            // Groups skip this step, so they pass an empty string to Core.
            String senderJid = mChat.getId().replace("@" + ThemeHelper.xmppDomainName, "");

            phoneNumber = senderJid;
        }

        String recoveredPhoneNumber = Core.INSTANCE.getPhoneNumberWithUsername(phoneNumber);

        if(recoveredPhoneNumber != null)
        {
            phoneNumber = recoveredPhoneNumber;
        }

        return phoneNumber;
    }

    /**
     * The override comes first, then the wrapped chat's title, which may itself be null. The
     * result is an empty string only when there is no chat.
     */
    public String getTitle()
    {
        if (mChatTitle != null && !mChatTitle.isEmpty())
        {
            return mChatTitle;
        }

        if(mChat == null)
        {
            return "";
        }

        return mChat.getTitle();
    }

    /**
     * The channel's verified value as stored. It defaults to "0" for other kinds of chat or when
     * the channel data is missing.
     */
    public String getVerified()
    {
        String verified = "0";
        if (mChat instanceof ChannelChat)
        {
            Channel channel = ((ChannelChat) mChat).getChannel();
            if (channel != null)
            {
                verified = channel.getVerified();
            }
        }
        return verified;
    }

    /**
     * Compares ids exactly, without stripping domains, unlike areEquals and isAdmin(Contact). Only
     * groups are searched.
     */
    public boolean hasParticipant(String participantId)
    {
        if (isGroup())
        {
            List<Contact> participants = getParticipants();
            if (participants != null && participants.size() > 0)
            {
                for (int i = 0, nb = participants.size(); i < nb; i++)
                {
                    Contact part = participants.get(i);
                    if (part != null && part.getId() != null && part.getId().equals(participantId))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Whether the current user is a group admin. Each admin is compared with the user's own
     * contact first by domain-free id, then by stripped phone number.
     */
    public boolean isAdmin()
    {
        if (isGroup())
        {
            List<Contact> admins = getGroupAdmins();
            if (admins != null && admins.size() > 0)
            {
                Contact recipient;
                Contact you;
                String recId;
                String youId;
                int nb = admins.size();
                you = ChatContactManager.getInstance().getOwnContact();
                for (int i = 0; i < nb; i++)
                {
                    recipient = admins.get(i);
                    recId = recipient.getId().replace("@" + ThemeHelper.xmppDomainName, "");
                    youId = you.getId().replace("@" + ThemeHelper.xmppDomainName, "");
                    if (recId != null && !youId.isEmpty() && !youId.isEmpty() && recId.equals(youId))
                    {
                        return true;
                    }
                    else
                    {
                        String recipientNumber = recipient.getPhoneNumber();
                        String youNumber = you.getPhoneNumber();
                        // When either side lacks a phone number, both sides fall back to their
                        // domain-free ids, so the comparison stays like for like.
                        if((youNumber == null || youNumber.isEmpty()) && you.getId() != null)
                        {
                            recipientNumber = recipient.getId().replace("@" + ThemeHelper.xmppDomainName, "");
                            youNumber = you.getId().replace("@" + ThemeHelper.xmppDomainName, "");
                        }
                        if((recipientNumber == null || recipientNumber.isEmpty()) && recipient.getId() != null)
                        {
                            recipientNumber = recipient.getId().replace("@" + ThemeHelper.xmppDomainName, "");
                            youNumber = you.getId().replace("@" + ThemeHelper.xmppDomainName, "");
                        }
                        youNumber = CommonUtils.stripPhoneSymbols(youNumber);
                        recipientNumber = CommonUtils.stripPhoneSymbols(recipientNumber);
                        if (youNumber.equals(recipientNumber))
                        {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Delegates to the channel chat; every other kind gives false.
     */
    public boolean isAdminOrOwner()
    {
        if (mChat instanceof ChannelChat)
            return ((ChannelChat) mChat).isAdminOrOwner();

        return false;
    }

    public boolean isBot()
    {
        if (mChat == null)
        {
            return false;
        }

        return mChat instanceof BotChat;
    }

    public boolean isBroadcast()
    {
        if (mChat == null)
        {
            return false;
        }

        return mChat instanceof BroadcastChat;
    }

    /**
     * True only for a channel chat whose channel data exists and reports the user as a channel
     * user.
     */
    public boolean isChannelUser()
    {
        if (mChat instanceof ChannelChat)
        {
            Channel channel = ((ChannelChat) mChat).getChannel();
            if (channel != null)
            {
                return channel.isChannelUser();
            }
        }
        return false;
    }

    public boolean isChatMuted()
    {
        if (mChat != null)
        {
            return mChat.isMute();
        }
        return false;
    }

    public boolean isGroup()
    {
        if (mChat == null)
        {
            return false;
        }

        return mChat instanceof GroupChat;
    }

    public boolean isMediaMessage(com.ixnenex.model.Message dbMessage)
    {
        return isMediaMessage(getMessageType(dbMessage));
    }

    /**
     * Channel types "0" and "1" count as official. Any other or null type, and every non-channel
     * chat, do not.
     */
    public boolean isOfficialChannel()
    {
        if (mChat instanceof ChannelChat)
        {
            String type = ((ChannelChat) mChat).getChannelType();
            if (type != null && (type.equalsIgnoreCase("0") || type.equalsIgnoreCase("1")))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * True if any of three sources says so, checked in order: the resolved contact's own flag, the
     * backend contact manager for the chat id (fully qualified because of the same-named class in
     * this package), and the local mIsOnline.
     */
    public boolean isOnline()
    {
        Contact contact = getContact();

        if(contact != null && contact.isOnline())
        {
            return true;
        }

        String chatId = getId();
        if (chatId != null &&
            !chatId.isEmpty() &&
            com.ixnenex.octochat.backend.managers.ChatContactManager.getInstance().isContactOnline(chatId))
        {
            return true;
        }

        if(mIsOnline)
        {
            return true;
        }

        return false;
    }

    /**
     * Being an admin already counts as participating. Otherwise the participant list is searched
     * for the current user. Non-group chats give false.
     */
    public boolean isParticipant()
    {
        boolean result = false;
        if (isGroup())
        {
            if (isAdmin())
            {
                return true;
            }

            List<Contact> participants = getGroupParticipants();
            if (participants != null && participants.size() > 0)
            {
                for (int i = 0, nb = participants.size(); i < nb; i++)
                {
                    Contact participant = participants.get(i);
                    if (ChatContactManager.getInstance().isCurrentUser(participant))
                    {
                        return true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Only msgType "text" counts, so auto_text messages, which getMessageType treats as TEXT, give
     * false here.
     */
    public boolean isTextMessage()
    {
        com.ixnenex.model.Message lastDbMessage = getLastDbMessage();
        if (lastDbMessage == null)
        {
            return false;
        }

        if ("text".equals(lastDbMessage.getMsgType()))
        {
            return true;
        }
        return false;
    }

    /**
     * Searches from the newest end, removes only the first match and stops. An unknown id, an
     * absent chat or an empty list leaves everything unchanged. The removal acts on the list
     * returned by getDataBaseMessages.
     */
    public void removeMessage(String messageId)
    {
        if (mChat == null)
        {
            return;
        }

        List<com.ixnenex.model.Message> messages = mChat.getDataBaseMessages();
        if (messages != null && messages.size() > 0)
        {
            for (int i = messages.size() - 1; i >= 0; i--)
            {
                com.ixnenex.model.Message msg = messages.get(i);

                if (msg.getMid().equals(messageId))
                {
                    messages.remove(i);
                    return;
                }
            }
        }
    }

    /**
     * Removes the first entry equal to the given contact from the list that getParticipants
     * returns, whether group or broadcast. Other kinds of chat and null input do nothing.
     */
    public void removeParticipant(Contact participant)
    {
        if (participant == null)
        {
            return;
        }

        List<Contact> participants = getParticipants();
        if (participants != null && participants.contains(participant))
        {
            participants.remove(participant);
        }
    }

    /**
     * Ignored for non-group chats, like the other typed setters below.
     */
    public void setAdmin(List<Contact> admin)
    {
        if (!isGroup())
            return;

        ((GroupChat) mChat).setAdministrators(admin);
    }

    public void setBot(Bot bot)
    {
        if (mChat instanceof BotChat)
        {
            ((BotChat) mChat).setBot(bot);
        }
    }

    public void setBroadcastName(String name)
    {
        if (!isBroadcast())
            return;

        ((BroadcastChat) mChat).setTitle(name);
    }

    public void setBroadcastParticipants(List<Contact> participants)
    {
        if (isBroadcast())
            ((BroadcastChat) mChat).setParticipants(participants);
    }

    public void setChannel(Channel channel)
    {
        if (mChat instanceof ChannelChat)
        {
            ((ChannelChat) mChat).setChannel(channel);
        }
    }

    /**
     * Writes the picture to the chat's contact and also to the cached contact JSON under
     * "picture", the key getContact reads when it builds a contact from JSON. Only one-to-one
     * chats are affected.
     */
    public void setChatContactImage(String picture)
    {
        if (mChat != null)
        {
            if (mChat instanceof Chat)
            {
                Contact contact = (((Chat) mChat).getContact());
                if (contact != null)
                {
                    contact.setPictureUrl(picture);
                }

                JSONObject json = ChatContactManager.getInstance().getContactJson(getId());
                if (json != null)
                {
                    JsonUtils.putString(json, "picture", picture);
                }
            }
        }
    }

    public void setChatMuted(boolean value)
    {
        if (mChat != null)
        {
            mChat.setMute(value);
        }
    }

    /**
     * Null names are ignored. Only the contact of a one-to-one chat is renamed; group and
     * broadcast titles go through setTitle.
     */
    public void setChatName(String name)
    {
        if (name == null)
            return;

        if (mChat != null)
        {
            if (mChat instanceof Chat)
            {
                Contact contact = (((Chat) mChat).getContact());
                if (contact != null)
                {
                    contact.setName(name);
                }
            }
        }
    }

    /**
     * Only groups take a description; every other kind is ignored.
     */
    public void setDescription(String desc)
    {
        ChatType type = getChatType();
        if (type != null)
        {
            switch (type)
            {
                case GROUP:
                    ((GroupChat) mChat).setDescription(desc);
                    break;
            }
        }
    }

    public void setGroupDescription(String desc)
    {
        if (!isGroup())
            return;

        ((GroupChat) mChat).setDescription(desc);
    }

    public void setGroupName(String name)
    {
        if (!isGroup())
            return;

        ((GroupChat) mChat).setTitle(name);
    }

    public void setGroupParticipants(List<Contact> participants)
    {
        if (isGroup())
        {
            ((GroupChat) mChat).setParticipants(participants);
        }
    }

    /**
     * Stores the flag and copies it onto the contact that getContact resolves, which is the first
     * source isOnline checks.
     */
    public void setIsOnline(boolean online)
    {
        mIsOnline = online;
        Contact contact = getContact();
        if(contact != null)
        {
            contact.setOnline(mIsOnline);
        }
    }

    /**
     * Also copies the flag onto the bot of a bot chat, when a bot is set.
     */
    public void setIsTyping(boolean value)
    {
        mIsTyping = value;
        if (mChat instanceof BotChat && ((BotChat) mChat).getBot() != null)
        {
            ((BotChat) mChat).getBot().setIsTyping(value);
        }
    }

    /**
     * Sets pictures for groups and broadcasts only; a person's picture goes through
     * setChatContactImage.
     */
    public void setPictureUrl(String picture)
    {
        ChatType type = getChatType();
        if (type != null)
        {
            switch (type)
            {
                case GROUP:
                    ((GroupChat) mChat).setPictureUrl(picture);
                    break;

                case BROADCAST:
                    ((BroadcastChat) mChat).setPictureUrl(picture);
                    break;
            }
        }
    }

    /**
     * Null is ignored. Writes the presentation sentence to the chat's contact and to the cached
     * contact JSON under "status".
     */
    public void setPresentationSentence(String presentationSentence)
    {
        if (presentationSentence == null)
            return;

        if(mChat != null)
        {
            if (mChat instanceof Chat)
            {
                Chat chat = (Chat) mChat;

                Contact contact = (((Chat) mChat).getContact());
                if (contact != null)
                {
                    contact.setPresentationSentence(presentationSentence);
                }

                JSONObject json = ChatContactManager.getInstance().getContactJson(chat.getId());
                if (json != null)
                {
                    JsonUtils.putString(json, "status", presentationSentence);
                }
            }
        }
    }

    /**
     * Covers groups and broadcasts only. The mChatTitle override is left alone, so getTitle keeps
     * returning the override while it is set.
     */
    public void setTitle(String name)
    {
        ChatType type = getChatType();
        if (type != null)
        {
            switch (type)
            {
                case GROUP:
                    ((GroupChat) mChat).setTitle(name);
                    break;

                case BROADCAST:
                    ((BroadcastChat) mChat).setTitle(name);
                    break;
            }
        }
    }

    public void updateBotInfo(Bot botInfo)
    {
        if (mChat instanceof BotChat)
        {
            ((BotChat) mChat).updateBotInfo(botInfo);
        }
    }

    public void updateChannelInfo(Channel channelInfo)
    {
        if (mChat instanceof ChannelChat)
        {
            ((ChannelChat) mChat).updateChannelInfo(channelInfo);
        }
    }

    /* HELPERS */
    public String getLastTextMessage(com.ixnenex.model.Message msg)
    {
        // Preview text for a message; it is empty unless the type is text or bot_welcome_message.
        // Whenever a body exists, its message field replaces getMsgText, even when that field is
        // empty. Only then does it fall back to an event label, a declined-payment label, or an
        // event label when the replied-to message is an event.
        String text = "";

        if (msg != null && ("text".equals(msg.getMsgType()) ||
            "bot_welcome_message".equals(msg.getMsgType())))
        {
            JSONObject body = msg.getBodyObject();
            text = msg.getMsgText();

            if (body != null)
            {
                text = body.optString("message");
                if (text == null || text.isEmpty())
                {
                    JSONObject event = body.optJSONObject("event_message");
                    JSONObject payment = body.optJSONObject("payment_message");
                    // optString returns an empty string rather than null for a missing key, so
                    // this test passes whenever an event_message object is present.
                    if (event != null && event.optString("event_id") != null)
                    {
                        text = ThemeHelper.getString("event");
                    }
                    else if (payment != null && payment.has("payment_status"))
                    {
                        // Only DECLINED gets a label, compared ignoring case; any other payment
                        // status leaves the text empty.
                        String status = payment.optString("payment_status");
                        if (status != null && !status.isEmpty() && status.equalsIgnoreCase("DECLINED"))
                            text = ThemeHelper.getString("payment_declined");
                    }
                    else if(!StringUtils.isNullOrEmpty(msg.getReplyTo()))
                    {
                        com.ixnenex.model.Message quotedMsg = ChatActionController.getInstance().getDbMessage(msg.getReplyTo());
                        if(quotedMsg != null && quotedMsg.getMsgType().equals("event_message"))
                            text = ThemeHelper.getString("event");
                    }
                }
            }
        }
        return text;
    }

    /**
     * File, audio, picture and video count as media; stickers, locations and contacts do not.
     */
    public boolean isMediaMessage(MessageType type)
    {
        boolean result = false;
        if (type != null)
        {
            switch (type)
            {
                case FILE:
                case AUDIO:
                case PICTURE:
                case VIDEO:
                    result = true;
                    break;
            }
        }
        return result;
    }

    /**
     * Timestamp for the chat list. Today's dates use the pattern h:mm a, for example 3:05 PM;
     * other dates use the short date. A null date gives an empty string.
     */
    public String getLastMessageDate(Date date)
    {
        String result = "";
        if (date == null)
        {
            return result;
        }

        if (DateFormatter.isToday(date))
        {
            result = DateUtils2.formatWithPattern(date, "h:mm a");
        }
        else
        {
            result = DateUtils2.formatShortDate(date);
        }

        return result;
    }

    /**
     * Classifies any chat passed in, not mChat, with fewer cases than getChatType(): there are no
     * channel or header cases. BroadcastChat is tested before Chat here, so a chat matching both
     * gets BROADCAST.
     */
    public ChatType getChatType(AChat chat)
    {
        if (chat == null)
        {
            return ChatType.UNKNOWN;
        }

        ChatType result;
        if (chat instanceof GroupChat)
        {
            result = ChatType.GROUP;
        }
        else if (chat instanceof BroadcastChat)
        {
            result = ChatType.BROADCAST;
        }
        else if (chat instanceof Chat)
        {
            result = ChatType.PERSON;
        }
        else if (chat instanceof BotChat)
        {
            result = ChatType.BOT;
        }
        else
        {
            result = ChatType.UNKNOWN;
        }
        return result;
    }

    /**
     * Compares domain-free ids against every group admin. A null contact, a null id, a non-group
     * chat or an empty admin list gives false.
     */
    public boolean isAdmin(Contact contact)
    {
        if (contact == null || contact.getId() == null)
            return false;

        String contactJid = JidUtils.stripDomain(contact.getId());

        List<Contact> groupAdmins = getGroupAdmins();

        if (groupAdmins == null || groupAdmins.size() <= 0)
            return false;

        int size = groupAdmins.size();
        for (int i = 0; i < size; i++)
        {
            String jid = JidUtils.stripDomain(groupAdmins.get(i).getId());
            if (jid != null && jid.equals(contactJid))
                return true;
        }
        return false;
    }

    /**
     * Posts the text to the main thread; a null listener is ignored there.
     */
    private void callCallback(final RequestHandle.ResponseListener listener, final String text)
    {
        MainThread.INSTANCE.run(new Runnable()
        {
            @Override
            public void run()
            {
                if(listener != null)
                {
                    listener.onResponse(text);
                }
            }
        });
    }

    /**
     * Computes getLastSeen on AsyncRunner and passes the string to the listener on the main thread
     * through callCallback. The listener receives an empty string when no status applies.
     */
    public void getAsyncLastSeen(final RequestHandle.ResponseListener listener)
    {
        AsyncRunner.instance.execute(new Runnable()
        {
            @Override
            public void run()
            {
                String status = getLastSeen();
                callCallback(listener, status);
            }
        });
    }

    public String getTrueChatType()
    {
        return JidUtils.getChatTypeName(mChat);
    }

    public void initMessages()
    {

    }

    public boolean isChannel()
    {
        return mChat instanceof ChannelChat;
    }

    public boolean isLastSeenAuthorized()
    {
        return AccountManager.getInstance().isLastSeenHidden();
    }

    public boolean isPersonalChat()
    {
        return mChat instanceof Chat;
    }

    /**
     * The same current-user test that getParticipantsNames uses to print "you".
     */
    public boolean isSelf(Contact contact)
    {
        return ChatContactManager.getInstance().isCurrentUser(contact);
    }

    /**
     * True if the local flag is set, if the chat names a typing user, or, for a bot chat with a
     * bot set, if the analytics manager holds a countdown for the chat id.
     */
    public boolean isTyping()
    {
        if(mIsTyping)
        {
            return true;
        }

        if (mChat != null && !StringUtils.isNullOrEmpty(mChat.getTypingUser()))
        {
            return true;
        }

        if(mChat instanceof BotChat)
        {
            Bot bot = ((BotChat) mChat).getBot();
            if(bot != null)
            {
                if (ServiceManager.getInstance().analyticsManager.hasCountdown(mChat.getId()))
                {
                    return true;
                }
            }
        }

        return false;
    }
}
