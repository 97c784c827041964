/*
 * Singleton enum holding client-side XMPP state; it sends outgoing stanzas by dispatching them as
 * STANZA events through Core rather than writing to a connection itself. init or initNow must run
 * first, because together they create the message handler and register Smack parsers for the
 * custom IQ and extension elements. Requests that expect a reply store a StanzaListener in
 * callbackMap under the stanza id. processStanzaString then hands incoming text, together with
 * that map, to the handler so replies can be matched. Authentication results are forwarded to a
 * single optional listener.
 */
package com.ixnenex.core.service.client;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import app.callback.RequestCallback;
import app.chat.CallQueueService;
import app.chat.XmppMessageHandler;
import app.xmpp.providers.AffiliateListProvider;
import app.xmpp.providers.AcknowledgeProvider;
import app.xmpp.providers.BlockListProvider;
import app.xmpp.providers.BroadcastListProvider;
import app.xmpp.providers.CallProvider;
import app.xmpp.providers.ChatContentProvider;
import app.xmpp.providers.ContactSyncProvider;
import app.xmpp.providers.ForwardedDelayProvider;
import app.xmpp.providers.ForwardedMessageProvider;
import app.xmpp.providers.ForwardedPacketProvider;
import app.xmpp.providers.GroupProvider;
import app.xmpp.providers.JidListProvider;
import app.xmpp.providers.MessageClearProvider;
import app.xmpp.providers.MixMessageProvider;
import app.xmpp.providers.ParticipantListProvider;
import app.xmpp.providers.ProfileListProvider;
import app.xmpp.providers.SubscriptionListProvider;
import app.xmpp.providers.TimestampProvider;
import app.xmpp.providers.TypeResultProvider;
import app.xmpp.providers.VCardProvider;

import com.ixnenex.core.ContextHost;
import com.ixnenex.core.Core;
import com.ixnenex.utils.Logger;

import java.util.HashMap;
import java.util.Timer;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;

public enum XMPPClient implements ConnectionListener {

    INSTANCE;

    private static final String TAG = XMPPClient.class.getName();
    public XMPPTCPConnection mConnection;
    public Presence.Type mPresence = Presence.Type.unavailable;
    private XmppMessageHandler mXMPPEventMessageObserver;
    private boolean mConnecting;
    public static boolean canSendPresence = false;
    /**
     * Holds only one listener: setting a new one replaces the old one, and authSuccess and
     * authFailure do nothing while it is null.
     */
    private AuthenticationListener mOnAuthenticationSuccessListener;
    Timer timer = new Timer();


    public boolean mXMPPConnected = false;

    // listeners waiting for a response, keyed by stanza id
    private HashMap<String, StanzaListener> callbackMap = new HashMap<>();


    /**
     * Passes a raw stanza and its id to the handler without a null check, so initNow must have run
     * before this is called.
     */
    public void processStanzaXML(String result, String stanzaId) {
        mXMPPEventMessageObserver.addStanzaWithTimestamp(result, stanzaId);
    }

    private void addProviders() {

        // Registers parsers with Smack's process-wide ProviderManager, keyed by element name plus
        // namespace, so incoming stanzas are parsed into the custom types. Calling init again
        // registers the same keys again, and the new instances replace the earlier ones.
        Logger.debug(TAG, "addProviders");

        // Several IQ parsers share the element name query and are told apart only by their
        // namespace.
        ProviderManager.addIQProvider("query", "jabber:iq:roster", new ProfileListProvider());
        ProviderManager.addIQProvider("vCard", "vcard-temp", new VCardProvider());
        ProviderManager.addIQProvider("query", "jabber:iq:contactsync", new ContactSyncProvider());
        // acknowledge and messageclear share the urn:xmpp:receipts namespace, and the element name
        // decides which parser runs.
        ProviderManager.addExtensionProvider("acknowledge", "urn:xmpp:receipts", new AcknowledgeProvider());
        ProviderManager.addExtensionProvider("timestamp", "urn:xmpp:messagetime", new TimestampProvider());
        ProviderManager.addExtensionProvider("sent", "urn:xmpp:carbons:2", new ForwardedDelayProvider());
        ProviderManager.addExtensionProvider("received", "urn:xmpp:carbons:2", new ForwardedMessageProvider());
        ProviderManager.addExtensionProvider("messageclear", "urn:xmpp:receipts", new MessageClearProvider());
        ProviderManager.addExtensionProvider("chatcontent", "urn:xmpp:content", new ChatContentProvider());
        ProviderManager.addExtensionProvider("forwarded", "urn:xmpp:forward:0", new ForwardedPacketProvider());
        ProviderManager.addIQProvider("join", "urn:xmpp:mix:0", new SubscriptionListProvider());
        ProviderManager.addExtensionProvider("event", "http://jabber.org/protocol/pubsub#event", new MixMessageProvider());
        ProviderManager.addIQProvider("query", "jabber:iq:mixgroupchat", new ParticipantListProvider());
        ProviderManager.addExtensionProvider("composing", "http://jabber.org/protocol/chatstates", new GroupProvider());
        ProviderManager.addExtensionProvider("call", "urn:xmpp:call", new CallProvider());
        // The composing and gone chat states both map to GroupProvider.
        ProviderManager.addExtensionProvider("gone", "http://jabber.org/protocol/chatstates", new GroupProvider());

        ProviderManager.addIQProvider("query", "jabber:iq:mod_broadcast", new BroadcastListProvider());
        ProviderManager.addIQProvider("query", "jabber:iq:user_activities", new TypeResultProvider());
        ProviderManager.addIQProvider("blocklist", "urn:xmpp:blocking", new BlockListProvider());
        ProviderManager.addIQProvider("block", "urn:xmpp:blocking", new AffiliateListProvider());
        ProviderManager.addIQProvider("unblock", "urn:xmpp:blocking", new JidListProvider());

    }

    /**
     * Send a presence of the given type
     */
    public void sendPresenceNew(Presence.Type presenceType) {
        // The presence is handed to Core as a STANZA event instead of being sent directly.
        Presence presence = new Presence(presenceType);
        // Unavailable presence gets priority -1; every other type keeps Smack's default priority.
        if (presenceType.equals(Presence.Type.unavailable)) {
            presence.setPriority(-1);
        }
        Core.INSTANCE.dispatchEvent("STANZA", presence);
    }

    public void setOnAuthenticationSuccessListener(AuthenticationListener onConnectionStateListener) {
        mOnAuthenticationSuccessListener = onConnectionStateListener;

    }

    public void authSuccess() {
        if (mOnAuthenticationSuccessListener != null) {
            mOnAuthenticationSuccessListener.onSuccess();
        }
    }

    public void authFailure() {
        if (mOnAuthenticationSuccessListener != null) {
            mOnAuthenticationSuccessListener.onFailure();
        }
    }

    public void connect() {

    }

    public synchronized void disconnect() {
    }

    @Override
    public void connected(XMPPConnection connection) {

    }

    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {
    }

    @Override
    public void connectionClosed() {

    }

    @Override
    public void connectionClosedOnError(Exception e) {

    }


    public void closeConnection() {

    }


    private boolean isServiceRunning(Context context, Class<?> serviceClass) {
        return false;
    }


    public void messageDelivered(JSONObject messageObject) {
        if (mXMPPEventMessageObserver != null) {
            // Missing keys give optString's default value rather than an exception. The whole
            // receipt is ignored if initNow has not run.
            mXMPPEventMessageObserver.onDeliveryReceipt(messageObject.optString("message_id"), messageObject.optString("timestamp"), messageObject.optString("message_from"));
        }
    }


    public void init() {
        initNow();
        // isServiceRunning returns false, so every init call asks Android to start
        // CallQueueService; if the service is already running, Android delivers another start
        // command to it.
        if (!isServiceRunning(ContextHost.INSTANCE.getContext(), CallQueueService.class)) {
            ContextHost.INSTANCE.getContext().startService(new Intent(ContextHost.INSTANCE.getContext(), CallQueueService.class));
        }
    }

    public void initNow() {
        // Creates a fresh handler on each call, so state in the previous handler is discarded
        // while callbackMap is kept.
        mXMPPEventMessageObserver = new XmppMessageHandler();
        addProviders();
    }

    public String getCurrentUser() {
        return null;
    }


    public void restartConnection() {
    }

    public void reconnect() {
    }

    public void setOnCallsDequeuedListener(CallQueueListener onCallsDequeuedListener) {
    }

    public XmppMessageHandler getMsgObserver() {
        return mXMPPEventMessageObserver;
    }

    public boolean isCallQueueEmpty() {
        return false;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    public boolean isDisconnected() {
        return true;
    }

    public void newAsyncCall(Stanza stanza, @Nullable RequestCallback onAsyncResultListener) {
        // This overload and the three-argument one below both end in the five-argument Stanza
        // overload, which dispatches the stanza but registers no listener.
        newAsyncCall(stanza, onAsyncResultListener, true);
    }

    public void newAsyncCall(Stanza stanza, @Nullable RequestCallback onAsyncResultListener, boolean checkIfOnline) {
        // The argument's static type is Stanza, so Java picks the Stanza overload even when an IQ
        // is passed at runtime. No reply listener is stored on this path.
        newAsyncCall(stanza, null, null, onAsyncResultListener, false);
    }


    public void newAsyncCall(Stanza stanza, StanzaListener packetListener, ExceptionCallback exceptionCallback, @Nullable RequestCallback onAsyncResultListener, boolean checkIfOnline) {
        // A null stanza is ignored without error; the listener and callback parameters are not
        // used in this overload.
        if (stanza != null) {
            Core.INSTANCE.dispatchEvent("STANZA", stanza);
        }

    }


    public void newAsyncCall(IQ stanza, StanzaListener packetListener, @Nullable RequestCallback onAsyncResultListener, boolean checkIfOnline) {
        // Resolves to the four-argument IQ overload, which stores packetListener.
        newAsyncCall(stanza, packetListener, null, onAsyncResultListener);
    }

    /**
     * Registers the listener under the stanza id and dispatches the stanza.
     */
    public void newAsyncCall(IQ stanza, StanzaListener packetListener, ExceptionCallback exceptionCallback, @Nullable RequestCallback onAsyncResultListener) {

        if (stanza != null) {
            if (packetListener != null) {
                // The listener is stored before dispatch, so a reply handled during dispatch can
                // already find it. A second request with the same stanza id replaces the earlier
                // listener.
                callbackMap.put(stanza.getStanzaId(), packetListener);
            }
            Core.INSTANCE.dispatchEvent("STANZA", stanza);
        }
    }

    public void newAsyncCall(IQ stanza, StanzaListener packetListener, ExceptionCallback exceptionCallback, @Nullable RequestCallback onAsyncResultListener, boolean checkIfOnline) {

        // Same steps as the four-argument IQ overload: a non-null listener is stored under the
        // stanza id, then the stanza is dispatched.
        if (stanza != null) {
            if (packetListener != null) {
                callbackMap.put(stanza.getStanzaId(), packetListener);
            }
            Core.INSTANCE.dispatchEvent("STANZA", stanza);
        }
    }

    public void newAsyncCall(IQ stanza, StanzaListener packetListener, @Nullable RequestCallback onAsyncResultListener) {

        // Reaches the five-argument IQ overload with no exception callback.
        newAsyncCall(stanza, packetListener, null, onAsyncResultListener, false);

    }

    public void processStanzaString(String stanza) {
        if (mXMPPEventMessageObserver != null) {
            // The handler receives callbackMap itself, not a copy, so it can look up reply
            // listeners by id. Stanzas arriving before initNow are dropped.
            mXMPPEventMessageObserver.processStanzaString(stanza, callbackMap);
        }
    }

    public boolean isXMPPConnected() {
        return mXMPPConnected;
    }


    public interface ConnectionStateListener {
        void onConnected();

        void onDisconnected();
    }

    public interface AuthenticationListener {
        void onSuccess();

        void onFailure();
    }

    public interface CallQueueListener {
    }
}
