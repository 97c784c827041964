/*
 * Keeps a process-wide in-memory cache of contacts keyed by the id text before '@', and links it
 * to vCard fetches over XMPP and HTTP and to the device address book. getContactFromId always
 * hands back a contact, building a placeholder or the current user's own entry when the cache has
 * none, while getRealContact only reads the cache and the update methods build on it. VCard
 * fetches share mVCardsDelegatesMap to keep one pending XMPP request per jid, and their results go
 * to the vCard repository rather than to this cache. init, or the first addContact, creates the
 * cache.
 */
package com.ixnenex.utils;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import androidx.annotation.Nullable;

import app.account.UserFacade;
import app.callback.CompletionCallback;
import app.callback.RequestCallback;
import app.contacts3.DatabaseHub;
import app.error.DebugLog;
import app.service.message.ResultCodes;
import app.stanza.VCardGetIQ;
import app.xmpp.stanzas.VCardIq;

import com.ixnenex.core.ContextHost;
import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.service.client.ClientOkhttp;
import com.ixnenex.core.service.client.XMPPClient;
import com.ixnenex.library.models.Profile;
import com.ixnenex.model.Vcard;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.json.JsonUtils;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum ContactManager {
    INSTANCE;

    private static final String TAG = ContactManager.class.getSimpleName();

    /**
     * Cached contacts keyed by the id text before '@', so "4412@host" and "4412" share one entry;
     * null until init or addContact runs.
     */
    private Map<String, Contact> mContacts;
    /**
     * Phone-book table parsed from JSON by initContactsMap; only its keys are read, by
     * isPhoneContact.
     */
    private JSONObject mPhoneContactsMap;
    /**
     * Callbacks for vCard fetches in progress, keyed by the jid sent in the request; an entry
     * marks a fetch as pending and is removed on every response and error path.
     */
    private Map<String, VCardCallback> mVCardsDelegatesMap;

    /**
     * Builds a placeholder whose name and phone number are the stripped id, and caches it so later
     * lookups return the same object; a null id gives an id of "null" through the string
     * concatenation.
     */
    private Contact createTempContact(String id) {
        String phoneNumber = MessageHelper.stripDomain(id == null ? "" : id);

        Contact contact = new Contact();
        contact.setId(id + "");
        contact.setName(phoneNumber);
        contact.setPhoneNumber(phoneNumber);
        contact.setPresentationSentence("");
        contact.setPictureUrl("");
        addContact(contact);
        return contact;
    }

    /**
     * Stores or replaces a contact under the id text before '@', carrying over online state and
     * last-seen time from the entry it replaces, since presence updates are written onto the
     * cached object and would otherwise be lost.
     */
    public void addContact(Contact contact) {
        // Creating the map here lets this run before init; createTempContact relies on it.
        if (mContacts == null) {
            init(null);
        }

        String cId = contact.getId();

        // A null id leaves cId null, and the contact is stored under the null key.
        if (contact.getId() != null)
            cId = contact.getId().split("@")[0];

        Contact newContact = mContacts.get(cId);
        if (newContact != null) {
            contact.setOnline(newContact.isOnline());
            contact.setLastOnline(newContact.getLastOnline());
        }

        mContacts.put(cId, contact);
    }

    /**
     * With no map yet the whole list goes to init; otherwise each contact is merged through
     * addContact. A null list adds nothing either way.
     */
    public void addContacts(List<Contact> contacts) {
        if (mContacts == null) {
            init(contacts);
            return;
        }

        if (contacts != null) {
            for (Contact contact : contacts) {
                addContact(contact);
            }
        }
    }


    /**
     * Requests a user's vCard over XMPP and hands the callback the repository copy once the
     * profile has been stored through UserFacade. Ids containing "mix" are sent as given and may
     * be answered from the vCard repository; other ids are rebuilt as username@domain and skip
     * that shortcut. The callback gets null for an empty id, an id that strips to the domain name,
     * a username with a stored preference value, or any failure. A call for a jid that is already
     * pending only logs, and its callback is never invoked.
     */
    public void checkIfNeedToFetchVcard(String userID, VCardCallback callback) {

        if (userID == null || userID.isEmpty()) {
            if (callback != null) {
                callback.onVCardResult(null);
            }
            Logger.debug(TAG, "cannot fetch null userID");
            return;
        }

        final String username = MessageHelper.stripDomain(userID);

        // An id that strips to the XMPP domain name itself is rejected like an empty one.
        if (username == null || username.isEmpty() || username.equalsIgnoreCase(Core.INSTANCE.getXmppDomainName())) {
            if (callback != null) {
                callback.onVCardResult(null);
            }
            Logger.debug(TAG, "cannot fetch null user");
            return;
        }

        final String jid = username + "@" + Core.INSTANCE.getXmppDomainName();

        // a non-empty stored value for this username skips the fetch
        final String profileBlocked = AppPreferences.instance.getJsonString(username);
        final String userIdToPass;
        // Ids containing "mix" keep their full form; any other id is rebuilt from the stripped
        // username and the current domain.
        if (userID.contains("mix")) {
            userIdToPass = userID;
        } else {
            userIdToPass = jid;
        }

        // The pending check turns repeat calls for the same jid into no-ops until the first fetch
        // finishes.
        if (mVCardsDelegatesMap == null || !mVCardsDelegatesMap.containsKey(userIdToPass)) {

            if (profileBlocked != null && !profileBlocked.isEmpty()) {
                if (callback != null) {
                    callback.onVCardResult(null);
                }

            } else {

                try {
                    Logger.debug(TAG, "xmppGetProfile " + userIdToPass);
                    // Stays true unless a cached vCard answers a "mix" id; for other ids the
                    // repository result is read but does not change the path.
                    boolean accessDatabase = true;
                    try {
                        Vcard vcard = DatabaseHub.vcardRepository.findVcardByJid(userIdToPass);
                        if (vcard != null && userIdToPass.contains("mix")) {
                            accessDatabase = false;
                            if (callback != null) {
                                callback.onVCardResult(vcard);
                            }
                        }
                    } catch (Exception e) {
                        // A repository failure is logged and treated as a miss, so the network
                        // fetch still runs.
                        DebugLog.logError(e);
                    }

                    if (accessDatabase) {
                        if (mVCardsDelegatesMap == null) {
                            mVCardsDelegatesMap = new HashMap<>();
                        }

                        // Registered before sending so calls made before the reply arrives see the
                        // jid as pending.
                        mVCardsDelegatesMap.put(userIdToPass, callback);

                        XMPPClient.INSTANCE.newAsyncCall(new VCardGetIQ(userIdToPass),
                                resp -> {
                                    Profile profile = null;
                                    try {
                                        Logger.debug(TAG, "xmppGetProfile resp");
                                        JSONObject resultJSON = null;
                                        if (resp != null) {
                                            resultJSON = ((VCardIq) resp).json;
                                        }

                                        Logger.debug(TAG, "xmppGetProfile resp=" + resultJSON);
                                        if (resultJSON != null) {
                                            profile = Profile.fromJSON(resultJSON);
                                        }

                                        if (profile != null) {
                                            // The requested jid replaces whatever the parsed
                                            // profile carries, keeping it in line with the
                                            // repository lookup made after storing.
                                            profile.setJid(userIdToPass);

                                            if (profile.getMobileNumber() != null && !profile.getMobileNumber().isEmpty()) {
                                                // The number is recorded against the id as the
                                                // caller passed it, not the rebuilt jid.
                                                Core.INSTANCE.updateMSIDN(profile.getMobileNumber(), userID);
                                            }

                                            // A profile with no nickname, name or number is not
                                            // stored; the pending entry is still cleared below.
                                            if (profile.getNickName() != null ||
                                                    profile.getName() != null ||
                                                    profile.getMobileNumber() != null) {
                                                UserFacade.updateProfile(profile);
                                            }
                                        }

                                        // Cleared before the callback runs, so the callback may
                                        // start a new fetch for the same jid.
                                        if (mVCardsDelegatesMap != null) {
                                            mVCardsDelegatesMap.remove(userIdToPass);
                                        }

                                        if (callback != null) {
                                            // The callback receives the repository's copy read
                                            // after updateProfile, not the parsed profile; it is
                                            // null when the repository has nothing for the jid.
                                            callback.onVCardResult(DatabaseHub.vcardRepository.findVcardByJid(userIdToPass));
                                        }

                                    } catch (Exception e) {
                                        Logger.debug(TAG, "xmppGetProfile resp exception");
                                        DebugLog.logError(e);
                                        if (mVCardsDelegatesMap != null) {
                                            mVCardsDelegatesMap.remove(userIdToPass);
                                        }

                                        if (callback != null) {
                                            callback.onVCardResult(null);
                                        }
                                    }
                                },
                                e -> {
                                    // Transport errors clear the pending entry and report null,
                                    // like the parse-failure path.
                                    e.printStackTrace();
                                    if (mVCardsDelegatesMap != null) {
                                        mVCardsDelegatesMap.remove(userIdToPass);
                                    }

                                    if (callback != null) {
                                        callback.onVCardResult(null);
                                    }
                                },
                                new RequestCallback() {
                                });
                    }

                } catch (Exception e) {
                    // Reached when building or sending the request throws; removing the pending
                    // entry lets later calls retry.
                    Logger.debug(TAG, "xmppGetProfile exception");
                    DebugLog.logError(e);
                    if (mVCardsDelegatesMap != null) {
                        mVCardsDelegatesMap.remove(userIdToPass);
                    }

                    if (callback != null) {
                        callback.onVCardResult(null);
                    }
                }
            }

        } else {
            Logger.debug(TAG, "Already fetching!!!=" + userIdToPass);
        }
    }

    /**
     * Searches the device address book for a contact with this number and returns its name, type
     * and, on Android N or newer, its contact id as JSON; returns null with no context, no number,
     * no READ_CONTACTS permission or no match.
     */
    public JSONObject contactJSONDataByNumber(final String phoneNumber) {

        JSONObject data = null;
        Context context = ContextHost.INSTANCE.getContext();

        if (context == null || phoneNumber == null || phoneNumber.isEmpty()) return data;

        if (!PermissionUtils.hasPermission(ContextHost.INSTANCE.getContext(), Manifest.permission.READ_CONTACTS))
            return null;

        Cursor phonesCursor;
        ContentResolver resolver = context.getContentResolver();
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String columnName = ContactsContract.Contacts.DISPLAY_NAME;
        String columnID = ContactsContract.Data.CONTACT_ID;
        String columnType = ContactsContract.Contacts.Data.DATA2;
        String sortKey = ContactsContract.Contacts.DISPLAY_NAME + " ASC";

        String[] selectFields = new String[]{columnName, columnType};
        // The contact id column is requested, and read back below, only on API level N or newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            selectFields = new String[]{columnID, columnName, columnType};
        }

        String nationalNumber = MessageHelper.getNationalNumber(phoneNumber);

        String formattedPhoneNume = MessageHelper.formatPhoneNumber(phoneNumber);

        // Six equality tests on the stored number, one per variant in selectionArgs, so a match is
        // found whichever written form the entry uses.
        String selection = ContactsContract.CommonDataKinds.Phone.NUMBER + " = ? OR " + ContactsContract.CommonDataKinds.Phone.NUMBER + " = ? OR " + ContactsContract.CommonDataKinds.Phone.NUMBER + " = ? OR " + ContactsContract.CommonDataKinds.Phone.NUMBER + " = ? OR " + ContactsContract.CommonDataKinds.Phone.NUMBER + " = ? OR " + ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?";

        // Example: for "441234567890" the variants are the formatted form, "+441234567890",
        // "00441234567890", "441234567890", and the national number with and without a leading
        // "0".
        String[] selectionArgs = new String[]{formattedPhoneNume, "+" + phoneNumber, "00" + phoneNumber, phoneNumber, "0" + nationalNumber, nationalNumber};

        phonesCursor = resolver.query(uri, selectFields, selection, selectionArgs, sortKey);

        // Only the first row is read; with the ascending display-name sort the alphabetically
        // first match wins.
        if (phonesCursor != null && phonesCursor.moveToFirst()) {
            int indexName = phonesCursor.getColumnIndex(columnName);
            int indexType = phonesCursor.getColumnIndex(columnType);
            // A match whose fields are all blank still returns an empty, non-null object.
            data = new JSONObject();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                int indexId = phonesCursor.getColumnIndex(columnID);

                if (indexName >= 0) {
                    String name = phonesCursor.getString(indexName);
                    if (name != null && !name.isEmpty()) {
                        JsonUtils.putString(data, "name", name);
                    }
                }
                if (indexId >= 0) {
                    String id = phonesCursor.getString(indexId);
                    if (id != null && !id.isEmpty()) {
                        JsonUtils.putString(data, "id", id);
                    }
                }
                if (indexType >= 0) {
                    String type = phonesCursor.getString(indexType);
                    if (type != null && !type.isEmpty()) {
                        JsonUtils.putString(data, "type", type);
                    }
                }
            } else {
                if (indexName >= 0) {
                    String name = phonesCursor.getString(indexName);
                    if (name != null && !name.isEmpty()) {
                        JsonUtils.putString(data, "name", name);
                    }
                }
                if (indexType >= 0) {
                    String type = phonesCursor.getString(indexType);
                    if (type != null && !type.isEmpty()) {
                        JsonUtils.putString(data, "type", type);
                    }
                }
            }
        }

        if (phonesCursor != null) {
            phonesCursor.close();
        }

        return data;
    }

    /**
     * Posts a list of uids to the server's uid-to-vcard endpoint, stores each vCard that parses
     * into the vCard repository, then signals completion and passes the "response" object to the
     * callback. Returns the enqueued call so a caller can cancel it, or null without sending when
     * the built URL is not http or https.
     */
    public Call fetchVCards(JSONArray list, final JsonCallback callback, final CompletionCallback completion) {
        Call call = null;

        final String urlString = ApiUrls.getServerApiUrl() + "user/fetcher/uid-to-vcard";

        if (!MessageFactory.isHttpOrHttpsUrl(urlString)) {
            if (callback != null) {
                callback.onJsonResult(null);
            }
            return null;
        }

        MediaType JSON = MediaType.parse("application/json");
        Request.Builder request = new Request.Builder();
        String jwt = Core.INSTANCE.getJWToken();
        if (jwt != null)
            request = request.addHeader("Authorization", jwt);


        JSONObject reqJSON = new JSONObject();
        // The request body is one object of the form {"list": [...]}.
        JsonUtils.putArray(reqJSON, "list", list);
        RequestBody body = RequestBody.create(JSON, reqJSON.toString());

        request = request.addHeader("Accept", "*/*")
                .addHeader("Accept-Language", "en-us")
                .addHeader("Connection", "keep-alive")
                .url(urlString)
                .post(body);

        // The request that is sent comes from the shared client's builder and is tagged with TAG.
        okhttp3.Request finalRequest = ClientOkhttp.INSTANCE.getRequestBuilder().url(urlString).post(body).tag(TAG).build();

        call = ClientOkhttp.INSTANCE.getClient().newCall(finalRequest);

        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A null completion means nobody is waiting for the outcome.
                if (completion == null) {
                    return;
                }
                // Failure codes: a ConnectException gives negTwo, a timeout gives -3, anything
                // else negOne; the JSON callback is not called on failure.
                if (e instanceof ConnectException) {
                    completion.onError(ResultCodes.negTwo);
                } else if (e instanceof SocketTimeoutException) {
                    completion.onError(-3);
                } else {
                    completion.onError(ResultCodes.negOne);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A response without a body produces no callback at all.
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    String resp = responseBody.string();
                    resp = StringHelper.trimOrEmpty(resp);
                    try {
                        JSONObject jo = new JSONObject(resp);

                        // getBoolean throws when "error" is missing or not a boolean, which lands
                        // in the JSONException branch and reports negOne.
                        if (jo.getBoolean("error")) {
                            if (completion != null) {
                                completion.onError(ResultCodes.negOne);
                            }
                        } else {
                            // From here jo is the "response" object, which is what the callback
                            // receives, possibly null.
                            jo = jo.optJSONObject("response");

                            if (jo != null) {
                                JSONObject uidToVcard = jo.optJSONObject("uid_to_vcard");

                                if (uidToVcard != null && uidToVcard.length() > 0) {
                                    Iterator<String> keys = uidToVcard.keys();

                                    while (keys.hasNext()) {
                                        JSONObject vcardContact = null;
                                        String key = keys.next();
                                        JSONObject vcardEntry = uidToVcard.optJSONObject(key);

                                        if (vcardEntry != null) {
                                            // Each entry's "vcard" field holds XML, parsed to JSON
                                            // here and then mapped with Gson onto the library
                                            // Contact model.
                                            vcardContact = MessageFactory.parseProfileXml(vcardEntry.optString("vcard"));
                                        }

                                        if (vcardContact != null && vcardContact.length() > 0) {
                                            com.ixnenex.library.models.Contact contact = MessageFactory.createGson()
                                                    .fromJson(vcardContact.toString(), com.ixnenex.library.models.Contact.class);
                                            // The jid is rebuilt from the map key, not taken from
                                            // the vCard.
                                            contact.setJid(Core.INSTANCE.usernameToJid(MessageHelper.stripDomain(key)));
                                            String msisdn = contact.getMobileNumber();

                                            if (msisdn != null && !msisdn.isEmpty())
                                                Core.INSTANCE.updateMSIDN(msisdn, MessageHelper.stripDomain(key));

                                            DatabaseHub.vcardRepository.createOrUpdateVcard(contact, "chat");
                                        }
                                    }
                                }
                            }

                            // Success is reported even when uid_to_vcard is absent or empty.
                            if (completion != null) {
                                completion.onSuccess();
                            }

                            if (callback != null) {
                                callback.onJsonResult(jo);
                            }
                        }
                    } catch (JSONException e) {
                        DebugLog.logError(e);
                        if (completion != null) {
                            completion.onError(ResultCodes.negOne);
                        }
                    }
                }
            }
        });

        return call;
    }

    /**
     * Always returns a contact. The current user's id yields a fresh contact built from the
     * current profile; a cached entry comes back with its phone number and default name refreshed;
     * an all-digit id longer than five characters is looked up in the contact repository; anything
     * else becomes a cached placeholder from createTempContact.
     */
    public Contact getContactFromId(String id) {

        // A null id or an empty cache yields a placeholder; addContact inside createTempContact
        // creates the map if needed.
        if (mContacts == null || id == null) {
            return createTempContact(id);
        }

        String userID = AppPreferences.instance.getJid();//current user id
        String contactID = id.split("@")[0];

        //if its about your own profile then it should return your own contact object
        if (userID != null && !userID.isEmpty()) {
            String strippedId = MessageHelper.stripDomain(id);
            String strippedUserId = MessageHelper.stripDomain(userID);
            // The match ignores case and compares both ids after stripping.
            if (strippedId != null && strippedId.equalsIgnoreCase(strippedUserId)) {
                final Profile profile = Core.INSTANCE.getCurrentProfile();
                if (profile != null) {
                    Contact contact = new Contact();
                    contact.setName(profile.getNickName());
                    contact.setMobileNumber(profile.getMobileNumber());
                    // Profile level 1 marks the contact as VIP.
                    contact.setIsVip(profile.getLevel() == 1);
                    contact.setId(id);
                    contact.setPresentationSentence(profile.getStatus());
                    contact.setPictureUrl(Core.INSTANCE.getCurrentProfilePic());
                    if (mContacts == null) {
                        mContacts = new HashMap<>();
                    }

                    // Cached under the id text before '@' so getRealContact finds the own entry
                    // too, replacing any earlier one.
                    mContacts.put(contactID, contact);
                    return contact;
                }
            }
        }


        String phoneNumber = getPhoneNumber(id);


        Contact contact = mContacts.get(contactID);
        if (contact != null) {
            String cId = contact.getId();
            String sanitizedCID = MessageHelper.stripDomain(cId);

            // Core's number replaces the cached one only when it is non-empty and differs from the
            // contact id both with and without its domain.
            if (phoneNumber != null && !phoneNumber.isEmpty() && !phoneNumber.equals(sanitizedCID) &&
                    !phoneNumber.equals(cId)) {
                contact.setPhoneNumber(phoneNumber);
            }

            // A missing name, or one that is just the stripped id, is replaced by the formatted
            // phone number.
            if (contact.getName() == null || contact.getName().equals(MessageHelper.stripDomain(contact.getId()))) {
                contact.setName(MessageHelper.formatPhoneNumber(phoneNumber));
            }
        }

        if (contact == null) {

            //is this id a phone number, be sure before searching for it like this!
            if (contactID.matches("[0-9]+") && contactID.length() > 5) {
                // A repository hit is returned but not added to the cache.
                contact = DatabaseHub.goChatContactRepository.getFirstContact(contactID);
            }

            if (contact == null) {
                contact = createTempContact(id);
            }
        }

        return contact;
    }

    public Contact getContactFromUsername(String username) {
        return getContactFromId(Core.INSTANCE.usernameToJid(username));
    }

    /**
     * Returns the number Core has on record for the id's username.
     */
    public String getPhoneNumber(String id) {

        String username = MessageHelper.stripDomain(id);
        return Core.INSTANCE.getPhoneNumberWithUsername(username);
    }

    /**
     * Cache-only lookup by the id text before '@'; returns null instead of creating anything,
     * which keeps the update methods from acting on unknown ids.
     */
    public Contact getRealContact(String id) {

        if (mContacts == null || id == null) {
            return null;
        }

        if (id.contains("@")) {
            id = id.split("@")[0];
        }

        return mContacts.get(id);
    }

    /**
     * The username is turned into a jid only for getRealContact to cut it back to the text before
     * '@'.
     */
    public Contact getRealContactFromUsername(String username) {
        return getRealContact(Core.INSTANCE.usernameToJid(username));
    }

    /**
     * Discards any cached contacts and rebuilds the map through addContact, so with duplicate ids
     * the last contact wins and inherits presence from the earlier one.
     */
    public void init(@Nullable List<Contact> contacts) {
        mContacts = new HashMap<>();

        if (contacts == null) {
            return;
        }

        for (Contact contact : contacts) {
            addContact(contact);
        }
    }

    /**
     * Expects a JSON object whose keys are phone-book ids; null, empty or unparsable input leaves
     * the previous map in place.
     */
    public void initContactsMap(String arrayOfPhones) {
        if (arrayOfPhones != null && !arrayOfPhones.isEmpty()) {
            try {

                mPhoneContactsMap = new JSONObject(arrayOfPhones);

            } catch (Exception e) {
                DebugLog.logError(e);
            }
        }
    }

    /**
     * True when the phone number, domain stripped, equals the id with every "+" and space removed,
     * ignoring case; null or empty input gives false. Example: id "+44 1234" is compared as
     * "441234".
     */
    public boolean isNumberAndJIDIdentical(String phoneNumber, String id) {
        boolean flag = false;
        if (phoneNumber == null || phoneNumber.isEmpty() || id == null || id.isEmpty()) {
            return flag;
        }

        phoneNumber = MessageHelper.stripDomain(phoneNumber);
        id = id.replace("+", "");
        id = id.replace(" ", "");

        if (phoneNumber != null && phoneNumber.equalsIgnoreCase(id)) {
            flag = true;
        }

        return flag;
    }

    /**
     * Cuts the id down to a bare key by deleting the XMPP domain, both stream host names and every
     * '@', then checks that key in the phone-contacts map; false until initContactsMap has
     * succeeded.
     */
    public boolean isPhoneContact(String id) {

        if (id == null || mPhoneContactsMap == null) {
            return false;
        }

        String domain = ApiUrls.getXmppDomainName();
        // A null domain becomes empty, and replacing "" with "" leaves the id as it was.
        domain = domain != null ? domain : "";

        id = id.replace(domain, "");

        id = id.replace(ApiUrls.kcaStreamHost, "");
        id = id.replace(ApiUrls.hrcStreamHost, "");
        id = id.replace("@", "");

        return mPhoneContactsMap.has(id);
    }

    /**
     * Drops the pending marker so a new fetch for this id can start; a request already sent still
     * completes and calls the callback it captured.
     */
    public void removeListener(String userId) {
        if (mVCardsDelegatesMap != null) {
            mVCardsDelegatesMap.remove(userId);
        }
    }

    public void resetContacts() {
        if (mContacts != null) {
            mContacts.clear();
        }
    }

    /**
     * Clears all pending markers; replies already requested still arrive and call their own
     * callbacks.
     */
    public void resetVCardDelegates() {
        if (mVCardsDelegatesMap != null) {
            mVCardsDelegatesMap.clear();
        }
    }

    /**
     * Overwrites every field, nulls included, on the cached contact only; ids not in the cache are
     * ignored.
     */
    public void updateContactInformation(String id, String name, String pictureUrl, String presentationSentence, String phoneNumber, boolean isVip) {
        final Contact contact = getRealContact(id);
        if (contact != null) {
            contact.setName(name);
            contact.setPictureUrl(pictureUrl);
            contact.setPhoneNumber(phoneNumber);
            contact.setPresentationSentence(presentationSentence);
            contact.setIsVip(isVip);
        }
    }

    public void updateContactIsOnline(String id, boolean online) {
        final Contact contact = getRealContact(id);
        if (contact != null) {
            contact.setOnline(online);
        }
    }

    /**
     * lastSeen is epoch milliseconds, as the Date constructor takes.
     */
    public void updateContactLastSeen(String id, long lastSeen) {
        final Contact contact = getRealContact(id);
        if (contact != null) {
            contact.setLastOnline(new Date(lastSeen));
        }
    }

    public interface JsonCallback {
        void onJsonResult(JSONObject result);
    }

    public interface VCardCallback {
        void onVCardResult(Vcard vcard);
    }
}
