/*
 * Resolves group and broadcast members and roster entries into Contact models. splitParticipants
 * batches every member id into one repository query and falls back, member by member, to the
 * contact manager through getGroupUserContact. It returns all resolved members alongside the
 * admins among them. findAdminContact resolves a single administrator, and contactsFromRosters
 * builds contacts straight from roster vCards without any lookup.
 */
package app.chat.mapping;

import android.database.DatabaseUtils;
import android.util.Pair;

import app.call2.MediaTransfer;
import app.contacts3.DatabaseHub;
import app.json.JsonUtils;
import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.model.GroupUser;
import com.ixnenex.model.Roster;
import com.ixnenex.model.UserInfo;
import com.ixnenex.model.Vcard;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.MessageHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class GroupContactMapper {
    /**
     * Only the first member flagged admin is resolved; if that lookup yields null, null is
     * returned even when later admins exist. Null or empty input also gives null.
     */
    public static Contact findAdminContact(List<GroupUser> groupUsers) {
        if (groupUsers == null || groupUsers.size() <= 0)
            return null;
        for (GroupUser groupUser : groupUsers)
            if (groupUser.getIsAdmin()) {
                return getGroupUserContact(groupUser);
            }
        return null;
    }

    /**
     * A member missing from the contact manager is looked up as the current account's own contact
     * when the member is the current account itself. The result can still be null.
     */
    private static Contact getGroupUserContact(GroupUser groupUser) {
        String userJid = groupUser.getUserJid();
        ContactManager contactManager = ContactManager.INSTANCE;
        Contact c = contactManager.getContactFromId(userJid);
        if (c == null) {
            // Falls back to the own contact when the user is the current account
            String myJid = Core.INSTANCE.getJID();
            if (myJid != null && myJid.equals(groupUser.getUserJid()))
                c = contactManager.getContactFromId(myJid);
        }
        return c;
    }

    /**
     * Returns null for null or empty input. Otherwise the first list holds every resolved member
     * in input order and the second holds the admins among them, so each admin appears in both.
     * Members with no contact from either source are dropped from both lists.
     */
    public static Pair<List<Contact>, List<Contact>> splitParticipants(List<GroupUser> groupUsers) {
        if (groupUsers == null || groupUsers.size() <= 0)
            return null;

        HashMap<String, Contact> contactHashMap = null;
        boolean migrated = AppPreferences.instance.getJsonBoolean("M_C");
        Logger.debug("migration", "Getting chats while migration value is: " + migrated);

        // Builds the same comma-separated quoted id list as CallLogMapper.buildCalls, skipping
        // null members and empty ids and adding each stripped id once; for example, members a, a,
        // b give 'a','b'.
        String jidList = "";
        int listSize = groupUsers.size();
        JSONObject jids = new JSONObject();
        for (int i = 0; i < listSize; i++) {
            GroupUser groupUser = groupUsers.get(i);
            if (groupUser != null) {
                String jid = MessageHelper.stripDomain(groupUser.getUserJid());
                if (!jid.isEmpty()) {
                    if (!jids.has(jid)) {
                        JsonUtils.put(jids, jid, jid);
                        if (jidList.isEmpty()) jidList = DatabaseUtils.sqlEscapeString(jid);
                        else jidList = jidList.concat("," + DatabaseUtils.sqlEscapeString(jid));
                    }
                }
            }
        }

        // The "M_C" flag picks the repository for the batched lookup.
        if (migrated)
            contactHashMap = DatabaseHub.goChatContactRepository.getContactMap(jidList);
        else
            contactHashMap = DatabaseHub.contactRepository.getContactsMap(jidList);

        List<Contact> groupUserList = new ArrayList<>();
        List<Contact> adminList = new ArrayList<>();
        for (GroupUser groupUser : groupUsers) {
            // The map is keyed by stripped ids, so each member's id is stripped the same way
            // before lookup. A miss falls back to the contact manager, including the own-account
            // check.
            String jid = MessageHelper.stripDomain(groupUser.getUserJid());
            Contact contact = contactHashMap.get(jid);
            if (contact == null)
                contact = getGroupUserContact(groupUser);
            if (contact != null) {
                if (groupUser.getIsAdmin()) adminList.add(contact);
                groupUserList.add(contact);
            }
        }

        return new Pair<List<Contact>, List<Contact>>(groupUserList, adminList);
    }

    /**
     * Returns null for null or empty input. Rosters without a vCard are skipped, so the result can
     * be shorter than the input or empty. Each contact takes its id, name, VIP flag, phone and
     * status from the vCard, and is marked blocked when the roster's block value is nonzero.
     */
    public static List<Contact> contactsFromRosters(List<Roster> rosters) {
        if (rosters == null || rosters.size() <= 0) return null;
        List<Contact> pickeContacts = new ArrayList<>();
        for (Roster roster : rosters) {
            Vcard vcard = roster.getVcard();
            if (vcard != null) {
                Contact contact = new Contact();
                contact.setId(vcard.getJid());
                contact.setName(vcard.getNickName());
                contact.setIsVip(vcard.isVip());
                UserInfo userInfo = vcard.getUserInfo();
                if (userInfo != null) {
                    contact.setPhoneNumber(userInfo.getMobileNo());
                    contact.setPresentationSentence(userInfo.getStatus());
                }
                String pictureUrl = vcard.getImage();
                pictureUrl = MediaTransfer.buildUrl(pictureUrl);
                contact.setPictureUrl(pictureUrl);
                contact.setIsBlocked(roster.getIsBlock() != 0);
                pickeContacts.add(contact);
            }
        }
        return pickeContacts;
    }
}
