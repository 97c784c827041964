// Backend replacement: bot routes of the local server (/bots/* on the signalling host).
package server;

import static server.BackendServer.map;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The server's bots and each user's prompt quota. The caller is the session of the Authorization header.
 * A prompt is answered by the server itself: the answer is worked out from the prompt's text (its words counted and
 * the prompt given back reversed word by word), kept until queried. Each user has {@link #LIMIT} prompts per bot;
 * one reset of the count is allowed.
 * <ul>
 * <li>getBots → {status 0, data {list}}; getBotDetails {botId} → data bot, with the caller's remaining prompts as
 *     consumable; getFAQs?botId= → data {faq [{question, answer}]}.</li>
 * <li>sendMessage {botId, message, requestId} → data {consumable}; status 2 once the quota is used up, status 3 for an
 *     empty or too long prompt. queryMessage {botId, requestId} → data {botId, requestId, answer, consumable};
 *     ackMessage {botId, requestId, status} marks it delivered.</li>
 * <li>muteBot {botId, muted}; resetLimit → the caller's count back to zero, once (status 1 after).</li>
 * </ul>
 */
public final class BotRoutes {

    private static final Map<BackendServer, BotRoutes> BY_SERVER = new java.util.concurrent.ConcurrentHashMap<>();

    /** The bots of a running server, for tests to read. */
    public static BotRoutes of(BackendServer server) {
        return BY_SERVER.get(server);
    }

    /** How many prompts a user has used with a bot. */
    public synchronized int usedBy(String username, String botId) {
        Usage usage = this.usage.get(username + "/" + botId);
        return usage == null ? 0 : usage.used;
    }

    public synchronized boolean mutedBy(String username, String botId) {
        Usage usage = this.usage.get(username + "/" + botId);
        return usage != null && usage.muted;
    }

    /** Lists a bot as verified ("1") or not ("0"). */
    public synchronized void setVerified(String botId, boolean verified) {
        bots.get(botId).put("verified", verified ? "1" : "0");
    }

    static final int LIMIT = 3;
    static final int MAX_TEXT = 500;

    static final class Usage {
        int used;
        boolean reset;
        boolean muted;
        final Map<String, Map<String, Object>> answers = new LinkedHashMap<>();
    }

    private final Map<String, Map<String, Object>> bots = new LinkedHashMap<>();
    /** Per "username/botId". */
    final Map<String, Usage> usage = new LinkedHashMap<>();

    private BackendServer server;

    private BotRoutes() {
    }

    static BotRoutes register(BackendServer server) {
        BotRoutes routes = new BotRoutes();
        routes.server = server;
        BY_SERVER.put(server, routes);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        routes.bots.put("chatgpt", map("botId", "chatgpt", "name", "Go Assistant", "description", "Ask anything, get an answer",
                "picture", "", "limit", LIMIT, "rank", 1, "maxText", MAX_TEXT,
                "welcome_message", "Hi! Ask me a question.", "visibility", 1, "verified", "1", "available", 1,
                "created_at", iso.format(new Date())));
        Map<String, BackendServer.Handler> handlers = new LinkedHashMap<>();
        handlers.put("getBots", request -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (String id : routes.bots.keySet()) list.add(routes.json(id, request.user()));
            return ok(map("list", list));
        });
        handlers.put("getBotDetails", request -> routes.bots.containsKey(request.param("botId"))
                ? ok(routes.json(request.param("botId"), request.user())) : refused(404, "unknown bot"));
        handlers.put("getFAQs", request -> ok(map("faq", List.of(
                map("question", "How many questions can I ask?", "answer", LIMIT + " questions; the count can be reset once from Help."),
                map("question", "How long can a question be?", "answer", "Up to " + MAX_TEXT + " characters.")))));
        handlers.put("sendMessage", routes::send);
        handlers.put("queryMessage", request -> routes.withUsage(request, usage -> {
            Map<String, Object> answer = usage.answers.get(request.param("requestId"));
            return answer == null ? refused(1, "no such request") : ok(answer);
        }));
        handlers.put("ackMessage", request -> routes.withUsage(request, usage -> {
            Map<String, Object> answer = usage.answers.get(request.param("requestId"));
            if (answer == null) return refused(1, "no such request");
            answer.put("acknowledged", "1".equals(request.param("status")));
            return ok(map("requestId", request.param("requestId")));
        }));
        handlers.put("muteBot", request -> routes.withUsage(request, usage -> {
            usage.muted = "1".equals(request.param("muted"));
            return ok(routes.json(request.param("botId"), request.user()));
        }));
        handlers.put("resetLimit", request -> {
            Store.User user = request.user();
            if (user == null) return refused(401, "not signed in");
            boolean any = false;
            for (String id : routes.bots.keySet()) {
                Usage usage = routes.usage(user, id);
                if (usage.reset) continue;
                usage.reset = true;
                usage.used = 0;
                any = true;
            }
            return any ? ok(map("consumable", LIMIT)) : refused(1, "the limit was already reset");
        });
        handlers.forEach((name, handler) -> server.route("POST", "/bots/" + name, request -> {
            synchronized (routes) {
                return handler.handle(request);
            }
        }));
        server.route("GET", "/bots/getFAQs", request -> {
            synchronized (routes) {
                return handlers.get("getFAQs").handle(request);
            }
        });
        return routes;
    }

    static Map<String, Object> ok(Object data) {
        return map("status", 0, "data", data);
    }

    static Map<String, Object> refused(int status, String message) {
        return map("status", status, "message", message);
    }

    Usage usage(Store.User user, String botId) {
        return usage.computeIfAbsent(user.username + "/" + botId, key -> new Usage());
    }

    private Object withUsage(BackendServer.Request request, java.util.function.Function<Usage, Object> action) {
        Store.User user = request.user();
        if (user == null) return refused(401, "not signed in");
        if (!bots.containsKey(request.param("botId"))) return refused(404, "unknown bot");
        return action.apply(usage(user, request.param("botId")));
    }

    private Map<String, Object> json(String botId, Store.User user) {
        Map<String, Object> json = new LinkedHashMap<>(bots.get(botId));
        Usage usage = user == null ? new Usage() : usage(user, botId);
        json.put("link", server.baseUrl() + "/bots/" + botId);
        json.put("consumable", LIMIT - usage.used);
        json.put("muted", usage.muted ? 1 : 0);
        json.put("unreadCount", 0);
        return json;
    }

    private Object send(BackendServer.Request request) {
        return withUsage(request, usage -> {
            String prompt = request.param("message");
            String requestId = request.param("requestId");
            if (prompt.isEmpty() || prompt.length() > MAX_TEXT) return refused(3, "a question has 1 to " + MAX_TEXT + " characters");
            if (requestId.isEmpty()) return refused(4, "requestId required");
            if (!usage.answers.containsKey(requestId)) {
                if (usage.used >= LIMIT) return refused(2, "You have used all " + LIMIT + " questions");
                usage.used++;
                usage.answers.put(requestId, map("botId", request.param("botId"), "requestId", requestId,
                        "answer", answer(prompt), "consumable", LIMIT - usage.used));
            }
            return ok(map("consumable", LIMIT - usage.used, "requestId", requestId));
        });
    }

    /** The prompt's words counted, then given back in reverse order. */
    static String answer(String prompt) {
        String[] words = prompt.trim().split("\\s+");
        StringBuilder reversed = new StringBuilder();
        for (int i = words.length - 1; i >= 0; i--) reversed.append(words[i]).append(i > 0 ? " " : "");
        return "Your question has " + words.length + (words.length == 1 ? " word" : " words") + ": " + reversed;
    }
}
