/*
 * Builds chat-list models from stored recents, rosters and contacts. chatFromRecent takes a
 * one-to-one chat from the contact repository when the "M_C" flag is set, or otherwise from
 * chatFromRoster, then overlays per-conversation state from the recent. chatFromRoster switches on
 * the roster type to build a BroadcastChat, GroupChat or one-to-one Chat. It uses
 * GroupContactMapper to turn member lists into contacts and the vCard for title and picture.
 * chatTypeOf maps a model back to the same type strings.
 */
package app.chat.mapping;

import android.util.Pair;

import app.call2.MediaTransfer;
import app.contacts3.DatabaseHub;
import app.error.DebugLog;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.BotChat;
import com.ixnenex.core.sample.model.BroadcastChat;
import com.ixnenex.core.sample.model.Chat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.sample.model.GroupChat;
import com.ixnenex.model.GroupUser;
import com.ixnenex.model.Recent;
import com.ixnenex.model.Roster;
import com.ixnenex.model.Vcard;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.MessageHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ChatMapper {
    private final static String TAG = "b";

    /**
     * Returns null for a null recent, and also when no chat can be built for it.
     */
    public static AChat chatFromRecent(Recent recent) {
        if (recent == null) {
            Logger.logError("Robin", "-->getAChatFromRecent, recent is null");
            return null;
        }

        AChat chat = null;
        Logger.debug("Robin", "-->getAChatFromRecent");
        String type = recent.getChatType();
        Roster roster = recent.getRoster();
        boolean migrated = AppPreferences.instance.getJsonBoolean("M_C");
        String jid = MessageHelper.stripDomain(recent.getJid());
        // The repository route is taken only for one-to-one chats with the flag set and a
        // non-empty stripped jid. On a miss it falls back to building the chat from the recent's
        // roster.
        if ("chat".equalsIgnoreCase(type) && migrated && !jid.isEmpty()) {
            HashMap<String, AChat> chatMap = DatabaseHub.goChatContactRepository.getChatMap(jid);
            if (chatMap != null && chatMap.containsKey(jid))
                chat = chatMap.get(jid);
            if (chat == null) {
                Logger.logError(ChatMapper.TAG, "could not fetch chat for username=" + jid);
                Logger.debug("chat_mig", "getAChatFromRecent:Regetting the chat from roster!!");
                chat = chatFromRoster(roster);
            }
        } else
            chat = chatFromRoster(recent.getRoster());

        // These recent-level fields are applied over what the chat builders set. Archived holds
        // only when the stored value is exactly 1, and a non-empty mobile number replaces the
        // contact number chosen from the contact.
        if (chat != null) {
            chat.setIsArchived(recent.getArchived() == 1);
            chat.setUnreadCount(recent.getUnReadCount());
            chat.setChatCreationDate(recent.getCreationDate());
            chat.setCreator(recent.getCreator());
            chat.setIsVip(recent.isVip());
            String mobileNumber = recent.getMobileNumber();
            if (mobileNumber != null && !mobileNumber.isEmpty()) {
                chat.setContactNumber(mobileNumber);
            }
        } else
            Logger.debug("chat_mig", "getAChatFromRecent:chats is null, jid=" + recent.getJid());

        return chat;
    }

    /**
     * Returns null for a null roster, an unknown roster type, or a one-to-one roster whose contact
     * cannot be found. A failure reading the vCard is logged, and the chat is still built without
     * it.
     */
    public static AChat chatFromRoster(Roster roster) {
        if (roster == null) {
            Logger.logError("Robin", "-->getAChatFromRoster, roster is null");
            return null;
        }

        Vcard vcard = null;
        try {
            vcard = roster.getVcard();
        } catch (Exception e) {
            DebugLog.logError(e);
        }
        switch (roster.getRosterType()) {
            case "broadcast": {
                BroadcastChat broadcastChat = new BroadcastChat();
                broadcastChat.setId(roster.getJid());
                // A failure resolving members is logged and the broadcast is kept without
                // participants. The administrator is the first resolved admin; otherwise it is
                // whatever findAdminContact returns for the first member flagged admin, which can
                // be null.
                try {
                    List<GroupUser> groupUsers = roster.getGroupUserList();
                    if (groupUsers != null) {
                        Pair<List<Contact>, List<Contact>> pair = GroupContactMapper.splitParticipants(groupUsers);
                        if (pair != null) {
                            broadcastChat.setParticipants(pair.first);
                            broadcastChat.setAdministrator(pair.second.size() > 0 ? pair.second.get(0) : GroupContactMapper.findAdminContact(groupUsers));
                        }
                    }
                } catch (Exception e) {
                    DebugLog.logError(e);
                }
                broadcastChat.setMute(roster.getIsMute());
                // The creation date is fixed at time 0 (the epoch) for every broadcast built here.
                broadcastChat.setCreationDate(new Date(0));
                if (vcard != null) {
                    String nickName = vcard.getNickName();
                    String serverUserName = vcard.getServerUserName();
                    String usernameWithoutDomain = MessageHelper.stripDomain(vcard.getJid());
                    // A nickname equal to the stripped vCard jid is only an id, so a non-empty
                    // server user name is preferred as the title. With none, the id-like nickname
                    // is kept and logged. Any other nickname, including null, becomes the title as
                    // it is.
                    if (nickName != null && nickName.equals(usernameWithoutDomain)) {
                        if (serverUserName != null && !serverUserName.isEmpty()) {
                            broadcastChat.setTitle(serverUserName);
                        } else {
                            broadcastChat.setTitle(nickName);
                            Logger.logError(ChatMapper.TAG, "-->nickName is an ID!!!");
                        }
                    } else {
                        broadcastChat.setTitle(nickName);
                    }
                    broadcastChat.setPictureUrl(MediaTransfer.buildUrl(vcard.getImage()));
                }

                return broadcastChat;
            }
            case "groupchat": {
                GroupChat groupChat = new GroupChat();
                groupChat.setId(roster.getJid());
                try {
                    List<GroupUser> groupUsers = roster.getGroupUserList();
                    if (groupUsers != null) {
                        Pair<List<Contact>, List<Contact>> pair = GroupContactMapper.splitParticipants(groupUsers);
                        if (pair != null) {
                            // Groups keep every resolved admin as administrators, unlike the
                            // broadcast's single administrator.
                            groupChat.setParticipants(pair.first);
                            groupChat.setAdministrators(pair.second);
                        }
                    }
                } catch (Exception e) {
                    DebugLog.logError(e);
                }
                groupChat.setMute(roster.getIsMute());
                groupChat.setCreationDate(new Date(0));

                if (vcard != null) {
                    String nickName = vcard.getNickName();
                    String serverUserName = vcard.getServerUserName();
                    String usernameWithoutDomain = MessageHelper.stripDomain(vcard.getJid());
                    if (nickName != null && nickName.equals(usernameWithoutDomain)) {
                        if (serverUserName != null && !serverUserName.isEmpty()) {
                            groupChat.setTitle(serverUserName);
                        } else {
                            groupChat.setTitle(nickName);
                            Logger.logError(ChatMapper.TAG, "-->nickName is an ID!!!");
                        }
                    } else {
                        groupChat.setTitle(nickName);
                    }
                    // This picture is replaced just below: a non-empty image gives the built URL,
                    // and an empty or null image clears the picture.
                    groupChat.setPictureUrl(MediaTransfer.buildUrl(vcard.getImage()));
                    if (vcard.getImage() != null && !vcard.getImage().isEmpty()) {
                        groupChat.setPictureUrl(MediaTransfer.buildUrl(vcard.getImage()));
                    } else groupChat.setPictureUrl(null);
                    groupChat.setDescription(vcard.getDescription());
                }
                return groupChat;
            }
            case "chat": {
                Contact contact;
                String jid = roster.getJid();
                String username = null;
                if (jid != null) {
                    username = MessageHelper.stripDomain(jid);
                }
                // With the flag set and a non-empty username, a chat found in the repository is
                // returned as it is, without the roster's mute flag or the vCard data applied
                // below.
                if (username != null && !username.isEmpty() && AppPreferences.instance.getJsonBoolean("M_C")) {
                    HashMap<String, AChat> chatMap = DatabaseHub.goChatContactRepository.getChatMap(username);
                    if (chatMap != null && chatMap.containsKey(username)) {
                        return chatMap.get(username);
                    } else
                        contact = ContactManager.INSTANCE.getContactFromId(roster.getJid());
                } else
                    contact = ContactManager.INSTANCE.getContactFromId(roster.getJid());
                if (contact == null)
                    return null;
                String contactUrl = contact.getPictureUrl();
                // The picture is refreshed when the contact has none or, with a vCard present,
                // when the URL differs from the vCard image string. In that case the VIP flag also
                // comes from the vCard, and a null or empty vCard image leaves the existing
                // picture in place.
                if (contactUrl == null || contactUrl.isEmpty() || vcard != null && !contactUrl.equals(vcard.getImage())) {
                    String imageUrl = null;
                    if (vcard != null) {
                        imageUrl = vcard.getImage();
                        contact.setIsVip(vcard.isVip());
                    }
                    if (imageUrl != null && !imageUrl.isEmpty())
                        contact.setPictureUrl(MediaTransfer.buildUrl(imageUrl));
                }

                Chat singleChat = new Chat();
                singleChat.setId(roster.getJid());
                singleChat.setContact(contact);
                singleChat.setMute(roster.getIsMute());
                singleChat.setCreationDate(new Date(0));

                String mobileNumber = contact.getMobileNumber();
                String phoneNumber = contact.getPhoneNumber();
                // The phone number wins over the mobile number. Each is used only when it is
                // non-empty and not identical to the contact's id as judged by
                // isNumberAndJIDIdentical, so a chat whose only number is its id shows no number.
                if (phoneNumber != null && !phoneNumber.isEmpty() && !ContactManager.INSTANCE.isNumberAndJIDIdentical(contact.getId(), phoneNumber)) {
                    singleChat.setContactNumber(phoneNumber);
                } else if (mobileNumber != null && !mobileNumber.isEmpty() && !ContactManager.INSTANCE.isNumberAndJIDIdentical(contact.getId(), mobileNumber)) {
                    singleChat.setContactNumber(mobileNumber);
                }

                return singleChat;
            }
            default:
                break;
        }
        // Reached only for a roster type not matched by any case above.
        Logger.logError("Robin", "-->getAChatFromRoster, roster is null");
        return null;
    }

    /**
     * Changes the passed contact: a non-empty picture URL is rewritten through
     * MediaTransfer.buildUrl on each call. Returns null for a null contact. Number selection
     * follows the same phone-before-mobile rule as chatFromRoster.
     */
    public static AChat chatFromContact(Contact contact) {
        if (contact != null) {
            String contactUrl = contact.getPictureUrl();
            if (contactUrl != null && !contactUrl.isEmpty()) {
                contact.setPictureUrl(MediaTransfer.buildUrl(contactUrl));
            }
            Chat singleChat = new Chat();
            singleChat.setId(contact.getId());
            singleChat.setContact(contact);
            singleChat.setMute(contact.isMute());
            singleChat.setCreationDate(new Date(0));

            String mobileNumber = contact.getMobileNumber();
            String phoneNumber = contact.getPhoneNumber();
            if (phoneNumber != null && !phoneNumber.isEmpty() && !ContactManager.INSTANCE.isNumberAndJIDIdentical(contact.getId(), phoneNumber)) {
                singleChat.setContactNumber(phoneNumber);
            } else if (mobileNumber != null && !mobileNumber.isEmpty() && !ContactManager.INSTANCE.isNumberAndJIDIdentical(contact.getId(), mobileNumber)) {
                singleChat.setContactNumber(mobileNumber);
            }
            return singleChat;
        }
        return null;
    }

    /**
     * Returns the roster-type strings that chatFromRoster switches on, plus "bot". Any other
     * subclass and a null chat both give "chat".
     */
    public static String chatTypeOf(AChat chat) {
        if (chat instanceof Chat) {
            return "chat";
        } else if (chat instanceof GroupChat) {
            return "groupchat";
        } else if (chat instanceof BroadcastChat) {
            return "broadcast";
        } else if (chat instanceof BotChat) {
            return "bot";
        }
        return "chat";
    }
}
