package app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.Chat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatContactManager;
import com.ixnenex.octochat.core.components.ChatInputBar;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.utils.ApiUrls;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.jivesoftware.smack.packet.Stanza;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import app.contacts3.DatabaseHub;
import app.error.SecurityUtils;
import server.BackendServer;
import server.TestPeer;

/**
 * A user signed up through the app exchanges text messages and receipts with another
 * registered user over the app's own signalling socket (RpcManager) and XMPPClient.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class SignallingMessageJobTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    @After
    public void closeTheApp() {
        AppHarness.closeMainActivity();
    }

    @Test
    public void textFromChatViewReachesPeerAndItsReceiptMarksItDelivered() throws Exception {
        try (TestPeer peer = TestPeer.register(AppHarness.server(), "971502000101").connect()) {
            signedUpAndConnected("971502000102");
            ChatView chatView = ChatActionController.getInstance().openChatView(chatWith(peer, "971502000101"), null, false, null);
            AppHarness.idle(300);
            ((ChatInputBar.ChatInputListener) chatView).onSend("hello peer", null);

            org.jivesoftware.smack.packet.Message sent = nextMessage(peer);
            String id = sent.getStanzaId();
            JSONObject body = new JSONObject(URLDecoder.decode(SecurityUtils.decryptWithDefaultIv(sent.getBody(), id), "UTF-8"));
            assertEquals("hello peer", body.getString("message"));
            AppHarness.waitFor("server acknowledge", () -> "A".equals(DatabaseHub.messageRepository.getMessageStatus(id)));

            peer.send("<message xmlns='jabber:client' type='chat' id='" + id + "' to='" + sent.getFrom()
                    + "'><received xmlns='urn:xmpp:receipts' id='" + id + "'/></message>");
            AppHarness.waitFor("delivered status", () -> "D".equals(DatabaseHub.messageRepository.getMessageStatus(id)));
        }
    }

    @Test
    public void peersMessageIsStoredInTheAppAndReceiptReturns() throws Exception {
        try (TestPeer peer = TestPeer.register(AppHarness.server(), "971502000103").connect()) {
            String me = signedUpAndConnected("971502000104");
            String id = "peer-msg-1";
            sendText(peer, me, id, "hi app");

            assertEquals("acknowledge", nextMessage(peer).getExtension("urn:xmpp:receipts").getElementName());
            AppHarness.waitFor("message stored", () -> DatabaseHub.messageRepository.findMessageById(id) != null);
            Message stored = DatabaseHub.messageRepository.findMessageById(id);
            assertEquals("hi app", stored.getMsgText());
            AppHarness.waitFor("recent chat", () -> DatabaseHub.recentChatManager.findRecent(peer.jid) != null);
            org.jivesoftware.smack.packet.Message receipt = nextMessage(peer);
            assertEquals(id, receipt.getStanzaId());
            assertEquals(me, receipt.getFrom().toString());
            assertEquals("received", receipt.getExtension("urn:xmpp:receipts").getElementName());
        }
    }

    @Test
    public void openChatShowsThePeerOnlineUntilItDisconnects() throws Exception {
        TestPeer peer = TestPeer.register(AppHarness.server(), "971502000105").connect();
        signedUpAndConnected("971502000106");
        ChatContactManager contacts = ChatContactManager.getInstance();
        ChatActionController.getInstance().openChatView(chatWith(peer, "971502000105"), null, false, null);

        AppHarness.waitFor("peer online", () -> contacts.isContactOnline(peer.username));
        peer.close();
        AppHarness.waitFor("peer offline", () -> !contacts.isContactOnline(peer.username));
    }

    /**
     * Starts the program (the socket of an earlier test's user closed first), signs a fresh user up in it
     * and connects the user's socket as OtpSignupView does after register; returns the user's JID.
     */
    public static String signedUpAndConnected(String msisdn) {
        BackendServer server = AppHarness.server();
        RpcManager.getInstance().closeConnection(false);
        AppHarness.startMainActivity();
        AppHarness.waitFor("health check", () -> !Core.INSTANCE.getServerAddress().isEmpty());
        online();
        AppHarness.signUp(msisdn);
        AppHarness.waitFor("session of " + msisdn, () -> server.store.userByMsisdn(msisdn) != null
                && server.store.userByMsisdn(msisdn).username.equals(Core.INSTANCE.getUsername())
                && server.store.userByMsisdn(msisdn).authKey.equals(ApiUrls.getAuthToken()));
        App.instance.initRpc("SIGN_UP");
        AppHarness.waitFor("socket", () -> RpcManager.getInstance().isConnected());
        return Core.INSTANCE.getUsername() + "@" + server.domain();
    }

    /** The peer sends a text message the way the app writes one (ChatController.controllerSendMessage). */
    public static void sendText(TestPeer peer, String to, String id, String text) throws Exception {
        String body = URLEncoder.encode(new JSONObject().put("message", text).put("message_type", "text").toString(), "UTF-8")
                .replace("+", "%20");
        peer.send("<message xmlns='jabber:client' type='chat' id='" + id + "' to='" + to + "'><body>"
                + SecurityUtils.encryptWithDefaultIv(body, id) + "</body><chatcontent xmlns='urn:xmpp:content'"
                + " message_type='text' broadcast_id='' broadcast_msgid=''/></message>");
    }

    /** Robolectric's active network lacks the INTERNET capability that the app checks before sending. */
    public static void online() {
        AppHarness.online();
    }

    public static Chat chatWith(TestPeer peer, String msisdn) {
        Contact contact = new Contact();
        contact.setId(peer.jid);
        contact.setPhoneNumber(msisdn);
        Chat chat = new Chat();
        chat.setId(peer.jid);
        chat.setContact(contact);
        return chat;
    }

    /** The next chat message (with a body or a receipt) the peer gets, skipping chat states. */
    public static org.jivesoftware.smack.packet.Message nextMessage(TestPeer peer) throws Exception {
        while (true) {
            AppHarness.waitFor("stanza at peer", () -> !peer.inbox.isEmpty());
            Stanza stanza = peer.next(1);
            if (stanza instanceof org.jivesoftware.smack.packet.Message
                    && stanza.getExtension("http://jabber.org/protocol/chatstates") == null) {
                return (org.jivesoftware.smack.packet.Message) stanza;
            }
        }
    }
}
