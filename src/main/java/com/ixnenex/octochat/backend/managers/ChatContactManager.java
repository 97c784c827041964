/*
 * Keeps per-contact state for the chat layer: "blocked me" marks in two preference stores, a
 * last-seen status map and a list of change listeners. Profiles are fetched with an XMPP vCard
 * request; when that request fails, the contact API is asked instead and the caller receives null.
 * Profile, level and online-status updates are written to the database repositories, and the main
 * activity and listeners are then notified on the main thread. Number changes update the recent
 * chat and can insert a one-time notice into an older chat that shared the new number. The single
 * instance registers itself as the XMPP receipt listener when the class loads.
 */
package com.ixnenex.octochat.backend.managers;

import android.text.TextUtils;

import app.account.UserFacade;
import app.call2.ContactApi;
import app.call2.MediaTransfer;
import app.callback.RequestCallback;
import app.callback.TimestampCallback;
import app.chat.XmppMessageHandler;
import app.chat.mapping.ChatMapper;
import app.config.ThemeHelper;
import app.contacts.ContactNumberChanges;
import app.contacts.ContactSyncManager;
import app.contacts2.ContactSync;
import app.contacts3.DatabaseHub;
import app.contacts3.MessageRepository;
import app.contacts3.RecentChatManager;
import app.error.DebugLog;
import app.json.DateUtils2;
import app.json.JsonUtils;
import app.listener.PermissionCallback;
import app.listener.VcardListener;
import app.stanza.VCardGetIQ;
import app.util.CommonUtils;
import app.util.Logger2;
import app.util.PrefsStore;
import app.xmpp.stanzas.VCardIq;

import app.events2.NotificationHub;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.manager.ContactEventManager;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.service.client.XMPPClient;
import com.ixnenex.library.models.Contact;
import com.ixnenex.library.models.Profile;
import com.ixnenex.model.GoChatContact;
import com.ixnenex.model.Message;
import com.ixnenex.model.Recent;
import com.ixnenex.model.Vcard;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.MainActivity;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.views.vip.VipPurchaseHandler;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.MainThread;
import com.ixnenex.utils.MessageFactory;
import com.ixnenex.utils.MessageHelper;
import com.ixnenex.utils.StringHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import okhttp3.Call;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Stanza;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * Singleton that reacts to delivery receipts by refreshing the sender's last-seen state and its
 * "blocked me" mark.
 */
public class ChatContactManager implements XmppMessageHandler.ReceiptListener {

    /**
     * Created eagerly, so the constructor's receipt-listener registration runs as soon as the
     * class is first used.
     */
    private static final ChatContactManager instance = new ChatContactManager();
    private static final String TAG = ChatContactManager.class.getSimpleName();
    /**
     * Maps a user key, exactly as passed to updateOnlineStatus, to the last status number; null
     * until the first update and again after clearLastSeen.
     */
    private JSONObject lastSeen;
    private ContactSync preferences;
    /**
     * Null until addListener is first called; clearListeners empties it and sets it back to null.
     */
    private List<ContactListener> listeners;
    private ContactApi requestSender;
    public boolean enabled;
    /**
     * Pending contact API request started by onXmppProfileError; package-private so SyncCallback
     * can reset it to null when the request completes.
     */
    Call call;

    private ChatContactManager() {
        preferences = ContactSync.getInstance();
        requestSender = new ContactApi();
        // A static hook, so receipts reach whichever instance was constructed; with the private
        // constructor that is only the singleton.
        XmppMessageHandler.receiptListener = this;
    }

    public static ChatContactManager getInstance() {
        return instance;
    }

    /**
     * Always returns false for every jid; the "blocked me" state is read through isBlockedMe.
     */
    public boolean isContactBlocked(String jid) {
        return false;
    }

    /**
     * Sets the contact's phone number, falling back to the number known for its username
     */
    public void updatePhoneNumber(com.ixnenex.core.sample.model.Contact contact, String newNumber) {
        // Null contacts and contacts without an id are left unchanged.
        if (contact == null) {
            return;
        }
        String jid = contact.getId();
        if (jid == null || jid.isEmpty()) {
            return;
        }
        // A non-empty number is stored only when it differs from the jid's username after
        // CommonUtils.stripPhoneSymbols. When it matches, or is null or empty, the code falls
        // through to the lookup below.
        if (newNumber != null && !newNumber.isEmpty() && !isSameNumber(jid, newNumber)) {
            contact.setPhoneNumber(newNumber);
            return;
        }
        String username = MessageHelper.stripDomain(jid);
        // Core maps the bare username to a known phone number; if none is found the contact keeps
        // the number it already had.
        String phoneNumber = Core.INSTANCE.getPhoneNumberWithUsername(username);
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            contact.setPhoneNumber(phoneNumber);
        }
    }

    public void clearLastSeen() {
        lastSeen = null;
    }

    public void clearListeners() {
        if (listeners != null) {
            listeners.clear();
        }
        listeners = null;
    }

    /**
     * Clears the mark in both stores that isBlockedMe reads: BLOCKED_ME_CONTACTS is keyed by the
     * bare username and BLOCKED_ME_LIST by the normalized contact form.
     */
    public void removeBlockedMe(String jid) {
        if (jid == null || jid.isEmpty()) {
            return;
        }
        String username = MessageHelper.stripDomain(jid);
        AppPreferences prefs = AppPreferences.instance;
        JSONObject blockedContacts = prefs.getBlockedContacts();
        if (blockedContacts != null && blockedContacts.has(username)) {
            blockedContacts.remove(username);
            prefs.putString("BLOCKED_ME_CONTACTS", blockedContacts.toString());
        }
        // The second store uses CommonUtils.normalizeContact rather than stripDomain, so the key
        // is rebuilt before the lookup.
        jid = CommonUtils.normalizeContact(jid);
        JSONObject oldBlockedJson = JsonUtils.parseJsonObject(PrefsStore.getString("BLOCKED_ME_LIST"));
        if (oldBlockedJson == null) {
            // Nothing else to clear when the older list is missing or does not parse as JSON.
            return;
        }
        if (oldBlockedJson.has(jid)) {
            oldBlockedJson.remove(jid);
            PrefsStore.putString("BLOCKED_ME_LIST", oldBlockedJson.toString());
        }
    }

    /**
     * Writes only to BLOCKED_ME_CONTACTS. The value is an empty string because isBlockedMe checks
     * only whether the key is present. A missing store is created on first use.
     */
    public void blockMeContact(String jid) {
        if (jid == null || jid.isEmpty()) {
            return;
        }
        String username = MessageHelper.stripDomain(jid);
        AppPreferences prefs = AppPreferences.instance;
        JSONObject blockedContacts = prefs.getBlockedContacts();
        if (blockedContacts == null) {
            blockedContacts = new JSONObject();
        }
        JsonUtils.putString(blockedContacts, username, "");
        prefs.putString("BLOCKED_ME_CONTACTS", blockedContacts.toString());
    }

    /**
     * Removes at most one entry: the first vCard whose jid has the same bare username as the
     * contact. A contact with a null id removes nothing.
     */
    public void removeVcard(List<Vcard> list, com.ixnenex.core.sample.model.Contact contact) {
        if (contact == null) {
            return;
        }
        String jid = contact.getId();
        if (list != null && list.size() > 0) {
            if (jid != null) {
                jid = MessageHelper.stripDomain(jid);
            }
            Vcard rem = null;
            for (Vcard vcard : list) {
                String vJid = vcard.getJid();
                if (jid == null || !jid.equals(MessageHelper.stripDomain(vJid))) {
                    continue;
                }
                rem = vcard;
                break;
            }
            if (rem != null) {
                list.remove(rem);
            }
        } else {
            return;
        }
    }

    /**
     * Adds the repository vCard for the contact's username unless the list already holds one for
     * the same username; nothing is added when the repository has no vCard.
     */
    public void addVcard(List<Vcard> list, com.ixnenex.core.sample.model.Contact contact) {
        if (list == null) {
            list = new ArrayList<>();
        }
        if (contact == null) {
            return;
        }
        boolean add = true;
        String jid = MessageHelper.stripDomain(contact.getId());
        for (Vcard vcard : list) {
            String vJid = vcard.getJid();
            if (jid != null && jid.equals(MessageHelper.stripDomain(vJid))) {
                add = false;
                break;
            }
        }
        if (add) {
            Vcard vcard = DatabaseHub.vcardRepository.findVcardByJid(jid);
            if (vcard != null) {
                list.add(vcard);
            }
        }
    }

    /**
     * Returns true if the username is a key in BLOCKED_ME_CONTACTS or the normalized jid is a key
     * in BLOCKED_ME_LIST. A missing or unparseable list counts as not blocked.
     */
    public boolean isBlockedMe(String jid) {
        AppPreferences prefs = AppPreferences.instance;
        JSONObject blockedContacts = prefs.getBlockedContacts();
        if (blockedContacts != null && blockedContacts.has(MessageHelper.stripDomain(jid))) {
            return true;
        }
        jid = CommonUtils.normalizeContact(jid);
        String lastJson = PrefsStore.getString("BLOCKED_ME_LIST");
        JSONObject blockedJson = JsonUtils.parseJsonObject(lastJson);
        if (blockedJson == null) {
            return false;
        }
        return blockedJson.has(jid);
    }

    /**
     * Every early answer here is null, posted to the main thread.
     */
    public void fetchProfile(String jid, VcardListener callback) {
        if (jid == null || jid.isEmpty()) {
            if (callback != null) {
                MainThread.INSTANCE.run(() -> deliverNullProfile(callback));
            }
            return;
        }
        String username = MessageHelper.stripDomain(jid);
        AppPreferences prefs = AppPreferences.instance;
        // Any non-empty JSON string stored in AppPreferences under the bare username stops the
        // network request, and the caller receives null.
        String presence = prefs.getJsonString(username);
        if (presence != null && !presence.isEmpty()) {
            if (callback != null) {
                MainThread.INSTANCE.run(() -> deliverNullResult(callback));
            }
            return;
        }
        requestProfile(jid, callback);
    }

    /**
     * The blocked or already-known case calls the listener directly on the calling thread, while
     * the other early exits post to the main thread.
     */
    public void requestProfile(String jid, final VcardListener callback) {
        if (isBlockedMe(jid) || ChatManager.getInstance().isContactKnown(jid)) {
            if (callback != null) {
                callback.onVcard(null);
            }
            return;
        }
        try {
            Logger2.debug(TAG, "xmppGetProfile " + jid);
            String username = MessageHelper.stripDomain(jid);
            if (username == null || username.isEmpty()) {
                if (callback != null) {
                    MainThread.INSTANCE.run(() -> deliverNullUser(callback));
                }
                return;
            }
            // Rebuilds the jid on this app's XMPP domain, so "alice@elsewhere" becomes "alice@"
            // plus Core's domain; jids containing "mix" are sent unchanged.
            String ourJid = username + "@" + Core.INSTANCE.getXmppDomainName();
            jid = jid.contains("mix") ? jid : ourJid;
            String finalJid = jid;
            // Success is routed to onXmppProfileResponse and failure to onXmppProfileError, both
            // with the jid that was actually requested.
            XMPPClient.INSTANCE.newAsyncCall(new VCardGetIQ(jid), (stanza) -> onXmppProfileResponse(finalJid, callback, stanza), (error) -> onXmppProfileError(finalJid, callback, error), new RequestCallback() {});
        } catch (Exception e) {
            Logger2.debug(TAG, "xmppGetProfile exception");
            DebugLog.logError(e);
            // Covers failures while building or sending the request; the caller still receives
            // exactly one null answer on the main thread.
            MainThread.INSTANCE.run(() -> deliverNullCallback(callback));
        }
    }

    /**
     * The stanza is cast to VCardIq; a wrong type or a parse failure is caught below and delivered
     * as null. The listener receives the vCard read back from the repository for the jid, not the
     * parsed Profile object.
     */
    private static void onXmppProfileResponse(String jid, VcardListener callback, Stanza stanza) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        try {
            String tag = TAG;
            Logger2.debug(tag, "xmppGetProfile resp");
            Profile profile = null;
            VCardIq iq = (VCardIq) stanza;
            JSONObject json = iq.json;
            Logger2.debug(tag, "xmppGetProfile resp=" + json);
            if (json != null) {
                profile = Profile.fromJSON(json);
            }
            if (profile != null) {
                profile.setJid(jid);
                // Records the mobile number, with phone symbols removed, against the bare username
                // in Core before the profile itself is stored.
                Core.INSTANCE.updateMSIDN(CommonUtils.stripPhoneSymbols(profile.getMobileNumber()), MessageHelper.stripDomain(jid));
                UserFacade.updateProfile(profile);
            }
            MainThread.INSTANCE.run(() -> deliverStoredProfile(callback, jid));
        } catch (Exception e) {
            Logger2.debug(TAG, "xmppGetProfile resp exception");
            DebugLog.logError(e);
            MainThread.INSTANCE.run(() -> deliverNullFallback(callback));
        }
    }

    /**
     * Unlike deliverNullFallback and deliverNullCallback, this helper and the next two do not
     * null-check; their callers check before posting.
     */
    private static void deliverNullProfile(VcardListener callback) {
        callback.onVcard(null);
    }

    private static void deliverNullResult(VcardListener callback) {
        callback.onVcard(null);
    }

    private static void deliverNullUser(VcardListener callback) {
        callback.onVcard(null);
    }

    private static void deliverStoredProfile(VcardListener callback, String jid) {
        if (callback != null) {
            callback.onVcard(DatabaseHub.vcardRepository.findVcardByJid(jid));
        }
    }

    private static void deliverNullFallback(VcardListener callback) {
        if (callback != null) {
            callback.onVcard(null);
        }
    }

    private static void deliverNullCallback(VcardListener callback) {
        if (callback != null) {
            callback.onVcard(null);
        }
    }

    /**
     * The error is only printed. The fallback below always ends with SyncCallback handing the
     * listener null, so the caller never receives a vCard by this path.
     */
    private void onXmppProfileError(String jid, VcardListener callback, Exception error) {
        error.printStackTrace();
        // fall back to the contact API
        if (requestSender != null) {
            JSONArray contacts = new JSONArray();
            String user = MessageHelper.stripDomain(jid);
            // A username that is empty or the literal "null" is not added, so the request is sent
            // with an empty array.
            if (user != null && !user.isEmpty() && !user.equalsIgnoreCase("null")) {
                user = MessageHelper.stripDomain(user);
                contacts.put(user);
            }
            // Kept in the field until SyncCallback clears it on success or error.
            call = requestSender.fetchMsisdnFromUid(contacts, new SyncCallback(this, callback));
        }
    }

    /**
     * Must run on the main thread; the caller checks that mainActivity is non-null before posting
     * this. The supplied name and picture take the place of the contact's own, while status,
     * number and VIP flag come from the contact.
     */
    private void notifyChatInfoChanged(Contact contact, String name, String pic, Contact finalUser) {
        App.instance.mainActivity.onChatInformationChangeReceived(
                contact.getJid(),
                name,
                pic,
                contact.getStatus(),
                contact.getMobileNumber(),
                contact.isVip());
        // Null entries in the listener list are skipped, and each remaining listener gets the same
        // Contact object.
        if (listeners != null && listeners.size() > 0) {
            for (ContactListener listener : listeners) {
                if (listener == null) {
                    continue;
                }
                listener.onContactChanged(finalUser);
            }
        }
    }

    /**
     * Level 1 is passed to the activity as the VIP flag; any other level is reported as not VIP.
     */
    private void notifyContactChanged(Contact contact, String presence, String number, int level) {
        App.instance.mainActivity.onChatInformationChangeReceived(
                contact.getJid(),
                contact.getName(),
                contact.getImage(),
                presence,
                number,
                level == 1);
        if (listeners != null && listeners.size() > 0) {
            for (ContactListener listener : listeners) {
                if (listener == null) {
                    continue;
                }
                listener.onContactChanged(contact);
            }
        }
    }

    public interface ContactListener {
        void onContactChanged(Contact contact);
    }

    /**
     * Returns the normalized contact form when it differs from the bare username. Otherwise the
     * given phone is returned as it is, which may be null. An empty or null jid gives "".
     */
    public String resolvePhoneNumber(String jid, String phone) {
        if (jid == null || jid.isEmpty()) {
            return "";
        }
        String jidnumber = MessageHelper.stripDomain(jid);
        String normalized = CommonUtils.normalizeContact(jid);
        if (!normalized.equalsIgnoreCase(jidnumber)) {
            return normalized;
        }
        // normalized is not a number, so use the given phone number
        return phone != null && !phone.equalsIgnoreCase(jidnumber) ? phone : phone;
    }

    /**
     * Case-insensitive match of the bare username against the phone with symbols stripped; a null
     * or empty argument on either side gives false.
     */
    public boolean isSameNumber(String userJid, String phone) {
        if (userJid == null || userJid.isEmpty() || phone == null || phone.isEmpty()) {
            return false;
        }
        String jidnumber = MessageHelper.stripDomain(userJid);
        if (jidnumber == null || !jidnumber.equalsIgnoreCase(CommonUtils.stripPhoneSymbols(phone))) {
            return false;
        }
        return true;
    }


    /**
     * Applies a profile JSON pushed for a contact. It cleans markup, optionally writes three
     * columns to the database, refreshes the vCard and in-memory copies, and notifies the UI.
     * Updates for the app's own domain jid, the current user, or a contact without a mobile number
     * stop after the optional database write.
     */
    public void updateContactFromJson(String jid, JSONObject json, boolean storeToDb) {
        if (json == null || jid == null || jid.isEmpty()) {
            return;
        }
        String number = json.optString("mobileNumber");
        // A payload that carries the current user's number is dropped unless the jid is also the
        // current user.
        if (com.ixnenex.octochat.model.ChatContactManager.getInstance().isCurrentUserNumberJid(number)) {
            if (!com.ixnenex.octochat.model.ChatContactManager.getInstance().isCurrentUserId(jid)) {
                return;
            }
        }
        String level = json.optString("level");
        String status = json.optString("status");
        String nickName = json.optString("nickName");
        // remove html tags here
        String plainStatus = Jsoup.parse(status).text();
        String plainNickName = Jsoup.parse(nickName).text();

        if (plainStatus != null && !plainStatus.isEmpty()) {
            JsonUtils.putString(json, "status", plainStatus);
        }
        if (plainNickName != null && !plainNickName.isEmpty()) {
            JsonUtils.putString(json, "nickName", plainNickName);
        }
        Core core = Core.INSTANCE;
        String userJid = core.usernameToJid(MessageHelper.stripDomain(jid));
        // Gson reads the cleaned JSON into a Contact; the jid is then replaced by the full jid
        // built from the bare username.
        Contact user = MessageFactory.createGson().fromJson(json.toString(), Contact.class);
        if (user == null) {
            return;
        }
        user.setJid(userJid);

        if (storeToDb) {
            // save to db also
            String[] keys = new String[]{"DESCRIPTION", "IMAGE", "LEVEL"};
            String[] values = new String[]{status, user.getImage(), level};

            DatabaseHub.goChatContactRepository.updateByUsername(keys,
                    values, jid);
        }
        // Prefers the in-memory contact and falls back to the first database row for the username.
        com.ixnenex.core.sample.model.Contact storedContact = com.ixnenex.octochat.model.ChatContactManager.getInstance().getContactById(user.getJid());
        if (storedContact == null) {
            storedContact = DatabaseHub.goChatContactRepository.getFirstContact(jid);
        }
        JSONObject oldJson = com.ixnenex.octochat.model.ChatContactManager.getInstance().getContactJson(user.getJid());
        if (!userJid.equalsIgnoreCase(core.getXmppDomainName())
                && !MessageHelper.stripDomain(userJid).equals(core.getUsername()) &&
                user.getMobileNumber() != null) {
            DatabaseHub.vcardRepository.createOrUpdateVcard(user, "chat");
            // if main activity exists
            if (App.instance.mainActivity != null) {
                String pic = user.getImage();
                if (pic != null && !pic.isEmpty() && !pic.equalsIgnoreCase("null")) {
                    // Turns a stored picture reference into a full URL; an empty value or the
                    // literal "null" is left as it is.
                    pic = MediaTransfer.buildUrl(pic);
                }
                // The stored contact is changed in place, so anything already holding this object
                // sees the new picture, sentence, number and VIP flag.
                if (storedContact != null) {
                    storedContact.setPictureUrl(pic);
                    storedContact.setPresentationSentence(user.getStatus());
                    storedContact.setMobileNumber(user.getMobileNumber());
                    storedContact.setIsVip(user.isVip());
                }
                // Number and status are written only when non-empty, but the picture is always
                // overwritten, even with an empty value.
                if (oldJson != null) {
                    if (!number.isEmpty()) {
                        JsonUtils.putString(oldJson, "phoneNumber", number);
                    }
                    if (!status.isEmpty()) {
                        JsonUtils.putString(oldJson, "status", status);
                    }
                    JsonUtils.putString(oldJson, "picture", pic);
                }
                // The stored contact's non-empty name wins over the nickname from the payload.
                String name = user.getNickName();
                // prefer the stored contact name
                if (storedContact != null) {
                    if (!StringHelper.isNullOrEmptyString(storedContact.getName())) {
                        name = storedContact.getName();
                    }
                }
                String finalName = name;
                Contact finalUser = user;
                String finalPic = pic;
                // The user is passed both as the source of fields and as the object given to
                // listeners.
                ChatActionController.getInstance().runOnMainThread(() -> notifyChatInfoChanged(finalUser, finalName, finalPic, finalUser));
            }
        }
    }

    /**
     * Updates user level
     */
    public void onLevelChanged(JSONObject json) {
        // Handles a level change for any user. The level is written to the database and the vCard
        // first; then either the current user's VIP state is updated or the contact's change is
        // broadcast. For example, {"username":"bob","level":1} from the current user "bob" leads
        // to handleVipLevel(1, false).
        if (json == null) {
            return;
        }
        String user = json.optString("username", "");
        if (user.isEmpty()) {
            return;
        }
        int level = json.optInt("level");
        boolean isReward = json.optBoolean("is_reward", false);
        // save it to db
        DatabaseHub.goChatContactRepository.updateByUsername(new String[]{"LEVEL"}, new String[]{String.valueOf(level)}, user);
        String userJid = Core.INSTANCE.usernameToJid(MessageHelper.stripDomain(user));
        String pn = "";
        String presence = "";
        Contact item = null;
        // The database contact is used to build the change event only when the M_C preference is
        // set.
        if (AppPreferences.instance.getJsonBoolean("M_C")) {
            com.ixnenex.core.sample.model.Contact cursor = DatabaseHub.goChatContactRepository.getFirstContact(user);
            if (cursor != null) {
                pn = cursor.getMobileNumber();
                presence = cursor.getPresentationSentence();
                item = new Contact();
                item.setJid(userJid);
                item.setMobileNumber(pn);
                item.setImage(cursor.getPictureUrl());
                item.setNickName(cursor.getName());
                item.setStatus(presence);
                item.setServerUserName(user);
                item.setDescription(presence);
                item.setLevel(level);
            }
        }
        Vcard vcard = DatabaseHub.vcardRepository.findVcardByJid(user);
        if (vcard != null) {
            vcard.setLevel(level);
            DatabaseHub.vcardRepository.saveVcard(vcard);
            // Fills a missing number or presence from the vCard, and then from its user info when
            // the vCard number is also empty.
            if (StringHelper.isNullOrEmptyString(pn) || StringHelper.isNullOrEmptyString(presence)) {
                pn = vcard.getMobileNumber();
                if (vcard.getUserInfo() != null) {
                    presence = vcard.getUserInfo().getStatus();
                    if (pn == null || pn.isEmpty()) {
                        pn = vcard.getUserInfo().getMobileNo();
                    }
                }
            }
            // The vCard supplies the event only if the database path did not produce one; its
            // description is used instead of the presence.
            if (item == null) {
                item = new Contact();
                item.setJid(userJid);
                item.setMobileNumber(pn);
                item.setImage(vcard.getImage());
                item.setNickName(vcard.getNickName());
                item.setStatus(presence);
                item.setServerUserName(user);
                item.setDescription(vcard.getDescription());
                item.setLevel(level);
            }
        }
        String domain = Core.INSTANCE.getXmppDomainName();
        String me = Core.INSTANCE.getUsername();
        // The current user's own update goes to VIP handling; the domain jid, or a user with no
        // database or vCard data, is dropped without notifying anyone.
        if (item == null || userJid.equalsIgnoreCase(domain) || MessageHelper.stripDomain(userJid).equals(me)) {
            if (MessageHelper.stripDomain(userJid).equals(me)) {
                // change vip level here
                MainThread.INSTANCE.run(() -> handleVipLevel(level, isReward));
            }
            return;
        }
        // Contacts without a mobile number are not broadcast.
        if (item.getMobileNumber() == null) {
            return;
        }
        if (App.instance.mainActivity != null) {
            Contact finalItem = item;
            String finalPn = pn;
            String finalPresence = presence;
            ChatActionController.getInstance().runOnMainThread(() -> notifyContactChanged(finalItem, finalPresence, finalPn, level));
        }
    }

    /**
     * Level 1 for a user who is not yet VIP sets the profile level, refreshes VIP and ads, and
     * shows the welcome unless this is a reward or a popup is already open. Level 1 for a user who
     * is already VIP does nothing. Any other level calls handleVipActivated.
     */
    private static void handleVipLevel(int level, boolean isReward) {
        if (level == 1) {
            if (!Core.INSTANCE.isVIPUser()) {
                Profile profile = Core.INSTANCE.getCurrentProfile();
                if (profile != null) {
                    profile.setLevel(level);
                }
                App.instance.refreshVipAndAds();
                // show congratulations if it is no reward and no popup is being shown
                if (!isReward && !PopupOverlay.getInstance().hasPopups()) {
                    VipPurchaseHandler.getInstance().showVipWelcome();
                }
            }
        } else {
            App.instance.handleVipActivated();
        }
    }

    /**
     * Does nothing when the main activity is not present.
     */
    private static void notifyLastSeen(String finalJid, Date lastSeenTime, final boolean online, final int status) {
        MainActivity main = App.instance.mainActivity;
        if (main != null) {
            main.notifyPresenceChanged(finalJid, lastSeenTime, online, status);
        }
    }

    /**
     * The key is the user name exactly as received, which is why isContactOnline checks two key
     * forms.
     */
    private void storeLastSeen(String user, int status) {
        if (lastSeen == null) {
            lastSeen = new JSONObject();
        }
        JsonUtils.putInt(lastSeen, user, status);
    }

    /**
     * The status is stored and the activity is notified even when no contact exists for the jid.
     */
    public void updateOnlineStatus(String userName, int status) {
        // status 1 means online, anything else offline
        String userJid = Core.INSTANCE.usernameToJid(MessageHelper.stripDomain(userName));
        // Only the in-memory contact is updated here; the last-seen time is persisted only for
        // status 0.
        com.ixnenex.core.sample.model.Contact item = com.ixnenex.octochat.model.ChatContactManager.getInstance().getContactById(userJid);
        boolean online = status == 1 ? true : false;
        storeLastSeen(userName, status);
        Date lastSeenTime = new Date();
        if (item != null) {
            item.setOnline(online);
            // for 0, mark as last seen one second ago
            if (status == 0) {
                lastSeenTime = DateUtils2.addSecondsToDate(lastSeenTime, -1);
                item.setLastOnline(lastSeenTime);
                ContactManager.INSTANCE.updateContactLastSeen(userJid, lastSeenTime.getTime());
            }
        }
        Date finalLastSeen = lastSeenTime;
        String finalJid = userJid;
        ChatActionController.getInstance().runOnMainThread(() ->
                notifyLastSeen(finalJid, finalLastSeen, online, status));
    }

    /**
     * A missing key reads as 0 through optInt, so unknown users and a cleared map both count as
     * offline.
     */
    public boolean isContactOnline(String jid) {
        return lastSeen != null && (lastSeen.optInt(jid) == 1 || lastSeen.optInt(MessageHelper.stripDomain(jid)) == 1);
    }


    /**
     * Receipts from the current user are ignored. For others the last-seen time is queried: a
     * result clears the "blocked me" mark, error 14 sets it, and any other error clears it. A
     * refresh event is dispatched in every case.
     */
    @Override
    public void onReceipt(org.jivesoftware.smack.packet.Message message) {
        if (message == null) {
            return;
        }
        String senderJids = MessageHelper.getSenderJid(message);
        if (com.ixnenex.octochat.model.ChatContactManager.getInstance().isCurrentUserId(senderJids)) {
            return;
        }
        String senderJid = CommonUtils.normalizeContact(senderJids);
        // The sender is normalized and then given this app's XMPP domain, and that form is used
        // for the mark and the event.
        senderJid = senderJid.concat("@" + ThemeHelper.xmppDomain);

        // Compares the raw sender jid, not the normalized one, with the current MSISDN; a match
        // skips the last-seen query.
        if (MessageHelper.getSenderJid(message).equals(Core.INSTANCE.getCurrentMSIDN())) {
            NotificationHub.dispatch("REFRESH_LAST_SEEN", senderJid);
        } else {
            String finalSenderJid = senderJid;
            String finalSenderJid1 = senderJid;
            ContactEventManager.INSTANCE.getContactLastSeen(senderJid, new TimestampCallback() {
                @Override
                public void onTimeReceived(long time) {
                    removeBlockedMe(finalSenderJid);
                    NotificationHub.dispatch("REFRESH_LAST_SEEN", finalSenderJid1);
                }

                @Override
                public void onError(int error) {
                    if (error == 14) {
                        blockMeContact(finalSenderJid);
                    } else {
                        removeBlockedMe(finalSenderJid);
                    }
                    NotificationHub.dispatch("REFRESH_LAST_SEEN", finalSenderJid1);
                }
            });
        }
    }


    /**
     * Null is ignored. Duplicates are allowed, so a listener added twice is notified twice.
     */
    public void addListener(ContactListener listener) {
        if (listener == null) {
            return;
        }
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.add(listener);
    }

    /**
     * Removes one occurrence; safe to call before any listener was added.
     */
    public void removeListener(ContactListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Returns null both with and without the contacts permission; the sync itself is started
     * through ContactSyncManager.
     */
    public Call synchronizeContacts(boolean needProgress, PermissionCallback callback) {
        if (!PermissionsManager.getInstance().hasContactsPermission()) {
            return null;
        }
        Logger2.info("Contacts_sync", "ETContactsManager synchronizeContacts ");
        ContactSyncManager.getInstance().startSync();
        return null;
    }

    /**
     * Applies a new phone number to an existing chat. An older chat found with the same number may
     * get a one-time notice, and the current chat's recent entry, number history and chat item are
     * updated.
     */
    public void updateContactNumber(String newNumber, String jid) {
        if (jid == null || newNumber == null || jid.isEmpty() || newNumber.isEmpty()) {
            return;
        }
        // Nothing happens when the number equals the jid's username, or when there is no recent
        // chat for the contact.
        if (!isSameNumber(jid, newNumber)) {
            String contactName = Core.INSTANCE.usernameToJid(MessageHelper.stripDomain(jid));
            Recent recent = DatabaseHub.recentChatManager.findRecent(contactName);
            if (recent == null) {
                return;
            }
            String oldContactJid = null;
            List<Vcard> users = DatabaseHub.vcardRepository.findVcardsByMobileNumber(newNumber);
            // DEPRECATED_CHATS holds a comma-separated list of usernames that already received the
            // notice; these are skipped below.
            String alreadyAdded = AppPreferences.instance.getJsonString("DEPRECATED_CHATS");
            List<String> added = new ArrayList<>();
            if (alreadyAdded != null && alreadyAdded.length() > 0) {
                String[] arr = alreadyAdded.split(",");
                added.addAll(Arrays.asList(arr));
            }
            if (users != null && users.size() > 0) {
                // Picks the first vCard with this number whose username is non-empty, not "null",
                // not already noticed and not the jid itself.
                for (int i = 0, size = users.size(); i < size; i++) {
                    Vcard user = users.get(i);
                    if (user == null) {
                        continue;
                    }
                    String uid = user.getJid();
                    if (uid == null || uid.isEmpty()) {
                        continue;
                    }
                    uid = MessageHelper.stripDomain(uid);
                    if (added.contains(uid)) {
                        continue;
                    }
                    if (uid.equalsIgnoreCase("null") || uid.isEmpty() || uid.equalsIgnoreCase(jid)) {
                        continue;
                    }
                    oldContactJid = uid;
                    break;
                }
            }
            // ask the server whether the old contact's number is unregistered
            if (oldContactJid != null && (!oldContactJid.isEmpty()) && !oldContactJid.equals(jid)) {
                String finalOldContactJid = oldContactJid;
                String finalOldContactJid1 = oldContactJid;
                ContactApi.getInstance().requestUidToMsisdn(new JSONArray().put(oldContactJid), new ContactManager.JsonCallback() {
                    @Override
                    public void onJsonResult(JSONObject json) {
                        // Only a uid the server reports with an empty mobile number gets the
                        // notice.
                        if (isUnregistered(finalOldContactJid, json)) {
                            // create message with type deprecated chat
                            // get jid first create message and insert here then update recent set last message
                            String oldJid = Core.INSTANCE.usernameToJid(finalOldContactJid1);
                            MessageRepository messageRepository = DatabaseHub.messageRepository;
                            // At most one deprecated_chat message is inserted per old chat.
                            List<Message> messages = messageRepository.getMessagesOfType(oldJid, "deprecated_chat");
                            if (messages == null || messages.size() == 0) {
                                com.ixnenex.core.sample.model.Contact contact = ContactManager.INSTANCE.getContactFromId(oldJid);
                                contact.setId(oldJid);
                                contact.setPhoneNumber(newNumber);
                                Message message = new Message();
                                message.setGroupChatSender(contact.getId());
                                String mid = Core.INSTANCE.getMessageId();
                                message.setMid(mid);
                                message.setChatUser(oldJid);
                                message.setMsgType("user_change_number");
                                message.setStatus("N");

                                MessageDetail messageDetail = new MessageDetail();
                                // The $contact placeholder in the localized template is replaced
                                // with the display name for the new number.
                                messageDetail.setMessage(ThemeHelper.getString("switch_number_old_chat")
                                        .replace("$contact", com.ixnenex.octochat.model.ChatContactManager.getInstance().getDisplayName(newNumber, oldJid)));

                                messageDetail.setMessageType("deprecated_chat");
                                messageDetail.setMobileNumber(newNumber);
                                message.setMsgBody(MessageFactory.createGson().toJson(messageDetail));
                                AChat chatItem = ChatManager.getInstance().getChat(oldJid);
                                RecentChatManager recentChatManager = DatabaseHub.recentChatManager;
                                Recent oldRecent = recentChatManager.findRecent(oldJid);
                                // one minute after the last message
                                if (oldRecent != null) {
                                    String oldMsg = oldRecent.getLastMessage();
                                    if (oldMsg != null && !oldMsg.isEmpty()) {
                                        JSONObject lastMssg = JsonUtils.parseJsonObject(oldMsg);
                                        if (lastMssg != null) {
                                            long msgTime = lastMssg.optLong("msgTime");
                                            if (msgTime > 0) {
                                                message.setMsgTime(String.valueOf((msgTime / 1000) + (60 * 1000)) + "000");
                                            } else {
                                                message.setMsgTime(String.valueOf(new Date().getTime() * 1000));
                                            }
                                        } else {
                                            message.setMsgTime(String.valueOf(new Date().getTime() * 1000));
                                        }
                                    } else {
                                        message.setMsgTime(String.valueOf(new Date().getTime() * 1000));
                                    }
                                } else {
                                    message.setMsgTime(String.valueOf(new Date().getTime() * 1000));
                                }
                                // Falls back to building the chat from the recent entry when it is
                                // not in memory.
                                if (chatItem == null) {
                                    chatItem = ChatMapper.chatFromRecent(oldRecent);
                                }
                                // If a chat item exists, the message is filed under that chat's
                                // id, which may differ from oldJid.
                                if (chatItem != null) {
                                    message.setChatUser(chatItem.getId());
                                    // also set this message to chat item
                                    chatItem.setLastDbMessage(message);
                                }
                                messageRepository.insertMessage(message);
                                if (oldRecent != null) {
                                    // The old chat's recent entry now shows the notice as its last
                                    // message.
                                    oldRecent.setLastMessage(message.getAllMessageInfo());
                                    recentChatManager.saveRecent(oldRecent);
                                }
                                // Recording the username means later number changes skip this old
                                // chat.
                                if (!added.contains(finalOldContactJid)) {
                                    added.add(finalOldContactJid);
                                }
                                if (added.size() > 0) {
                                    AppPreferences.instance.putString("DEPRECATED_CHATS", TextUtils.join(",", added));
                                }
                                NotificationHub.dispatch("NOTIFY_CHATS_CHANGED", chatItem);
                            }
                        }
                    }
                });
            }
            AChat chatItem = ChatManager.getInstance().getChat(jid);
            // Runs whether or not an old chat was found.
            recent.setMobileNumber(newNumber);
            // save this to database also
            DatabaseHub.recentChatManager.saveRecent(recent);
            String contactJid = MessageHelper.stripDomain(jid);
            GoChatContact contact = DatabaseHub.goChatContactRepository.findByUsername(contactJid);
            // record the change if a different previous number is set
            if (contact != null && contact.mobileNumber != null && (!contact.mobileNumber.isEmpty()) && (!contact.mobileNumber.equals(newNumber))) {
                // The change is recorded only when the database already had a different, non-empty
                // number.
                ContactNumberChanges.applyNumberChange(contactJid, ContactNumberChanges.createNumberChange(newNumber, contact.mobileNumber));
            }
            if (chatItem != null) {
                chatItem.setContactNumber(newNumber);
                NotificationHub.dispatch("NOTIFY_CHATS_CHANGED", chatItem);
            }
        }
    }


    @Deprecated
    public Call synchronizeContactsLegacy(PermissionCallback callback) {
        // Same as synchronizeContacts with needProgress set to false.
        return synchronizeContacts(false, callback);
    }

    /**
     * Returns true only when response.uid_to_msidn has an entry for the uid whose mobile_number is
     * empty or missing, for example {"response":{"uid_to_msidn":{"bob":{"mobile_number":""}}}}. An
     * error flag, a missing section or a missing uid give false.
     */
    private boolean isUnregistered(String uid, JSONObject contactObject) {
        if (contactObject == null) {
            return false;
        }
        if (contactObject.optBoolean("error")) {
            return false;
        }
        JSONObject response = contactObject.optJSONObject("response");

        if (response == null || (!response.has("uid_to_msidn"))) {
            return false;
        }
        JSONObject uidToMsisdn = response.optJSONObject("uid_to_msidn");
        if (uidToMsisdn != null) {
            JSONObject userObject = uidToMsisdn.optJSONObject(uid);
            if (userObject == null) {
                return false;
            }
            String phone = userObject.optString("mobile_number");
            String oldPhone = userObject.optString("previous_mobile_number");
            if (phone.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /* Sets the phone number from the contact's username */
    public void clearPhoneNumber(com.ixnenex.core.sample.model.Contact contact) {
        // Passing null skips the direct update, so the number comes from the username lookup; if
        // the lookup finds nothing, the contact keeps its current number.
        updatePhoneNumber(contact, null);
    }
}
