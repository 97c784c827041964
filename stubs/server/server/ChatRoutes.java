// Backend replacement: chat routes of the local server (push delivery reports, events, polls, wallpapers).
package server;

import static server.BackendServer.map;

import java.io.StringWriter;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Chat routes on the api host. The app's plain HTTP client sends no token, so events and polls name their user in
 * the username field; event and poll bodies carry their content as a JSON string under "data".
 * <ul>
 * <li>POST /api/v1/user/message/delivered (form: messageId, messageFrom, messageTo, groupChatUser, chatType, status=D,
 *     token) → {error, data {message_id, message_from, message_to, chat_type, message_time, status}}; the first
 *     report's time is kept</li>
 * <li>POST user/group (form: group = jid) → {error, jid, owner, name, description, image, members, admins}, for members
 *     only</li>
 * <li>POST user/groupDetails {groups: [jid]} → {error, response_data {jid: {group, creator, date, creator_details {creator,
 *     mobile_number, creation_date}, participants (JSON string of [{jid, affiliation o for admins else n}])}},
 *     response_vcards {group's user part: {vcard}}, response_itemid [{host, publisher, itemid}]}, for the caller's groups
 *     among those named; dates are the group's creation in UTC, yyyy-MM-dd HH:mm:ss</li>
 * <li>POST user/event/create {username, data} → {error, event_id} (numeric); user/event/get {event_id} →
 *     {error, event_id, creator, data, rsvp {confirmed, not_coming, maybe}}; user/event/update {username, event_id,
 *     data} (creator only); user/event/rsvp {username, event_id, response: 1 going, 2 not coming, 0 maybe, -1 none},
 *     refused once the event is cancelled (data.cancel_event.deleted_event)</li>
 * <li>POST user/poll/create {username, data {name, choices [{name, image}], isMultiple, image}} and user/poll/get
 *     {poll_id} → {error, poll_id, data {name, image, isMultiple, creator, choices [{name, image, voters, votes}]}};
 *     user/poll/update {username, poll_id, data {choices [{name, voters}]}}: choices not yet in the poll are added and
 *     only the caller's own votes change, to the choices whose voters list the caller (one when not isMultiple)</li>
 * <li>GET /wallpapers/ (the discover host's wallpaper library) → [{id, path}]; GET /wallpapers/&lt;path&gt;: that
 *     wallpaper, a 90x160 PNG in a colour of its own</li>
 * </ul>
 */
final class ChatRoutes {

    private ChatRoutes() {
    }

    static void register(BackendServer server) {
        Store store = server.store;

        server.route("POST", "/api/v1/user/message/delivered", request -> {
            Store.User user = request.user();
            String id = request.param("messageId");
            if (user == null) return error("not authorized");
            if (id.isEmpty() || !"D".equals(request.param("status"))) return error("messageId and status D required");
            synchronized (store) {
                Map<String, Object> delivery = store.deliveries.computeIfAbsent(id, k -> map("message_id", id,
                        "message_from", request.param("messageFrom"), "message_to", request.param("messageTo"),
                        "group_chat_user", request.param("groupChatUser"), "chat_type", request.param("chatType"),
                        "delivered_to", user.username, "message_time", String.valueOf(System.currentTimeMillis())));
                delivery.put("status", "D");
                return map("error", false, "data", delivery);
            }
        });

        server.route("POST", "/api/v1/user/group", request -> {
            Store.User user = request.caller();
            synchronized (store) {
                Map<String, Object> group = store.groups.get(request.param("group"));
                if (group == null || user == null || !strings(group.get("members")).contains(user.username)) return error("unknown group");
                return reply(group);
            }
        });

        server.route("POST", "/api/v1/user/groupDetails", request -> {
            Store.User user = request.caller();
            if (user == null) return error("not authorized");
            Map<String, Object> data = new LinkedHashMap<>();
            Map<String, Object> vcards = new LinkedHashMap<>();
            List<Object> itemIds = new ArrayList<>();
            synchronized (store) {
                for (String jid : strings(request.json.get("groups"))) {
                    Map<String, Object> group = store.groups.get(jid);
                    if (group == null || !strings(group.get("members")).contains(user.username)) continue;
                    String domain = jid.substring(jid.indexOf("@mix.") + 5);
                    String owner = str(group, "owner");
                    String created = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC)
                            .format(Instant.ofEpochMilli((Long) group.get("created")));
                    List<Object> participants = new ArrayList<>();
                    for (String member : strings(group.get("members"))) {
                        participants.add(map("jid", member + "@" + domain, "affiliation", strings(group.get("admins")).contains(member) ? "o" : "n"));
                        itemIds.add(map("host", jid, "publisher", member + "@" + domain, "itemid", member));
                    }
                    Store.User creator = store.user(owner);
                    data.put(jid, map("group", jid, "creator", owner, "date", created, "creator_details", map("creator", owner,
                            "mobile_number", creator == null ? "" : creator.msisdn, "creation_date", created),
                            "participants", BackendServer.JSON.writeValueAsString(participants)));
                    vcards.put(jid.substring(0, jid.indexOf('@')), map("vcard", vcard(group)));
                }
            }
            return map("error", false, "response_data", data, "response_vcards", vcards, "response_itemid", itemIds);
        });

        server.route("POST", "/api/v1/user/event/create", request -> {
            Store.User user = request.caller();
            if (user == null) return error("unknown user");
            if (object(request.param("data")) == null) return error("data must be a JSON object");
            synchronized (store) {
                String id = store.nextId("");
                store.events.put(id, map("event_id", id, "creator", user.username, "data", request.param("data"),
                        "rsvp", map("confirmed", new ArrayList<String>(), "not_coming", new ArrayList<String>(),
                                "maybe", new ArrayList<String>())));
                return map("error", false, "event_id", id);
            }
        });

        server.route("POST", "/api/v1/user/event/get", request -> {
            synchronized (store) {
                Map<String, Object> event = store.events.get(request.param("event_id"));
                return event == null ? error("unknown event") : reply(event);
            }
        });

        server.route("POST", "/api/v1/user/event/update", request -> {
            Store.User user = request.caller();
            synchronized (store) {
                Map<String, Object> event = store.events.get(request.param("event_id"));
                if (event == null) return error("unknown event");
                if (user == null || !user.username.equals(event.get("creator"))) return error("only the creator may change the event");
                if (object(request.param("data")) == null) return error("data must be a JSON object");
                event.put("data", request.param("data"));
                return reply(event);
            }
        });

        server.route("POST", "/api/v1/user/event/rsvp", request -> {
            Store.User user = request.caller();
            String list = switch (request.param("response")) {
                case "1" -> "confirmed";
                case "2" -> "not_coming";
                case "0" -> "maybe";
                case "-1" -> "";
                default -> null;
            };
            synchronized (store) {
                Map<String, Object> event = store.events.get(request.param("event_id"));
                if (event == null || user == null || list == null) return error("unknown event, user or response");
                if (Boolean.TRUE.equals(asMap(object((String) event.get("data")).get("cancel_event")).get("deleted_event"))) {
                    return error("event cancelled");
                }
                for (Map.Entry<String, Object> entry : asMap(event.get("rsvp")).entrySet()) {
                    List<String> users = strings(entry.getValue());
                    users.remove(user.username);
                    if (entry.getKey().equals(list)) users.add(user.username);
                }
                return reply(event);
            }
        });

        server.route("POST", "/api/v1/user/poll/create", request -> {
            Store.User user = request.caller();
            Map<String, Object> data = object(request.param("data"));
            if (user == null || data == null) return error("unknown user or data");
            List<Map<String, Object>> choices = new ArrayList<>();
            for (Object sent : list(data.get("choices"))) {
                String name = str(asMap(sent), "name");
                if (!name.isEmpty() && find(choices, name) == null) {
                    choices.add(map("name", name, "image", str(asMap(sent), "image"), "voters", new ArrayList<String>()));
                }
            }
            if (choices.isEmpty()) return error("a poll needs choices");
            synchronized (store) {
                String id = store.nextId("");
                Map<String, Object> poll = map("poll_id", id, "creator", user.username, "name", str(data, "name"),
                        "image", str(data, "image"), "isMultiple", Boolean.TRUE.equals(data.get("isMultiple")), "choices", choices);
                store.polls.put(id, poll);
                return pollReply(poll);
            }
        });

        server.route("POST", "/api/v1/user/poll/get", request -> {
            synchronized (store) {
                Map<String, Object> poll = store.polls.get(request.param("poll_id"));
                return poll == null ? error("unknown poll") : pollReply(poll);
            }
        });

        server.route("POST", "/api/v1/user/poll/update", request -> {
            Store.User user = request.caller();
            Map<String, Object> data = object(request.param("data"));
            synchronized (store) {
                Map<String, Object> poll = store.polls.get(request.param("poll_id"));
                if (poll == null || user == null || data == null) return error("unknown poll, user or data");
                List<Map<String, Object>> choices = choices(poll);
                List<Map<String, Object>> added = new ArrayList<>();
                Set<String> chosen = new LinkedHashSet<>();
                for (Object item : list(data.get("choices"))) {
                    Map<String, Object> sent = asMap(item);
                    String name = str(sent, "name");
                    if (name.isEmpty()) continue;
                    if (find(choices, name) == null && find(added, name) == null) {
                        added.add(map("name", name, "image", str(sent, "image"), "voters", new ArrayList<String>()));
                    }
                    if (list(sent.get("voters")).stream().map(String::valueOf).anyMatch(user.username::equalsIgnoreCase)) chosen.add(name);
                }
                if (chosen.size() > 1 && !Boolean.TRUE.equals(poll.get("isMultiple"))) return error("one choice only");
                choices.addAll(added);
                for (Map<String, Object> choice : choices) {
                    List<String> voters = strings(choice.get("voters"));
                    voters.removeIf(user.username::equalsIgnoreCase);
                    if (chosen.contains(str(choice, "name"))) voters.add(user.username);
                }
                return pollReply(poll);
            }
        });

        List<String> wallpapers = List.of("sand", "lagoon", "dusk");
        server.route("GET", "/wallpapers/*", request -> {
            String name = request.path.substring("/wallpapers".length()).replaceFirst("^/", "").replaceFirst("\\.png$", "");
            if (name.isEmpty()) {
                List<Object> feed = new ArrayList<>();
                for (String wallpaper : wallpapers) feed.add(map("id", wallpaper, "path", wallpaper + ".png"));
                return feed;
            }
            if (!wallpapers.contains(name)) return new BackendServer.Reply(404, map("message", "no such wallpaper"), null);
            return BackendServer.solidImage(90, 160, java.awt.Color.getHSBColor(0.1f + wallpapers.indexOf(name) * 0.3f, 0.5f, 0.8f), "png");
        });
    }

    /**
     * Chat IQs on the signalling socket; null when not answered here.
     * <ul>
     * <li>jabber:iq:user_activities status delete_message {message_ids: comma list}: the server's copies of those
     *     messages kept for the caller are dropped; status clear_message {remove_user}: those from that user are.</li>
     * <li>To a group jid (name@mix.domain): urn:xmpp:mix:0 join creates the group with the caller as owner and
     *     member and admin; jabber:iq:mixgroupchat status set_group_info (profile/vCard nickName, descriptionText,
     *     image) from a member, told to every member as info group_profile_updated with the group's vCard,
     *     add_participants_ex (participants/participant jids of known users), make_admin and
     *     admin_remove_participant / admin_remove_admin (participant jid) from an admin, user_exit_group /
     *     admin_exit_group (participant = the caller) from a member, answered as done for one who has left already (the
     *     app's delete of a group it left sends it); added members, removals and new admins are told
     *     to the members (a new admin to the admin who made it too) as pubsub#event messages from the group, stamped urn:xmpp:messagetime (participants node item / retract, info
     *     new_admin_added); status get_participants (type get) from a member → vCard and participants (jid,
     *     affiliation o for admins else n, itemid = username); a pubsub publish to
     *     urn:xmpp:mix:nodes:messages from a member goes to every other member as a groupchat message from the group
     *     carrying the item in a pubsub#event and a urn:xmpp:messagetime timestamp.</li>
     * <li>jabber:iq:mod_broadcast broadcast status create_broadcast {name, users/user jids} to a new list jid: the list
     *     of the known users named is kept for the caller (messages to it go out one by one from the app); to the
     *     caller's own list, create_broadcast adds the users named, remove_broadcast_users removes them,
     *     broadcast_name_update {name} renames it and delete_broadcast drops it.</li>
     * </ul>
     */
    static String answerIq(Signalling signalling, Store.User user, String to, Element query, String type) throws Exception {
        String namespace = String.valueOf(query.getNamespaceURI());
        if (namespace.equals("jabber:iq:user_activities") && "set".equals(type) && "delete_message".equals(query.getAttribute("status"))) {
            Set<String> ids = new LinkedHashSet<>(List.of(query.getAttribute("message_ids").split(",")));
            user.pending.values().removeIf(entry -> ids.stream().anyMatch(id -> !id.isEmpty()
                    && String.valueOf(asMap(entry[1]).get("xml")).contains(" id=\"" + id + "\"")));
            return "";
        }
        if (namespace.equals("jabber:iq:user_activities") && "set".equals(type) && "clear_message".equals(query.getAttribute("status"))) {
            String from = query.getAttribute("remove_user").split("@")[0];
            user.pending.values().removeIf(entry -> String.valueOf(asMap(entry[1]).get("xml")).contains(" from=\"" + from + "@"));
            return "";
        }
        Store store = signalling.store;
        Element broadcast = first(query.getElementsByTagNameNS("*", "broadcast"));
        if (namespace.equals("jabber:iq:mod_broadcast") && "set".equals(type) && broadcast != null) {
            String status = broadcast.getAttribute("status");
            Map<String, Object> list = store.broadcasts.get(to);
            if (list == null ? !"create_broadcast".equals(status) || to.contains("/") || !to.contains("@") : !user.username.equals(list.get("owner"))) {
                return null;
            }
            List<String> named = new ArrayList<>();
            NodeList listed = broadcast.getElementsByTagNameNS("*", "user");
            for (int i = 0; i < listed.getLength(); i++) {
                String jid = listed.item(i).getTextContent().trim();
                Store.User recipient = store.user(jid.contains("@") ? jid.substring(0, jid.indexOf('@')) : jid);
                if (recipient != null && recipient != user && !named.contains(recipient.username)) named.add(recipient.username);
            }
            switch (status) {
                case "create_broadcast" -> {
                    if (named.isEmpty()) return null;
                    if (list == null) {
                        store.broadcasts.put(to, map("jid", to, "owner", user.username, "name", broadcast.getAttribute("name"), "users", named));
                    } else {
                        named.removeAll(strings(list.get("users")));
                        strings(list.get("users")).addAll(named);
                    }
                }
                case "remove_broadcast_users" -> strings(list.get("users")).removeAll(named);
                case "broadcast_name_update" -> list.put("name", broadcast.getAttribute("name"));
                case "delete_broadcast" -> store.broadcasts.remove(to);
                default -> {
                    return null;
                }
            }
            return "<query xmlns='jabber:iq:mod_broadcast'/>";
        }
        String groupJid = to.contains("/") ? to.substring(0, to.indexOf('/')) : to;
        if (!groupJid.contains("@mix.")) return null;
        Map<String, Object> group = store.groups.get(groupJid);
        String domain = groupJid.substring(groupJid.indexOf("@mix.") + 5);
        if ("get".equals(type) && group != null && strings(group.get("members")).contains(user.username)
                && "get_participants".equals(query.getAttribute("status"))) {
            StringBuilder xml = new StringBuilder("<query xmlns='jabber:iq:mixgroupchat' type='get_participants'>").append(vcard(group))
                    .append("<participants>");
            for (String member : strings(group.get("members"))) {
                xml.append("<participant><jid>").append(member).append('@').append(domain).append("</jid><affiliation>")
                        .append(strings(group.get("admins")).contains(member) ? "o" : "n").append("</affiliation><itemid>")
                        .append(member).append("</itemid></participant>");
            }
            return xml.append("</participants></query>").toString();
        }
        if (!"set".equals(type)) return null;
        if (namespace.equals("urn:xmpp:mix:0") && query.getLocalName().equals("join")) {
            if (group != null) return null;
            store.groups.put(groupJid, map("jid", groupJid, "owner", user.username, "name", "", "description", "", "image", "",
                    "members", new ArrayList<>(List.of(user.username)), "admins", new ArrayList<>(List.of(user.username)),
                    "created", System.currentTimeMillis()));
            return "<join xmlns='urn:xmpp:mix:0' jid='" + groupJid + "'/>";
        }
        if (group != null && namespace.equals("jabber:iq:mixgroupchat") && query.getAttribute("status").endsWith("_exit_group")
                && !strings(group.get("members")).contains(user.username)) return "<query xmlns='jabber:iq:mixgroupchat'/>";
        if (group == null || !strings(group.get("members")).contains(user.username)) return null;
        if (namespace.equals("jabber:iq:mixgroupchat") && "set_group_info".equals(query.getAttribute("status"))) {
            Element vcard = first(query.getElementsByTagNameNS("vcard-temp", "vCard"));
            if (vcard == null) return null;
            for (String[] field : new String[][]{{"nickName", "name"}, {"descriptionText", "description"}, {"image", "image"}}) {
                Element value = first(vcard.getElementsByTagNameNS("vcard-temp", field[0]));
                if (value != null) group.put(field[1], value.getTextContent());
            }
            notify(signalling, group, null, "<info status='group_profile_updated' done_by='" + user.username + "@" + domain
                    + "'/>" + vcard(group));
            return "<query xmlns='jabber:iq:mixgroupchat'/>";
        }
        List<String> admins = strings(group.get("admins"));
        String status = query.getAttribute("status");
        Element participant = first(query.getElementsByTagNameNS("*", "participant"));
        if (namespace.equals("jabber:iq:mixgroupchat") && participant != null && List.of("make_admin", "admin_remove_participant",
                "admin_remove_admin", "user_exit_group", "admin_exit_group").contains(status)) {
            String jid = participant.getTextContent().trim();
            String target = jid.contains("@") ? jid.substring(0, jid.indexOf('@')) : jid;
            List<String> members = strings(group.get("members"));
            if (status.endsWith("_exit_group") ? !target.equals(user.username) : !admins.contains(user.username) || !members.contains(target)) return null;
            if (status.equals("make_admin")) {
                if (!admins.contains(target)) admins.add(target);
                notify(signalling, group, null, "<info status='new_admin_added' new_admin='" + target + "@" + domain
                        + "' done_by='" + user.username + "@" + domain + "'/>");
            } else {
                notify(signalling, group, user.username, "<items node='urn:xmpp:mix:nodes:participants'><retract id='" + target
                        + "' publisher='" + user.username + "@" + domain + "'><participant xmlns='urn:xmpp:mix:0' jid='" + target
                        + "@" + domain + "'/></retract></items>");
                members.remove(target);
                admins.remove(target);
            }
            return "<query xmlns='jabber:iq:mixgroupchat'/>";
        }
        if (namespace.equals("jabber:iq:mixgroupchat") && "add_participants_ex".equals(status) && admins.contains(user.username)) {
            List<String> members = strings(group.get("members"));
            NodeList participants = query.getElementsByTagNameNS("*", "participant");
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < participants.getLength(); i++) {
                String jid = participants.item(i).getTextContent().trim();
                Store.User member = store.user(jid.contains("@") ? jid.substring(0, jid.indexOf('@')) : jid);
                if (member != null && !members.contains(member.username)) {
                    members.add(member.username);
                    items.append("<item id='").append(member.username).append("' publisher='").append(user.username).append('@')
                            .append(domain).append("'><participant xmlns='urn:xmpp:mix:0' jid='").append(member.username).append('@')
                            .append(domain).append("'/></item>");
                }
            }
            if (items.length() > 0) notify(signalling, group, null, "<items node='urn:xmpp:mix:nodes:participants'>" + items + "</items>");
            return "<query xmlns='jabber:iq:mixgroupchat'/>";
        }
        Element publish = first(query.getElementsByTagNameNS("*", "publish"));
        if (namespace.equals("http://jabber.org/protocol/pubsub") && publish != null
                && "urn:xmpp:mix:nodes:messages".equals(publish.getAttribute("node"))) {
            Element item = first(publish.getElementsByTagNameNS("*", "item"));
            if (item == null) return null;
            String id = first(item.getElementsByTagNameNS("*", "body")) == null ? "" : first(item.getElementsByTagNameNS("*", "body")).getAttribute("message_id");
            for (String member : strings(group.get("members"))) {
                if (member.equals(user.username)) continue;
                signalling.sendStanza(store.user(member), "<message xmlns='jabber:client' type='groupchat' id='" + id + "' from='" + groupJid
                        + "/" + user.username + "@" + domain + "' to='" + member + "@" + domain + "'><event xmlns='http://jabber.org/protocol/pubsub#event'>"
                        + "<items node='urn:xmpp:mix:nodes:messages'>" + xml(item) + "</items></event><timestamp xmlns='urn:xmpp:messagetime' time='"
                        + System.currentTimeMillis() * 1000 + "'/></message>", true);
            }
            return "";
        }
        return null;
    }

    /** A pubsub event from the group to its members (but the one named), as a normal message. */
    private static void notify(Signalling signalling, Map<String, Object> group, String except, String event) {
        String groupJid = String.valueOf(group.get("jid"));
        String domain = groupJid.substring(groupJid.indexOf("@mix.") + 5);
        for (String member : strings(group.get("members"))) {
            if (member.equals(except) || signalling.store.user(member) == null) continue;
            signalling.sendStanza(signalling.store.user(member), "<message xmlns='jabber:client' id='" + signalling.store.nextId("g")
                    + "' from='" + groupJid + "' to='" + member + "@" + domain + "'><event xmlns='http://jabber.org/protocol/pubsub#event'>"
                    + event + "</event><timestamp xmlns='urn:xmpp:messagetime' time='" + System.currentTimeMillis() * 1000 + "'/></message>", true);
        }
    }

    /** The group's name, description and picture as the vCard the app reads. */
    private static String vcard(Map<String, Object> group) {
        return "<vCard xmlns='vcard-temp'><nickName>" + text(group.get("name")) + "</nickName><descriptionText>"
                + text(group.get("description")) + "</descriptionText><image>" + text(group.get("image")) + "</image></vCard>";
    }

    private static String text(Object value) {
        return String.valueOf(value == null ? "" : value).replace("&", "&amp;").replace("<", "&lt;");
    }

    private static Element first(NodeList nodes) {
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    private static String xml(Element element) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(element), new StreamResult(writer));
        return writer.toString();
    }

    private static Map<String, Object> reply(Map<String, Object> stored) {
        Map<String, Object> reply = map("error", false);
        reply.putAll(stored);
        return reply;
    }

    private static Map<String, Object> pollReply(Map<String, Object> poll) throws Exception {
        List<Object> choices = new ArrayList<>();
        for (Map<String, Object> choice : choices(poll)) {
            Map<String, Object> copy = new LinkedHashMap<>(choice);
            copy.put("votes", strings(choice.get("voters")).size());
            choices.add(copy);
        }
        Map<String, Object> data = new LinkedHashMap<>(poll);
        data.put("choices", choices);
        return map("error", false, "poll_id", poll.get("poll_id"), "data", BackendServer.JSON.writeValueAsString(data));
    }

    private static Map<String, Object> find(List<Map<String, Object>> choices, String name) {
        return choices.stream().filter(choice -> name.equals(choice.get("name"))).findFirst().orElse(null);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> choices(Map<String, Object> poll) {
        return (List<Map<String, Object>>) poll.get("choices");
    }

    /** The JSON object in a string, or null. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(String json) {
        try {
            Object parsed = BackendServer.JSON.readValue(json, Object.class);
            return parsed instanceof Map ? (Map<String, Object>) parsed : null;
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
    }

    private static List<?> list(Object value) {
        return value instanceof List ? (List<?>) value : new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    private static List<String> strings(Object value) {
        return value instanceof List ? (List<String>) value : new ArrayList<>();
    }

    private static String str(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    private static Map<String, Object> error(String message) {
        return map("error", true, "message", message);
    }
}
