// Backend replacement: chat routes of the local server (push delivery reports, events, polls).
package server;

import static server.BackendServer.map;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Chat routes on the api host. The app's plain HTTP client sends no token, so events and polls name their user in
 * the username field; event and poll bodies carry their content as a JSON string under "data".
 * <ul>
 * <li>POST /api/v1/user/message/delivered (form: messageId, messageFrom, messageTo, groupChatUser, chatType, status=D,
 *     token) → {error, data {message_id, message_from, message_to, chat_type, message_time, status}}; the first
 *     report's time is kept</li>
 * <li>POST user/event/create {username, data} → {error, event_id} (numeric); user/event/get {event_id} →
 *     {error, event_id, creator, data, rsvp {confirmed, not_coming, maybe}}; user/event/update {username, event_id,
 *     data} (creator only); user/event/rsvp {username, event_id, response: 1 going, 2 not coming, 0 maybe, -1 none},
 *     refused once the event is cancelled (data.cancel_event.deleted_event)</li>
 * <li>POST user/poll/create {username, data {name, choices [{name, image}], isMultiple, image}} and user/poll/get
 *     {poll_id} → {error, poll_id, data {name, image, isMultiple, creator, choices [{name, image, voters, votes}]}};
 *     user/poll/update {username, poll_id, data {choices [{name, voters}]}}: choices not yet in the poll are added and
 *     only the caller's own votes change, to the choices whose voters list the caller (one when not isMultiple)</li>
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
