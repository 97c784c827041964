// Backend replacement: the signalling socket of the local server (XMPP stanza routing, IQ answers, call signalling).
package server;

import static server.BackendServer.map;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Socket.IO events. A client connects with the query of Core.getBaseSignallingQuery (token = jwt,
 * username = plain or AES-encrypted username) and then:
 * <ul>
 * <li>"stanza" (XML string): message, presence or iq from Smack. Messages and receipts go to the
 *     recipient as "stanza" {id, xml} with from and a urn:xmpp:messagetime timestamp set, queued until the
 *     recipient sends "stanza_ack" {list:[id]}; a message with a body is acknowledged to its sender with an
 *     urn:xmpp:receipts acknowledge. Chat states and presence go to online users only. IQs for jabber:iq:roster,
 *     vcard-temp, jabber:iq:last and urn:xmpp:blocking are answered from the store (a vCard's level is the server's,
 *     Store.User.level, whatever level the client set); results addressed to a user are routed.</li>
 * <li>"flush_offline": sends everything not yet acknowledged; clients ask once connected, since events sent
 *     before the client has handled the connect packet reach its listeners with wrong arguments.</li>
 * <li>"chat_session" / "profile_session" {id, type, status}; while a personal chat session (type 0) with a user is
 *     open, that user's online status is sent as "user_status" {username, status 1 or 0}, on opening and on each
 *     connect and disconnect. "subscribe" / "unsubscribe" / "impress" {channelId, ...}.</li>
 * <li>Calls: "create_call" {callId, participants, isVideo, turnServer} (ack {callId, status, participants, turn}),
 *     "join_call", "verify_call" (ack {code}), "invite", "remove_participants", "hangup", "decline",
 *     "call_ringing", "video_switch" {to, command}, "message" / "call_action" {to: socket id or username, type, payload}.
 *     "call_signalling" lists the joined users under participants and the invited ones (each naming the call's caller,
 *     who alone may remove them) under pendingParticipants.
 *     The server sends "invitation", "call_ringing", "call_signalling", "call_declined", "call_removed",
 *     "video_switch" and "message" {from: the sender's socket id, or username when addressed by name, type, payload[, offlineMessageId]}.</li>
 * </ul>
 */
final class Signalling {

    private static final class Call {
        final String id;
        final String caller;
        final boolean isVideo;
        final String turnServer;
        final Map<String, Map<String, Object>> participants = new LinkedHashMap<>();

        Call(String id, String caller, boolean isVideo, String turnServer) {
            this.id = id;
            this.caller = caller;
            this.isVideo = isVideo;
            this.turnServer = turnServer;
        }
    }

    private interface Listener {
        void on(SocketIOClient client, Store.User user, Object data, AckRequest ack) throws Exception;
    }

    private final BackendServer server;
    final Store store;
    private final SocketIOServer io;
    private final Map<String, SocketIOClient> sessions = new ConcurrentHashMap<>();
    private final Map<String, Call> calls = new LinkedHashMap<>();

    Signalling(BackendServer server, SocketIOServer io) {
        this.server = server;
        this.store = server.store;
        this.io = io;
        io.addConnectListener(this::onConnect);
        io.addDisconnectListener(this::onDisconnect);
        on("stanza", (client, user, data, ack) -> onStanza(user, String.valueOf(data)));
        on("stanza_ack", (client, user, data, ack) -> {
            for (Object id : list(asMap(data).get("list"))) {
                user.pending.remove(String.valueOf(id));
            }
        });
        on("flush_offline", (client, user, data, ack) -> {
            for (Object[] entry : user.pending.values()) {
                client.sendEvent((String) entry[0], entry[1]);
            }
        });
        on("chat_session", this::onSession);
        on("profile_session", this::onSession);
        on("subscribe", (client, user, data, ack) -> user.channels.add(str(asMap(data), "channelId")));
        on("unsubscribe", (client, user, data, ack) -> user.channels.remove(str(asMap(data), "channelId")));
        on("impress", (client, user, data, ack) -> {
            synchronized (store) {
                for (Object id : list(asMap(data).get("setMessageIDs"))) {
                    store.impressions.merge(String.valueOf(id), 1, Integer::sum);
                }
            }
        });
        on("message", (client, user, data, ack) -> relaySignal(client, asMap(data)));
        on("call_action", (client, user, data, ack) -> {
            relaySignal(client, asMap(asMap(data).get("message")));
            ack(ack, map("status", 0, "action", str(asMap(data), "action")));
        });
        on("create_call", this::onCreateCall);
        on("join_call", this::onJoinCall);
        on("verify_call", (client, user, data, ack) -> {
            Call call = calls.get(str(asMap(data), "callId"));
            ack(ack, map("code", call != null && call.participants.containsKey(user.username) ? 0 : 1));
        });
        on("invite", this::onInvite);
        on("remove_participants", this::onRemoveParticipants);
        on("call_ringing", (client, user, data, ack) -> {
            Call call = calls.get(str(asMap(data), "callId"));
            if (call != null) sendTo(call.caller, "call_ringing", map("callId", call.id, "username", user.username));
        });
        on("hangup", (client, user, data, ack) -> leaveCall(user.username, str(asMap(data), "callId"), null));
        on("decline", (client, user, data, ack) -> leaveCall(user.username, str(asMap(data), "callId"),
                str(asMap(data), "reason")));
        on("video_switch", (client, user, data, ack) -> {
            Map<String, Object> request = asMap(data);
            sendTo(str(request, "to"), "video_switch", map("callId", request.get("callId"), "command", request.get("command"),
                    "username", user.username, "isBackground", Boolean.TRUE.equals(request.get("isBackground"))));
        });
    }

    private void on(String event, Listener listener) {
        io.addEventListener(event, Object.class, (client, data, ack) -> {
            synchronized (store) {
                Store.User user = store.user(client.get("username"));
                if (user != null) {
                    listener.on(client, user, data, ack);
                }
            }
        });
    }

    private void onConnect(SocketIOClient client) {
        synchronized (store) {
            Store.User user = store.userForToken(client.getHandshakeData().getSingleUrlParam("token"));
            if (user == null) {
                client.disconnect();
                return;
            }
            client.set("username", user.username);
            SocketIOClient previous = sessions.put(user.username, client);
            if (previous != null && previous != client) {
                previous.disconnect();
            }
            BackendServer.log(user.username + " connected, " + user.pending.size() + " pending");
            notifyWatchers(user);
        }
    }

    private void onDisconnect(SocketIOClient client) {
        synchronized (store) {
            Store.User user = store.user(client.get("username"));
            if (user != null && sessions.remove(user.username, client)) {
                user.lastSeen = System.currentTimeMillis();
                broadcastPresence(user.username, "<presence xmlns='jabber:client' type='unavailable' from='" + jid(user.username) + "'/>");
                notifyWatchers(user);
            }
        }
    }

    void disconnect(String username) {
        SocketIOClient client = sessions.remove(username);
        if (client != null) {
            client.disconnect();
        }
    }

    long secondsSinceSeen(Store.User user) {
        synchronized (store) {
            return sessions.containsKey(user.username) ? 0 : (System.currentTimeMillis() - user.lastSeen) / 1000;
        }
    }

    // ---- stanzas

    private void onStanza(Store.User user, String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element stanza = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        stanza.setAttribute("from", jid(user.username));
        switch (stanza.getLocalName()) {
            case "message":
                routeMessage(user, stanza);
                break;
            case "presence":
                routePresence(user, stanza);
                break;
            case "iq":
                answerIq(user, stanza);
                break;
            default:
                BackendServer.log("unknown stanza from " + user.username + ": " + xml);
        }
    }

    private void routeMessage(Store.User sender, Element message) throws Exception {
        Store.User recipient = store.user(local(message.getAttribute("to")));
        if (recipient == null || recipient == sender) {
            return;
        }
        if (recipient.blocked.contains(jid(sender.username))) {
            return;
        }
        boolean chatState = "headline".equals(message.getAttribute("type"))
                || child(message, "http://jabber.org/protocol/chatstates", null) != null;
        if (chatState) {
            sendStanza(recipient, xml(message), false);
            return;
        }
        if (child(message, "urn:xmpp:messagetime", "timestamp") == null) {
            Element timestamp = message.getOwnerDocument().createElementNS("urn:xmpp:messagetime", "timestamp");
            timestamp.setAttribute("time", String.valueOf(System.currentTimeMillis() * 1000));
            message.appendChild(timestamp);
        }
        sendStanza(recipient, xml(message), true);
        String id = message.getAttribute("id");
        if (child(message, null, "body") != null && !id.isEmpty()) {
            sendStanza(sender, "<message xmlns='jabber:client' type='chat' id='" + esc(store.nextId("ack")) + "' from='"
                    + server.domain() + "' to='" + jid(sender.username) + "'><acknowledge xmlns='urn:xmpp:receipts' id='"
                    + esc(id) + "' sent_to='" + jid(recipient.username) + "' type='acknowledge'/></message>", true);
        }
    }

    private void routePresence(Store.User sender, Element presence) throws Exception {
        if ("unavailable".equals(presence.getAttribute("type"))) {
            sender.lastSeen = System.currentTimeMillis();
        }
        Store.User target = store.user(local(presence.getAttribute("to")));
        if (target != null) {
            if (!target.blocked.contains(jid(sender.username))) sendStanza(target, xml(presence), false);
        } else {
            broadcastPresence(sender.username, xml(presence));
        }
    }

    private void broadcastPresence(String username, String xml) {
        for (Store.User user : store.users.values()) {
            if (user.roster.contains(jid(username)) && !user.blocked.contains(jid(username))) {
                sendStanza(user, xml, false);
            }
        }
    }

    private void answerIq(Store.User user, Element iq) throws Exception {
        String type = iq.getAttribute("type");
        String to = iq.getAttribute("to");
        Store.User target = to.isEmpty() ? user : store.user(local(to));
        if ("result".equals(type) || "error".equals(type)) {
            if (target != null && target != user) sendStanza(target, xml(iq), false);
            return;
        }
        Element query = firstChild(iq);
        String namespace = query == null ? "" : String.valueOf(query.getNamespaceURI());
        String payload = query == null ? null : ChatRoutes.answerIq(this, user, to, query, type);
        if (payload != null) {
            // answered by the chat routes (groups, message deletion)
        } else if (namespace.equals("jabber:iq:mixgroupchat") && "get_group_ids".equals(query.getAttribute("status"))) {
            StringBuilder ids = new StringBuilder("<query xmlns='jabber:iq:mixgroupchat' type='get_group_ids'>");
            for (Map<String, Object> group : store.groups.values()) {
                if (((List<?>) group.get("members")).contains(user.username)) ids.append("<groupid>").append(esc(String.valueOf(group.get("jid")))).append("</groupid>");
            }
            payload = ids.append("</query>").toString();
        } else if (target == null && !to.equals(server.domain())) {
            payload = null;
        } else if (namespace.equals("jabber:iq:roster")) {
            payload = roster(user, type);
        } else if (namespace.equals("vcard-temp")) {
            payload = vcard(user, target == null ? user : target, query, type);
        } else if (namespace.equals("jabber:iq:last") && target != null && "get".equals(type)) {
            long seconds = hidesLastSeen(target, user) ? -1 : secondsSinceSeen(target);
            payload = "<query xmlns='jabber:iq:last' seconds='" + seconds + "'/>";
        } else if (namespace.equals("urn:xmpp:blocking")) {
            payload = blocking(user, query, type);
        } else {
            payload = PeopleRoutes.answerIq(user, query, type);
        }
        String head = "<iq xmlns='jabber:client' id='" + esc(iq.getAttribute("id")) + "' to='" + jid(user.username)
                + "' from='" + esc(to.isEmpty() ? jid(user.username) : to) + "' type='" + (payload == null ? "error" : "result") + "'>";
        sendStanza(user, head + (payload == null ? "<error type='cancel'><service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error>" : payload) + "</iq>", false);
    }

    private String roster(Store.User user, String type) {
        if (!"get".equals(type)) {
            return null;
        }
        StringBuilder xml = new StringBuilder("<query xmlns='jabber:iq:roster'>");
        for (String jid : user.roster) {
            Store.User contact = store.user(local(jid));
            xml.append("<item jid='").append(esc(jid)).append("' name='").append(esc(contact.vcard.getOrDefault("nickName", "")))
                    .append("' subscription='both'><profile>").append(vcardXml(contact)).append("</profile></item>");
        }
        return xml.append("</query>").toString();
    }

    private String vcard(Store.User user, Store.User target, Element query, String type) {
        if ("set".equals(type)) {
            if (target != user) return null;
            for (Element field : children(query, null)) {
                user.vcard.put(field.getLocalName(), field.getTextContent());
            }
            return "";
        }
        return vcardXml(target);
    }

    String vcardXml(Store.User user) {
        StringBuilder xml = new StringBuilder("<vCard xmlns='vcard-temp'>");
        Map<String, String> fields = new LinkedHashMap<>(user.vcard);
        fields.put("jid", jid(user.username));
        fields.putIfAbsent("mobileNumber", user.msisdn);
        fields.put("level", String.valueOf(user.level()));
        fields.forEach((name, value) -> xml.append('<').append(name).append('>').append(esc(value)).append("</").append(name).append('>'));
        return xml.append("</vCard>").toString();
    }

    private String blocking(Store.User user, Element query, String type) {
        String name = query.getLocalName();
        if ("get".equals(type) && name.equals("blocklist")) {
            StringBuilder xml = new StringBuilder("<blocklist xmlns='urn:xmpp:blocking'>");
            user.blocked.forEach(jid -> xml.append("<item jid='").append(esc(jid)).append("'/>"));
            return xml.append("</blocklist>").toString();
        }
        if ("set".equals(type) && (name.equals("block") || name.equals("unblock"))) {
            List<Element> items = children(query, "item");
            if (name.equals("unblock") && items.isEmpty()) user.blocked.clear();
            for (Element item : items) {
                if (name.equals("block")) user.blocked.add(bare(item.getAttribute("jid")));
                else user.blocked.remove(bare(item.getAttribute("jid")));
            }
            return "";
        }
        return null;
    }

    void sendStanza(Store.User user, String xml, boolean queue) {
        String id = store.nextId("s");
        deliver(user, "stanza", map("id", id, "xml", xml), queue ? id : null);
    }

    /** Sends to the user's socket if connected; with a pending id the event is kept until acknowledged. */
    private void deliver(Store.User user, String event, Map<String, Object> payload, String pendingId) {
        if (pendingId != null) {
            user.pending.put(pendingId, new Object[]{event, payload});
        }
        SocketIOClient client = sessions.get(user.username);
        if (client != null) {
            client.sendEvent(event, payload);
        }
    }

    private void sendTo(String username, String event, Map<String, Object> payload) {
        SocketIOClient client = sessions.get(username);
        if (client != null) {
            client.sendEvent(event, payload);
        }
    }

    private void onSession(SocketIOClient client, Store.User user, Object data, AckRequest ack) {
        Map<String, Object> session = asMap(data);
        String id = str(session, "id");
        if ("open".equals(str(session, "status"))) {
            user.openSessions.put(id, ((Number) session.getOrDefault("type", -1)).intValue());
        } else {
            user.openSessions.remove(id);
        }
        ack(ack, map("id", id, "open", user.openSessions.containsKey(id)));
        Store.User contact = store.user(id);
        if (contact != null && Integer.valueOf(0).equals(user.openSessions.get(id))) sendStatus(user, contact);
    }

    /** Users with a personal chat session open on this user get its online status. */
    private void notifyWatchers(Store.User user) {
        for (Store.User watcher : store.users.values()) {
            if (Integer.valueOf(0).equals(watcher.openSessions.get(user.username))) sendStatus(watcher, user);
        }
    }

    /** Whether the user hides its last seen and online status from the watcher: from all, blocked or not in its roster. */
    private boolean hidesLastSeen(Store.User user, Store.User watcher) {
        return user.hideLastSeen || user.blocked.contains(jid(watcher.username))
                || user.lastSeenMode == 2 && !user.roster.contains(jid(watcher.username));
    }

    /** "user_status" {username, status}: 1 while the contact is connected, else 0; none while it hides them from the watcher. */
    private void sendStatus(Store.User watcher, Store.User contact) {
        if (hidesLastSeen(contact, watcher)) return;
        boolean online = sessions.containsKey(contact.username);
        sendTo(watcher.username, "user_status", map("username", contact.username, "status", online ? 1 : 0));
    }

    // ---- calls

    private void onCreateCall(SocketIOClient client, Store.User user, Object data, AckRequest ack) {
        Map<String, Object> request = asMap(data);
        String callId = str(request, "callId").isEmpty() ? store.nextId("call") : str(request, "callId");
        Call call = new Call(callId, user.username, Boolean.TRUE.equals(request.get("isVideo")), str(request, "turnServer"));
        call.participants.put(user.username, participant(user.username, user.msisdn, client, true));
        calls.put(callId, call);
        for (Object entry : list(request.get("participants"))) {
            String username = str(asMap(entry), "username");
            if (store.user(username) != null && !username.equals(user.username)) invite(call, store.user(username));
        }
        ack(ack, map("callId", callId, "status", call.participants.size() > 1 ? 0 : 1,
                "participants", participantList(call), "turn", turnCredentials(user)));
    }

    private void invite(Call call, Store.User invitee) {
        call.participants.put(invitee.username, participant(invitee.username, invitee.msisdn, null, false));
        call.participants.get(invitee.username).put("caller", call.caller);
        SocketIOClient callerSocket = sessions.get(call.caller);
        deliver(invitee, "invitation", map("callId", call.id, "callerUsername", call.caller, "caller", map("username", call.caller),
                "socketId", callerSocket == null ? "" : callerSocket.getSessionId().toString(), "isVideo", call.isVideo,
                "turnServer", call.turnServer, "participants", participantList(call)), null);
    }

    private void onJoinCall(SocketIOClient client, Store.User user, Object data, AckRequest ack) {
        Call call = calls.get(str(asMap(data), "callId"));
        if (call == null || !call.participants.containsKey(user.username)) {
            ack(ack, map("callId", str(asMap(data), "callId"), "status", 1));
            return;
        }
        Map<String, Object> self = call.participants.get(user.username);
        self.put("socketId", client.getSessionId().toString());
        self.put("pending", false);
        ack(ack, map("callId", call.id, "status", 0, "participants", participantList(call), "turn", turnCredentials(user)));
        signalCall(call, user.username, map("clientJoined", map("username", user.username, "socketId", self.get("socketId"))));
    }

    private void onInvite(SocketIOClient client, Store.User user, Object data, AckRequest ack) {
        Map<String, Object> request = asMap(data);
        Call call = calls.get(str(request, "callId"));
        Store.User invitee = store.user(str(request, "username"));
        boolean ok = call != null && invitee != null && call.participants.containsKey(user.username)
                && !call.participants.containsKey(invitee.username);
        if (ok) {
            invite(call, invitee);
            signalCall(call, null, map());
        }
        ack(ack, map("callId", str(request, "callId"), "username", str(request, "username"), "status", ok ? 0 : 1));
    }

    private void onRemoveParticipants(SocketIOClient client, Store.User user, Object data, AckRequest ack) {
        Map<String, Object> request = asMap(data);
        Call call = calls.get(str(request, "callId"));
        if (call == null || !call.caller.equals(user.username)) {
            ack(ack, map("callId", str(request, "callId"), "status", 1));
            return;
        }
        for (Object entry : list(request.get("participants"))) {
            leaveCall(str(asMap(entry), "username"), call.id, "removed");
        }
        ack(ack, map("callId", call.id, "status", 0, "participants", participantList(call)));
    }

    /** A participant's decline sent over REST; false when the call or participant is unknown. */
    boolean decline(String username, String callId, String reason) {
        Call call = calls.get(callId);
        if (call == null || !call.participants.containsKey(username)) return false;
        leaveCall(username, callId, reason);
        return true;
    }

    private void leaveCall(String username, String callId, String reason) {
        Call call = calls.get(callId);
        if (call == null) return;
        Map<String, Object> left = call.participants.remove(username);
        if (left == null) return;
        if ("removed".equals(reason)) {
            sendTo(username, "call_removed", map("callId", callId));
        } else if (reason != null) {
            sendTo(call.caller, "call_declined", map("callId", callId, "username", username, "reason", reason));
        }
        long joined = call.participants.values().stream().filter(p -> !Boolean.TRUE.equals(p.get("pending"))).count();
        if (call.participants.size() < 2 || joined < 1 || username.equals(call.caller) && joined < 2) {
            calls.remove(callId);
            for (String other : call.participants.keySet()) {
                sendTo(other, Boolean.TRUE.equals(call.participants.get(other).get("pending")) ? "call_removed" : "call_signalling",
                        map("callId", callId, "ended", true));
            }
        } else {
            signalCall(call, username, map("clientLeft", map("username", username, "socketId", left.get("socketId"))));
        }
    }

    private void signalCall(Call call, String except, Map<String, Object> extra) {
        List<Object> joined = participantList(call);
        List<Object> pending = new ArrayList<>(joined);
        joined.removeIf(p -> Boolean.TRUE.equals(((Map<?, ?>) p).get("pending")));
        pending.removeAll(joined);
        Map<String, Object> payload = map("callId", call.id, "status", 3, "participants", joined, "pendingParticipants", pending);
        payload.putAll(extra);
        for (Map.Entry<String, Map<String, Object>> entry : call.participants.entrySet()) {
            if (!entry.getKey().equals(except) && !Boolean.TRUE.equals(entry.getValue().get("pending"))) {
                sendTo(entry.getKey(), "call_signalling", payload);
            }
        }
    }

    private void relaySignal(SocketIOClient from, Map<String, Object> message) {
        SocketIOClient target = sessions.get(str(message, "to"));
        boolean byName = target != null;
        for (SocketIOClient client : sessions.values()) {
            if (client.getSessionId().toString().equals(str(message, "to"))) target = client;
        }
        if (target == null) return;
        Map<String, Object> payload = new LinkedHashMap<>(message);
        payload.put("from", byName ? from.get("username") : from.getSessionId().toString());
        Store.User recipient = store.user(target.get("username"));
        String pendingId = "init".equals(str(message, "type")) ? store.nextId("c") : null;
        if (pendingId != null) payload.put("offlineMessageId", pendingId);
        deliver(recipient, "message", payload, pendingId);
    }

    private Map<String, Object> participant(String username, String msisdn, SocketIOClient client, boolean joined) {
        return map("username", username, "mobileNumber", msisdn, "socketId", client == null ? "" : client.getSessionId().toString(),
                "pending", !joined);
    }

    private List<Object> participantList(Call call) {
        List<Object> list = new ArrayList<>();
        call.participants.values().forEach(p -> list.add(new LinkedHashMap<>(p)));
        return list;
    }

    /** Time-limited TURN credentials in the TURN REST form: user "expiry:username", password HMAC of it. */
    Map<String, Object> turnCredentials(Store.User user) {
        String username = (System.currentTimeMillis() / 1000 + 86400) + ":" + user.username;
        Map<String, Object> turn = map("tempusername", username, "temppassword",
                java.util.Base64.getEncoder().encodeToString(store.hmac(username)), "ttl", 86400);
        turn.putAll(store.callProfiles);
        return turn;
    }

    // ---- helpers

    private String jid(String username) {
        return username + "@" + server.domain();
    }

    private static String bare(String jid) {
        int slash = jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }

    private static String local(String jid) {
        String bare = bare(jid);
        int at = bare.indexOf('@');
        return at < 0 ? (bare.contains(".") ? "" : bare) : bare.substring(0, at);
    }

    private static Element firstChild(Element parent) {
        List<Element> children = children(parent, null);
        return children.isEmpty() ? null : children.get(0);
    }

    private static Element child(Element parent, String namespace, String name) {
        for (Element element : children(parent, name)) {
            if (namespace == null || namespace.equals(element.getNamespaceURI())) return element;
        }
        return null;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (name == null || name.equals(node.getLocalName()))) list.add((Element) node);
        }
        return list;
    }

    private static String xml(Element element) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(element), new StreamResult(writer));
        return writer.toString();
    }

    private static String esc(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&apos;").replace("\"", "&quot;");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object data) {
        return data instanceof Map ? (Map<String, Object>) data : new LinkedHashMap<>();
    }

    private static List<?> list(Object data) {
        return data instanceof List ? (List<?>) data : new ArrayList<>();
    }

    private static String str(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    private static void ack(AckRequest ack, Object data) {
        if (ack.isAckRequested()) ack.sendAckData(data);
    }
}
