package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.error.SecurityUtils;
import app.extensions.ReceiptElement;
import app.stanza.RosterGetIQ;
import app.stanza.SetVCardIQ;
import app.xmpp.providers.AcknowledgeProvider;
import app.xmpp.providers.ProfileListProvider;
import app.xmpp.providers.TimestampProvider;
import app.xmpp.stanzas.AcknowledgeReceiptExtension;
import app.xmpp.stanzas.RosterIq;

import com.ixnenex.library.models.Profile;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.jxmpp.jid.impl.JidCreate;

/** Two users registered against the backend replacement exchange a chat message and its receipts. */
public class MessagingJobTest {

    private static BackendServer server;
    private final List<Socket> sockets = new ArrayList<>();

    @BeforeClass
    public static void startServer() {
        server = new BackendServer().start(0);
        ProviderManager.addExtensionProvider("acknowledge", "urn:xmpp:receipts", new AcknowledgeProvider());
        ProviderManager.addExtensionProvider("timestamp", "urn:xmpp:messagetime", new TimestampProvider());
        ProviderManager.addIQProvider("query", "jabber:iq:roster", new ProfileListProvider());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void closeSockets() {
        sockets.forEach(Socket::close);
    }

    @Test
    public void messageIsDeliveredAcknowledgedAndReceiptReturns() throws Exception {
        JSONObject alice = register("971500000001");
        JSONObject bob = register("971500000002");
        BlockingQueue<JSONObject> aliceIn = connect(alice);
        BlockingQueue<JSONObject> bobIn = connect(bob);

        Message message = new Message(JidCreate.from(jid(bob)), SecurityUtils.encryptWithDefaultIv("hello", "m1"));
        message.setType(Message.Type.chat);
        message.setStanzaId("m1");
        sockets.get(0).emit("stanza", message.toXML(null).toString());

        Stanza delivered = next(bobIn);
        assertEquals(jid(alice), delivered.getFrom().toString());
        assertEquals("hello", SecurityUtils.decryptWithDefaultIv(((Message) delivered).getBody(), "m1"));
        assertNotNull(delivered.getExtension("timestamp", "urn:xmpp:messagetime"));

        AcknowledgeReceiptExtension ack = next(aliceIn).getExtension("acknowledge", "urn:xmpp:receipts");
        assertEquals("m1", ack.getMessageId());
        assertEquals("acknowledge", ack.getType());
        assertEquals(jid(bob), ack.getSentTo());

        Message receipt = new Message();
        receipt.setTo(JidCreate.from(jid(alice)));
        receipt.setType(Message.Type.chat);
        receipt.setStanzaId("m1");
        receipt.addExtension(new ReceiptElement("received", "m1"));
        sockets.get(1).emit("stanza", receipt.toXML(null).toString());

        Stanza received = next(aliceIn);
        assertEquals(jid(bob), received.getFrom().toString());
        assertEquals("received", received.getExtension("urn:xmpp:receipts").getElementName());
        assertNotNull(received.getExtension("timestamp", "urn:xmpp:messagetime"));
    }

    @Test
    public void offlineMessageWaitsUntilAcknowledged() throws Exception {
        JSONObject alice = register("971500000003");
        JSONObject bob = register("971500000004");
        BlockingQueue<JSONObject> aliceIn = connect(alice);
        Message message = new Message(JidCreate.from(jid(bob)), "x");
        message.setStanzaId("m2");
        sockets.get(0).emit("stanza", message.toXML(null).toString());
        next(aliceIn);

        BlockingQueue<JSONObject> first = connect(bob);
        JSONObject pending = first.poll(5, TimeUnit.SECONDS);
        assertNotNull(pending);
        sockets.remove(1).close();

        BlockingQueue<JSONObject> second = connect(bob);
        JSONObject again = second.poll(5, TimeUnit.SECONDS);
        assertEquals(pending.getString("id"), again.getString("id"));
        sockets.get(1).emit("stanza_ack", new JSONObject().put("list", new JSONArray().put(again.getString("id"))));
        Thread.sleep(300);
        sockets.remove(1).close();

        assertNull(connect(bob).poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void profileSavedAsVcardShowsInContactsRoster() throws Exception {
        JSONObject alice = register("971500000006");
        JSONObject bob = register("971500000007");
        BlockingQueue<JSONObject> aliceIn = connect(alice);
        BlockingQueue<JSONObject> bobIn = connect(bob);
        Profile profile = new Profile();
        profile.setNickName("Alice");
        profile.setStatus("Busy");
        sockets.get(0).emit("stanza", new SetVCardIQ(profile).toXML(null).toString());
        assertEquals(IQ.Type.result, ((IQ) next(aliceIn)).getType());

        server.store.user(bob.getString("username")).roster.add(jid(alice));
        sockets.get(1).emit("stanza", new RosterGetIQ().toXML(null).toString());
        JSONArray items = new JSONArray(((RosterIq) next(bobIn)).rosterItems);
        JSONObject contact = null;
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).has("jid")) contact = items.getJSONObject(i);
        }
        assertEquals(jid(alice), contact.getString("jid"));
        assertEquals("Alice", contact.getString("nickName"));
        assertEquals("Busy", contact.getString("status"));
    }

    @Test
    public void wrongOtpIsRefusedAndUnknownTokenCannotConnect() throws Exception {
        String token = post("/api/v1/user/initRegistration", new JSONObject().put("msisdn", "971500000005").put("type", "reg"))
                .getString("token");
        post("/api/v1/user/requestOtp", new JSONObject().put("mobile_number", "971500000005").put("token", token));
        String otp = server.store.registrations.get("971500000005").otp;
        JSONObject refused = post("/api/v1/user/verifyOtp", new JSONObject().put("mobile_number", "971500000005")
                .put("otp", otp.equals("000000") ? "111111" : "000000"));
        assertEquals(15, refused.getInt("error_code"));

        Socket socket = IO.socket("http://127.0.0.1:" + server.getPort(), options("source=mobile&username=nobody&token=forged"));
        BlockingQueue<Boolean> result = new LinkedBlockingQueue<>();
        socket.on(Socket.EVENT_CONNECT, args -> result.add(true));
        socket.on(Socket.EVENT_CONNECT_ERROR, args -> result.add(false));
        sockets.add(socket);
        socket.connect();
        assertFalse(result.poll(5, TimeUnit.SECONDS));
    }

    private JSONObject register(String msisdn) throws Exception {
        String token = post("/api/v1/user/initRegistration", new JSONObject().put("msisdn", msisdn).put("type", "reg")).getString("token");
        post("/api/v1/user/requestOtp", new JSONObject().put("mobile_number", msisdn).put("token", token));
        String otp = server.store.registrations.get(msisdn).otp;
        String regToken = post("/api/v1/user/verifyOtp", new JSONObject().put("mobile_number", msisdn).put("otp", otp))
                .getString("reg_token");
        return post("/api/v1/user/register", new JSONObject().put("mobile_number", msisdn).put("reg_token", regToken));
    }

    /** Connects with the query the app builds in Core.getBaseSignallingQuery; stanzas arrive in the queue. */
    private BlockingQueue<JSONObject> connect(JSONObject account) throws Exception {
        String username = SecurityUtils.encryptWithDefaultIv(URLEncoder.encode(account.getString("username"), "UTF-8"),
                account.getString("auth_token"));
        assertNotEquals(account.getString("username"), username);
        Socket socket = IO.socket("http://127.0.0.1:" + server.getPort(), options("source=mobile&username="
                + URLEncoder.encode(username, "UTF-8") + "&token=" + account.getString("jwt") + "&m=&extra="));
        BlockingQueue<JSONObject> stanzas = new LinkedBlockingQueue<>();
        BlockingQueue<Boolean> connected = new LinkedBlockingQueue<>();
        socket.on("stanza", args -> stanzas.add((JSONObject) args[0]));
        socket.on(Socket.EVENT_CONNECT, args -> connected.add(true));
        sockets.add(socket);
        socket.connect();
        assertTrue(connected.poll(5, TimeUnit.SECONDS));
        socket.emit("flush_offline", new JSONObject());
        return stanzas;
    }

    private static IO.Options options(String query) {
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.reconnection = false;
        options.query = query;
        options.transports = new String[]{"websocket"};
        return options;
    }

    private Stanza next(BlockingQueue<JSONObject> queue) throws Exception {
        JSONObject event = queue.poll(5, TimeUnit.SECONDS);
        assertNotNull(event);
        return PacketParserUtils.parseStanza(event.getString("xml"));
    }

    private String jid(JSONObject account) throws Exception {
        return account.getString("username") + "@" + server.domain();
    }

    private JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(scanner.next());
        }
    }
}
