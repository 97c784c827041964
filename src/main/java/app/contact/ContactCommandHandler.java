/*
 * Dispatches contact actions named in a service request to the contact sync and import services,
 * and answers through the stored callback with an envelope that echoes the request. handleAction
 * saves the request and callback in fields and then calls one operation. Each operation starts an
 * asynchronous call, and that call's callbacks go to the send helpers, which read those fields
 * when the result arrives. Sync and last-seen lookups keep their pending Call, so a repeated
 * request cancels the earlier call before starting a new one.
 */
package app.contact;

import app.account.ContactImporter;
import app.action.ActionHandler;
import app.bundle.ContactBundleMapper;
import app.callback.CompletionCallback;
import app.callback.SampleContactListCallback;
import app.callback.TimestampCallback;
import app.chat.mapping.MessageMapper;
import app.contacts2.ContactSync;
import app.event.ContactList;
import app.event.ErrorResponse;
import app.event.TimestampItem;
import app.service.message.ServiceEnvelope;
import app.service.message.ServiceMessage;
import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.utils.ContactManager;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

public class ContactCommandHandler implements ActionHandler {

    /**
     * Overwritten on every handleAction call. Replies built later in asynchronous callbacks use
     * whatever request is stored when the callback runs, so a newer request replaces the one an
     * older pending operation answers with.
     */
    private ServiceMessage request;
    /**
     * Null until the first handleAction call, and every send helper calls it directly, so the
     * public operations must not run before handleAction has set it.
     */
    private ActionCallback callback = null;

    /**
     * Holds the pending last-seen lookup and is cleared when a timestamp arrives; a new lookup
     * cancels it first.
     */
    private Call lastSeenCall;
    /**
     * Holds the pending sync request and is cleared on both success and error, so the next
     * synchronizeContacts does not cancel a call that has already finished.
     */
    private Call syncCall;

    private void sendLastSeen(final String contactJid, final long lastSeen) {
        ServiceEnvelope reply = new ServiceEnvelope();
        reply.event = new TimestampItem(contactJid, lastSeen);
        reply.request = request;
        callback.handle(reply);
    }

    private void sendContacts(final List<Contact> contactsList) {
        ServiceEnvelope reply = new ServiceEnvelope();
        reply.event = new ContactList(contactsList);
        reply.request = request;
        callback.handle(reply);
    }

    private void sendError(int errorCode) {
        ServiceEnvelope reply = new ServiceEnvelope();
        reply.event = new ErrorResponse(errorCode);
        reply.request = request;
        callback.handle(reply);
    }

    /**
     * A success reply carries no event, so the receiver sees only the echoed request.
     */
    private void sendSuccess() {
        ServiceEnvelope reply = new ServiceEnvelope();
        reply.request = request;
        callback.handle(reply);
    }

    /**
     * Runs the action named by the request and reports the result through the callback.
     * @param request Request could contain payload as Bundle, or could be only action
     * @param callback Callback that has to be invoked after the action has been performed.
     */
    @Override
    public void handleAction(ServiceMessage request, ActionCallback callback) {
        this.request = request;
        this.callback = callback;

        // An action not listed here matches no case and gets no reply, so the callback is never
        // called for it. Arguments are read from request.arguments and passed on without checks.
        switch (request.action) {
            case "synchronizeContacts":
                synchronizeContacts();
                break;
            case "updateContacts":
                updateContacts();
                break;
            case "getContactLastSeen":
                getContactLastSeen(request.arguments.getString("ARG_ID"));
                break;
            case "getContacts":
                getContacts();
                break;
            case "updateBlockedContact":
                updateBlockedContacts();
                break;
            case "getBlockedContact":
                getBlockedContacts();
                break;
            case "addContact":
                // The contact bundle goes through two mappers before reaching addContact, which
                // uses only the contact's name and phone number.
                addContact(MessageMapper.toContact(ContactBundleMapper.fromBundle(request.arguments.getBundle("ARG_CONTACT"))));
                break;
            case "blockContact":
                blockContact(request.arguments.getString("ARG_ID"));
                break;
            case "unblockContact":
                unblockContact(request.arguments.getString("ARG_ID"));
                break;
            case "inviteContact":
                inviteContact(request.arguments.getString("ARG_INVITE_TITLE"), request.arguments.getString("ARG_INVITE_MESSAGE"));
                break;
        }
    }

    public void addContact(Contact contact) {
        // The importer takes a list of numbers, so the single number is wrapped in a one-element
        // list.
        List<String> list = new ArrayList<>(1);
        list.add(contact.getPhoneNumber());
        ContactImporter.addContact(contact.getName(), list, new CompletionCallback() {
            @Override
            public void onSuccess() {
                sendSuccess();
            }

            @Override
            public void onError(int e) {
                sendError(e);
            }
        });
    }

    public void blockContact(String userId) {
        // A bare id gets the XMPP domain appended, so "user42" becomes "user42@" followed by the
        // domain. Ids that already contain "@", and null ids, pass through unchanged.
        String contactUserId = (userId != null && !userId.contains("@"))
                ? userId + "@" + Core.INSTANCE.getXmppDomainName()
                : userId;
        ContactSync.getInstance().blockContact(contactUserId, new CompletionCallback() {
            @Override
            public void onSuccess() {
                sendSuccess();
            }

            @Override
            public void onError(int e) {
                sendError(e);
            }
        });

    }

    public void getContactLastSeen(String contactId) {
        // Cancelling first means only the newest lookup's call is tracked; the field is reassigned
        // to the new call right after.
        if (lastSeenCall != null) {
            lastSeenCall.cancel();
            lastSeenCall = null;
        }
        lastSeenCall = ContactSync.getInstance().fetchContactDetails(contactId, new TimestampCallback() {
            @Override
            public void onTimeReceived(long timestamp) {
                lastSeenCall = null;
                // Only a positive timestamp is written to the contact manager, but the reply is
                // sent for any value, including zero or a negative one.
                if (timestamp > 0) {
                    ContactManager.INSTANCE.updateContactLastSeen(contactId, timestamp);
                }
                sendLastSeen(contactId, timestamp);
            }

            @Override
            public void onError(int e) {
                sendError(e);
            }
        });
    }

    public void synchronizeContacts() {
        // Uses the same cancel-then-replace pattern as the last-seen lookup, so at most one sync
        // call is tracked at a time.
        if (syncCall != null) {
            syncCall.cancel();
            syncCall = null;
        }
        syncCall = ContactSync.getInstance().requestSync(new CompletionCallback() {
            @Override
            public void onSuccess() {
                syncCall = null;
                sendSuccess();
            }

            @Override
            public void onError(int e) {
                syncCall = null;
                sendError(e);
            }
        });
    }

    public void unblockContact(String userId) {
        // Uses the same domain rule as blockContact.
        String contactUserId =
                (userId != null && !userId.contains("@"))
                ? userId + "@" + Core.INSTANCE.getXmppDomainName()
                : userId;
        ContactSync.getInstance().unblockContact(contactUserId, new CompletionCallback() {
            @Override
            public void onSuccess() {
                sendSuccess();
            }

            @Override
            public void onError(int e) {
                sendError(e);
            }
        });
    }

    /**
     * Uses loadContacts, while getContacts uses loadLocalContacts. Both answer with a ContactList
     * event or an error code.
     */
    private void getBlockedContacts() {
        ContactSync.getInstance().loadContacts(new SampleContactListCallback() {
            @Override
            public void onContactsLoaded(List<Contact> contactList) {
                sendContacts(contactList);
            }

            @Override
            public void onError(int e) {
                sendError(e);
            }
        });
    }

    private void updateBlockedContacts() {
        ContactSync.getInstance().refreshBlockedContacts(new CompletionCallback() {
            @Override
            public void onSuccess() {
                sendSuccess();
            }

            @Override
            public void onError(int e) {
                sendError(e);
            }
        });
    }

    public void getContacts() {
        ContactSync.getInstance().loadLocalContacts(new SampleContactListCallback() {
            @Override
            public void onContactsLoaded(List<Contact> contactList) {
                sendContacts(contactList);
            }

            @Override
            public void onError(int e) {
                sendError(e);
            }
        });
    }

    /**
     * Sends no reply through the callback, unlike the other operations, so the caller gets no
     * answer for this request.
     */
    public void inviteContact(String title, String body) {
        ContactImporter.shareText(title, body);
    }

    public void updateContacts() {
        // Unlike synchronizeContacts, this answers with the loaded contact list rather than a bare
        // success, and keeps no Call that a later request could cancel.
        ContactSync.getInstance().syncContacts(new SampleContactListCallback() {
            @Override
            public void onContactsLoaded(List<Contact> contactList) {
                sendContacts(contactList);
            }

            @Override
            public void onError(int e) {
                sendError(e);
            }
        });
    }
}
