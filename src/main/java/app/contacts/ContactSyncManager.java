/*
 * Imports the phone's address book into the local contact store and reconciles it with the names
 * the server already holds. startSync and prepareContacts set the working flag and queue migrate,
 * which on its first run copies recent chats, roster entries and call-log users into the store.
 * Its completion callback then queues fetchFromAddressBook. That method either hands off to
 * ContactSyncManager2 or runs processContacts, which reads, deduplicates and classifies each
 * number, saves unsynced rows, passes the result to ContactSyncManager2 and dispatches the
 * changes. The working and fetchStarted flags block re-entry until workingIsDone or
 * updateIsWorking clears them.
 */
package app.contacts;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Pair;

import androidx.core.content.ContextCompat;

import com.ixnenex.core.ContextHost;
import com.ixnenex.core.Core;
import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.core.domain.interactor.communication.Service;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.model.GoChatContact;
import com.ixnenex.model.Recent;
import com.ixnenex.model.Roster;
import com.ixnenex.model.Vcard;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.MessageHelper;
import com.ixnenex.utils.QueueRegistry;
import com.ixnenex.utils.StringHelper;
import com.ixnenex.utils.ContactUtils;
import com.ixnenex.utils.AppPreferences;

import app.contacts3.ContactRepository;
import app.contacts3.DatabaseHub;
import app.error.DebugLog;
import app.events2.NotificationHub;
import app.json.JsonUtils;
import app.listener.JsonObjectListener;
import app.service.message.ServiceMessage;
import calllog.CallLogManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ContactSyncManager {
    private static final String TAG = "d";
    private static ContactSyncManager instance;
    /**
     * Set by prepareContacts and fetchFromAddressBook. prepareContacts checks it and drops any
     * request that overlaps a running one.
     */
    private boolean working = false;
    /**
     * Makes fetchFromAddressBook return at once while a fetch is in progress. updateIsWorking and
     * workingIsDone both clear it together with working.
     */
    private boolean fetchStarted = false;
    private boolean syncPending = false;
    private boolean reSyncRequested = false;

    public static ContactSyncManager getInstance() {
        if (instance == null) {
            instance = new ContactSyncManager();
        }
        return instance;
    }

    /**
     * Guarded by the "M_C" preference. If the migration already ran, the listener is called at
     * once with null. Otherwise the listener is called only after the chats reload, through
     * MigrationCallback.
     */
    private void migrate(JsonObjectListener listener) {
        boolean isMigrated = AppPreferences.instance.getJsonBoolean("M_C");
        Logger.debug("migration", "isMigrated=" + isMigrated);
        if (isMigrated) {
            if (listener != null) listener.onJsonObject(null);
            return;
        }
        // The call-log map goes to saveContact for recents and rosters, and saveContact removes
        // from it each username it saves. The final loop therefore sees only call-log users not
        // already saved from those two sources. For example, a user who appears in both a recent
        // chat and the call log is saved once, from the recent chat.
        JSONObject cLogs = CallLogManager.getCallLogsJson();
        DatabaseHub.contactRepository.resetActiveTypes();
        List<Recent> recents = DatabaseHub.recentChatManager.getRecentsByChatType("chat");
        if (recents != null && recents.size() > 0) {
            for (Recent recent: recents) {
                String jId = recent.getJid();
                if (jId != null && !jId.isEmpty()) {
                    String username = MessageHelper.stripDomain(jId);
                    // Recents are requested by the "chat" type, and each entry's type is checked
                    // again here, ignoring case.
                    if ("chat".equalsIgnoreCase(recent.getChatType())) {
                        saveContact(username, recent.getMobileNumber(), cLogs, null);
                    }
                }
            }
        }

        List<Roster> rosters = DatabaseHub.contactRepository.getRostersByType("chat");
        if (rosters != null && rosters.size() > 0) {
            for (Roster roster: rosters) {
                if (roster == null) continue;
                String jId = roster.getJid();
                String mobileNumber = roster.getPhoneNumber();
                // A null or empty jid gives a null username, which saveContact rejects by
                // returning false.
                String username = jId != null ? jId.isEmpty() ? null : MessageHelper.stripDomain(jId) : null;
                saveContact(username, mobileNumber, cLogs, roster);
            }
        }

        if (cLogs != null && cLogs.length() > 0) {
            Iterator<String> keys = cLogs.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key != null && !key.isEmpty()) {
                    // Call-log keys are treated as usernames, and their numbers are looked up from
                    // the core by username.
                    String mobileNumber = Core.INSTANCE.getPhoneNumberWithUsername(key);
                    saveContact(key, mobileNumber, null, null);
                }
            }
        }
        // The flag is stored before the chat reload starts, so the steps above are not repeated on
        // a later run, whatever happens during the reload.
        AppPreferences.instance.putBoolean("M_C", true);
        ChatManager.getInstance().loadChatsAndNotify(new MigrationCallback(this, listener), true);
    }

    /**
     * On the reset path fetchFromAddressBook passes null serverContacts, and the stored synced
     * flags are ignored. contactNames maps a number to an object holding synced, level and type.
     * With forceSync the whole pass runs inside one transaction and each row is saved at once;
     * otherwise rows are saved in batches. Every early exit reports failure through
     * workingIsDone(true, 5). The successful path does not call workingIsDone.
     */
    private void processContacts(boolean isReset, JSONObject serverContacts, JSONObject contactNames, boolean forceSync) {
        Logger.debug(TAG, "startProcessing-ignoreBatching=" + forceSync);
        // changedContacts collects per-number entries tagged created, updated or deleted.
        // contactsChangedOnServer ends up holding every accepted local number with its display
        // name. It serves both as the deletion check and as the map passed to restartUpdate.
        JSONObject changedContacts = new JSONObject();
        JSONObject allContacts = new JSONObject();
        JSONObject contactsChangedOnServer = new JSONObject();

        Cursor phones = null;
        String[] projection = new String[] {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER
        };
        Context context = ContextHost.INSTANCE.getContext();
        if (context == null) {
            workingIsDone(true, 5);
            return;
        }
        ContentResolver cr = context.getContentResolver();
        if (cr == null) {
            workingIsDone(true, 5);
            return;
        }

        // When no country code is stored, "AE" is passed to buildPhoneNumberInfo as the default.
        String defaultCountryCode = AppPreferences.instance.getJsonString("countryCode");
        if (defaultCountryCode.isEmpty()) {
            defaultCountryCode = "AE";
        } else {
            defaultCountryCode = AppPreferences.instance.getJsonString("countryCode");
        }
        try {
            // Rows come sorted by display name in ascending order, and this order decides which
            // name is kept when several contacts share a number.
            phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, "display_name ASC");
        } catch (Exception e) {
            DebugLog.logError(e);
            workingIsDone(true, 5);
            return;
        }
        HashMap<String, String> mergedContacts = new HashMap<>();
        JSONObject createdContactsJson = new JSONObject();
        JSONObject updatedContactsJson = new JSONObject();
        JSONObject deletedContactsJson = new JSONObject();

        // unless forceSync is set, contacts are written to the database in batches of 500
        int batchSize = 500;
        List<GoChatContact> contacts = new ArrayList<>();
        int savedCount = 0;
        GoChatContact goChatContact;
        if (phones != null) {
            try {
                // With an empty or missing cursor nothing is written, but the steps after the loop
                // still run. On an incremental pass, every number in serverContacts is then
                // treated as deleted.
                if (phones.getCount() > 0) {
                    if (forceSync) {
                        DatabaseHub.beginTransaction();
                    }

                    while (phones.moveToNext()) {
                        // The saved counter is reset at the start of each 500-row batch. Skipped
                        // rows do not decrement batchSize, so a batch counts only rows that passed
                        // every check.
                        if (!forceSync && batchSize == 500) {
                            savedCount = 0;
                        }

                        String isContact = ContactUtils.getCursorString(phones, "has_phone_number");
                        // Only rows whose has_phone_number column is "1" are processed.
                        if (isContact != null && isContact.equalsIgnoreCase("1")) {
                            String userPhone = ContactUtils.getCursorString(phones, ContactsContract.CommonDataKinds.Phone.NUMBER);
                            if (userPhone == null || userPhone.isEmpty()) continue;
                            ContactDisplay phoneNumberInfo = ContactDisplay.getInstance();
                            SyncParams sp = phoneNumberInfo.buildPhoneNumberInfo(userPhone, defaultCountryCode);
                            // Numbers that fail validation are skipped. A valid number is replaced
                            // by its normalized form and remembered, and any later row with the
                            // same normalized number is dropped. If the numbers of Ann and Bob
                            // normalize to the same value, Ann's row is kept, because rows arrive
                            // sorted by name.
                            if (sp != null && sp.valid) {
                                userPhone = sp.number;
                                if (!mergedContacts.containsKey(userPhone)) {
                                    mergedContacts.put(userPhone, "");
                                } else {
                                    continue;
                                }
                            } else {
                                continue;
                            }

                            String cid = ContactUtils.getCursorString(phones, ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                            String numberType = ContactUtils.getCursorString(phones, ContactsContract.CommonDataKinds.Phone.TYPE);
                            String name = ContactUtils.getCursorString(phones, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                            goChatContact = new GoChatContact();
                            goChatContact.mobileNumber = userPhone;
                            goChatContact.contactID = cid;
                            goChatContact.numberType = numberType;
                            goChatContact.localPhoneName = name;

                            // Every row starts unsynced. A stored entry can mark it synced, but on
                            // a reset pass the stored flag is ignored and the value stays 0.
                            goChatContact.isSynced = 0;
                            String ctype = null;
                            if (contactNames != null && contactNames.has(userPhone)) {
                                JSONObject jNum = contactNames.optJSONObject(userPhone);
                                if (jNum != null) {
                                    goChatContact.isSynced = isReset ? 0 : jNum.optInt("synced");
                                    goChatContact.level = jNum.optInt("level");
                                    ctype = jNum.optString("type");
                                }
                            }
                            if (serverContacts != null) {
                                String cat = null;
                                // On an incremental pass, a number the server does not know
                                // becomes type 3 ("created"). A known number whose server name
                                // differs from the local name becomes type 4 ("updated"). Both
                                // kinds are forced to unsynced. For example, a number named "Ann"
                                // on the server but "Ann B." locally becomes type 4. An unchanged
                                // number keeps its stored numeric type, if it has one.
                                if (!serverContacts.has(goChatContact.mobileNumber)) {
                                    goChatContact.type = 3;
                                    goChatContact.isSynced = 0;
                                    cat = "created";
                                    Logger.debug(TAG, "startProcessing:startUpdateProcess:created=" + goChatContact.mobileNumber);
                                } else {
                                    String serverName = serverContacts.optString(goChatContact.mobileNumber);
                                    if (!serverName.equals(name)) {
                                        goChatContact.isSynced = 0;
                                        goChatContact.type = 4;
                                        cat = "updated";
                                        Logger.debug(TAG, "startProcessing:startUpdateProcess:updated=" + goChatContact.mobileNumber);
                                    } else if (ctype != null && !ctype.isEmpty() && JsonUtils.isNumeric(ctype)) {
                                        goChatContact.type = Integer.parseInt(ctype);
                                    }
                                }
                                // categorize synchronizationOperations and update
                                if (cat != null) {
                                    JSONObject item = new JSONObject();
                                    JsonUtils.putString(item, goChatContact.mobileNumber, name);
                                    JsonUtils.putString(item, "type", cat);
                                    JsonUtils.putString(allContacts, goChatContact.mobileNumber, name);
                                    JsonUtils.putJson(changedContacts, goChatContact.mobileNumber, item);
                                } else if (changedContacts.has(goChatContact.mobileNumber)) {
                                    goChatContact.isSynced = 1;
                                    changedContacts.remove(goChatContact.mobileNumber);
                                }
                            } else if (ctype != null && !ctype.isEmpty() && JsonUtils.isNumeric(ctype)) {
                                    // On a reset pass the stored numeric type is applied without
                                    // any comparison, so a stored 3 or 4 still puts the number
                                    // into the created or updated map below.
                                    goChatContact.type = Integer.parseInt(ctype);
                            }
                            // These maps are keyed by number and hold the whole GoChatContact
                            // objects for the REFRESH_CONTACTS_NAMES dispatch.
                            if (goChatContact.type == 3 && !StringHelper.isNullOrEmptyString(goChatContact.mobileNumber)) {
                                JsonUtils.putValue(createdContactsJson, goChatContact.mobileNumber, goChatContact);
                            } else if (goChatContact.type == 4 && !StringHelper.isNullOrEmptyString(goChatContact.mobileNumber)) {
                                JsonUtils.putValue(updatedContactsJson, goChatContact.mobileNumber, goChatContact);
                            }
                            // add it for deletion
                            JsonUtils.putString(contactsChangedOnServer, goChatContact.mobileNumber, name);
                            // Only unsynced rows are written. With forceSync they go straight into
                            // the open transaction; otherwise they wait in the queue until the
                            // batch fills.
                            if (goChatContact.isSynced == 0) {
                                savedCount++;
                                //update local database
                                if (forceSync) {
                                    DatabaseHub.goChatContactRepository.saveContact(goChatContact);
                                } else {
                                    contacts.add(goChatContact);
                                }
                            }

                            if (!forceSync) {
                                batchSize--;
                                // After 500 checked rows, the queued rows are written in their own
                                // transaction, the queue is cleared and the thread pauses for 50
                                // ms. An interrupt during that pause lands in the catch below and
                                // aborts the pass with code 5.
                                if (batchSize == 0) {
                                    if (savedCount > 0) {
                                        DatabaseHub.beginTransaction();
                                        for (GoChatContact goChatContact1: contacts) {
                                            DatabaseHub.goChatContactRepository.saveContact(goChatContact1);
                                        }
                                        DatabaseHub.endTransaction(true);
                                        contacts.clear();
                                        Thread.sleep(50);
                                    }
                                    batchSize = 500;
                                }
                            }
                        }
                    }
                    phones.close();

                    // Closes the single forceSync transaction, or otherwise writes the last
                    // partial batch of fewer than 500 rows in its own transaction.
                    if (forceSync) {
                        DatabaseHub.endTransaction(true);
                    } else if (contacts.size() > 0) {
                        DatabaseHub.beginTransaction();
                        for (GoChatContact goChatContact1: contacts) {
                            DatabaseHub.goChatContactRepository.saveContact(goChatContact1);
                        }
                        DatabaseHub.endTransaction(true);
                        contacts.clear();
                    }
                }
            } catch (Exception e) {
                // A failure ends the current transaction with endTransaction(false). Batches
                // committed earlier stay written.
                DebugLog.logError(e);
                DatabaseHub.endTransaction(false);
                workingIsDone(true, 5);
                return;
            }
        }

        // A reset pass hands over to ContactSyncManager2.startSync without a deletion check,
        // because there is no server map to compare against.
        if (isReset) {
            Logger.debug(TAG, "startProcessing:reset");
            ContactSyncManager2 contactSyncManager = ContactSyncManager2.getInstance();
            contactSyncManager.startSync();
        } else {
            JSONObject deleted = new JSONObject();
            // check for the delete contacts
            if (serverContacts != null) {
                Iterator<String> keys = serverContacts.keys();
                while (keys.hasNext()) {
                    String localKey = keys.next();
                    // A number the server knows that no accepted address-book row produced is
                    // recorded as deleted and passed to markTypeTwo in the local table.
                    if (!contactsChangedOnServer.has(localKey)) {
                        JSONObject jDel = new JSONObject();
                        String name = contactsChangedOnServer.optString(localKey);
                        JsonUtils.putString(jDel, localKey, name);
                        JsonUtils.putString(jDel, "type", "deleted");
                        JsonUtils.putString(deleted, localKey, name);
                        JsonUtils.putJson(changedContacts, localKey, jDel);
                        JsonUtils.putString(deletedContactsJson, localKey, name);
                        if (updatedContactsJson.has(localKey)) {
                            updatedContactsJson.remove(localKey);
                        }
                        // update local db
                        DatabaseHub.goChatContactRepository.markTypeTwo(localKey, "0");
                    }
                }
            }
            Logger.debug(TAG, "startProcessing:startUpdateProcess");
            Logger.debug(TAG, "startProcessing:startUpdateProcess:deleted=" + deleted.toString());
            // startUpdateProcess
            ContactSyncManager2 cm = ContactSyncManager2.getInstance();
            // The full map of current local numbers and names is passed on, not just the changes.
            cm.restartUpdate(contactsChangedOnServer);
        }

        // Only non-empty sections are included, and nothing is dispatched when all three are
        // empty. The deleted section is always empty after a reset pass.
        JSONObject changesToContacts = new JSONObject();
        if (createdContactsJson.length() > 0) {
            JsonUtils.putJson(changesToContacts, "created", createdContactsJson);
        }
        if (updatedContactsJson.length() > 0) {
            JsonUtils.putJson(changesToContacts,"updated", updatedContactsJson);
        }

        if (deletedContactsJson.length() > 0) {
            JsonUtils.putJson(changesToContacts,"deleted", deletedContactsJson);
        }
        if (changesToContacts.length() > 0) {
            NotificationHub.dispatch("REFRESH_CONTACTS_NAMES", changesToContacts);
        }
    }

    /**
     * Turns a pending SHOULD_RE_SYNC request into the RESYNC flag and clears the request, so each
     * request sets RESYNC once. fetchFromAddressBook reads RESYNC to choose a reset pass.
     */
    public void scheduleResync() {
        AppPreferences pref = AppPreferences.instance;
        boolean reSync = pref.getBoolean("SHOULD_RE_SYNC", false);
        if (reSync) {
            pref.putBoolean("RESYNC", true);
            pref.putBoolean("SHOULD_RE_SYNC", false);
        }
    }

    /**
     * Without contact permission or network, it clears the flags through updateIsWorking(false)
     * and reports code -1. With a stored "C_S_ID", the work goes to
     * ContactSyncManager2.syncContacts and both flags stay set. Otherwise it runs a reset pass
     * when "C_S_D" is empty or RESYNC is set, and an incremental pass in all other cases.
     */
    public void fetchFromAddressBook(boolean isReset, boolean forceSync) {
        Logger.debug(TAG, "fetchFromAddressBook:mStartFetching=" + fetchStarted);
        if (fetchStarted) return;
        if (ContextCompat.checkSelfPermission(App.instance,
                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED || !ChatActionController.getInstance().isNetworkAvailable()) {
            updateIsWorking(false);
            NotificationHub.dispatch("SYNC", ContactDisplay.resultWithCode(-1));
            return;
        }
        fetchStarted = true;
        working = true;
        String syncId = AppPreferences.instance.getJsonString("C_S_ID");
        if (syncId != null && !syncId.isEmpty()) {
            ContactSyncManager2.getInstance().syncContacts();
            return;
        }

        String syncVersion = AppPreferences.instance.getJsonString("C_S_D");
        boolean reSync = AppPreferences.instance.getJsonBoolean("RESYNC");
        if (syncVersion == null || syncVersion.isEmpty() || reSync) {
            Logger.debug(TAG, "fetchFromAddressBook:mStartFetching");
            // The first part of the result serves processContacts as the server's number-to-name
            // map, and the second part as per-number sync state. The reset pass reads only the
            // second part.
            Pair<JSONObject, JSONObject> result = DatabaseHub.goChatContactRepository.getContactCounts();
            JSONObject jCN = new JSONObject();
            if (result != null) {
                jCN = result.second != null ? result.second : new JSONObject();
            }
            processContacts(true, null, jCN, forceSync);
            // RESYNC is cleared after processContacts returns, whether the pass finished or
            // stopped early.
            AppPreferences.instance.putBoolean("RESYNC", false);
        } else {
            Pair<JSONObject, JSONObject> result = DatabaseHub.goChatContactRepository.getContactCounts();
            JSONObject jSN = new JSONObject();
            JSONObject jCN = new JSONObject();
            if (result != null) {
                jSN = result.first != null ? result.first : new JSONObject();
                jCN = result.second != null ? result.second : new JSONObject();
            }
            processContacts(false, jSN, jCN, forceSync);
        }
    }

    /**
     * Writes one unsynced type-1 contact row built from the vcard, the roster entry and the
     * address-book entry for a username. Returns false for an empty username, or when neither a
     * vcard nor a phone number can be found. Returns true in every other case, including when
     * nothing is written.
     */
    public boolean saveContact(String username, String mobileNumber, JSONObject cNames, Roster roster) {
        if (username != null && !username.isEmpty()) {
            if (mobileNumber == null || mobileNumber.isEmpty()) {
                mobileNumber = Core.INSTANCE.getPhoneNumberWithUsername(username);
            }

            Vcard vcardNC = DatabaseHub.vcardRepository.findVcardByJid(username);
            if (vcardNC == null && (mobileNumber == null || mobileNumber.isEmpty())) return false;
            if (roster == null) {
                roster = DatabaseHub.contactRepository.findRoster(username);
            }
            boolean isMute = roster != null ? roster.getIsMute(): false;
            int isBlock = roster != null ? roster.getIsBlock(): 0;

            GoChatContact gcc = new GoChatContact();
            ChatActionController cac = ChatActionController.getInstance();
            // The address-book lookup uses the number before the vcard can replace it, so the
            // local name, id and type come from the original number.
            JSONObject localContact = cac.lookupContactByPhone(mobileNumber);
            if (localContact != null) {
                if (localContact.has("name")) {
                    gcc.localPhoneName = localContact.optString("name");
                }
                if (localContact.has("id")) {
                    gcc.contactID = localContact.optString("id");
                }
                if (localContact.has("type")) {
                    gcc.numberType = localContact.optString("type");
                }
            }

            if (vcardNC != null) {
                String mNumber = vcardNC.getMobileNumber();
                // A vcard number replaces the current one unless it is empty or equal to the
                // username.
                if (mNumber != null && !mNumber.isEmpty() && !mNumber.equals(username)) {
                    mobileNumber = mNumber;
                }
                gcc.description = vcardNC.getDescription();
                gcc.level = vcardNC.getLevel();
                gcc.image = vcardNC.getImage();
                gcc.nickName = vcardNC.getServerUserName();
            }

            // No row is written when the number equals the username. For example, username "12345"
            // with number "12345" writes nothing, yet the method returns true.
            if (!username.equals(mobileNumber)) {
                gcc.mobileNumber = mobileNumber;
                gcc.username = username;
                gcc.type = 1;
                gcc.isSynced = 0;
                gcc.isMute = isMute ? 1 : 0;
                gcc.isBlock = isBlock;
                gcc.tone = roster != null ? roster.getCustomTone(): "";
                DatabaseHub.goChatContactRepository.saveContact(gcc);
                if (cNames != null && cNames.length() > 0) {
                    // Removing the saved username from cNames is what keeps the call-log loop in
                    // migrate from saving the same user twice.
                    cNames.remove(username);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Only a call made while working is false goes ahead. The fetch runs after the migration, on
     * another queue, so the flag stays set across both steps.
     */
    public void prepareContacts(boolean isReset, boolean forceSync) {
        Logger.debug(TAG, "prepareContacts:mIsWorking=" + working);
        if (working) return;
        working = true;
        migrateAsync(new FetchCallback(this, isReset, forceSync));
    }

    /**
     * Always clears fetchStarted, whatever value is given for working.
     */
    public void updateIsWorking(boolean isWorking) {
        working = isWorking;
        fetchStarted = false;
        Logger.debug(TAG, "updateIsWorking:isWorking=" + isWorking);
    }

    public void workingIsDone(boolean showResult, int errCode) {
        Logger.debug(TAG, "workingIsDone:isWorking=false");
        working = false;
        fetchStarted = false;
        if (showResult) {
            NotificationHub.dispatch("SYNC", ContactDisplay.resultWithCode(errCode));
        }
        // A finished sync brings the server's roster into the local contacts, as the bus's contact actions do.
        if (errCode == 0) {
            // Both actions are posted, in this order, only for code 0. The code 5 used by the
            // early exits of processContacts posts nothing.
            for (String action : new String[]{"synchronizeContacts", "updateContacts"}) {
                ServiceMessage message = new ServiceMessage(Service.SERVICE_CONTACT);
                message.action = action;
                BusSingleton.INSTANCE.postAction(message);
            }
        }
    }

    public static void resetInstance() {
        instance = null;
    }

    public boolean isSyncPending() {
        return syncPending;
    }

    public boolean isWorking() {
        return working;
    }

    /**
     * The migration runs on the contactsUiUpdateChecker queue, and FetchCallback then moves the
     * fetch to prepareContactsQueue.
     */
    public void migrateAsync(JsonObjectListener listener) {
        QueueRegistry.contactsUiUpdateChecker.post(new Runnable() {
            @Override
            public void run() {
                migrate(listener);
            }
        });
    }

    /**
     * Asks for a batched run. Whether a reset pass happens is decided later by
     * fetchFromAddressBook, from the stored preferences.
     */
    public void startSync() {
        prepareContacts(false, false);
    }

    public void setReSyncRequested(boolean reSyncRequested) {
        this.reSyncRequested = reSyncRequested;
    }

    public boolean isReSyncRequested() {
        return reSyncRequested;
    }

    /**
     * The contact must be non-null. The listener gets null when the contact has no number or no
     * local name is stored for it. Otherwise it gets what updateContactFromServer returns for the
     * number, the local name, the bare username and the contact's JSON from
     * ContactMapper.contactToJson. The listener is invoked from the posted task.
     */
    public void loadContactInfo(Contact contact, JsonObjectListener listener) {
        QueueRegistry.prepareContactsQueue.post(new Runnable() {
            @Override
            public void run() {
                JSONObject jInfo = null;
                String mobileNumber = contact.getMobileNumber();
                String username = MessageHelper.stripDomain(contact.getId());

                if (mobileNumber != null && !mobileNumber.isEmpty()) {
                    ContactRepository cr = DatabaseHub.goChatContactRepository;
                    String ln = cr.getLocalPhoneName(mobileNumber);
                    if (ln != null && !ln.isEmpty()) {
                        jInfo = cr.updateContactFromServer(mobileNumber, ln, null, username, ContactMapper.contactToJson(contact));
                    } else {
                        Logger.debug(TAG, "There's an issue with DB or record is not found!");
                    }
                }

                if (listener != null) {
                    listener.onJsonObject(jInfo);
                  }
              }
         });
    }
}
