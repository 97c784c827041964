package server;

import app.error.SecurityUtils;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.json.JSONObject;

/**
 * A second user for job tests: registered over REST and connected to the signalling socket the way
 * the app connects, sending and receiving raw stanzas.
 */
public final class TestPeer implements AutoCloseable {

    public final BackendServer server;
    public final JSONObject account;
    public final String username;
    public final String jid;
    public final BlockingQueue<JSONObject> inbox = new LinkedBlockingQueue<>();
    private Socket socket;

    private TestPeer(BackendServer server, JSONObject account) throws Exception {
        this.server = server;
        this.account = account;
        this.username = account.getString("username");
        this.jid = username + "@" + server.domain();
    }

    public static TestPeer register(BackendServer server, String msisdn) throws Exception {
        String token = post(server, "/api/v1/user/initRegistration", new JSONObject().put("msisdn", msisdn).put("type", "reg"))
                .getString("token");
        post(server, "/api/v1/user/requestOtp", new JSONObject().put("mobile_number", msisdn).put("token", token));
        String regToken = post(server, "/api/v1/user/verifyOtp", new JSONObject().put("mobile_number", msisdn)
                .put("otp", server.store.otpFor(msisdn))).getString("reg_token");
        return new TestPeer(server, post(server, "/api/v1/user/register",
                new JSONObject().put("mobile_number", msisdn).put("reg_token", regToken)));
    }

    /** The referral code the server gives this user. */
    public String referralCode() {
        return DiscoverRoutes.referralCode(server.store, server.store.user(username));
    }

    /** Connects with the query the app builds in Core.getBaseSignallingQuery; stanzas land in the inbox. */
    public TestPeer connect() throws Exception {
        String encrypted = SecurityUtils.encryptWithDefaultIv(URLEncoder.encode(username, "UTF-8"),
                account.getString("auth_token"));
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.reconnection = false;
        options.transports = new String[]{"websocket"};
        options.query = "source=mobile&username=" + URLEncoder.encode(encrypted, "UTF-8") + "&token="
                + account.getString("jwt") + "&m=&extra=";
        socket = IO.socket(server.baseUrl(), options);
        BlockingQueue<Boolean> connected = new LinkedBlockingQueue<>();
        socket.on("stanza", args -> inbox.add((JSONObject) args[0]));
        socket.on(Socket.EVENT_CONNECT, args -> connected.add(true));
        socket.on(Socket.EVENT_CONNECT_ERROR, args -> connected.add(false));
        socket.connect();
        if (!Boolean.TRUE.equals(connected.poll(5, TimeUnit.SECONDS))) throw new AssertionError("peer not connected");
        socket.emit("flush_offline", new JSONObject());
        return this;
    }

    public void send(String xml) {
        socket.emit("stanza", xml);
    }

    /** Events of this name that reach this user, from now on. */
    public BlockingQueue<JSONObject> on(String event) {
        BlockingQueue<JSONObject> queue = new LinkedBlockingQueue<>();
        socket.on(event, args -> queue.add(args.length > 0 && args[0] instanceof JSONObject ? (JSONObject) args[0] : new JSONObject()));
        return queue;
    }

    public void emit(String event, Object... args) {
        socket.emit(event, args);
    }

    /** The next stanza that reaches this user, or an AssertionError after the timeout. */
    public Stanza next(long seconds) throws Exception {
        JSONObject event = inbox.poll(seconds, TimeUnit.SECONDS);
        if (event == null) throw new AssertionError("no stanza for " + jid);
        return PacketParserUtils.parseStanza(event.getString("xml"));
    }

    @Override
    public void close() {
        if (socket != null) socket.close();
    }

    static JSONObject post(BackendServer server, String path, JSONObject body) throws Exception {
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
