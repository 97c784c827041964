/*
 * Keeps one shared instance that caches chat contacts three ways: Contact objects by id, JSON
 * records by id, and a JSON array kept sorted by display name. It also holds a phone-contacts
 * directory, read lazily from preferences and written back whenever an entry changes.
 * addChatContact builds each record with contactToJson, which gets its display name from
 * resolveDisplayName; that method tries the own user, a known name, a cached name, the directory
 * and the Contact's own name, in that order. The own user's Contact is built on first use from
 * Core and preferences, or replaced from a Profile. Smiles checks compare stored account numbers
 * with the current MSISDN, in raw and normalized form.
 */
package com.ixnenex.octochat.model;

import app.config.ThemeHelper;
import app.contacts3.ContactRepository2;
import app.contacts3.DatabaseHub;
import app.call2.MediaTransfer;
import app.json.JsonUtils;
import app.smiles.SmilesResponseModel;
import app.util.CommonUtils;
import app.util.Logger2;
import app.error.DebugLog;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.library.models.Profile;
import com.ixnenex.model.Vcard;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.chatkit.messages.MessagesListAdapter;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.ContactUtils;
import com.ixnenex.utils.JidUtils;
import com.ixnenex.utils.StringHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatContactManager{
    private final static String logTag = ChatContactManager.class.getSimpleName();
    /**
     * Static, so it is shared by every instance; clearContactsHolder resets it to null.
     */
    private static final AtomicReference<List<Contact>> contactsHolder = new AtomicReference<List<Contact>>();
    /**
     * Keyed by contact id (a JID) and created by the first addChatContact call; until then
     * getContactById returns null.
     */
    private HashMap<String, Contact> contactsById;
    /**
     * Keyed by phone number after symbol stripping; getPhoneContact and updatePhoneContact treat a
     * null map as holding no contacts.
     */
    private HashMap<String, Contact> contactsByPhone;
    private boolean selectionEnabled = false;
    /**
     * -1 is the "not set" value; getMaxItems then returns a default of 300dp converted to pixels.
     */
    private int maxItems = -1;
    private static ChatContactManager instance;
    private String currentQuery;
    /**
     * Created lazily by addBlockedUser; a null list means nobody is blocked.
     */
    public List<String> blockedUsers;
    public ChatView chatView;
    public MessagesListAdapter messagesAdapter;
    /**
     * JSON contact records, replaced by a freshly sorted array after every addChatContact that
     * adds or updates a record.
     */
    private JSONArray chatContacts;
    /**
     * Directory keyed by stripped phone number, parsed once from the PHONE_CONTACTS_MAP preference
     * and written back to it by updatePhoneContact.
     */
    private JSONObject phoneContactsMap;
    private Contact ownContact;

    /**
     * Holds the same records as chatContacts, keyed by contact id, so getContactJson can find one
     * without scanning the array.
     */
    private HashMap<String, JSONObject> contactJsonMap;

    /**
     * Creates the instance on first call; every later call returns that same object.
     */
    public static ChatContactManager getInstance() {
        if (instance == null) {
            instance = new ChatContactManager();
        }
        return instance;
    }

    /**
     * Uses the directory Contact for the user's JID when ContactManager has one. Otherwise it
     * builds a new Contact with that JID, the profile_name preference (if not empty) and the
     * current MSISDN. A missing JID is only logged, and the Contact is still built with it.
     */
    public void loadOwnContact() {
        Core db = Core.INSTANCE;
        String userJID = db.getJID();
        if(userJID == null || userJID.isEmpty() || userJID.startsWith("null"))
            Logger2.error(logTag,"ALERT|userJID|NULL");

        ownContact = ContactManager.INSTANCE.getContactFromId(userJID);
        if(ownContact == null) {
            ownContact = new Contact();
            ownContact.setId(userJID);
            String userName = AppPreferences.instance.getJsonString("profile_name");
            if(userName != null && !userName.isEmpty()){
                ownContact.setName(userName);
            }

            String myPhoneNumber = db.getCurrentMSIDN();
            ownContact.setPhoneNumber(myPhoneNumber);
        }

    }

    /**
     * Takes the local part of the JID, strips phone symbols and compares the result with the raw
     * MSISDN, so a match needs both to share the same digit form.
     */
    public boolean isCurrentUserNumberJid(String jid) {
        if (jid != null && !jid.isEmpty()) {
            String number = CommonUtils.stripPhoneSymbols(JidUtils.stripDomain(jid));
            if (number != null && number.equals(Core.INSTANCE.getCurrentMSIDN())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Accepts either the raw MSISDN or its normalized form. For a UAE MSISDN whose national number
     * is 501234567, both the raw value and 0501234567 match.
     */
    public boolean isCurrentUserAccount(String accountNumber) {
        String currentUserNumber = Core.INSTANCE.getCurrentMSIDN();
        if (currentUserNumber != null) {
            String currentUserAccount = getCurrentMsisdnNormalized();
            if (currentUserNumber.equals(accountNumber) || currentUserAccount.equals(accountNumber)) {
                return true;
            }
        }

        return false;
    }

    public Contact getContactById(String jid) {
        HashMap<String, Contact> contactsById = getContactsById();
        if (contactsById != null) {
            if (contactsById.containsKey(jid)) {
                return contactsById.get(jid);
            }
        }

        return null;
    }

    /**
     * Checks three places in order: the stored top-level primaryAccount, the active account's
     * accountNumber, and the member info's primaryAccount. The first one that matches the current
     * user returns true. With no stored details the answer is false, and the last check's result
     * is returned as it is.
     */
    public boolean hasSmilesAccount() {
        SmilesResponseModel smilesResponseModel = new SmilesResponseModel();
        String smilesDetailsStr = AppPreferences.instance.getJsonString("SMILES_USER_DETAILS");
        if (smilesDetailsStr == null || smilesDetailsStr.isEmpty()) {
            return false;
        } else {
            JSONObject storedDetails = JsonUtils.parseJsonObject(smilesDetailsStr);
            if (storedDetails != null) {
                if (!storedDetails.optString("primaryAccount").isEmpty()) {
                    if (isCurrentUserAccount(storedDetails.optString("primaryAccount"))) {
                        return true;
                    }
                }
            }

            // Gives the model the parsed details, so getActiveAccount and getMemberInfo read from
            // them.
            smilesResponseModel.response = storedDetails;
            JSONObject activeAccount = smilesResponseModel.getActiveAccount();
            if (activeAccount != null) {
                if (activeAccount.has("accountNumber")) {
                    if (isCurrentUserAccount(activeAccount.optString("accountNumber"))) {
                        return true;
                    }
                }
            }

            JSONObject memberInfo = smilesResponseModel.getMemberInfo();
            if (memberInfo != null && !memberInfo.optString("primaryAccount").isEmpty()) {
                    return isCurrentUserAccount(memberInfo.optString("primaryAccount"));
            }
        }

        return false;
    }

    /**
     * If the preference is missing or does not parse, the field stays null and is read again on
     * the next call.
     */
    private JSONObject getPhoneContactsMap() {
        if (phoneContactsMap == null) {
            String mapJsonStr = AppPreferences.instance.getJsonString("PHONE_CONTACTS_MAP");
            phoneContactsMap = JsonUtils.parseJsonObject(mapJsonStr);
        }

        return phoneContactsMap;
    }

    public void saveSmilesUserDetails(JSONObject details) {
        // Null or empty details are skipped, so the value already stored is kept rather than
        // overwritten.
        if (details != null && details.length() != 0) {
            AppPreferences.instance.putString("SMILES_USER_DETAILS", details.toString());
        }
    }

    public void addBlockedUser(String userId) {
        if (blockedUsers == null) {
            blockedUsers = new ArrayList<>();
        }

        // Duplicates are skipped, so one remove call in removeBlockedUser is enough to unblock an
        // id.
        if (!blockedUsers.contains(userId)) {
            blockedUsers.add(userId);
        }
    }

    public void removeBlockedUser(String userId) {
        List<String> blockedUsers = this.blockedUsers;
        if (blockedUsers != null) {
            blockedUsers.remove(userId);
        }
    }

    /**
     * Compares the Core username with the JID's local part; isCurrentUserNumberJid compares with
     * the MSISDN instead.
     */
    public boolean isCurrentUserId(String jid) {
        String currentUserId = Core.INSTANCE.getUsername();
        String contactId = JidUtils.stripDomain(jid);
        return currentUserId != null && currentUserId.equals(contactId);
    }

    // Sorts by display name, case-insensitive; nulls and empty names go last.
    public void sortByDisplayName(ArrayList<JSONObject> jsonObjList) {
        if (jsonObjList == null || jsonObjList.size() == 0) {
            return;
        }

        Collections.sort(jsonObjList, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject obj1, JSONObject obj2) {
                if (obj1 == null) {
                    return obj2 == null ? 0 : 1;
                } else if (obj2 == null) {
                    return -1;
                }

                // optString returns "" for a missing key, so records with no displayName count as
                // empty and sort last; lowercasing uses the default locale.
                String displayName1 = obj1.optString("displayName").toLowerCase();
                String displayName2 = obj2.optString("displayName").toLowerCase();
                if (displayName1.isEmpty()) {
                    return displayName2.isEmpty() ? 0 : 1;
                } else if (displayName2.isEmpty()) {
                    return -1;
                }

                return displayName1.compareTo(displayName2);
            }
        });
    }

    /**
     * Adds or updates a contact in contactsById, contactJsonMap and chatContacts. An existing id
     * is replaced in place, a new one is appended, and the whole array is then re-sorted. A null
     * contact still creates the empty containers but adds no data.
     */
    public void addChatContact(Contact contact) {
        if (contactsById == null) {
            contactsById = new HashMap<String, Contact>();
        }

        if (contact != null) {
            contactsById.put(contact.getId(), contact);
        }
        if (contactJsonMap == null) {
            contactJsonMap = new HashMap<String, JSONObject>();
        }
        if (chatContacts == null) {
            chatContacts = new JSONArray();
        }

        // A null contact gets no JSON, so the array is left as it is.
        JSONObject contactJson = contact != null ? contactToJson(contact) : null;
        if (contactJson != null) {
            contactJsonMap.put(contact.getId(), contactJson);
            int index = 0;
            int contactsLength = chatContacts.length();
            boolean contactExists = false;
            // Linear scan on the "id" key; only the first record with that id is replaced, so each
            // add costs time in proportion to the array's length.
            while (index < contactsLength) {
                JSONObject cachedContact = chatContacts.optJSONObject(index);
                if (cachedContact != null) {
                    if (cachedContact.optString("id").equals(contact.getId())) {
                        JsonUtils.putObjectAt(chatContacts, contactJson, index);
                        contactExists = true;
                        break;
                    }
                }
                ++index;
            }
            if (!contactExists) {
                Logger2.debug("FCM_NEW_CONTACT", "addToChatContact mChatContacts : not exist");
                JsonUtils.appendObject(chatContacts, contactJson);
            }
            // Re-sorts after an in-place replace as well, because an updated contact's display
            // name may have changed.
            setChatContacts(JsonUtils.sortByStringKeyAscending(chatContacts, "displayName"));
        }
    }

    /**
     * Builds the JSON record for a contact. When there is a phone number, displayName is resolved
     * through resolveDisplayName; otherwise the raw name is used. The number loses "+" and spaces,
     * so "+971 50 123" becomes "97150123". When the contact has an id, the number (or
     * normalizeContact(id) if there is none) is written back into the Contact it was given.
     */
    protected JSONObject contactToJson(Contact contact){
        JSONObject jsonObject = new JSONObject();
        String phoneNumber = contact.getPhoneNumber();
        String displayName = contact.getName();
        String profileImage = contact.getPictureUrl();
        Date lastOnline = contact.getLastOnline();

        JsonUtils.putString(jsonObject, "name", displayName);
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            ChatContactManager contactManager = ChatContactManager.getInstance();
            displayName = contactManager.getDisplayName(phoneNumber, contact.getId());
            phoneNumber = phoneNumber.replace("+", "").replace(" ", "");
            JsonUtils.putString(jsonObject, "phoneNumber", phoneNumber);
        }

        JsonUtils.putString(jsonObject, "displayName", displayName);
        String id = contact.getId();
        if (id != null && !id.isEmpty()) {
            JsonUtils.putString(jsonObject, "id", id);
            // At this point phoneNumber is the stripped form, so a stripped number overwrites the
            // key written above and is what the Contact receives.
            if (phoneNumber == null || phoneNumber.isEmpty()) {
                phoneNumber = CommonUtils.normalizeContact(id);
            }
            JsonUtils.putString(jsonObject, "phoneNumber", phoneNumber);
            contact.setPhoneNumber(phoneNumber);
        }

        if (profileImage != null && !profileImage.isEmpty()) {
            JsonUtils.putString(jsonObject, "picture", profileImage);
        }

        JsonUtils.putObject(jsonObject, "lastOnline", lastOnline);
        JsonUtils.putString(jsonObject, "status", contact.getPresentationSentence());
        JsonUtils.putObject(jsonObject, "isVip", contact.isVip());
        return jsonObject;
    }

    /**
     * Replaces ownContact with a new object instead of merging into it, and does nothing for a
     * null profile. A missing status falls back to the localized "hey_there" text, and a missing
     * mobile number falls back to the mobile_number preference.
     */
    public void updateOwnContact(Profile profile) {
        if (profile != null) {
            ownContact = new Contact();
            ownContact.setId(Core.INSTANCE.getJID());
            String profileName = profile.getNickName();
            if (profileName != null) {
                ownContact.setName(profileName);
            }

            String profileSentence = profile.getStatus();
            // Treats null, the literal text "null", an empty string and a single space as no
            // status.
            if (profileSentence == null || profileSentence.equals("null") || profileSentence.equals("") || profileSentence.equals(" ")) {
                profileSentence = ThemeHelper.getString("hey_there");
            }

            // The localized fallback can itself be null, in which case no status is set.
            if (profileSentence != null) {
                ownContact.setPresentationSentence(profileSentence);
            }

            String profilePicture = profile.getImage();
            if (profilePicture != null && !profilePicture.isEmpty() && !profilePicture.equals("null") && profilePicture.contains("https://") && !profilePicture.endsWith("null")) {
                ownContact.setPictureUrl(profilePicture);
            }

            String myPhoneNumber = profile.getMobileNumber();
            if (myPhoneNumber == null || myPhoneNumber.equals("") || myPhoneNumber.equals("null")) {
                myPhoneNumber = AppPreferences.instance.getJsonString("mobile_number");
            }

            if (myPhoneNumber != null && !myPhoneNumber.isEmpty()) {
                ownContact.setPhoneNumber(myPhoneNumber);
            }

            // VIP exactly when the profile level equals 1.
            ownContact.setIsVip(profile.getLevel() == 1);
        }
    }

    public synchronized String getCurrentQuery(){
        return currentQuery;
    }

    public synchronized void setCurrentQuery(String query){
        this.currentQuery = query;
    }

    public boolean isCurrentUser(Contact contact) {
        return contact == null ? false : this.isCurrentUserId(contact.getId());
    }

    /**
     * Returns "" both for a null id and for an id that is not in contactsById.
     */
    public String getDisplayNameById(String phoneNumberId) {
        if (phoneNumberId == null) {
            return "";
        } else {
            Contact contact = ChatContactManager.getInstance().getContactById(phoneNumberId);
            return contact != null ? getContactDisplayName(contact) : "";
        }
    }

    // UAE numbers are reduced to their national form with a leading 0.
    public String getCurrentMsisdnNormalized() {
        Core db = Core.INSTANCE;
        String msisdn = db.getCurrentMSIDN();
        // Numbers that are not from the UAE come back unchanged.
        if (db.isUAENumber(msisdn)) {
            msisdn = CommonUtils.getNationalNumber(msisdn);
            // The 0 is added only if it is missing, so a national form that already starts with 0
            // is not doubled.
            if (!msisdn.startsWith("0")) {
                msisdn = "0" + msisdn;
            }
        }

        return msisdn;
    }

    private synchronized HashMap<String, JSONObject> getContactJsonMap(){
        return contactJsonMap;
    }

    public int getMaxItems() {
        int maxItems = this.maxItems;
        // Any value other than -1, including 0, is returned as is; the default depends on screen
        // density through dpIntToPx.
        return maxItems == -1 ? CommonUtils.dpIntToPx(300) : maxItems;
    }

    public void setSelectionEnabled(boolean selectionEnabled_) {
        selectionEnabled = selectionEnabled_;
    }

    public void setMaxItems(int maxItems_) {
        maxItems = maxItems_;
    }

    public boolean isSelectionEnabled() {
        return this.selectionEnabled;
    }

    public boolean isBlockedUser(String userId) {
        List<String> blockedUsers = this.blockedUsers;
        return blockedUsers == null ? false : blockedUsers.contains(userId);
    }

    public void clearContactsHolder() {
        contactsHolder.set(null);
    }

    /**
     * Drops a trailing "/MSISDN"; for example "12345/MSISDN" becomes "12345". Values without that
     * suffix are returned unchanged.
     */
    public String getLinkedAccountNumber() {
        String smilesLinkedAcc = Core.INSTANCE.getLinkedAccount();
        if (smilesLinkedAcc.endsWith("/MSISDN")) {
            smilesLinkedAcc = smilesLinkedAcc.replace("/MSISDN", "");
        }

        return smilesLinkedAcc;
    }

    /**
     * After this call hasSmilesAccount returns false, because the details key it reads is gone.
     */
    public void clearSmilesPrefs() {
        AppPreferences prefs = AppPreferences.instance;
        prefs.removeKey("SMILES_USER_DETAILS");
        prefs.removeKey("SMILES_SHOW_HELP");
        prefs.removeKey("SMILES_DEFAULT_UUID");
    }

    /**
     * The directory entry is keyed by the stripped phoneNumber, but the in-memory Contact is
     * looked up by the stripped contactNumber, so the two arguments may differ. If the entry is
     * missing it is created, and both name fields plus the picture are overwritten. The whole map
     * is then saved to preferences. If no directory could be loaded, nothing changes, including
     * the in-memory Contact.
     */
    public void updatePhoneContact(String phoneNumber, String displayName, String contactNumber, String pictureUrl) {
        if (displayName != null && phoneNumber != null) {
            JSONObject contactMap = this.getPhoneContactsMap();
            String mapKey = CommonUtils.stripPhoneSymbols(phoneNumber);
            String contactKey = CommonUtils.stripPhoneSymbols(contactNumber);
            if (contactMap != null) {
                JSONObject phoneNumberContact;
                if (contactMap.has(mapKey)) {
                    phoneNumberContact = contactMap.optJSONObject(mapKey);
                } else {
                    phoneNumberContact = new JSONObject();
                    JsonUtils.putJsonObject(contactMap, mapKey, phoneNumberContact);
                }

                JsonUtils.putString(phoneNumberContact, "displayName", displayName);
                JsonUtils.putString(phoneNumberContact, "name", displayName);
                JsonUtils.putString(phoneNumberContact, "picture", pictureUrl);
                AppPreferences.instance.putString("PHONE_CONTACTS_MAP", contactMap.toString());
                HashMap<String, Contact> contactsByPhone = this.contactsByPhone;
                if (contactsByPhone != null) {
                    Contact contact = contactsByPhone.get(contactKey);
                    if (contact != null) {
                        contact.setName(displayName);
                    }
                }

            }
        }
    }

    /**
     * Returns the map itself, so callers see, and can change, the shared cache.
     */
    public synchronized HashMap<String, Contact> getContactsById() {
        return contactsById;
    }

    private synchronized void setChatContacts(JSONArray chatContacts_) {
        chatContacts = chatContacts_;
    }

    public synchronized boolean shouldShowPopOver() {
        // Both checks delegate to the attached ChatView and report false while none is attached.
        return chatView == null ? false : chatView.shouldShowPopOver();
    }

    public synchronized boolean isInSelectionMode() {
        return chatView == null ? false : chatView.isInSelectionMode();
    }

    /**
     * Tries the id as given, then its bare number with the kca domain, then with the xmpp domain.
     * The bare number comes from removing both domain names and every "@". For example, "123@<xmpp
     * domain>" becomes "123", then "123@<kca domain>" is tried.
     */
    public JSONObject getContactJson(String phoneNumberId) {
        if (phoneNumberId != null) {
            String strippedJid = phoneNumberId.replace(ThemeHelper.kcaXmppDomainName, "").replace(ThemeHelper.xmppDomainName, "").replace("@", "");
            String kcaJid = strippedJid.concat("@" + ThemeHelper.kcaXmppDomainName);
            String xmppJid = strippedJid.concat("@" + ThemeHelper.xmppDomainName);
            HashMap<String, JSONObject> contactJsonMap = getContactJsonMap();
            if (contactJsonMap != null) {
                if (contactJsonMap.containsKey(phoneNumberId)) {
                    return contactJsonMap.get(phoneNumberId);
                } else if (contactJsonMap.containsKey(kcaJid)) {
                    return contactJsonMap.get(kcaJid);
                } else if (contactJsonMap.containsKey(xmppJid)) {
                    return contactJsonMap.get(xmppJid);
                }
            }
        }

        return null;
    }

    public Contact getOwnContact() {
        // Built on first request; after updateOwnContact this returns the Profile-based contact
        // instead.
        if (ownContact == null) {
            loadOwnContact();
        }

        return ownContact;
    }

    /**
     * Looks up contactsByPhone by the symbol-stripped number; returns null for null or empty input
     * or an unknown number.
     */
    public Contact getPhoneContact(String phoneNumber) {
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            String mappedNumber = CommonUtils.stripPhoneSymbols(phoneNumber);
            if (mappedNumber != null) {
                HashMap<String, Contact> contactsByPhone = this.contactsByPhone;
                if (contactsByPhone != null && contactsByPhone.containsKey(mappedNumber)) {
                    return this.contactsByPhone.get(mappedNumber);
                }
            }
        }

        return null;
    }

    public String getDisplayName(String phoneNumber, String xmppId) {
        return resolveDisplayName(phoneNumber, xmppId, null);
    }

    /**
     * A null or empty phone number gives "". Without contacts permission the formatted number is
     * returned straight away. The own user gets the localized "you". A caller's name is used
     * unless it equals the JID or the stripped number; then comes the cached name; then, with no
     * Contact, the directory name or the formatted number. Last comes the Contact's name. Any name
     * equal to xmppId is replaced by the stripped number.
     */
    public String resolveDisplayName(String phoneNumber, String xmppId, String knownName) {
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            String strippedNumber = CommonUtils.stripPhoneSymbols(CommonUtils.normalizeContact(phoneNumber));
            if (!PermissionsManager.getInstance().hasContactsPermission()) {
                return CommonUtils.formatPhoneNumber(strippedNumber);
            }

            Contact contact = getPhoneContact(strippedNumber);
            if (getOwnContact() != null) {
                String myUserName = Core.INSTANCE.getUsername();
                String xmppUserName = JidUtils.stripDomain(xmppId);
                // When the caller gives no JID, the matched Contact's id is used to decide whether
                // the number belongs to the current user.
                if (contact != null && xmppId == null) {
                    xmppUserName = JidUtils.stripDomain(contact.getId());
                }

                if (myUserName != null && !myUserName.isEmpty()) {
                    if (myUserName.equals(xmppUserName)) {
                        return ThemeHelper.getString("you");
                    }
                }
            }

            if (knownName != null && !knownName.isEmpty() && !knownName.equals(xmppId) && !knownName.equals(strippedNumber)) {
                return knownName;
            }

            String cachedName = ContactUtils.getCachedName(phoneNumber);
            if (cachedName != null && !cachedName.isEmpty() && !cachedName.equalsIgnoreCase(phoneNumber)) {
                // A cached name that merely repeats the phone number, ignoring case, is skipped.
                return !cachedName.equals(xmppId) ? cachedName : strippedNumber;
            }

            if (contact == null) {
                String directoryName = this.getDisplayNameFromDirectory(strippedNumber);
                if (PermissionsManager.getInstance().hasContactsPermission() && directoryName != null && !directoryName.isEmpty()) {
                    return !directoryName.equals(xmppId) ? directoryName : strippedNumber;
                }

                return CommonUtils.formatPhoneNumber(strippedNumber);
            }

            String contactName = contact.getName();
            // A Contact with a null name falls through and gives "" rather than the number.
            if (contactName != null) {
                return !contactName.equals(xmppId) ? contactName : strippedNumber;
            }
        }

        return "";
    }

    /**
     * When the "M_C" preference is true and contacts permission is granted, the contact's own
     * non-empty name is used directly. Otherwise, when there is a phone number, resolveDisplayName
     * is used with that name as the known name. With neither, the raw name is returned, which is
     * null for a null contact.
     */
    public String getContactDisplayName(Contact contact) {
        String contactId = null;
        String contactPhoneNumber = null;
        String contactDisplayName = null;
        if (contact != null) {
            contactPhoneNumber = contact.getPhoneNumber();
            contactId = contact.getId();
            contactDisplayName = contact.getName();
        }

        return AppPreferences.instance.getJsonBoolean("M_C") && PermissionsManager.getInstance().hasContactsPermission() && contactDisplayName != null && !contactDisplayName.isEmpty() ? contactDisplayName : (contactPhoneNumber != null && !contactPhoneNumber.isEmpty() ? resolveDisplayName(contactPhoneNumber, contactId, contactDisplayName) : contactDisplayName);
    }

    /**
     * An "image" key in data takes priority; an empty value there returns null with no vcard
     * lookup. Person chats look up the vcard by the normalized id with the xmpp domain first, then
     * the kca domain, while other chat types use the JID as given. A vcard image becomes a URL
     * through MediaTransfer.buildUrl.
     */
    public String getContactPicture(JSONObject data, String jid, ChatModel.ChatType chatType) {
        if (jid != null && !jid.isEmpty()) {
            if (data != null && data.has("image")) {
                String contactPhoto = data.optString("image");
                return !contactPhoto.isEmpty() ? MediaTransfer.buildUrl(contactPhoto) : null;
            } else {
                Vcard vcard;
                if (chatType == ChatModel.ChatType.PERSON) {
                    String normalizedJid = CommonUtils.normalizeContact(jid);
                    String xmppJid = normalizedJid.concat("@" + ThemeHelper.xmppDomainName);
                    String kcaJid = normalizedJid.concat("@" + ThemeHelper.kcaXmppDomainName);
                    ContactRepository2 vcardRepository = DatabaseHub.vcardRepository;

                    vcard = vcardRepository.findVcardByJid(xmppJid);
                    if (vcard == null) {
                        // If the kca-domain lookup fails, the error is logged and vcard stays
                        // null, so the method returns null.
                        try {
                            vcard = vcardRepository.findVcardByJid(kcaJid);
                        } catch (Exception e) {
                            DebugLog.logError(e);
                        }
                    }
                } else {
                    vcard = DatabaseHub.vcardRepository.findVcardByJid(jid);
                }

                if (vcard != null && !StringHelper.isNullOrEmptyString(vcard.getImage())) {
                    return MediaTransfer.buildUrl(vcard.getImage());
                }
            }
        }

        return null;
    }

    public boolean hasEwallet() {
        return Core.INSTANCE.isEwalletLinked();
    }

    /**
     * Looks the number up in the directory stored in preferences.
     */
    public String getDisplayNameFromDirectory(String phoneNumber) {
        return this.getDisplayNameFromJson(phoneNumber, null);
    }

    /**
     * Looks up the directory first by the normalized number, then by its national number. For
     * example, "971501234567" is parsed as "+971501234567"; if that number is valid, its national
     * number becomes the second key. A missing entry, or an entry with no displayName, gives the
     * formatted number; an empty userId gives "".
     */
    public String getDisplayNameFromJson(String userId, JSONObject directory) {
        if (StringHelper.isNullOrEmptyString(userId)) {
            return "";
        } else {
            if (directory == null) {
                directory = this.getPhoneContactsMap();
            }

            String normalizedPhoneNumber = CommonUtils.normalizeContact(userId);
            String localizedPhoneNumber = null;
            String prefixedPhoneNumber = "+" + normalizedPhoneNumber;
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

            try {
                // An empty region code means the number must carry its own country code, which is
                // why the "+" prefix is added first.
                Phonenumber.PhoneNumber parsedPhoneNumber = phoneNumberUtil.parse(prefixedPhoneNumber, "");
                if (parsedPhoneNumber != null && phoneNumberUtil.isValidNumber(parsedPhoneNumber)) {
                    localizedPhoneNumber = CommonUtils.stripPhoneSymbols(String.valueOf(parsedPhoneNumber.getNationalNumber()));
                }
            } catch (NumberParseException e) {
                DebugLog.logError(e);
            }

            if (directory != null && (directory.has(normalizedPhoneNumber) || localizedPhoneNumber != null && directory.has(localizedPhoneNumber))) {
                // The normalized key is preferred; the national key is used only when that entry
                // is missing or is not an object.
                JSONObject contactData = directory.optJSONObject(normalizedPhoneNumber);
                if (contactData == null && localizedPhoneNumber != null) {
                    contactData = directory.optJSONObject(localizedPhoneNumber);
                }

                return contactData != null && contactData.has("displayName") ? contactData.optString("displayName") : CommonUtils.formatPhoneNumber(normalizedPhoneNumber);
            } else {
                return CommonUtils.formatPhoneNumber(normalizedPhoneNumber);
            }
        }
    }
}
