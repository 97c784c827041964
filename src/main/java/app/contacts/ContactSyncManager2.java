/*
 * Drives contact sync with the server in two modes: a full upload of unsynced local contacts in
 * batches of 500, and an incremental upload of created, updated and deleted entries. startSync
 * sends the first batch, and each reply is handled on QueueRegistry.prepareContactsQueue. The
 * reply then calls syncContacts, which sends up to three more batches and, once a short batch
 * shows nothing is left, sends a closing request and reports to ContactSyncManager. syncUpdates
 * does the same for incremental changes, with SyncUpdateTask handling each reply. The fields
 * currentTask, requestCount and allBatchesSent carry state between requests and replies, and
 * handleChanges applies server change sets pulled by fetchChanges.
 */
package app.contacts;

import app.contacts3.ContactRepository;
import app.contacts3.DatabaseHub;
import app.error.DebugLog;
import app.events2.NotificationHub;
import app.image.RequestHandle;
import app.json.JsonUtils;
import app.listener.JsonObjectListener;
import app.util.Logger2;

import com.ixnenex.model.GoChatContact;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatContactManager;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.QueueRegistry;
import com.ixnenex.utils.XmlToJson;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactSyncManager2 {
    static final String TAG = "f";
    /**
     * Lazily created, unsynchronized singleton; reset() clears it so the next getInstance starts
     * with fresh state, while callbacks already in flight keep their reference to the old
     * instance.
     */
    private static ContactSyncManager2 instance;
    /**
     * True while an incremental update run is active; isSyncing reports it together with
     * currentTask.
     */
    private boolean updating;
    /**
     * Replies still expected for the current pass; each reply handler decrements it, and the
     * handler that brings it to 0 starts the next step.
     */
    int requestCount;
    RequestHandle currentTask = null;
    /**
     * Set once a pass has found fewer than 500 entries left, meaning this pass's replies finish
     * the sync; a failed reply clears it so the next step runs another pass instead of finishing.
     */
    boolean allBatchesSent;
    /**
     * The update object last given to syncUpdates, kept so SyncUpdateTask can start the next pass
     * with it.
     */
    JSONObject pendingUpdate;
    private final List<RequestHandle> tasks = new ArrayList<>();
    private int retriesLeft = 3;

    public static ContactSyncManager2 getInstance() {
        if (instance == null) {
            instance = new ContactSyncManager2();
        }
        return instance;
    }

    /**
     * For each key, asks the repository to update the stored contact from its string value and the
     * server response. It collects the non-null results under the same key and dispatches them in
     * one SYNC event; null or empty entries dispatch nothing.
     */
    final void syncEntries(JSONObject entries, JSONObject response) {
        if (entries != null && entries.length() > 0) {
            Iterator keys = entries.keys();
            JSONObject updatedContacts = new JSONObject();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                JSONObject updateContact = DatabaseHub.goChatContactRepository.updateContact(key, entries.optString(key), response);
                if (updateContact != null) {
                    JsonUtils.putJsonObject(updatedContacts, key, updateContact);
                }
            }
            NotificationHub.dispatch("SYNC", ContactDisplay.resultWithObject(0, updatedContacts));
        }
    }

    public void cancelTask() {
        // Clearing allBatchesSent matters for restartUpdate: without it, the following syncUpdates
        // could take the finishing path at once.
        this.allBatchesSent = false;
        RequestHandle requestHandle = this.currentTask;
        if (requestHandle != null) {
            requestHandle.cancel();
            this.currentTask = null;
        }
    }

    /**
     * Applies a server change set in a fixed order: joined, deleted, switched, then vcard_changed.
     * The joined and deleted passes remove entries from the deleted and vcard_changed maps, so
     * later passes see only the changes that won by timestamp. RESYNC is set to true first and
     * back to false only at the end, so an exception partway leaves it true.
     */
    protected void handleChanges(JSONObject changes) {
        boolean applyJoin;
        JSONObject switchedEntry;
        if (changes != null && changes.length() != 0) {
            AppPreferences.instance.putBoolean("RESYNC", true);
            JSONObject joined = changes.optJSONObject("joined");
            JSONObject switched = changes.optJSONObject("switched");
            JSONObject deleted = changes.optJSONObject("deleted");
            JSONObject vcardChanged = changes.optJSONObject("vcard_changed");
            if (joined != null && joined.length() > 0) {
                Iterator keys = joined.keys();
                while (keys.hasNext()) {
                    String user = (String) keys.next();
                    JSONObject joinedEntry = joined.optJSONObject(user);
                    if (joinedEntry != null) {
                        long timestamp = joinedEntry.optLong("timestamp");
                        // A join and a delete for the same user are settled by timestamp: joined
                        // at 100 with deleted at 100 or later skips the join, while deleted at 90
                        // drops the delete and applies the join.
                        if (deleted == null || !deleted.has(user)) {
                            applyJoin = true;
                        } else {
                            JSONObject deletedEntry = deleted.optJSONObject(user);
                            if (deletedEntry != null) {
                                if (deletedEntry.optLong("timestamp") >= timestamp) {
                                    applyJoin = false;
                                } else {
                                    // This removes the user from deleted, so the older delete is
                                    // not processed in the deleted pass below.
                                    deleted.remove(user);
                                    applyJoin = true;
                                }
                            } else {
                                applyJoin = true;
                            }
                        }
                        if (applyJoin) {
                            String msisdn = joinedEntry.optString("msisdn");
                            String vcard = joinedEntry.optString("vcard");
                            // A vCard change with a timestamp at or after the join replaces the
                            // join's vCard.
                            if (vcardChanged != null && vcardChanged.has(user)) {
                                JSONObject vcardEntry = vcardChanged.optJSONObject(user);
                                if (vcardEntry != null && vcardEntry.optLong("timestamp") >= timestamp) {
                                    String tag = TAG;
                                    StringBuilder sb = new StringBuilder();
                                    sb.append("handleContactsUpdate: taking Vcard from vCardChangeEvent!");
                                    Logger2.debug(tag, sb.toString());
                                    String changedVcard = vcardEntry.optString("vcard");
                                    vcardEntry.remove(user);
                                    vcard = changedVcard;
                                }
                            }
                            JSONObject parsedVcard = XmlToJson.parseXmlToJson(vcard);
                            ContactRepository contactRepository = DatabaseHub.goChatContactRepository;
                            String localPhoneName = contactRepository.getLocalPhoneName(msisdn);
                            // Without a local phone name the joined contact is only logged and not
                            // stored.
                            if (localPhoneName != null) {
                                contactRepository.updateContactFromServer(msisdn, localPhoneName, null, user, parsedVcard);
                            } else {
                                String tag = TAG;
                                StringBuilder sb = new StringBuilder();
                                sb.append("handleContactsUpdate:joinedContact=");
                                sb.append(msisdn);
                                sb.append(" has no display name!!");
                                Logger2.debug(tag, sb.toString());
                            }
                        }
                    }
                }
            }
            if (deleted != null && deleted.length() > 0) {
                Iterator keys = deleted.keys();
                while (keys.hasNext()) {
                    String user = (String) keys.next();
                    JSONObject deletedEntry = deleted.optJSONObject(user);
                    if (deletedEntry != null) {
                        String msisdn = deletedEntry.optString("msisdn");
                        long timestamp = deletedEntry.optLong("timestamp");
                        if (vcardChanged != null && vcardChanged.has(user)) {
                            JSONObject vcardEntry = vcardChanged.optJSONObject(user);
                            // A vCard change older than the delete is dropped from vcard_changed,
                            // so the vCard pass below cannot write details for the deleted user.
                            if (vcardEntry != null && vcardEntry.optLong("timestamp") < timestamp) {
                                vcardChanged.remove(user);
                                String tag = TAG;
                                StringBuilder sb = new StringBuilder();
                                sb.append("handleContactsUpdate: deleted, removing user=");
                                sb.append(user);
                                sb.append(" from VcardChanged!");
                                Logger2.debug(tag, sb.toString());
                            }
                        }
                        if (user != null && !user.isEmpty()) {
                            // Matches the row by both number and username and clears the user's
                            // server data: username, description and image become empty, level and
                            // type 0, and SYNCED 1.
                            DatabaseHub.goChatContactRepository.updateByMobileAndUsername(new String[]{"USERNAME", "DESCRIPTION", "IMAGE", "LEVEL", "TYPE", "SYNCED"}, new String[]{"", "", "", "0", "0", "1"}, msisdn, user);
                        }
                    }
                }
            }
            // Each switched entry holds new_msisdn and previous_msisdn and goes to
            // ContactNumberChanges.applyNumberChange for that user.
            if (switched != null && switched.length() > 0) {
                Iterator keys = switched.keys();
                while (keys.hasNext()) {
                    String user = (String) keys.next();
                    if (user != null && !user.isEmpty() && (switchedEntry = switched.optJSONObject(user)) != null) {
                        ContactNumberChanges.applyNumberChange(user, switchedEntry);
                    }
                }
            }
            if (vcardChanged != null && vcardChanged.length() > 0) {
                Iterator keys = vcardChanged.keys();
                while (keys.hasNext()) {
                    String user = (String) keys.next();
                    JSONObject vcardEntry = vcardChanged.optJSONObject(user);
                    if (vcardEntry != null) {
                        String vcard = vcardEntry.optString("vcard");
                        if (vcard.isEmpty()) {
                            Logger2.debug(TAG, "handleContactsUpdate:vCardChanged, vCard is empty so no change!");
                        } else {
                            JSONObject parsedVcard = XmlToJson.parseXmlToJson(vcard);
                            if (parsedVcard != null) {
                                String mobileNumber = parsedVcard.optString("mobileNumber");
                                // The vCard's number is needed to find the local phone name; an
                                // empty one skips the update.
                                if (mobileNumber.isEmpty()) {
                                    Logger2.debug(TAG, "handleContactsUpdate:vCardChanged: No mobile number in Vcard, so no update!");
                                } else {
                                    ContactRepository contactRepository = DatabaseHub.goChatContactRepository;
                                    String localPhoneName = contactRepository.getLocalPhoneName(mobileNumber);
                                    if (localPhoneName == null || localPhoneName.isEmpty()) {
                                        String tag = TAG;
                                        StringBuilder sb = new StringBuilder();
                                        sb.append("handleContactsUpdate:vCardChanged=");
                                        sb.append(mobileNumber);
                                        sb.append(" has no display name!!");
                                        Logger2.debug(tag, sb.toString());
                                    } else {
                                        GoChatContact contact = contactRepository.findByUsername(user);
                                        if (contact != null) {
                                            String previousNumber = contact.mobileNumber;
                                            // When the vCard carries a different number than the
                                            // stored row, the number change is applied first, so
                                            // its row changes are made before the vCard data is
                                            // written.
                                            if (previousNumber != null && !mobileNumber.equals(previousNumber)) {
                                                ContactNumberChanges.applyNumberChange(user, ContactNumberChanges.createNumberChange(mobileNumber, contact.mobileNumber));
                                            }
                                        }
                                        contactRepository.updateContactFromServer(mobileNumber, localPhoneName, null, user, parsedVcard);
                                        ChatContactManager.getInstance().updateContactFromJson(user, parsedVcard, false);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            AppPreferences.instance.putBoolean("RESYNC", false);
            // The CONTACTS_REMOVED event carries only deletes that survived the joined pass, since
            // newer joins removed theirs from this map.
            if (deleted != null && deleted.length() > 0) {
                NotificationHub.dispatch("CONTACTS_REMOVED", deleted);
            }
        }
    }

    /**
     * Sends one batch with both flags false, unlike startSync (true, false) and the closing
     * request (false, true), and records it as currentTask. Each reply is posted to
     * prepareContactsQueue, where it decrements requestCount and, on success, stores the server
     * result inside a transaction ended with false when an exception is thrown.
     */
    protected void sendContactsBatch(List<GoChatContact> contacts, JSONObject request) {
        final List<GoChatContact> batch = contacts;
        JsonObjectListener listener = new JsonObjectListener() {
            @Override
            public void onJsonObject(final JSONObject response) {
                QueueRegistry.prepareContactsQueue.post(new Runnable() {
                    @Override
                    public void run() {
                        ContactSyncManager2.this.requestCount = ContactSyncManager2.this.requestCount - 1;
                        // A null reply or non-zero error_message clears allBatchesSent, so when
                        // the count reaches 0 syncContacts runs another pass instead of finishing.
                        if (response == null || response.optInt("error_message") != 0) {
                            ContactSyncManager2.this.allBatchesSent = false;
                        } else {
                            DatabaseHub.beginTransaction();
                            try {
                                DatabaseHub.goChatContactRepository.updateContacts(batch, response);
                                DatabaseHub.endTransaction(true);
                            } catch (Exception e) {
                                DebugLog.logError(e);
                                DatabaseHub.endTransaction(false);
                            }
                        }
                        // The last outstanding reply of a pass dispatches SYNC for its batch and
                        // calls syncContacts, which either finishes or starts the next pass.
                        if (ContactSyncManager2.this.requestCount == 0) {
                            NotificationHub.dispatch("SYNC", ContactDisplay.resultWithContacts(0, batch));
                            ContactSyncManager2.this.syncContacts();
                        }
                        // On the final pass, replies other than the last dispatch SYNC here, since
                        // the last one already did above.
                        if (ContactSyncManager2.this.allBatchesSent) {
                            if (ContactSyncManager2.this.requestCount != 0) {
                                NotificationHub.dispatch("SYNC", ContactDisplay.resultWithContacts(0, batch));
                            }
                            ContactSyncManager2.this.currentTask = null;
                        }
                    }
                });
            }
        };
        this.currentTask = ContactsApi.getInstance().syncContacts(request, false, false, listener);
        this.tasks.add(this.currentTask);
    }

    /**
     * Starts a full sync by sending the first 500 unsynced contacts. A request already in flight
     * makes this return after dispatching code 1.
     */
    public void startSync() {
        if (this.currentTask != null) {
            Logger2.debug(TAG, "an already existing task is in progress!");
            NotificationHub.dispatch("SYNC", ContactDisplay.resultWithCode(1));
            return;
        }
        this.allBatchesSent = false;
        this.retriesLeft--;
        final List<GoChatContact> unsyncedContacts = DatabaseHub.goChatContactRepository.getUnsyncedContacts(0, 500);
        final JSONObject request = ContactMapper.getInstance().contactsToJson(unsyncedContacts);
        JsonObjectListener listener = new JsonObjectListener() {
            @Override
            public void onJsonObject(final JSONObject response) {
                QueueRegistry.prepareContactsQueue.post(new Runnable() {
                    @Override
                    public void run() {
                        // On failure currentTask is cleared so a later startSync is not rejected,
                        // and SYNC is dispatched with -1; without network, ContactSyncManager is
                        // also told it stopped working.
                        if (response == null || response.optInt("error_message") != 0) {
                            ContactSyncManager2.this.currentTask = null;
                            if (ContactSyncManager2.this.retriesLeft == 0) {
                                ContactSyncManager2.this.startSync();
                                return;
                            }
                            NotificationHub.dispatch("SYNC", ContactDisplay.resultWithCode(-1));
                            if (!ChatActionController.getInstance().isNetworkAvailable()) {
                                ContactSyncManager.getInstance().updateIsWorking(false);
                                return;
                            }
                            return;
                        }
                        DatabaseHub.beginTransaction();
                        JSONObject result = new JSONObject();
                        try {
                            result = DatabaseHub.goChatContactRepository.updateContacts(unsyncedContacts, response);
                            DatabaseHub.endTransaction(true);
                        } catch (Exception e) {
                            DebugLog.logError(e);
                            DatabaseHub.endTransaction(false);
                        }
                        // The session ID and the current time in milliseconds are stored whether
                        // or not the transaction succeeded; syncContacts then sends the remaining
                        // batches.
                        AppPreferences.instance.putString("C_S_ID", ContactsApi.getInstance().getSessionId());
                        AppPreferences.instance.putString("C_S_D", String.valueOf(new Date().getTime()));
                        NotificationHub.dispatch("SYNC", ContactDisplay.resultWithObject(0, result));
                        ContactSyncManager2.this.syncContacts();
                    }
                });
            }
        };
        this.currentTask = ContactsApi.getInstance().syncContacts(request, true, false, listener);
    }

    /**
     * Sends the next pass of up to three 500-entry batches, or the closing request when
     * allBatchesSent is set.
     */
    public void syncContacts() {
        if (this.allBatchesSent) {
            Logger2.debug(TAG, "ContactsRetriever:All Done, Sync finished.");
            // The closing request sends an empty object. Its reply clears currentTask,
            // allBatchesSent and C_S_ID. Error code 0 sets O_S_C, removes the cached phone map and
            // name, and runs a pending prepare. Any other code sets RESYNC and prepares again with
            // true, and a null reply reports -6. workingIsDone receives the code in every case.
            ContactsApi.getInstance().syncContacts(new JSONObject(), false, true, new JsonObjectListener() {
                @Override
                public void onJsonObject(JSONObject response) {
                    int errorCode;
                    ContactSyncManager2.this.currentTask = null;
                    ContactSyncManager2.this.allBatchesSent = false;
                    AppPreferences.instance.removeKey("C_S_ID");
                    if (response != null) {
                        errorCode = response.optInt("error_code");
                        if (errorCode == 0) {
                            AppPreferences.instance.putBoolean("O_S_C", true);
                            AppPreferences.instance.removeKey("PHONE_CONTACTS_MAP");
                            AppPreferences.instance.removeKey("mobile_name");
                            if (ContactSyncManager.getInstance().isSyncPending()) {
                                Logger2.debug(TAG, "Perform the Pending Sync!");
                                ContactSyncManager.getInstance().prepareContacts(false, false);
                            }
                        } else {
                            AppPreferences.instance.putBoolean("RESYNC", true);
                            ContactSyncManager.getInstance().prepareContacts(true, false);
                        }
                    } else {
                        Logger2.debug(TAG, "completed was not sent successfully.");
                        errorCode = -6;
                    }
                    ContactSyncManager.getInstance().workingIsDone(true, errorCode);
                }
            });
            return;
        }
        int i = 0;
        // With 700 unsynced, offset 0 returns 500, which is sent. Offset 500 returns 200, so
        // allBatchesSent becomes true and requestCount 2, and the batch is sent before the loop
        // stops. With exactly 1000, offset 1000 returns none, so requestCount is 2 and nothing
        // more is sent. With 1500 or more, three full batches go out, allBatchesSent stays false,
        // and the last reply starts another pass.
        this.requestCount = 3;
        while (i < 3) {
            List<GoChatContact> unsyncedContacts = DatabaseHub.goChatContactRepository.getUnsyncedContacts(i * 500, 500);
            if (unsyncedContacts != null && unsyncedContacts.size() < 500) {
                this.allBatchesSent = true;
                // Counts only the batches actually sent, so the reply handlers bring requestCount
                // to 0 on the last reply.
                this.requestCount = unsyncedContacts.size() > 0 ? i + 1 : i;
                // Nothing unsynced at all: allBatchesSent is already true, so the recursive call
                // sends the closing request.
                if (unsyncedContacts.size() == 0 && i == 0) {
                    syncContacts();
                    return;
                }
            }
            if (unsyncedContacts != null && unsyncedContacts.size() > 0) {
                sendContactsBatch(unsyncedContacts, ContactMapper.getInstance().contactsToJson(unsyncedContacts));
            }
            if (this.allBatchesSent) {
                return;
            }
            i++;
        }
    }

    public void restartUpdate(JSONObject update) {
        cancelTask();
        syncUpdates(update);
    }

    /**
     * Runs one incremental pass of at most 500 changes, or finishes when the previous pass was the
     * last. Finishing resets currentTask and updating, reports code 0 and starts a full sync if
     * one is pending.
     */
    public void syncUpdates(JSONObject update) {
        this.updating = true;
        this.pendingUpdate = update;
        if (this.allBatchesSent) {
            Logger2.debug(TAG, "All Done, Sync Update is finished.");
            this.currentTask = null;
            this.updating = false;
            ContactSyncManager.getInstance().workingIsDone(true, 0);
            if (ContactSyncManager.getInstance().isSyncPending()) {
                ContactSyncManager.getInstance().startSync();
                return;
            }
            return;
        }
        this.requestCount = 1;
        // The loop runs for i = 0 only, matching requestCount = 1 above.
        for (int i = 0; i < 1; i++) {
            JSONObject changes = DatabaseHub.goChatContactRepository.queryContactsJson(i * 500, 500, update);
            // With no changes at all the run ends at once and workingIsDone gets 5, the code also
            // used when the count is 0.
            if (changes == null || changes.length() == 0) {
                String tag = TAG;
                StringBuilder sb = new StringBuilder();
                sb.append("map is null or empty at index i =");
                sb.append(i);
                Logger2.debug(tag, sb.toString());
                if (i == 0) {
                    this.allBatchesSent = true;
                    this.updating = false;
                    ContactSyncManager.getInstance().workingIsDone(true, 5);
                    Logger2.error(TAG, "No unsynced data to update!");
                    return;
                }
            } else {
                JSONArray deleted = changes.optJSONArray("deleted");
                JSONObject created = changes.optJSONObject("created");
                JSONObject updated = changes.optJSONObject("updated");
                // count adds deleted array items to created and updated keys; with 3 deletes, 10
                // creates and 20 updates it is 33, below 500, so this pass is the last.
                int count = deleted != null ? 0 + deleted.length() : 0;
                if (created != null) {
                    count += created.length();
                }
                if (updated != null) {
                    count += updated.length();
                }
                if (count < 500) {
                    this.allBatchesSent = true;
                    this.requestCount = i + 1;
                    if (count == 0 && i == 0) {
                        String tag = TAG;
                        StringBuilder sb = new StringBuilder();
                        sb.append("len < DELIMITER, len=");
                        sb.append(count);
                        Logger2.debug(tag, sb.toString());
                        ContactSyncManager.getInstance().workingIsDone(true, 5);
                        return;
                    }
                }
                if (count > 0) {
                    startUpdateRequest(updated, created, deleted);
                } else {
                    String tag = TAG;
                    StringBuilder sb = new StringBuilder();
                    sb.append("len <= 0, len=");
                    sb.append(count);
                    Logger2.debug(tag, sb.toString());
                    ContactSyncManager.getInstance().workingIsDone(true, 5);
                }
                // With 500 or more changes allBatchesSent stays false, so SyncUpdateTask calls
                // syncUpdates again with pendingUpdate after this reply.
                if (this.allBatchesSent) {
                    return;
                }
            }
        }
    }

    public static void reset() {
        instance = null;
    }

    /**
     * Fetches the server change set. Changes go through handleChanges, and a re_sync flag given as
     * true or 1 sets RESYNC; both happen before the caller's listener, if any, gets the raw
     * response.
     */
    public void fetchChanges(final JsonObjectListener jsonObjectListener) {
        JsonObjectListener listener = new JsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject response) {
                if (response != null && response.has("changes")) {
                    ContactSyncManager2.this.handleChanges(response.optJSONObject("changes"));
                }
                if (response != null && response.has("re_sync") && (response.optBoolean("re_sync") || response.optInt("re_sync") == 1)) {
                    AppPreferences.instance.putBoolean("RESYNC", true);
                }
                if (jsonObjectListener != null) {
                    jsonObjectListener.onJsonObject(response);
                }
            }
        };
        ContactsApi.getInstance().fetchContacts(listener);
    }

    /**
     * True while a request is tracked or an incremental run is active.
     */
    public boolean isSyncing() {
        return this.currentTask != null || this.updating;
    }

    /**
     * Sends the incremental change set; SyncUpdateCallback keeps the same three collections so
     * SyncUpdateTask can apply them to the database once the server confirms.
     */
    protected void startUpdateRequest(JSONObject updated, JSONObject created, JSONArray deleted) {
        this.currentTask = ContactsApi.getInstance().updateContacts(created, updated, deleted, new SyncUpdateCallback(this, deleted, created, updated));
    }
}
