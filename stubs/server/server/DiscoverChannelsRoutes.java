// Backend replacement: channel routes of the local server (/channels/* on the signalling host).
package server;

import static server.BackendServer.map;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Channels the server keeps: each has an owner, followers, a link and its posts (stanzas as the owner's app sent
 * them). Public channels (visibility "public") are listed and searched; a private one is reached only by its link.
 * The caller is the username in the body, else the session of the Authorization header. Replies {status 0, data}, or
 * {status != 0, message} when refused. Roles ("state"): 3 owner, 2 admin, 0 follower, -1 not joined.
 * <ul>
 * <li>getChannels {offset, count, link?} → data {list, total}: by link any channel with that link, else the public ones.
 *     searchChannels {text} → data [public channels whose name or description holds the text].
 *     getChannelDetails {channelId} → data channel; getMyChannels → data {list} of the caller's channels.</li>
 * <li>joinChannel / leaveChannel {channelId, username}; an owner can't leave. muteChannel {channelId, username, muted}.
 *     getChannelRole {channelId, username} → data {state}.</li>
 * <li>createChannel {name, description, welcome_message?, picture?, link?, visibility?, type?} → data {channel} owned by the caller,
 *     private for visibility "private" or type 3 (as the app's create screen sends it); verifyLink {link} → status 0 when
 *     free; generateLink {channelId, link?} by the owner (without a link: the channel's own); updateChannel {channelId,
 *     name?, description?, welcome_message?, picture?} by the owner or an admin.</li>
 * <li>sendMessage {channelId, message {data: stanza}}: only by the owner or an admin (the stanza's from) → data
 *     {messageId, created_at}. getChannelMessages {channelId, offset, count, startDate?, endDate?} → total, count, data
 *     [{messageId, channelId, message, created_at, seen_counter}] newest first (oldest first with a date range);
 *     getChannelMessagesById {channelId, messageId, prev, next}; deleteMessage {channelId, messageId: [ids]} by the owner.</li>
 * <li>acknowledgeChannelMessageEx, getDeletedMessages, ackDeletedMessages, getChannelColors: read state.</li>
 * </ul>
 */
public final class DiscoverChannelsRoutes {

    private static final Map<BackendServer, DiscoverChannelsRoutes> BY_SERVER = new java.util.concurrent.ConcurrentHashMap<>();

    /** The channels of a running server, for tests to read. */
    public static DiscoverChannelsRoutes of(BackendServer server) {
        return BY_SERVER.get(server);
    }

    /** A user's role in a channel: 3 owner, 2 admin, 0 follower, -1 none. */
    public synchronized int roleOf(String channelId, String username) {
        Channel channel = channels.get(channelId);
        return channel == null ? -1 : role(channel, username);
    }

    /** A channel's description, welcome message and picture as the server holds them. */
    public synchronized List<String> textsOf(String channelId) {
        Channel channel = channels.get(channelId);
        return channel == null ? List.of() : List.of(channel.description, channel.welcomeMessage, channel.picture);
    }

    public synchronized boolean mutedFor(String channelId, String username) {
        Channel channel = channels.get(channelId);
        return channel != null && channel.muted.contains(username);
    }

    static final class Channel {
        final String id;
        String name;
        String description;
        String welcomeMessage = "";
        String picture = "";
        String link;
        String visibility;
        String owner;
        final long created = System.currentTimeMillis();
        final Map<String, Integer> roles = new LinkedHashMap<>();
        final Set<String> muted = new LinkedHashSet<>();
        final List<Map<String, Object>> posts = new ArrayList<>();
        final Set<String> deleted = new LinkedHashSet<>();

        Channel(String id, String name, String description, String link, String visibility) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.link = link;
            this.visibility = visibility;
        }
    }

    /** The channels, by id, shared with the discover feed. */
    final Map<String, Channel> channels = new LinkedHashMap<>();
    private final Store store;

    private DiscoverChannelsRoutes(Store store) {
        this.store = store;
    }

    private static final Pattern FROM = Pattern.compile("from=['\"]([^'\"@/]+)");
    private static final String[] COLORS = {"#1E88E5", "#43A047", "#F4511E", "#8E24AA"};

    static DiscoverChannelsRoutes register(BackendServer server) {
        DiscoverChannelsRoutes routes = new DiscoverChannelsRoutes(server.store);
        routes.seed();
        BY_SERVER.put(server, routes);
        Map<String, BackendServer.Handler> handlers = new LinkedHashMap<>();
        handlers.put("getChannels", routes::getChannels);
        handlers.put("searchChannels", routes::search);
        handlers.put("getChannelDetails", request -> routes.withChannel(request, channel -> ok(routes.json(channel, routes.caller(request)))));
        handlers.put("getMyChannels", routes::mine);
        handlers.put("joinChannel", routes::join);
        handlers.put("leaveChannel", routes::leave);
        handlers.put("muteChannel", routes::mute);
        handlers.put("getChannelRole", request -> routes.withChannel(request, channel -> ok(map("state", role(channel, routes.caller(request))))));
        handlers.put("createChannel", routes::create);
        handlers.put("verifyLink", routes::verifyLink);
        handlers.put("generateLink", routes::generateLink);
        handlers.put("updateChannel", routes::update);
        handlers.put("sendMessage", routes::send);
        handlers.put("getChannelMessages", routes::messages);
        handlers.put("getChannelMessagesById", routes::messagesAround);
        handlers.put("deleteMessage", routes::delete);
        handlers.put("acknowledgeChannelMessageEx", request -> ok(map("acknowledged", true)));
        handlers.put("getDeletedMessages", routes::deletedMessages);
        handlers.put("ackDeletedMessages", request -> ok(new ArrayList<>()));
        handlers.put("getChannelColors", request -> ok(java.util.Arrays.stream(COLORS).map(color -> map("value", color)).collect(Collectors.toList())));
        handlers.forEach((name, handler) -> server.route("POST", "/channels/" + name, request -> {
            synchronized (routes) {
                return handler.handle(request);
            }
        }));
        return routes;
    }

    private void seed() {
        add(new Channel("ch_city", "City News", "What happens in the city, every day", "citynews", "public"), "system");
        add(new Channel("ch_football", "Football Today", "Scores, transfers and match days", "footballtoday", "public"), "system");
        add(new Channel("ch_club", "Book Club", "A private reading circle", "bookclub-invite", "private"), "system");
    }

    private Channel add(Channel channel, String owner) {
        channel.owner = owner;
        channel.roles.put(owner, 3);
        channels.put(channel.id, channel);
        return channel;
    }

    static Map<String, Object> ok(Object data) {
        return map("status", 0, "data", data);
    }

    static Map<String, Object> refused(int status, String message) {
        return map("status", status, "message", message);
    }

    /** The caller's username: the body's username, else the Authorization session's user, else "". */
    private String caller(BackendServer.Request request) {
        if (!request.param("username").isEmpty()) return request.param("username");
        Store.User user = request.user();
        return user == null ? "" : user.username;
    }

    static int role(Channel channel, String username) {
        Integer role = channel.roles.get(username);
        return role == null ? -1 : role;
    }

    private Object withChannel(BackendServer.Request request, java.util.function.Function<Channel, Object> action) {
        Channel channel = channels.get(request.param("channelId"));
        return channel == null ? refused(404, "unknown channel") : action.apply(channel);
    }

    Map<String, Object> json(Channel channel, String username) {
        int role = role(channel, username);
        Map<String, Object> json = map("channelId", channel.id, "name", channel.name, "description", channel.description,
                "link", channel.link, "welcome_message", channel.welcomeMessage, "picture", channel.picture, "type", "2", "visibility", channel.visibility, "verified", "1",
                "appearance", "", "discover", "1", "rank", new ArrayList<>(channels.keySet()).indexOf(channel.id) + 1,
                "created_at", Instant.ofEpochMilli(channel.created).toString(),
                "usersCount", channel.roles.size(), "subscribed", role >= 0 ? 1 : 0,
                "muted", channel.muted.contains(username) ? 1 : 0, "unreadCount", 0);
        if (role >= 0) json.put("state", String.valueOf(role));
        return json;
    }

    /** The stanzas posted to a channel, oldest first. */
    public synchronized List<String> postsOf(String channelId) {
        Channel channel = channels.get(channelId);
        return channel == null ? List.of() : channel.posts.stream().map(post -> (String) post.get("message")).collect(Collectors.toList());
    }

    /** The names of the channels a user owns. */
    public synchronized List<String> namesOwnedBy(String username) {
        return channels.values().stream().filter(channel -> username.equals(channel.owner)).map(channel -> channel.name).collect(Collectors.toList());
    }

    /** The public channels, for the discover feed. */
    synchronized List<Map<String, Object>> publicChannels() {
        return channels.values().stream().filter(channel -> "public".equals(channel.visibility))
                .map(channel -> json(channel, "")).collect(Collectors.toList());
    }

    private Object getChannels(BackendServer.Request request) {
        String link = request.param("link");
        String username = caller(request);
        List<Map<String, Object>> list = channels.values().stream()
                .filter(channel -> link.isEmpty() ? "public".equals(channel.visibility) : channel.link.equalsIgnoreCase(link))
                .map(channel -> json(channel, username)).collect(Collectors.toList());
        int offset = request.param("offset").matches("\\d+") ? Integer.parseInt(request.param("offset")) : 0;
        int count = request.param("count").matches("\\d+") ? Integer.parseInt(request.param("count")) : 20;
        Store.User user = store.user(username);
        return ok(map("list", list.stream().skip(offset).limit(count).collect(Collectors.toList()), "total", list.size(),
                "registered_at", user == null ? "" : Instant.ofEpochMilli(user.registeredAt).toString()));
    }

    private Object search(BackendServer.Request request) {
        String text = request.param("text").toLowerCase();
        String username = caller(request);
        return ok(channels.values().stream().filter(channel -> !text.isEmpty() && "public".equals(channel.visibility)
                && (channel.name + " " + channel.description).toLowerCase().contains(text))
                .map(channel -> json(channel, username)).collect(Collectors.toList()));
    }

    private Object mine(BackendServer.Request request) {
        String username = caller(request);
        return ok(map("list", channels.values().stream().filter(channel -> role(channel, username) >= 0)
                .map(channel -> json(channel, username)).collect(Collectors.toList())));
    }

    private Object join(BackendServer.Request request) {
        String username = caller(request);
        if (store.user(username) == null) return refused(1, "unknown user");
        return withChannel(request, channel -> {
            channel.roles.putIfAbsent(username, 0);
            return ok(json(channel, username));
        });
    }

    private Object leave(BackendServer.Request request) {
        String username = caller(request);
        return withChannel(request, channel -> {
            int role = role(channel, username);
            if (role < 0) return refused(2, "not a follower of this channel");
            if (role == 3) return refused(3, "the owner can't leave the channel");
            channel.roles.remove(username);
            channel.muted.remove(username);
            return ok(json(channel, username));
        });
    }

    private Object mute(BackendServer.Request request) {
        String username = caller(request);
        return withChannel(request, channel -> {
            if (role(channel, username) < 0) return refused(2, "not a follower of this channel");
            if ("1".equals(request.param("muted"))) channel.muted.add(username);
            else channel.muted.remove(username);
            return ok(json(channel, username));
        });
    }

    private boolean linkFree(String link, Channel except) {
        return link.matches("[A-Za-z0-9_-]{3,40}") && channels.values().stream()
                .noneMatch(channel -> channel != except && channel.link.equalsIgnoreCase(link));
    }

    private Object create(BackendServer.Request request) {
        String username = caller(request);
        String name = request.param("name");
        if (store.user(username) == null) return refused(1, "unknown user");
        if (name.isEmpty()) return refused(2, "a channel needs a name");
        String link = request.param("link").isEmpty() ? store.nextId("link_") : request.param("link");
        if (!linkFree(link, null)) return refused(3, "link not available");
        Channel channel = add(new Channel(store.nextId("ch"), name, request.param("description"), link,
                "private".equals(request.param("visibility")) || "3".equals(request.param("type")) ? "private" : "public"), username);
        channel.welcomeMessage = request.param("welcome_message");
        channel.picture = request.param("picture");
        return ok(map("channel", json(channel, username)));
    }

    private Object verifyLink(BackendServer.Request request) {
        Channel channel = channels.get(request.param("channelId"));
        return linkFree(request.param("link"), channel) ? ok(map("link", request.param("link"))) : refused(1, "link not available");
    }

    private Object generateLink(BackendServer.Request request) {
        String username = caller(request);
        return withChannel(request, channel -> {
            if (role(channel, username) != 3) return refused(2, "only the owner changes the link");
            String link = request.param("link").isEmpty() ? channel.link : request.param("link");
            if (!linkFree(link, channel)) return refused(1, "link not available");
            channel.link = link;
            return ok(map("link", link));
        });
    }

    private Object update(BackendServer.Request request) {
        String username = caller(request);
        return withChannel(request, channel -> {
            if (role(channel, username) < 2) return refused(2, "only the owner or an admin edits the channel");
            if (!request.param("name").isEmpty()) channel.name = request.param("name");
            if (request.params.containsKey("description")) channel.description = request.param("description");
            if (request.params.containsKey("welcome_message")) channel.welcomeMessage = request.param("welcome_message");
            if (request.params.containsKey("picture")) channel.picture = request.param("picture");
            return ok(json(channel, username));
        });
    }

    private Object send(BackendServer.Request request) {
        Object message = request.json.get("message");
        String stanza = message instanceof Map ? String.valueOf(((Map<?, ?>) message).get("data")) : "";
        Matcher from = FROM.matcher(stanza);
        String username = from.find() ? from.group(1) : caller(request);
        return withChannel(request, channel -> {
            if (role(channel, username) < 2) return refused(2, "only the owner or an admin posts");
            Matcher id = Pattern.compile("id=['\"]([^'\"]+)").matcher(stanza);
            String messageId = id.find() ? id.group(1) : store.nextId("cm");
            Map<String, Object> post = map("messageId", messageId, "channelId", channel.id, "message", stanza,
                    "created_at", Instant.now().toString(), "from", username);
            channel.posts.add(post);
            return ok(map("messageId", messageId, "created_at", post.get("created_at")));
        });
    }

    private List<Map<String, Object>> visiblePosts(Channel channel) {
        return channel.posts.stream().filter(post -> !channel.deleted.contains(post.get("messageId"))).collect(Collectors.toList());
    }

    private Object messages(BackendServer.Request request) {
        return withChannel(request, channel -> {
            List<Map<String, Object>> posts = visiblePosts(channel);
            String start = request.param("startDate");
            String end = request.param("endDate");
            boolean range = !start.isEmpty() || !end.isEmpty();
            List<Map<String, Object>> selected = new ArrayList<>();
            for (Map<String, Object> post : posts) {
                Instant created = Instant.parse((String) post.get("created_at"));
                if (!start.isEmpty() && !created.isAfter(parse(start))) continue;
                if (!end.isEmpty() && created.isAfter(parse(end))) continue;
                selected.add(post);
            }
            if (!range) java.util.Collections.reverse(selected);
            int offset = request.param("offset").matches("\\d+") ? Integer.parseInt(request.param("offset")) : 0;
            int count = request.param("count").matches("\\d+") ? Integer.parseInt(request.param("count")) : 20;
            List<Map<String, Object>> page = selected.stream().skip(offset).limit(count).collect(Collectors.toList());
            return map("status", 0, "total", selected.size(), "count", page.size(), "data", withSeenCounts(page));
        });
    }

    /** Copies of the posts, each with the number of times clients reported it seen ("impress"). */
    private List<Map<String, Object>> withSeenCounts(List<Map<String, Object>> posts) {
        List<Map<String, Object>> counted = new ArrayList<>();
        synchronized (store) {
            for (Map<String, Object> post : posts) {
                Map<String, Object> copy = new LinkedHashMap<>(post);
                copy.put("seen_counter", store.impressions.getOrDefault(String.valueOf(post.get("messageId")), 0));
                counted.add(copy);
            }
        }
        return counted;
    }

    private static Instant parse(String iso) {
        try {
            return java.time.OffsetDateTime.parse(iso).toInstant();
        } catch (RuntimeException e) {
            return Instant.parse(iso);
        }
    }

    private Object messagesAround(BackendServer.Request request) {
        return withChannel(request, channel -> {
            List<Map<String, Object>> posts = visiblePosts(channel);
            int at = -1;
            for (int i = 0; i < posts.size(); i++) {
                if (posts.get(i).get("messageId").equals(request.param("messageId"))) at = i;
            }
            if (at < 0) return refused(1, "unknown message");
            int prev = request.param("prev").matches("\\d+") ? Integer.parseInt(request.param("prev")) : 0;
            int next = request.param("next").matches("\\d+") ? Integer.parseInt(request.param("next")) : 0;
            List<Map<String, Object>> page = posts.subList(Math.max(0, at - prev), Math.min(posts.size(), at + next + 1));
            return map("status", 0, "total", posts.size(), "count", page.size(), "data", withSeenCounts(page));
        });
    }

    private Object delete(BackendServer.Request request) {
        String username = caller(request);
        return withChannel(request, channel -> {
            if (role(channel, username) < 2) return refused(2, "only the owner or an admin deletes posts");
            Object ids = request.json.get("messageId");
            if (ids instanceof List) ((List<?>) ids).forEach(id -> channel.deleted.add(String.valueOf(id)));
            return ok(new ArrayList<>(channel.deleted));
        });
    }

    private Object deletedMessages(BackendServer.Request request) {
        String username = caller(request);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Channel channel : channels.values()) {
            if (role(channel, username) >= 0 && !channel.deleted.isEmpty()) {
                list.add(map("channelId", channel.id, "data", new ArrayList<>(channel.deleted)));
            }
        }
        return ok(list);
    }
}
