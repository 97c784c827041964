/*
 * Tracks contact presence and typing from bus responses and forwards changes to registered
 * listeners. It also sends presence stanzas and last-activity queries over the XMPP client.
 * Presence responses update both ContactManager and a local online set before listeners are told.
 * Callers must run init once to receive bus posts.
 */
package com.ixnenex.core.sample.manager;

import com.ixnenex.core.Core;
import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.core.service.client.XMPPClient;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.MainThread;
import com.ixnenex.utils.JidUtils;
import com.ixnenex.utils.AppPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.callback.TimestampCallback;
import app.callback.RequestCallback;

import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.iqlast.packet.LastActivity;

import bus.ResponseListener;

import app.service.message.ServiceEnvelope;

import app.event.CoreResult;
import app.event.StatusItem;
import app.event.ContactTypingEvent;

import app.stanza.LastActivityIQ;

public enum ContactEventManager {
    INSTANCE;

    private static final String TAG = ContactEventManager.class.getName();
    /**
     * Listeners must be non-null, because the dispatch loops call each entry directly. Registering
     * or unregistering from inside a callback makes the for-each throw
     * ConcurrentModificationException.
     */
    private List<ContactEventListener> mListeners = new ArrayList<>();
    /**
     * Holds only online contacts, each mapped to true. An absent key means offline or never seen,
     * so false is never stored.
     */
    private Map<String, Boolean> mOnlineContacts = new HashMap<>();

    public interface ContactEventListener {
        public void onPresenceChanged(String a_contactJid, boolean a_available);
        public void onTypingStatusChanged(String a_contactJid, String a_locationDate, boolean a_isTyping);
    }

    private void changeContactPresence(String a_jid, boolean a_available) {

        // For example, (a, true) adds a, while (a, false) removes a if present and otherwise
        // changes nothing.
        if (a_available) {
            mOnlineContacts.put(a_jid, true);
        } else if (mOnlineContacts.get(a_jid) != null) {
            mOnlineContacts.remove(a_jid);
        }
    }

    /**
     * Dispatches a {@link ContactEventListener#onPresenceChanged(String, boolean)} event.
     *
     * @param a_contactJid the {@link String} jid of the concerned contact.
     * @param a_available tru for available, false for unavailable.
     */
    private void receiveContactPresenceChanged(String a_contactJid, boolean a_available) {

        // The set is updated before the loop, so a listener calling isContactOnline sees the new
        // state.
        changeContactPresence(a_contactJid, a_available);
        for (ContactEventListener l_listener : mListeners) {
            l_listener.onPresenceChanged(a_contactJid, a_available);
        }
    }

    /**
     * Dispatcehs a {@link ContactEventListener#onTypingStatusChanged(String, String, boolean)} event.
     *
     * @param a_contactJid the {@link String} jid of the concerned contact.
     * @param a_typeStatus tru for is typing, false for is stopped typing.
     **/
    private void receiveTypeStatusChanged(String a_contactJid, String a_chatId, boolean a_typeStatus) {

        // The value named a_chatId here is the typing event's location date, as passed by
        // onResponse.
        for (ContactEventListener l_listener : mListeners) {
            l_listener.onTypingStatusChanged(a_contactJid, a_chatId, a_typeStatus);
        }
    }

    public void getContactLastSeen(String a_jid, final TimestampCallback a_callback) {

        // Rebuilds the jid from JidUtils.stripDomain's result, an @ and the core's XMPP domain, so
        // the query always ends in that domain whatever the caller gave.
        a_jid = JidUtils.stripDomain(a_jid) + "@" + Core.INSTANCE.getXmppDomainName();
        LastActivityIQ l_lastActivityIQ = new LastActivityIQ(a_jid, AppPreferences.instance.getJid());
        // The first callback handles the reply stanza and the ExceptionCallback handles failures.
        // Both hand their result to the main thread before touching a_callback.
        XMPPClient.INSTANCE.newAsyncCall(l_lastActivityIQ, a_stanza -> {

                    // A reply of any other type is dropped, so the caller gets neither a time nor
                    // an error.
                    if (a_stanza instanceof LastActivity) {

                        LastActivity l_lastActivity = (LastActivity) a_stanza;
                        // The raw lastActivity value is forwarded unchanged, and a null callback
                        // is tolerated and simply not called.
                        final long l_timestamp = l_lastActivity.lastActivity;

                        MainThread.INSTANCE.run(new Runnable() {
                            @Override
                            public void run() {
                                if (a_callback != null) {
                                    a_callback.onTimeReceived(l_timestamp);
                                }
                            }
                        });
                    }
                }, new ExceptionCallback() {

                    @Override
                    public void processException(Exception e) {

                        MainThread.INSTANCE.run(new Runnable() {
                            @Override
                            public void run() {

                                if (a_callback != null) {
                                    // Every failure maps to the same fixed error code, whatever
                                    // exception occurred.
                                    a_callback.onError(14);
                                }
                            }
                        });
                    }
                }, new RequestCallback() {
                }
        );
    }

    @ResponseListener
    public void onResponse(ServiceEnvelope a_envelope) {

        if ("contactPresenceChanged".equals(a_envelope.request.action)) {

            CoreResult l_coreResult = a_envelope.event;
            if (l_coreResult instanceof StatusItem) {

                StatusItem l_statusItem = (StatusItem) l_coreResult;
                Logger.debug(TAG, "Presence: " + l_statusItem.getName() + "-" + l_statusItem.isStatus());
                // ContactManager is updated first, then the local set and listeners, all using the
                // status item's name as the jid.
                ContactManager.INSTANCE.updateContactIsOnline(l_statusItem.getName(), l_statusItem.isStatus());
                receiveContactPresenceChanged(l_statusItem.getName(), l_statusItem.isStatus());
            }

        } else if ("contactTypingChanged".equals(a_envelope.request.action)) {
            CoreResult l_result = a_envelope.event;
            if (l_result instanceof ContactTypingEvent) {
                ContactTypingEvent l_event = (ContactTypingEvent) l_result;
                Logger.debug(TAG, "Typing: " + l_event.getContactJid() + "-" + l_event.getLocationDate() + "-" + l_event.isTypingStatus());
                receiveTypeStatusChanged(l_event.getContactJid(), l_event.getLocationDate(), l_event.isTypingStatus());
            }
        }
    }

    public void init() {

        BusSingleton.INSTANCE.register(this);
    }

    /**
     * Clears the list of online contacts.
     */
    public void reset() {

        // Listeners stay registered, and every contact reads as offline until a new presence
        // arrives.
        if (mOnlineContacts != null) {
            mOnlineContacts.clear();
        }
    }

    /**
     * Sends a presence of the given type to the given JID, if the client is connected.
     * @param a_type the type of the presence to send.
     * @param a_groupJid the JID to send the presence to.
     */
    public void sendPresenceTo(Presence.Type a_type, String a_groupJid) {

        //generate the presence
        Stanza l_presence = new Presence(a_type);
        l_presence.setTo(a_groupJid);

        // A null target returns before anything is sent.
        if (a_groupJid == null) {
            return;
        }

        // While the XMPP connection is down the presence is dropped rather than queued, and the
        // empty RequestCallback ignores the outcome.
        if (XMPPClient.INSTANCE.isXMPPConnected()) {
            XMPPClient.INSTANCE.newAsyncCall(l_presence, new RequestCallback() {
            });
        }
    }

    /**
     * Checks if a contact is present in the list of contacts available.
     *
     * @param a_jid the Jid {@link String} of the contact to check.
     * @return true if the contact is in the list of online contacts, false otherwise
     */
    public boolean isContactOnline(String a_jid) {

        // A contact counts as online only while its key is in the set, and a null jid simply reads
        // as offline.
        return mOnlineContacts.get(a_jid) != null;
    }

    public void register(ContactEventListener a_listener) {
        mListeners.add(a_listener);
    }

    public void unregister(ContactEventListener a_listener) {
        // remove drops only the first equal entry.
        mListeners.remove(a_listener);
    }
}
