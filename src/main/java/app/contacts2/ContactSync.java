/*
 * Keeps the local contact and roster stores in step with the server and hands the results to
 * callers through callbacks. Loading reads rosters of type "chat", maps them to Contact objects
 * and registers those with ContactManager. syncContacts replaces those rosters with the server
 * list, reruns the blocked-list sync and then loads them back. Block state lives in two stores,
 * the contact repository's IS_BLOCK column and the roster store, and the block paths update both.
 * requestSync folds concurrent requests into one server sync on a single-thread executor, with the
 * waiting callbacks kept in pendingCallbacks under the instance lock.
 */
package app.contacts2;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.service.client.XMPPClient;
import com.ixnenex.model.GoChatContact;
import com.ixnenex.model.Roster;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.JidUtils;
import com.ixnenex.utils.ListUtils;
import com.ixnenex.utils.Logger;
import app.util.StringUtils2;
import com.ixnenex.utils.AppPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.call2.ContactApi;

import app.callback.ContactListCallback;
import app.callback.SampleContactListCallback;
import app.callback.CompletionCallback;
import app.callback.StringListCallback;
import app.callback.TimestampCallback;

import okhttp3.Call;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

import app.account2.AccountManager;

import app.contacts3.DatabaseHub;

import app.chat.mapping.GroupContactMapper;

import app.extensions.ReceiptElement;

import app.error.DebugLog;

public class ContactSync {
    /**
     * Single shared instance, created lazily by getInstance; every caller that goes through
     * getInstance shares pendingCallbacks and the executor.
     */
    private static ContactSync instance;

    public static ContactSync getInstance() {
        if (instance == null) {
            instance = new ContactSync();
        }
        return instance;
    }

    /**
     * One worker thread, so sync jobs submitted by requestSync run one after another and never in
     * parallel.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Picks the source from the "M_C" preference. When it is true, contacts come straight from the
     * contact repository and ContactManager is not touched; otherwise they are built from chat
     * rosters. The callback runs on the calling thread and may be null.
     */
    public void loadContacts(SampleContactListCallback callback) {

        if (AppPreferences.instance.getJsonBoolean("M_C")){
            //load as sample contact

            List<Contact> contacts = DatabaseHub.goChatContactRepository.getCurrentContacts();

            if (callback != null) {
                callback.onContactsLoaded(contacts);
            }

        }else {
            //fetch from chat database

            List<Roster> rosters  = DatabaseHub.contactRepository.getRostersByType("chat");

            // No chat rosters yields null rather than an empty list, unlike loadLocalContacts, so
            // callbacks must handle null.
            if (rosters == null || rosters.size() == 0) {
                if (callback != null) {
                    callback.onContactsLoaded(null);
                }

                return;
            }

            //then fetch vcard
            for (Roster r: rosters){
                // Attaches the stored vcard to each roster before mapping, so the Contact objects
                // are built with it.
                r.setVcard(DatabaseHub.vcardRepository.findVcardByJid(r.getJid()));
            }

            //convert to sample contact
            List<Contact> contacts = GroupContactMapper.contactsFromRosters(rosters);

            // Only a non-empty result is pushed into ContactManager; the callback still receives
            // the list, which may be null or empty.
            if (contacts != null && contacts.size() > 0){
                ContactManager.INSTANCE.addContacts(contacts);
            }

            if (callback != null) {
                callback.onContactsLoaded(contacts);
            }


        }
    }

    /**
     * Sends unavailable presence to jid first. Only when that succeeds are the IS_BLOCK flag (set
     * to "1" on the stripped username) and the roster block recorded, so a failed request leaves
     * local state unchanged. callback is called without a null check.
     */
    public void blockContact(String jid, CompletionCallback callback) {
        ContactApi contactApi = new ContactApi();
        contactApi.sendUnavailablePresence(jid, new CompletionCallback() {
            @Override
            public void onSuccess() {
                DatabaseHub.goChatContactRepository.updateByUsername(new String[]{"IS_BLOCK"}, new String[]{"1"}, JidUtils.stripDomain(jid));
                DatabaseHub.contactRepository.blockRoster(jid);
                callback.onSuccess();
            }
            @Override
            public void onError(int code) {
                callback.onError(code);
            }
        });
    }
     /**
      * Callers waiting on the sync in flight. An empty list means no sync is running. The list is
      * plain ArrayList and is touched from the caller thread and from the callback thread while
      * holding this instance's lock.
      */
     private ArrayList<CompletionCallback> pendingCallbacks = new ArrayList<>();


    /**
     * Joins callers to one sync. The first caller, seeing no waiters, schedules
     * contactApi.syncContacts on the executor; later callers only append to pendingCallbacks until
     * that sync reports. Returns null in every case, so there is no Call to cancel.
     */
    public synchronized Call requestSync(CompletionCallback callback) {

        ContactApi contactApi = new ContactApi();

        // An empty list is the sign that no sync is pending. The add below happens inside this
        // synchronized method, so the next caller sees a non-empty list and skips scheduling.
        if (pendingCallbacks.size() == 0) {

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    contactApi.syncContacts(new CompletionCallback() {
                        @Override
                        public void onError(int code) {
                            // Drains every waiter with the same result, removing one at a time
                            // under the lock but calling it outside the lock, so a callback that
                            // calls requestSync can take the lock. A caller that joins during the
                            // drain is served by this result; one that arrives after the list
                            // empties starts a new sync.
                            while (true) {
                                CompletionCallback cb;
                                synchronized (ContactSync.this) {
                                    if (pendingCallbacks.isEmpty()) { break; }
                                    cb = pendingCallbacks.remove(0);
                                }
                                cb.onError(code);
                            }
                        }

                        @Override
                        public void onSuccess() {
                            while (true) {
                                CompletionCallback cb;
                                synchronized (ContactSync.this) {
                                    if (pendingCallbacks.isEmpty()) { break; }
                                    cb = pendingCallbacks.remove(0);
                                }
                                cb.onSuccess();
                            }
                        }
                    });
                }
            });
        }
        // Added after execute is called, but the worker's drain needs this instance's lock. Even
        // an immediate result therefore waits until this method returns, and then finds this
        // caller in the list.
        pendingCallbacks.add(callback);

        return null;
     }

    /**
     * When the account's last-seen flag is set, asks ContactApi for userId's last-seen time and
     * returns that Call. Otherwise it reports -1 through callback on the calling thread and
     * returns null.
     */
    public Call fetchContactDetails(String userId, TimestampCallback callback) {

        Call call = null;
        boolean isLastSeenHidden = AccountManager.getInstance().isLastSeenHidden();
        if (isLastSeenHidden) {
            call = new ContactApi().fetchLastSeen(userId, callback);
        } else {
            callback.onTimeReceived(-1L);
        }

        return call;
    }

    /**
     * Same roster-to-contact load as the chat branch of loadContacts, but it skips null rosters
     * and always passes the mapped list to ContactManager. With no chat rosters it reports a new
     * empty list. callback is called without a null check.
     */
    public void loadLocalContacts(SampleContactListCallback callback) {
         List<Roster> rosters = DatabaseHub.contactRepository.getRostersByType("chat");
        if (rosters != null && rosters.size() > 0) {
            //then fetch vcard
            for (Roster r: rosters){
                if (r != null) {
                    r.setVcard(DatabaseHub.vcardRepository.findVcardByJid(r.getJid()));
                }
            }



            List<Contact> contacts = GroupContactMapper.contactsFromRosters(rosters);
             ContactManager.INSTANCE.addContacts(contacts);

             callback.onContactsLoaded(contacts);
        }else  {
            callback.onContactsLoaded(new ArrayList<>());
        }
    }

    /**
     * Mirror of blockContact: requests presence subscription to jid, and only on success sets
     * IS_BLOCK to "0" and unblocks the roster.
     */
    public void unblockContact(String jid, CompletionCallback callback) {
        ContactApi contactApi = new ContactApi();
        contactApi.requestPresenceSubscription(jid, new CompletionCallback() {
            @Override
            public void onSuccess() {
                DatabaseHub.goChatContactRepository.updateByUsername(new String[]{"IS_BLOCK"}, new String[]{"0"}, JidUtils.stripDomain(jid));
                DatabaseHub.contactRepository.unblockRoster(jid);
                callback.onSuccess();
            }

            @Override
            public void onError(int code) {
                callback.onError(code);
            }
        });
    }

    /**
     * Replaces local block state with the server's blocked list: both stores are first fully
     * unblocked, then each listed jid is blocked again. With fetchMsisdn false, IS_BLOCK is set
     * per username directly. With true, the usernames are batched into one fetchMsisdnFromUid call
     * and saved as contact records afterwards. completion may be null.
     */
    public void syncBlockedContacts(final boolean fetchMsisdn, CompletionCallback completion) {
        ContactApi api = new ContactApi();

        Logger.info("Contacts_sync", "StoreContact updateBlockedContacts 1");
        api.fetchBlockedContacts(new StringListCallback() {
            @Override
            public void onListLoaded(List<String> list) {
                // The reset happens before the list is examined, so an empty or null server list
                // leaves no contact blocked.
                DatabaseHub.goChatContactRepository.updateAll(new String[]{"IS_BLOCK"}, new String[]{"0"});
                DatabaseHub.contactRepository.unblockAll();
                JSONArray usernameList = new JSONArray();

                if (list != null && list.size() > 0) {
                    for (String entry : list) {
                        if (entry == null) { continue; }
                        String number = JidUtils.stripDomain(entry);
                        // Skips entries whose stripped username is null, empty or the text "null"
                        // in any case; such entries are neither blocked nor sent for lookup.
                        // Example: a list of [null, one valid jid] blocks only the valid one and
                        // puts one username in usernameList.
                        if (number != null && !number.isEmpty() && !number.equalsIgnoreCase("null")) {
                            usernameList.put(number);
                            // blockRoster takes the full entry, while the IS_BLOCK update uses the
                            // stripped username, the same keys blockContact uses for the two
                            // stores.
                            DatabaseHub.contactRepository.blockRoster(entry);
                            if (!fetchMsisdn) {
                                DatabaseHub.goChatContactRepository.updateByUsername(new String[]{"IS_BLOCK"}, new String[]{"1"}, number);
                            }
                        }
                    }
                }

                // usernameList is filled only from a non-empty list, so this amounts to
                // "fetchMsisdn and at least one usable username"; otherwise completion succeeds at
                // once.
                if (list != null && list.size() != 0 && usernameList.length() != 0 && fetchMsisdn) {

                    api.fetchMsisdnFromUid(usernameList, new CompletionCallback() {

                        @Override
                        public void onSuccess() {
                            Logger.info("Contacts_sync", "StoreContact updateBlockedContacts fetchMSDNFromUID onSuccess");

                            for (int i = 0; i < usernameList.length(); i++) {
                                String jid = usernameList.optString(i);

                                if (!StringUtils2.isNullOrEmptyString(jid)) {

                                    // The phone number comes from Core by username; a null or
                                    // empty result is stored as an empty string.
                                    String mobileNO = Core.INSTANCE.getPhoneNumberWithUsername(jid);
                                    GoChatContact goChatContact = new GoChatContact();
                                    goChatContact.username = jid;

                                    goChatContact.mobileNumber = StringUtils2.isNullOrEmptyString(mobileNO) ? "" : mobileNO;
                                    goChatContact.isBlock = 1;
                                    // Each saved record carries isBlock 1, which stands in for the
                                    // per-username IS_BLOCK update skipped above when fetchMsisdn
                                    // is true.
                                    goChatContact.type = 6;
                                    DatabaseHub.goChatContactRepository.saveContact(goChatContact);
                                }
                            }
                            if (completion != null) {
                                completion.onSuccess();
                            }
                        }

                        @Override
                        public void onError(int code) {
                            // A failed lookup saves the same records and still ends with
                            // completion.onSuccess. Callers of syncBlockedContacts therefore see
                            // an error only when the blocked list itself cannot be fetched.
                            Logger.info("Contacts_sync", "StoreContact updateBlockedContacts  fetchMSDNFromUID onError code : " + code);
                            for (int i = 0; i < usernameList.length(); i++) {
                                String jid = usernameList.optString(i);

                                if (!StringUtils2.isNullOrEmptyString(jid)) {

                                    String mobileNO = (Core.INSTANCE.getPhoneNumberWithUsername(jid));
                                    GoChatContact goChatContact = new GoChatContact();
                                    goChatContact.username = jid;

                                    goChatContact.mobileNumber = StringUtils2.isNullOrEmptyString(mobileNO) ? "" : mobileNO;
                                    goChatContact.isBlock = 1;
                                    goChatContact.type = 6;
                                    DatabaseHub.goChatContactRepository.saveContact(goChatContact);
                                }
                            }

                            if (completion != null) {
                                completion.onSuccess();
                            }
                        }
                    });

                } else {
                    if (completion != null) {
                        completion.onSuccess();
                    }
                }

            }

            @Override
            public void onError(int code) {
                Logger.info("Contacts_sync", "StoreContact getBlockedContacts en error code : " + code);
                if (completion != null) {
                    completion.onError(code);
                }
            }
        });
    }

    /**
     * Sends a chat message addressed to this account's own JID, carrying an "update_contact"
     * ReceiptElement with jid as its value; a null jid sends nothing. If the own JID cannot be
     * parsed, the error is logged and the message is still passed to XMPPClient with no recipient
     * set.
     */
    public void sendContactUpdate(String jid) {
        if (jid == null) {
            return;
        }

        String myJID = Core.INSTANCE.getJID();
        org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();

        try {
            message.setTo(JidCreate.from(myJID));
        } catch (XmppStringprepException e) {
            DebugLog.logError(e);
        }
        message.setType(org.jivesoftware.smack.packet.Message.Type.chat);

        // Add ReceiptElement to the message
        ReceiptElement receiptElement = new ReceiptElement("update_contact",jid);
        message.addExtension(receiptElement);

        // Using XMPPClient to send message asynchronously
        XMPPClient.INSTANCE.newAsyncCall(message, null);
    }

    /**
     * Full refresh. It fetches the server contact list, replaces the local chat rosters with it
     * and re-syncs blocked contacts without the MSISDN lookup. It then maps the stored chat
     * rosters to Contacts, adds them to ContactManager and hands them to callback. A failure at
     * either fetch goes to callback.onError.
     */
    public void syncContacts(SampleContactListCallback callback) {
        ContactApi contactApi= new ContactApi();
        Logger.info("Contacts_sync", "StoreContact updateContacts 1");
        contactApi.fetchContacts(new ContactListCallback() {
            @Override
            public void onContactsLoaded(List<com.ixnenex.library.models.Contact> contacts) {
                Logger.info("Contacts_sync", "StoreContact updateContacts 2");
                // An empty or null server list keeps the existing local contacts instead of
                // deleting them; the blocked-list sync and reload still run.
                if (!ListUtils.isListEmpty(contacts)) {



                    DatabaseHub.contactRepository.deleteLocalContacts();
                    for (com.ixnenex.library.models.Contact contact : contacts) {
                        // Each contact takes its nickname as server username and is marked
                        // "live_contact" before being stored with type "chat", the type the
                        // loaders read back.
                        contact.setServerUserName(contact.getNickName());
                        contact.setIsActiveType("live_contact");
                        DatabaseHub.contactRepository.saveContact(contact, "chat");
                    }
                }

                Logger.info("Contacts_sync", "StoreContact updateContacts 3");
                    refreshBlockedContacts(new CompletionCallback() {
                        @Override
                        public void onSuccess() {
                            // Reads rosters back from the store rather than using the fetched
                            // list, so the result reflects the block state just written; unlike
                            // loadContacts, no vcards are attached here.
                            List<Roster> rosters  = DatabaseHub.contactRepository.getRostersByType("chat");
                            //convert to sample contact
                            List<Contact> sampleContacts = GroupContactMapper.contactsFromRosters(rosters);
                            ContactManager.INSTANCE.addContacts(sampleContacts);

                            callback.onContactsLoaded(sampleContacts);
                        }

                        @Override
                        public void onError(int code) {
                            callback.onError(code);
                        }
                    });
            }

            @Override
            public void onError(int errorCode) {
                callback.onError(errorCode);
            }
        });
    }

    /**
     * Blocked-list sync that sets IS_BLOCK directly and skips the MSISDN lookup.
     */
    public void refreshBlockedContacts(CompletionCallback completion) {
        syncBlockedContacts(false, completion);
    }
}
