/*
 * Stores and reads phone-book contacts in the GoChatContact table through the session's
 * GoChatContactDao, and turns its JSON rows into Contact and AChat objects. Almost every entry
 * point repeats one guard: a deleted database, a missing DaoSession or a missing DAO makes it
 * return null, -1 or nothing, usually after a Logger line. upsertContact decides between insert,
 * delete-and-reinsert and column update by mobile number and the type codes 1, 5 and 6.
 * updateContactFromServer folds a server response (number-to-uid and uid-to-vcard maps) into a row
 * and the vcard store. The read helpers feed each parsed Contact into ContactManager.INSTANCE as
 * they build lists and maps.
 */
package app.contacts3;

import android.database.DatabaseUtils;
import android.text.TextUtils;
import android.util.Pair;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.sample.model.ContactResult;
import com.ixnenex.dao.GoChatContactDao;
import com.ixnenex.model.GoChatContact;
import com.ixnenex.model.Roster;
import com.ixnenex.model.Vcard;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.StringHelper;
import com.ixnenex.utils.XmlToJson;
import app.core.DaoSession;
import app.error.DebugLog;
import app.chat.mapping.ChatMapper;
import app.json.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class ContactRepository {

    /**
     * Tag given to each Logger call in this class; DebugLog and printStackTrace calls do not use
     * it.
     */
    private static final String TAG = "i";

    /**
     * Maps one DAO row object to a Contact; the "phoneNumber" value fills both the phone and
     * mobile number, and the username serves as both id and contact username. Returns null only
     * for a null object, so callers that pass a non-null row always get a Contact.
     */
    private Contact contactFromJson(JSONObject dbObj) {
        if (dbObj != null) {
            String dbDisplayName = dbObj.optString("displayName");
            String dbPhoneNumber = dbObj.optString("phoneNumber");
            Contact contact = new Contact();
            contact.setId(dbObj.optString("username"));
            contact.setPictureUrl(dbObj.optString("image"));
            contact.setContactUsername(dbObj.optString("username"));

            contact.setIsVip(dbObj.optBoolean("isVip"));
            contact.setPresentationSentence(dbObj.optString("description"));
            contact.setId(dbObj.optString("username"));
            contact.setPhoneNumber(dbPhoneNumber);
            contact.setMobileNumber(dbPhoneNumber);
            contact.setName(dbDisplayName);
            contact.setMute(dbObj.optBoolean("isMute"));
            contact.setIsBlocked(dbObj.optBoolean("isBlocked"));

            contact.setNativeContactID(dbObj.optString("nativeContactID"));

            return contact;
        }

        return null;
    }

    public JSONObject getContactJsonByUsername(String username) {
        // Same guard order as most methods here: deleted database first (no log), then a missing
        // session, then a missing DAO, each giving null.
        if (Core.INSTANCE.isDBDeleted()) {
            return null;
        }

        DaoSession session = Core.INSTANCE.getDaoSession();

        if (session == null) {
            Logger.logError(TAG, "not inserted!!");
            return null;
        }

        GoChatContactDao goChatContactDao = session.getGoChatContactDao();

        if (goChatContactDao == null) {
            Logger.logError(TAG, "not inserted, goChatContactDao is null!");
            return null;
        }
        return goChatContactDao.getContactsByContactIds(username);
    }


    /**
     * Each unavailable-database path returns -1 rather than 0.
     */
    public int countSyncedByUsername(String username) {
        if (Core.INSTANCE.isDBDeleted()) {
            return -1;
        }
        DaoSession session = Core.INSTANCE.getDaoSession();
        if (session == null) {
            Logger.logError(TAG, "not inserted!!");
            return -1;
        }

        GoChatContactDao goChatContactDao = session.getGoChatContactDao();
        if (goChatContactDao == null) {
            Logger.logError(TAG, "not inserted, goChatContactDao is null!");
            return -1;
        }
        return goChatContactDao.countContactsByColumn("SYNCED", username);
    }

    /**
     * Returns newContact even when the write throws, since the catch only logs; on the insert path
     * its type may have been set to 6, and on the update path its username may have been filled
     * from the stored row.
     */
    public GoChatContact upsertContact(GoChatContact newContact, boolean saveImage) {
        if (Core.INSTANCE.isDBDeleted()) {
            return null;
        }

        final DaoSession session = Core.INSTANCE.getDaoSession();
        if (session == null) {
            Logger.logError(TAG, "not inserted!!");
            return null;
        }

        final GoChatContactDao goChatContactDao = session.getGoChatContactDao();
        if (goChatContactDao == null) {
            Logger.logError(TAG, "not inserted, goChatContactDao is null!");
            return null;
        }
        GoChatContact existing = null;
        try {
            // Find existing contact by number
            List<GoChatContact> matches = session.queryBuilder(GoChatContact.class)
                    .where(GoChatContactDao.Properties.MobileNumber.eq(newContact.mobileNumber))
                    .list();

            // Only the first row with the same mobile number is looked at; any further matches are
            // left as they are.
            if (matches != null && !matches.isEmpty()) {
                // Take the first match
                GoChatContact candidate = matches.get(0);
                // A non type=6 record without a local phone name is dropped and re-inserted
                if (candidate.type != 6 && (candidate.localPhoneName == null || candidate.localPhoneName.isEmpty() || candidate.localPhoneName.equals("''"))) {
                    // A row whose local name is null, empty or the literal two-quote string ''
                    // counts as having no name; it is removed so the new record replaces it by
                    // insert.
                    goChatContactDao.delete(candidate);
                } else {
                    existing = candidate;
                }
            }
            if (existing == null) {
                // Type 6 marks a record that has a username but no local phone-book name.
                if (!StringHelper.isNullOrEmptyString(newContact.username) && StringHelper.isNullOrEmptyString(newContact.localPhoneName)) {
                    newContact.type = 6;  // username only but there is no local phone name
                }
                // Insert if no existing record
                goChatContactDao.insert(newContact);
            } else {
                // Update if record exists
                int sourceType = newContact.type;
                if (!StringHelper.isNullOrEmptyString(newContact.username) && StringHelper.isNullOrEmptyString(newContact.localPhoneName)) {
                    // The logged "from" value is newContact.type, which this branch leaves
                    // unchanged; only the local sourceType becomes 6.
                    Logger.debug(TAG, "type changed from=" + newContact.type + " to 6 for number=" + newContact.mobileNumber);
                    sourceType = 6;  // username only but there is no local phone name
                }

                // A stored type 5 overrides everything, including the 6 chosen just above, so such
                // rows keep type 5 on every update.
                if (existing.type == 5) {
                    sourceType = 5;
                } else {
                    if (StringHelper.isNullOrEmptyString(newContact.username)) {
                        // Borrowing case, e.g. stored {type 6, username "u1"} and new {username
                        // "", localPhoneName "Ann"}: newContact.username becomes "u1" and
                        // sourceType 1, so the named phone-book entry takes over the linked
                        // account.
                        if (!StringHelper.isNullOrEmptyString(existing.username) && existing.type == 6) {
                            if (!StringHelper.isNullOrEmptyString(newContact.localPhoneName)) {
                                newContact.username = existing.username;
                                sourceType = 1;
                            }
                        }
                    }
                }
                // SYNCED is copied from the new record, so an update can reset a synced row back
                // to unsynced.
                int sourceSynced = newContact.isSynced;
                String sourceUsername = existing.username;
                String targetUsername = newContact.username;
                // Update based on username existence logic
                List<String> fields = new ArrayList<>();
                List<String> values = new ArrayList<>();
                // USERNAME is written only when the stored row has none and the new record has
                // one, so a stored username is never replaced here. In the borrowing example both
                // are "u1", so the column is skipped.
                if (targetUsername != null && !targetUsername.isEmpty()) {
                    if (sourceUsername == null || sourceUsername.isEmpty()) {
                        fields.add("USERNAME");
                        values.add(targetUsername);
                    }
                }
                fields.add("LOCAL_PHONE_NAME");
                values.add(newContact.localPhoneName);

                fields.add("MOBILE_NUMBER");
                values.add(newContact.mobileNumber);

                fields.add("CONTACT_ID");
                values.add(newContact.contactID);

                fields.add("NUMBER_TYPE");
                values.add(newContact.numberType);
                fields.add("TYPE");
                values.add(String.valueOf(sourceType));

                fields.add("SYNCED");
                values.add(String.valueOf(sourceSynced));
                fields.add("LEVEL");
                values.add(String.valueOf(newContact.level));
                // IMAGE is updated only when asked; saveContact passes false,
                // importContactFromNumber passes true.
                if (saveImage) {
                    fields.add("IMAGE");
                    values.add(newContact.image);
                }
                // The row is located by mobile number and newContact.username, which by now may be
                // the borrowed stored username. fields and values stay in step, index for index.
                goChatContactDao.updateColumnsByKeyAndUsername(fields.toArray(new String[0]), values.toArray(new String[0]), newContact.mobileNumber, newContact.username);

            }
        } catch (Exception ex) {
            DebugLog.logError(ex);
        }

        return newContact;
    }

    /**
     * Inserts without any lookup, so duplicate mobile numbers are not checked here; insert errors
     * are logged and swallowed.
     */
    public void insertContact(GoChatContact model) {
        if (Core.INSTANCE.isDBDeleted()) {
            return;
        }

        DaoSession session = Core.INSTANCE.getDaoSession();

        if (session == null) {
            Logger.logError(TAG, "not inserted!!");
            return;
        }

        GoChatContactDao goChatContactDao = session.getGoChatContactDao();

        if (goChatContactDao == null) {
            Logger.logError(TAG, "not inserted, goChatContactDao is null!");
            return;
        }
        try {
            goChatContactDao.insert(model);
        } catch (Exception ex) {
            DebugLog.logError(ex);
        }
    }

    /**
     * Returns false only when the username is empty, or when there is neither a vcard nor a
     * number; the case where username equals the number saves nothing yet still returns true.
     */
    public boolean importContactFromNumber(String usernameAny, String numberAny) {
        if (usernameAny == null || usernameAny.isEmpty()) {
            return false;
        }
        String usernameFinal = usernameAny;
        String numberFinal = numberAny;
        if (numberFinal == null || numberFinal.isEmpty()) {
            // With no number given, the number is looked up from the username through Core.
            numberFinal = Core.INSTANCE.getPhoneNumberWithUsername(usernameFinal);
        }
        Vcard vcard = DatabaseHub.vcardRepository.findVcardByJid(usernameFinal);

        if (vcard == null && (numberFinal == null || numberFinal.isEmpty())) {
            return false;
        }

        Roster roster = DatabaseHub.contactRepository.findRoster(usernameFinal);

        boolean isMuted = false;
        int isBlocked = 0;

        // Without a roster entry the contact is stored unmuted and unblocked.
        if (roster != null) {
            isMuted = roster.getIsMute();
            isBlocked = roster.getIsBlock();
        }

        GoChatContact goChatContact = new GoChatContact();
        // local phone-book entry for this number
        JSONObject localInfo = ContactManager.INSTANCE.contactJSONDataByNumber(numberFinal);

        if (localInfo != null) {
            if (localInfo.has("name")) {
                goChatContact.localPhoneName = localInfo.optString("name");
            }

            if (localInfo.has("id")) {
                goChatContact.contactID = localInfo.optString("id");
            }

            if (localInfo.has("type")) {
                goChatContact.numberType = localInfo.optString("type");
            }
        }

        if (vcard != null) {
            String altMobileNumber = vcard.getMobileNumber();

            // The vcard's mobile number replaces the chosen number unless it is empty or equal to
            // the username.
            if (altMobileNumber != null && !altMobileNumber.isEmpty() && !altMobileNumber.equals(usernameFinal)) {
                numberFinal = altMobileNumber;
            }

            goChatContact.description = vcard.getDescription();
            goChatContact.level = vcard.getLevel();
            goChatContact.image = vcard.getImage();
            goChatContact.nickName = vcard.getServerUserName();
        }

        // A record whose number equals its username is not saved.
        if (!usernameFinal.equals(numberFinal)) {
            goChatContact.mobileNumber = numberFinal;
            goChatContact.username = usernameFinal;

            if (StringHelper.isNullOrEmptyString(goChatContact.localPhoneName)) {
                // Same rule as upsertContact: a username with no local name gives type 6,
                // otherwise type 1.
                goChatContact.type = 6;
            } else {
                goChatContact.type = 1;
            }

            goChatContact.isSynced = 1;
            goChatContact.isMute = isMuted ? 1 : 0;
            goChatContact.isBlock = isBlocked;

            // Tone falls back to an empty string when there is no roster entry.
            goChatContact.tone = roster != null ? roster.getCustomTone() : "";


            String username = goChatContact.username;
            // Usernames found in the stored "DEPRECATED_CHATS" JSON text are not saved; the test
            // is a substring match on the whole stored string, not a lookup of list entries. The
            // upsert goes through DatabaseHub's repository with images saved.
            if (!AppPreferences.instance.getJsonString("DEPRECATED_CHATS").contains(username)) {
                DatabaseHub.goChatContactRepository.upsertContact(goChatContact, true);
            }
        }
        return true;
    }

    /**
     * True only when the stored LOCAL_PHONE_NAME is non-null and non-empty; an unavailable DAO
     * also gives false.
     */
    public boolean hasLocalPhoneName(String username) {
        String localPhoneName = getFieldValue(new String[]{"LOCAL_PHONE_NAME"}, username);
        return localPhoneName != null && !localPhoneName.isEmpty();
    }

    /**
     * Walks every key of the row map; each row becomes a Contact, registered with ContactManager,
     * then added to the list and mapped to an AChat under its key. Either collection may be null
     * to skip that output; a null from chatFromContact is not put in the map.
     */
    protected void parseContacts(JSONObject contacts, HashMap<String, AChat> chatMap, List<Contact> localContactList) {
        Iterator<String> keys = contacts.keys();

        while (keys.hasNext()) {
            String username = keys.next();
            JSONObject dbObj = contacts.optJSONObject(username);

            if (dbObj != null) {
                Contact contact = contactFromJson(dbObj);

                ContactManager.INSTANCE.addContact(contact);

                if (localContactList != null) {
                    localContactList.add(contact);
                }

                if (chatMap != null) {
                    AChat chat = ChatMapper.chatFromContact(contact);

                    if (chat != null) {
                        chatMap.put(username, chat);
                    }
                }
            }
        }
    }

    public JSONObject updateContactFromServer(String mobileNumber, String name, JSONObject contactJson, String username, JSONObject vcardObj) {
        // Unlike most methods here, also returns null when the database is not yet open.
        if (Core.INSTANCE.isDBDeleted() || !Core.INSTANCE.isDBOpened()) {
            return null;
        }

        DaoSession session = Core.INSTANCE.getDaoSession();

        if (session == null) {
            Logger.logError(TAG, "not inserted!!");
            return null;
        }

        GoChatContactDao goChatContactDao = session.getGoChatContactDao();

        if (goChatContactDao == null) {
            Logger.logError(TAG, "not inserted, goChatContactDao is null!");
            return null;
        }
        // Starting type from the arguments: no username gives "0", username without a name gives
        // "6", both give "1".
        String type = "1";
        if (StringHelper.isNullOrEmptyString(username)) {
            type = "0";
        } else if (StringHelper.isNullOrEmptyString(name)) {
            type = "6";
        }
        String finalUid = username;
        JSONObject finalAgent = vcardObj;
        // A response flagged "error" is ignored and the caller's username and vcardObj are kept.
        if (contactJson != null && !contactJson.optBoolean("error")) {
            JSONObject contactsObj = contactJson.optJSONObject("msisdn_to_uid");
            JSONObject agentsObj = contactJson.optJSONObject("uid_to_vcard");

            if (contactsObj != null) {
                // When the number-to-uid map is present it decides the uid even if the number is
                // missing from it: optString then yields "", so type becomes "0" and USERNAME is
                // written empty. E.g. username null, name "Ann", map {"+1":"u9"} for "+1" gives
                // uid "u9" and type "1".
                String uidString = contactsObj.optString(mobileNumber);
                finalUid = uidString;

                if (!uidString.isEmpty()) {
                    if (!StringHelper.isNullOrEmptyString(name)) {
                        type = "1";
                    } else {
                        type = "6";
                    }
                } else {
                    type = "0";
                }

                if (agentsObj != null) {
                    // A uid with no vcard string keeps the caller's vcardObj; a present one is
                    // parsed from XML and replaces it.
                    String agentString = agentsObj.optString(uidString);

                    if (!agentString.isEmpty()) {
                        JSONObject agentParsed = XmlToJson.parseXmlToJson(agentString);
                        finalAgent = agentParsed;
                    }
                }
            }
        }
        String finalDescription = "";
        int finalLevel = 0;

        String status = "";
        int level = 0;
        String image = "";
        if (finalAgent != null && finalAgent.length() > 0) {
            status = finalAgent.optString("status");
            level = finalAgent.optInt("level");
            image = finalAgent.optString("image");
            // A literal "null" image text, in any letter case, is stored as an empty string.
            if (image.equalsIgnoreCase("null")) {
                image = "";
            }
        }
        finalDescription = status;
        finalLevel = level;

        // Every call marks the row synced and overwrites USERNAME, TYPE, DESCRIPTION, LEVEL and
        // IMAGE, using empty strings and 0 when no vcard data exists.
        goChatContactDao.updateByMobileNumber(new String[]{"SYNCED", "USERNAME", "TYPE", "DESCRIPTION", "LEVEL", "IMAGE"}, new String[]{"1", finalUid, type, finalDescription, String.valueOf(finalLevel), image}, mobileNumber);
        // The vcard store is only touched when there is both a uid and a non-empty vcard object.
        if (finalUid != null && !finalUid.isEmpty() && finalAgent != null && finalAgent.length() > 0) {
            DatabaseHub.vcardRepository.updateVcardFromJson(finalUid, name, mobileNumber, finalAgent);
        }
        JSONObject returnedObj = new JSONObject();
        JsonUtils.putString(returnedObj, "mobileNumber", mobileNumber);
        // displayName is filled with the mobile number, not the local name.
        JsonUtils.putString(returnedObj, "displayName", mobileNumber);
        JsonUtils.putInt(returnedObj, "level", finalLevel);
        JsonUtils.putString(returnedObj, "type", type);
        JsonUtils.putString(returnedObj, "username", finalUid);
        JsonUtils.putString(returnedObj, "image", image);
        JsonUtils.putString(returnedObj, "description", finalDescription);
        return returnedObj;
    }

    /**
     * Returns null for a null or empty list, otherwise a map keyed by mobile number; a repeated
     * number keeps only the last result. An exception stops the loop but the entries built so far
     * are still returned.
     */
    public JSONObject updateContacts(List<GoChatContact> contacts, JSONObject contactJson) {
        if (contacts == null || contacts.size() == 0) {
            return null;
        }
        JSONObject contactsObject = new JSONObject();
        try {
            for (GoChatContact aContact : contacts) {
                // Each contact's local name and username feed updateContactFromServer's type
                // rules; no vcard object is passed, so vcard data comes only from contactJson.
                JSONObject returnedContact = updateContactFromServer(aContact.mobileNumber, aContact.localPhoneName, contactJson, aContact.username, null);
                if (returnedContact != null) {
                    JsonUtils.putJsonObject(contactsObject, aContact.mobileNumber, returnedContact);
                }
            }

        } catch (Exception ex) {
            DebugLog.logError(ex);
        }
        return contactsObject;
    }

    /**
     * Null is passed for both the key and username arguments. Errors are printed and not rethrown,
     * so callers get no failure signal.
     */
    public void updateAll(String[] fields, String[] values) {
        GoChatContactDao goChatContactDao = getDao();
        if (goChatContactDao == null) {
            return;
        }
        try {
            goChatContactDao.updateColumnsByKey(fields, values, null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void updateByUsername(String[] fields, String[] values, String username) {
        GoChatContactDao goChatContactDao = getDao();
        if (goChatContactDao == null) {
            return;
        }
        try {
            // An empty username makes this a silent no-op.
            if (!StringHelper.isNullOrEmptyString(username)) {
                goChatContactDao.updateColumnsByKey(fields, values, null, username);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void updateByMobileAndUsername(String[] fields, String[] values, String mobileNumber, String username) {
        GoChatContactDao goChatContactDao = getDao();
        if (goChatContactDao == null) {
            return;
        }
        try {
            // Only the username is required; mobileNumber is passed through even when null or
            // empty.
            if (!StringHelper.isNullOrEmptyString(username)) {
                goChatContactDao.updateColumnsByKeyAndUsername(fields, values, mobileNumber, username);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void updateTypeAndSyncedByNumber(String newType, String number, String newSynced, String usrname) {
        if (Core.INSTANCE.isDBDeleted()) {
            return;
        }

        DaoSession session = Core.INSTANCE.getDaoSession();

        if (session == null) {
            Logger.logError(TAG, "not inserted!!");
            return;
        }

        GoChatContactDao goChatContactDao = session.getGoChatContactDao();

        if (goChatContactDao == null) {
            Logger.logError(TAG, "not inserted, goChatContactDao is null!");
            return;
        }

        // A null or empty number skips the update; usrname may be null, as updateTypeAndSynced
        // passes.
        if (number != null && !number.isEmpty()) {
            goChatContactDao.updateColumnsByKey(new String[]{"TYPE", "SYNCED"}, new String[]{newType, newSynced}, number, usrname);
        }
    }

    public void deleteByUsername(String username) {
        if (Core.INSTANCE.isDBDeleted()) {
            return;
        }

        DaoSession session = Core.INSTANCE.getDaoSession();

        if (session == null) {
            return;
        }

        GoChatContactDao goChatContactDao = session.getGoChatContactDao();

        if (goChatContactDao == null) {
            return;
        }

        // The username is given as the argument of deleteByMobileNumber. Unlike the other guards
        // here, none of these early exits log.
        if (username != null && !username.isEmpty()) {
            goChatContactDao.deleteByMobileNumber(username);
        }
    }

    public Pair<JSONObject, JSONObject> getContactCounts() {
        if (Core.INSTANCE.isDBDeleted()) {
            return null;
        }

        DaoSession session = Core.INSTANCE.getDaoSession();

        if (session == null) {
            Logger.logError(TAG, "not inserted!!");
            return null;
        }

        GoChatContactDao goChatContactDao = session.getGoChatContactDao();

        if (goChatContactDao == null) {
            Logger.logError(TAG, "not inserted, goChatContactDao is null!");
            return null;
        }

        // Returns the DAO's pair for the listed columns, or null when the database is unavailable.
        return goChatContactDao.getNonGroupContacts(new String[]{"MOBILE_NUMBER", "LOCAL_PHONE_NAME", "TYPE", "SYNCED", "LEVEL"});
    }

    /**
     * Fills the caller's map from a row map, keyed by the JSON key, and registers each Contact
     * with ContactManager; existing map entries with the same key are replaced.
     */
    public void fillContactMap(HashMap<String, Contact> contactMap, JSONObject contacts) {
        if (contactMap == null || contacts == null) {
            return;
        }

        Iterator<String> keys = contacts.keys();

        while (keys.hasNext()) {
            String username = keys.next();
            JSONObject dbObj = contacts.optJSONObject(username);

            if (dbObj != null) {
                Contact contact = contactFromJson(dbObj);

                if (contact != null) {
                    ContactManager.INSTANCE.addContact(contact);

                    contactMap.put(username, contact);
                }
            }
        }
    }

    public ArrayList<JSONObject> getAllContactsJson() {
        GoChatContactDao goChatContactDao = getDao();
        if (goChatContactDao == null) {
            return null;
        }
        return goChatContactDao.getGroupedContacts();
    }

    public List<Contact> getCurrentContacts() {
        GoChatContactDao goChatContactDao = getDao();
        if (goChatContactDao == null) {
            return null;
        }
        // The DAO is queried with the current user's MSISDN. Rows are mapped like contactFromJson
        // except that nativeContactID is not set.
        ArrayList<JSONObject> result = goChatContactDao.getBlockedContacts(Core.INSTANCE.getCurrentMSIDN());
        List<Contact> contacts = new ArrayList<>();
        // No rows gives an empty list; only an unavailable DAO gives null.
        if (result != null && result.size() > 0) {
            for (JSONObject dbObj : result) {
                if (dbObj != null) {
                    Contact contact = new Contact();
                    contact.setId(dbObj.optString("username"));
                    contact.setPictureUrl(dbObj.optString("image"));
                    contact.setContactUsername(dbObj.optString("username"));

                    contact.setIsVip(dbObj.optBoolean("isVip"));
                    contact.setPresentationSentence(dbObj.optString("description"));
                    contact.setId(dbObj.optString("username"));
                    contact.setPhoneNumber(dbObj.optString("phoneNumber"));
                    contact.setMobileNumber(dbObj.optString("phoneNumber"));
                    contact.setName(dbObj.optString("displayName"));
                    contact.setMute(dbObj.optBoolean("isMute"));
                    contact.setIsBlocked(dbObj.optBoolean("isBlocked"));

                    ContactManager.INSTANCE.addContact(contact);
                    contacts.add(contact);
                }
            }
        }
        return contacts;
    }

    public HashMap<String, AChat> getChatMap(String numbers) {
        GoChatContactDao goChatContactDao = getDao();
        if (goChatContactDao == null) {
            return null;
        }

        // The numbers string is passed on as given, unlike getContactsForNumber, which quotes its
        // single value with sqlEscapeString first.
        JSONObject contacts = goChatContactDao.getContactsByUsernames(numbers);

        HashMap<String, AChat> chats = new HashMap<>();
        parseContacts(contacts, chats, null);
        return chats;
    }

    public String getFieldValue(String[] fields, String username) {
        GoChatContactDao goChatContactDao = getDao();
        if (goChatContactDao == null) {
            return null;
        }

        return goChatContactDao.getFieldByUsername(fields, username);
    }

    public List<Contact> getContactsForNumber(String username) {
        GoChatContactDao goChatContactDao = getDao();
        if (goChatContactDao == null) {
            return null;
        }

        // sqlEscapeString wraps the value in single quotes and doubles any inner quote, e.g.
        // O'Neil becomes 'O''Neil'.
        JSONObject contacts = goChatContactDao.getContactsByUsernames(DatabaseUtils.sqlEscapeString(username));

        List<Contact> localContacts = new ArrayList<>();
        parseContacts(contacts, null, localContacts);

        return localContacts;
    }

    public Contact getFirstContact(String username) {
        List<Contact> contacts = getContactsForNumber(username);

        // "First" follows the key iteration order of the JSONObject that parseContacts walked.
        if (contacts != null && contacts.size() > 0) {
            return contacts.get(0);
        }

        return null;
    }

    public String getLocalPhoneName(String username) {
        if (Core.INSTANCE.isDBDeleted() || username == null || username.isEmpty()) {
            return null;
        }

        DaoSession session = Core.INSTANCE.getDaoSession();

        if (session == null) {
            Logger.logError(TAG, "not inserted!!");
            return null;
        }

        GoChatContactDao goChatContactDao = session.getGoChatContactDao();

        if (goChatContactDao == null) {
            Logger.logError(TAG, "not inserted, goChatContactDao is null!");
            return null;
        }

        // The username is matched against MOBILE_NUMBER as an escaped SQL literal.
        String whereClause = " WHERE MOBILE_NUMBER=" + DatabaseUtils.sqlEscapeString(username) + " ";
        Pair<JSONObject, JSONObject> pair = goChatContactDao.loadContactMaps(new String[]{"LOCAL_PHONE_NAME", "MOBILE_NUMBER", "TYPE", "SYNCED", "LEVEL"}, whereClause);

        // pair.first is read by the username key; a missing key gives "" from optString, not null.
        if (pair.first != null) {
            return pair.first.optString(username);
        }

        return null;
    }

    public JSONObject getContactJsonByNumber(String number) {
        GoChatContactDao goChatContactDao = getDao();
        // A null number returns null before reaching the DAO.
        if (goChatContactDao == null || number == null) {
            return null;
        }
        return goChatContactDao.getContactsByNumber(number);
    }

    public JSONObject getContactJson(String usernames) {
        GoChatContactDao goChatContactDao = getDao();
        if (goChatContactDao == null) {
            return null;
        }

        return goChatContactDao.getContactsByUsernames(usernames);
    }

    public HashMap<String, Contact> getContactMap(String usernames) {
        GoChatContactDao goChatContactDao = getDao();
        if (goChatContactDao == null) {
            return null;
        }

        JSONObject contacts = goChatContactDao.getContactsByUsernames(usernames);

        HashMap<String, Contact> contactMap = new HashMap<>();

        fillContactMap(contactMap, contacts);

        return contactMap;
    }

    public ContactResult queryContactPage(int page, int size, String searchValue, boolean reverseOrder, String whereClause) {
        GoChatContactDao goChatContactDao = getDao();
        if (goChatContactDao == null) {
            return null;
        }

        Pair<ArrayList<JSONObject>, JSONObject> pair = goChatContactDao.searchContactsPage(page, size, searchValue, Core.INSTANCE.getCurrentMSIDN(), reverseOrder, whereClause);

        // Without a second element the result gets count 0 and a null header.
        if (pair != null) {
            int count = 0;
            JSONObject headerObj = null;

            if (pair.second != null) {
                count = pair.second.optInt("count");
                headerObj = pair.second.optJSONObject("header");
            }

            return new ContactResult(pair.first, headerObj, count);
        }
        return null;

    }

    /**
     * Shared guard for the read and update helpers; returns null when the database is deleted (no
     * log), the session is missing, or the DAO is missing.
     */
    protected GoChatContactDao getDao() {
        if (Core.INSTANCE.isDBDeleted()) {
            return null;
        }

        DaoSession session = Core.INSTANCE.getDaoSession();
        if (session == null) {
            Logger.logError(TAG, "not Fetched!!");
            return null;
        }

        GoChatContactDao goChatContactDao = session.getGoChatContactDao();
        if (goChatContactDao == null) {
            Logger.logError(TAG, "not fetched, goChatContactDao is null!");
            return null;
        }

        return goChatContactDao;
    }

    public GoChatContact findByUsername(String username) {
        // getDao is called twice, so each call re-runs the full guard; only the first matching row
        // is returned.
        if (getDao() != null) {
            QueryBuilder<GoChatContact> builder = getDao().queryBuilder();
            if (builder != null) {
                List<GoChatContact> result = builder.where(GoChatContactDao.Properties.Username.eq(username)).list();
                if (result != null && result.size() > 0) {
                    return result.get(0);
                }
            }
        }
        return null;
    }

    public ArrayList<JSONObject> getUnlinkedContactsExcept(String allSelected, List<String> otherMSISD) {
        GoChatContactDao goChatContactDao = getDao();
        if (goChatContactDao == null) {
            return null;
        }
        // Only TYPE=1 rows are listed; a non-empty allSelected is turned into an escaped IN list
        // of usernames to leave out.
        String whereClause = " TYPE=1 ";
        if (allSelected != null && allSelected.length() > 0) {
            whereClause = " TYPE=1 AND USERNAME NOT IN (" + toSqlInList(allSelected) + ") ";
        }
        // Paging starts at offset 0 with -1 as the size argument; the DAO returns a pair whose
        // first element is handed back.
        Pair<ArrayList<JSONObject>, JSONObject> pair = goChatContactDao.queryContactsPage(0, -1, null, Core.INSTANCE.getCurrentMSIDN(), false, null, whereClause, false, otherMSISD);
        if (pair != null) {
            return pair.first;
        }
        return null;
    }

    /*****
     * for bulk listing, we put it in JSONArray format instead of ArrayList format
     * ****/
    public JSONArray getContactsJsonArrayFiltered(String filter, String allSelected){
        // Same TYPE=1 and exclusion filter as getUnlinkedContactsExcept, but the result is the
        // "contacts" array inside the pair's second element.
        GoChatContactDao goChatContactDao = getDao();
        if (goChatContactDao == null) {
            return null;
        }
        String whereClause = " TYPE=1 ";
        if (allSelected != null && !allSelected.isEmpty()) {
            whereClause = " TYPE=1 AND USERNAME NOT IN (" + toSqlInList(allSelected) + ") ";
        }
        Pair<ArrayList<JSONObject>, JSONObject> pair = goChatContactDao.queryContactsPageFiltered(0, -1, null, Core.INSTANCE.getCurrentMSIDN(), false, filter, whereClause, true);
        if (pair != null && pair.second != null) {
            return pair.second.optJSONArray("contacts");
        }
        return null;
    }

    /**
     * Splits a comma list into SQL string literals. Commas inside single quotes do not split, a
     * doubled quote inside quotes becomes one quote, and whitespace outside quotes is dropped.
     * E.g. a, 'b,c', 'O''x' gives the items a, b,c and O'x, joined as 'a','b,c','O''x'.
     */
    private static String toSqlInList(String list) {
        List<String> items = new ArrayList<>();
        StringBuilder item = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            if (c == '\'') {
                // Inside quotes, '' is consumed as one literal quote and the index skips the
                // second; any other quote toggles quoted mode.
                if (quoted && i + 1 < list.length() && list.charAt(i + 1) == '\'') {
                    item.append(c);
                    i++;
                } else {
                    quoted = !quoted;
                }
            } else if (c == ',' && !quoted) {
                items.add(DatabaseUtils.sqlEscapeString(item.toString()));
                item.setLength(0);
            } else if (quoted || !Character.isWhitespace(c)) {
                item.append(c);
            }
        }
        // The last item is always added, so a trailing comma yields an empty literal '' and an
        // unclosed quote puts the rest, commas included, in one item.
        items.add(DatabaseUtils.sqlEscapeString(item.toString()));
        return TextUtils.join(",", items);
    }

    public JSONObject queryContactsJson(int offset, int limit, JSONObject cursor) {
        if (Core.INSTANCE.isDBDeleted()) {
            return null;
        }

        DaoSession session = Core.INSTANCE.getDaoSession();

        if (session == null) {
            Logger.logError(TAG, "not inserted!!");
            return null;
        }

        GoChatContactDao goChatContactDao = session.getGoChatContactDao();

        if (goChatContactDao == null) {
            Logger.logError(TAG, "not inserted, goChatContactDao is null!");
            return null;
        }

        // offset, limit and cursor are handed to the DAO unchanged.
        return goChatContactDao.getUnsyncedChanges(offset, limit, cursor);

    }


    public List<GoChatContact> getUnsyncedContacts(int offset, int limit) {
        if (Core.INSTANCE.isDBDeleted()) {
            return null;
        }

        DaoSession session = Core.INSTANCE.getDaoSession();

        if (session == null) {
            Logger.logError(TAG, "not inserted!!");
            return null;
        }

        GoChatContactDao goChatContactDao = session.getGoChatContactDao();

        if (goChatContactDao == null) {
            Logger.logError(TAG, "not inserted, goChatContactDao is null!");
            return null;
        }

        // Rows whose SYNCED value is the string "0", paged by offset and limit in the query.
        return session.queryBuilder(GoChatContact.class).where(GoChatContactDao.Properties.Synced.eq("0")).offset(offset).limit(limit).list();
    }

    // BOILERPLATE

    public GoChatContact saveContact(GoChatContact cUser) {
        // Same insert-or-update rules as upsertContact, but IMAGE is never written on update.
        return upsertContact(cUser, false);
    }

    public JSONObject updateContact(String number, String localName, JSONObject contactJson) {
        // No username or vcard is passed, so the type starts at "0" for a named or unnamed contact
        // alike and only the server's number-to-uid map can change it.
        return updateContactFromServer(number, localName, contactJson, null, null);
    }

    public void updateTypeAndSynced(String newType, String number, String newSynced) {
        // No username is passed to the update.
        updateTypeAndSyncedByNumber(newType, number, newSynced, null);
    }

    public void markTypeTwo(String aosp_number, String newSynced) {
        // Sets TYPE to "2" for the number, with the given SYNCED value.
        updateTypeAndSynced("2", aosp_number, newSynced);
    }

    public ArrayList<JSONObject> getUnlinkedContacts() {
        // Lists all TYPE=1 contacts with no usernames excluded and no MSISDN list.
        return getUnlinkedContactsExcept(null, null);
    }

    public ArrayList<JSONObject> getUnlinkedContactsExcept(List<String> otherMSISD) {
        // No username exclusion; only the MSISDN list goes to the DAO.
        return getUnlinkedContactsExcept(null, otherMSISD);
    }

    public JSONArray getContactsJsonArray(){
        // Unfiltered, with no username exclusion.
        return getContactsJsonArrayFiltered(null, null);
    }

    public JSONArray getContactsJsonArrayExcept(String filter) {
        // Applies the filter but excludes no usernames.
        return getContactsJsonArrayFiltered(filter, null);
    }

}
