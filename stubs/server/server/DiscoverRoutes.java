// Backend replacement: discover-host routes of the local server (news, in-app purchases, referral codes).
package server;

import static server.BackendServer.map;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Routes on the discover host (Core.getDiscoverUrl(), this server). News is a small list seeded at start.
 * <ul>
 * <li>GET /news/trending/{lang} → {list}, the language's items by views; GET /news/category/{id}/{lang} → {list},
 *     newest first; both take ?page (from 1) and ?limit (20). GET /news/categories/{lang} → [{id, originalId, name}]
 *     of the language's items. GET /news/metadata?id= → {data: item}, counted as a view. POST /news/search/{lang}
 *     {query} → {results}, items whose title or description holds the query. GET /news/article/{id}: the article page
 *     a news item's or a thing to do's link opens.</li>
 * <li>POST /inapp/getConsumableProducts {username, productId} → {status 0, data {product_id, name}}, status 1 for a
 *     product not sold. POST /inapp/transaction {status, username, packageId, refid}: status "started" opens a
 *     transaction; with its transactionId later statuses are recorded → {status 0, data: "{transactionId, ...}"}.
 *     POST /inapp/purchased {username} → {status 0, data {products [{package_id}]}}: the caller's transactions in status
 *     "purchased", which only a store-confirmed purchase reports. POST /inapp/getSubscriptions {username} → {status 0, list}
 *     of the subscription packages on sale, {package_id, store_id (the store's product), type, months, name_en, name_ar}. POST /inapp/getSubscribedProducts {username} → {status 0, level, subscriptions}: level 1 only with an unexpired
 *     VIP subscription (a redeemed VIP reward or a store purchase recorded by /inapp/subscription gives one).</li>
 * <li>GET /campaigns/get?username=&lang= → {data [campaign popups of the language the user has not acked]}; POST
 *     /campaigns/ack {username, campaign_id} records the user's ack → {status 0}.</li>
 * <li>GET /uaeCalendar/list → {data [{id, name_en, name_ar, url_en, url_ar, visibility}]}: the calendar's pages, served at
 *     GET /calendar/{id}_{lang}.</li>
 * <li>GET /goServices/worldCup?lang= → [football hub cards {id, rank, title, icon, url}], also the feed's "worldcup".</li>
 * <li>GET /insurance/plans?lang= → {sections [insurance_options {options}, faq {faq}], get_started}: the insurance
 *     service's plans and FAQ (its "api" in the go_services feed). GET /services/justlife/getAccess (the session's user)
 *     → {status 0, data {username, user_code}}: the JustLife provider's sign-in, which the app sets as cookies of its page.</li>
 * <li>POST /services/user/getUserExternalId {username} → {status 0, external_id, key, iv}: the caller's game identity and
 *     the AES key and IV (made for each user on first request) that the app encrypts it with for web games (?umrid=).</li>
 * <li>POST /smiles/checkReferralCode {username, referral_code}: another user's code is accepted once → {status 0,
 *     referral_code}, else status 1 (unknown or own code) or 2 (a different code already accepted).
 *     POST /smiles/getRegReferralCode {username} → {status 0, referral_code} once one is accepted, else status 1.</li>
 * </ul>
 */
final class DiscoverRoutes {

    static final int PAGE_SIZE = 20;

    /** The feed's things to do: their pages are served by GET /news/article/{id} beside the news items'. */
    private static final List<Map<String, Object>> THINGS_TO_DO = List.of(
            map("id", "t1", "title", "Desert safari", "source", "City Guide", "image", "/images/safari.png",
                    "link", "/news/article/t1", "category", List.of("things_to_do")));

    /** The subscription packages on sale, each for its number of months. */
    static final List<Map<String, Object>> SUBSCRIPTIONS = List.of(
            map("package_id", "vip_monthly", "store_id", "vip_monthly", "type", "VIP", "months", 1, "name_en", "VIP monthly", "name_ar", "كبار الشخصيات شهريا"),
            map("package_id", "vip_yearly", "store_id", "vip_yearly", "type", "VIP", "months", 12, "name_en", "VIP yearly", "name_ar", "كبار الشخصيات سنويا"));

    private DiscoverRoutes() {
    }

    static void register(BackendServer server) {
        Store store = server.store;
        seed(store);

        List<Map<String, Object>> campaigns = new java.util.concurrent.CopyOnWriteArrayList<>(List.of(
                map("campaign_id", 1, "name", "smiles_double", "lang", "en", "title", "Double points weekend",
                        "desc", "Earn twice the points on every order", "poster", "/images/campaign_1.png",
                        "action_type", "external", "action_link", "/services/smiles", "action_button", map("title", "Show me"))));
        Map<String, java.util.Set<Object>> acked = new java.util.concurrent.ConcurrentHashMap<>();
        server.route("GET", "/campaigns/get", request -> map("data", campaigns.stream()
                .filter(campaign -> campaign.get("lang").equals(request.param("lang")) && !acked.getOrDefault(request.param("username"),
                        java.util.Set.of()).contains(campaign.get("campaign_id")))
                .map(campaign -> withBase(server, campaign)).collect(Collectors.toList())));
        server.route("POST", "/campaigns/ack", request -> {
            Object id = request.json.get("campaign_id");
            if (!(id instanceof Number) || campaigns.stream().noneMatch(c -> c.get("campaign_id").equals(((Number) id).intValue()))) {
                return map("status", 1, "message", "no such campaign");
            }
            acked.computeIfAbsent(String.valueOf(request.json.get("username")), name -> java.util.concurrent.ConcurrentHashMap.newKeySet())
                    .add(((Number) id).intValue());
            return map("status", 0);
        });

        server.route("GET", "/news/trending/*", request -> map("list", page(request, news(server, request, null)
                .sorted(Comparator.comparing(item -> -((Number) item.get("views")).longValue())))));

        server.route("GET", "/news/category/*", request -> {
            String[] parts = request.path.split("/");
            return map("list", page(request, news(server, request, parts.length > 4 ? parts[3] : "")
                    .sorted(Comparator.comparing(item -> -((Number) item.get("date")).longValue()))));
        });

        server.route("GET", "/news/categories/*", request -> news(server, request, null)
                .map(item -> (String) ((List<?>) item.get("category")).get(0)).distinct()
                .map(category -> map("id", category, "originalId", category,
                        "name", category.substring(0, 1).toUpperCase() + category.substring(1).replace('_', ' ')))
                .collect(Collectors.toList()));

        server.route("GET", "/news/metadata", request -> {
            synchronized (store) {
                for (Map<String, Object> item : store.news) {
                    if (item.get("id").equals(request.param("id"))) {
                        item.put("views", ((Number) item.get("views")).longValue() + 1);
                        return map("data", withLink(server, item));
                    }
                }
            }
            return map("error", true, "message", "unknown news item");
        });

        server.route("POST", "/news/search/*", request -> {
            String query = request.param("query").toLowerCase();
            return map("results", news(server, request, null).filter(item -> !query.isEmpty()
                    && (item.get("title") + " " + item.get("description")).toLowerCase().contains(query)).collect(Collectors.toList()));
        });

        server.route("GET", "/news/article/*", request -> {
            String id = request.path.substring(request.path.lastIndexOf('/') + 1);
            synchronized (store) {
                for (Map<String, Object> item : store.news) {
                    if (item.get("id").equals(id)) {
                        return new BackendServer.Reply(200, "<html><body><h1>" + item.get("title") + "</h1><p>"
                                + item.get("description") + "</p></body></html>", "text/html; charset=utf-8");
                    }
                }
            }
            for (Map<String, Object> item : THINGS_TO_DO) {
                if (item.get("id").equals(id)) return htmlPage((String) item.get("title"), (String) item.get("source"));
            }
            return new BackendServer.Reply(404, "no such article", "text/plain");
        });

        server.route("POST", "/inapp/getConsumableProducts", request -> {
            String productId = request.param("productId");
            synchronized (store) {
                String name = store.products.get(productId);
                return name == null ? map("status", 1, "message", "product not sold")
                        : map("status", 0, "data", map("product_id", productId, "name", name));
            }
        });

        server.route("POST", "/inapp/transaction", request -> {
            Store.User user = request.caller();
            String status = request.param("status");
            String packageId = request.param("packageId");
            String id = request.param("transactionId");
            if (user == null || status.isEmpty() || packageId.isEmpty()) return map("status", 1, "message", "username, status and packageId required");
            synchronized (store) {
                Map<String, Object> transaction = store.transactions.get(id);
                if (id.isEmpty()) {
                    if (!"started".equals(status)) return map("status", 1, "message", "a transaction starts with status started");
                    id = store.nextId("T");
                    transaction = map("transactionId", id, "username", user.username, "packageId", packageId,
                            "refid", request.param("refid"), "created", System.currentTimeMillis());
                    store.transactions.put(id, transaction);
                } else if (transaction == null || !user.username.equals(transaction.get("username")) || !packageId.equals(transaction.get("packageId"))) {
                    return map("status", 2, "message", "unknown transaction");
                }
                transaction.put("status", status);
                for (String key : new String[]{"storeTransactionId", "storePurchaseToken"}) {
                    if (!request.param(key).isEmpty()) transaction.put(key, request.param(key));
                }
                return map("status", 0, "data", BackendServer.JSON.writeValueAsString(transaction));
            }
        });

        server.route("POST", "/inapp/purchased", request -> {
            Store.User user = request.caller();
            if (user == null) return map("status", 1, "message", "unknown user");
            synchronized (store) {
                return map("status", 0, "data", map("products", store.transactions.values().stream()
                        .filter(transaction -> user.username.equals(transaction.get("username")) && "purchased".equals(transaction.get("status")))
                        .map(transaction -> map("package_id", transaction.get("packageId"), "transaction_id", transaction.get("transactionId")))
                        .collect(Collectors.toList())));
            }
        });

        server.route("POST", "/inapp/getSubscriptions", request -> request.caller() == null ? map("status", 1, "message", "unknown user")
                : map("status", 0, "list", SUBSCRIPTIONS));

        server.route("POST", "/inapp/getSubscribedProducts", request -> {
            Store.User user = request.caller();
            if (user == null) return map("status", 1, "message", "unknown user");
            synchronized (store) {
                return map("status", 0, "level", user.level(), "subscriptions", new ArrayList<>(user.subscriptions));
            }
        });

        server.route("POST", "/smiles/checkReferralCode", request -> {
            Store.User user = request.caller();
            String code = request.param("referral_code").toUpperCase();
            synchronized (store) {
                Store.User referrer = store.users.values().stream().filter(other -> referralCode(store, other).equals(code))
                        .findFirst().orElse(null);
                if (user == null || referrer == null || referrer == user) return map("status", 1, "message", "invalid code");
                if (user.referredWith != null && !user.referredWith.equals(code)) return map("status", 2, "message", "a code was already accepted");
                user.referredWith = code;
                return map("status", 0, "referral_code", code);
            }
        });

        server.route("POST", "/smiles/getRegReferralCode", request -> {
            Store.User user = request.caller();
            synchronized (store) {
                return user == null || user.referredWith == null ? map("status", 1, "message", "no referral code")
                        : map("status", 0, "referral_code", user.referredWith);
            }
        });
    }

    /**
     * GET /banners/4/{lang}/8 → the discover feed: {banners, news (the language's items by views), channels (the public
     * ones), go_services, games, stickers, thingstodo, nextCall, banners_timer}; sections other than news and channels
     * are the feed's own data below. GET /stickers/all → {list: packs, categories}, free, paid (product_id, sold through
     * /inapp) and VIP packs; GET /stickers/packs/{id}/{n}.png and /images/{name}: placeholder pictures.
     * GET /vip/features?lang= → [{type, index, title, subtitle, icon}], what VIP gives.
     */
    static void registerFeed(BackendServer server, DiscoverChannelsRoutes channels) {
        Map<String, List<Map<String, Object>>> feed = new LinkedHashMap<>();
        feed.put("banners", List.of(
                map("id", 1, "rank", 1, "devices", "android,ios", "category", "channels", "type", "inapp", "deeplink_path", "channels/citynews",
                        "title", "Follow City News", "banner", "/images/banner_city.png", "deeplink", "channels"),
                map("id", 2, "rank", 2, "devices", "android", "category", "stickers", "type", "inapp",
                        "title", "New sticker packs", "banner", "/images/banner_stickers.png", "deeplink", "stickers")));
        feed.put("go_services", List.of(
                service(server, "taxi", 1, "Taxi", "Ride Co"), service(server, "insurance", 2, "Insurance", "Cover Co"),
                service(server, "cleaning", 3, "Home Cleaning", "Sparkle Co"), service(server, "home_help", 4, "Home Help", "JustLife")));
        List<Map<String, Object>> games = List.of(game(server, "g1", "Word Hunt", "puzzle", 0), game(server, "g2", "Sky Racer", "action", 0),
                game(server, "g3", "Gold Rush Deluxe", "action", 5));
        feed.put("games", List.of(games.get(0)));
        server.route("GET", "/goServices/list/*", request -> map("data", map("list", feed.get("go_services").stream()
                .map(service -> withBase(server, service)).collect(Collectors.toList()))));
        feed.put("worldcup", List.of(
                map("id", "football_channel", "rank", 1, "title", "Football Today", "icon", "/images/football_channel.png", "url", "/c/footballtoday"),
                map("id", "schedule_and_scores", "rank", 2, "title", "Schedule and scores", "icon", "/images/football_schedule.png",
                        "url", "/services/football_schedule")));
        server.route("GET", "/goServices/worldCup", request -> feed.get("worldcup").stream().map(item -> withBase(server, item))
                .collect(Collectors.toList()));
        server.route("GET", "/uaeCalendar/list", request -> map("data", List.of(
                calendarPage(server, "events", "Events this month", "فعاليات هذا الشهر", 1),
                calendarPage(server, "holidays", "Public holidays", "العطلات الرسمية", 1),
                calendarPage(server, "archive", "Past seasons", "مواسم سابقة", 0))));
        server.route("GET", "/calendar/*", request -> htmlPage(request.path.substring(request.path.lastIndexOf('/') + 1), "calendar"));
        feed.get("go_services").get(1).put("api", "/insurance/plans");
        server.route("GET", "/insurance/plans", request -> {
            List<Map<String, Object>> plans = new ArrayList<>();
            for (String[] plan : new String[][]{{"travel", "Travel cover", "Trips abroad, up to 90 days", "Travel"},
                    {"phone", "Phone cover", "Screen and theft protection", "Device"}}) {
                plans.add(map("title", plan[1], "subtitle", plan[2], "type", plan[3], "icon", "/images/insurance_" + plan[0] + ".png",
                        "banner", "/images/insurance_" + plan[0] + ".png", "link", server.baseUrl() + "/services/insurance_" + plan[0]));
            }
            return map("sections", List.of(
                    map("id", "insurance_options", "title", "Insurance plans", "subtitle", "Cover from Cover Co", "options", plans),
                    map("id", "faq", "title", "FAQ", "faq", List.of(
                            map("question", "Who provides the cover?", "answer", "Cover Co, a licensed insurer."),
                            map("question", "How do I claim?", "answer", "Open Manage policy and pick the plan.")))),
                    "get_started", map("button", "Get started", "description", "Buy a plan in a few steps"));
        });
        server.route("GET", "/services/justlife/getAccess", request -> {
            Store.User user = request.user();
            if (user == null) return map("status", 1, "message", "unknown user");
            return map("status", 0, "data", map("username", user.username, "user_code",
                    Base64.getEncoder().encodeToString(server.store.hmac("justlife:" + user.username)).replaceAll("[^A-Za-z0-9]", "").substring(0, 12)));
        });
        server.route("GET", "/services/*", request -> htmlPage(request.path.substring(request.path.lastIndexOf('/') + 1), "service"));
        server.route("GET", "/games", request -> map("list", games.stream().map(game -> withBase(server, game)).collect(Collectors.toList()), "categories", Stream.concat(Stream.of("trending"),
                games.stream().map(game -> (String) game.get("category"))).distinct().map(category -> map("id", category,
                "name", map("en", category.substring(0, 1).toUpperCase() + category.substring(1)), "content", games.stream()
                        .filter(game -> category.equals("trending") || category.equals(game.get("category")))
                        .map(game -> map("id", game.get("id"), "rank", game.get("rank"))).collect(Collectors.toList())))
                .collect(Collectors.toList())));
        server.route("GET", "/v2/games", request -> map("store", map("redirection", map("production", server.baseUrl() + "/games/confirm",
                "staging", server.baseUrl() + "/games/confirm")), "header", games.stream().map(game -> withBase(server, map("game_id", game.get("id"),
                "label", map("en", game.get("title"), "ar", game.get("title")), "icon", game.get("image"), "url", game.get("url"),
                "price", game.get("price")))).collect(Collectors.toList()), "list", games.stream().map(game -> withBase(server, map("game_id",
                game.get("id"), "label", map("en", game.get("title")), "banner", map("en", game.get("image"), "ar", game.get("image")),
                "url", game.get("url")))).collect(Collectors.toList())));
        synchronized (server.store) {
            games.stream().filter(game -> ((Number) game.get("price")).intValue() > 0)
                    .forEach(game -> server.store.products.put("game_" + game.get("id"), game.get("title") + " full game"));
        }
        Map<String, Map<String, Object>> players = new java.util.concurrent.ConcurrentHashMap<>();
        server.route("POST", "/services/user/getUserExternalId", request -> {
            Store.User user = request.caller();
            if (user == null) return map("status", 1, "message", "unknown user");
            return players.computeIfAbsent(user.username, name -> map("status", 0, "external_id", server.store.nextId("ext"),
                    "key", randomText(32), "iv", randomText(16)));
        });
        server.route("GET", "/games/play/*", request -> {
            String id = request.path.substring(request.path.lastIndexOf('/') + 1);
            Map<String, Object> game = games.stream().filter(item -> item.get("id").equals(id)).findFirst().orElse(null);
            if (game == null) return new BackendServer.Reply(404, "no such game", "text/plain");
            return htmlPage((String) game.get("title"), ((Number) game.get("price")).intValue() == 0 ? "play"
                    : "<a href=\"" + "https://messenger.example//purchase/game_" + id + "/buy?refid=" + id + "\">buy for " + game.get("price") + " AED</a>");
        });
        feed.put("thingstodo", THINGS_TO_DO);
        List<Map<String, Object>> packs = List.of(
                pack("cats", "Happy Cats", "FREE", "", 4), pack("robots", "Robot Friends", "PAID", "stickers_robots", 4),
                pack("crowns", "Gold Crowns", "VIP", "", 3));
        server.route("GET", "/stickers/all", request -> map("list", packs, "categories", List.of(
                map("id", "trending", "title", "Trending", "name", "Trending", "content", List.of()),
                map("id", "animals", "title", "Animals", "name", "Animals", "content", List.of(map("id", "cats"))),
                map("id", "fun", "title", "Fun", "name", "Fun", "content", List.of(map("id", "robots"), map("id", "crowns"))))));
        server.route("GET", "/stickers/*", request -> placeholderPng(request.path));
        server.route("GET", "/images/*", request -> placeholderPng(request.path));
        synchronized (server.store) {
            server.store.products.put("stickers_robots", "Robot Friends sticker pack");
        }
        server.route("GET", "/vip/features", request -> {
            boolean arabic = "ar".equals(request.param("lang"));
            String[][] features = {{"ads", "No ads", "بدون إعلانات", "Chat and browse without ads"},
                    {"stickers", "VIP sticker packs", "ملصقات كبار الشخصيات", "Packs only VIP members can use"},
                    {"app_icon", "App icons", "أيقونات التطبيق", "Pick your own launcher icon"}};
            List<Map<String, Object>> list = new ArrayList<>();
            for (int i = 0; i < features.length; i++) {
                list.add(map("type", features[i][0], "index", i, "title", arabic ? features[i][2] : features[i][1],
                        "subtitle", features[i][3], "icon", "/images/vip_" + features[i][0] + ".png"));
            }
            return list;
        });
        server.route("GET", "/banners/*", request -> {
            String[] parts = request.path.split("/");
            String lang = parts.length > 3 ? parts[3] : "en";
            Map<String, Object> reply = new LinkedHashMap<>();
            feed.forEach((key, items) -> reply.put(key, items.stream().map(item -> withBase(server, item)).collect(Collectors.toList())));
            reply.put("stickers", packs);
            synchronized (server.store) {
                reply.put("news", server.store.news.stream().filter(item -> item.get("lang").equals(lang))
                        .sorted(Comparator.comparing(item -> -((Number) item.get("views")).longValue()))
                        .map(item -> withLink(server, item)).collect(Collectors.toList()));
            }
            reply.put("channels", channels.publicChannels());
            reply.put("nextCall", 3600);
            reply.put("banners_timer", 5);
            return reply;
        });
    }

    /** A go service: its web page is /services/{id}, its provider named in each language. */
    private static Map<String, Object> service(BackendServer server, String id, int rank, String name, String provider) {
        return map("id", id, "rank", rank, "discover", "1", "type", "ACTIVE", "name", map("en", name, "ar", name),
                "provider", map("en", provider, "ar", provider), "provider_id", provider.toLowerCase().replace(' ', '_'),
                "icon", "/images/" + id + ".png", "image", "/images/" + id + ".png", "url", "/services/" + id);
    }

    /** A web game: played at /games/play/{id}; a priced game's page sends the player to the carrier billing confirm page. */
    private static Map<String, Object> game(BackendServer server, String id, String title, String category, int price) {
        return map("id", id, "rank", Integer.parseInt(id.substring(1)), "name", title, "title", title, "category", category,
                "image", "/images/" + id + ".png", "logoImage", "/images/" + id + ".png", "url", "/games/play/" + id,
                "price", price);
    }

    /** A copy of a feed item whose url, link and action_link, kept as paths, name this server (its port is known only once it listens). */
    private static Map<String, Object> withBase(BackendServer server, Map<String, Object> item) {
        Map<String, Object> copy = new LinkedHashMap<>(item);
        for (String key : new String[]{"url", "link", "action_link"}) {
            if (copy.get(key) instanceof String && ((String) copy.get(key)).startsWith("/")) copy.put(key, server.baseUrl() + copy.get(key));
        }
        return copy;
    }

    /** A calendar page: shown in the calendar's menu while visible (1), in the language's own page. */
    private static Map<String, Object> calendarPage(BackendServer server, String id, String nameEn, String nameAr, int visibility) {
        return map("id", id, "name_en", nameEn, "name_ar", nameAr, "visibility", visibility,
                "url_en", server.baseUrl() + "/calendar/" + id + "_en", "url_ar", server.baseUrl() + "/calendar/" + id + "_ar");
    }

    private static String randomText(int length) {
        java.security.SecureRandom random = new java.security.SecureRandom();
        StringBuilder text = new StringBuilder();
        while (text.length() < length) text.append(Character.forDigit(random.nextInt(36), 36));
        return text.toString();
    }

    private static BackendServer.Reply htmlPage(String title, String body) {
        return new BackendServer.Reply(200, "<html><body><h1>" + title + "</h1><p>" + body + "</p></body></html>", "text/html; charset=utf-8");
    }

    /** A sticker pack: its stickers are files under /stickers/packs/{id}/; a paid pack names its product. */
    private static Map<String, Object> pack(String id, String name, String type, String productId, int count) {
        List<Map<String, Object>> content = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            content.add(map("id", id + "_" + i, "path", "/packs/" + id + "/" + i + ".png"));
        }
        return map("id", id, "name", name, "type", type, "product_id", productId, "price", productId.isEmpty() ? "0" : "3.99", "currency", "AED",
                "directory", "packs/" + id, "icon", "/stickers/packs/" + id + "/1.png", "content", content,
                "date", "2026-01-01T00:00:00.000Z");
    }

    /** A placeholder picture, one solid colour per path. */
    private static BackendServer.Reply placeholderPng(String path) throws java.io.IOException {
        return BackendServer.solidImage(64, 64, new java.awt.Color(path.hashCode() & 0xFFFFFF), "png");
    }

    /** A user's own referral code: 8 letters and digits from the server's HMAC of the username. */
    static String referralCode(Store store, Store.User user) {
        String code = Base64.getEncoder().encodeToString(store.hmac("referral:" + user.username)).replaceAll("[^A-Za-z0-9]", "");
        return code.substring(0, 8).toUpperCase();
    }

    /** Copies of the news items in the path's language (its last segment), of one category when given. */
    private static Stream<Map<String, Object>> news(BackendServer server, BackendServer.Request request, String category) {
        String lang = request.path.substring(request.path.lastIndexOf('/') + 1);
        synchronized (server.store) {
            return server.store.news.stream().filter(item -> item.get("lang").equals(lang)
                    && (category == null || item.get("category").equals(category)))
                    .map(item -> withLink(server, item)).collect(Collectors.toList()).stream();
        }
    }

    private static List<Map<String, Object>> page(BackendServer.Request request, Stream<Map<String, Object>> items) {
        int page = request.param("page").matches("\\d+") ? Math.max(1, Integer.parseInt(request.param("page"))) : 1;
        int limit = request.param("limit").matches("\\d+") ? Math.max(1, Integer.parseInt(request.param("limit"))) : PAGE_SIZE;
        return items.skip((long) (page - 1) * limit).limit(limit).collect(Collectors.toList());
    }

    private static Map<String, Object> withLink(BackendServer server, Map<String, Object> item) {
        Map<String, Object> copy = new LinkedHashMap<>(item);
        copy.put("link", server.baseUrl() + "/news/article/" + item.get("id"));
        copy.put("category", List.of(item.get("category")));
        copy.put("created", item.get("date"));
        return copy;
    }

    private static void seed(Store store) {
        long now = System.currentTimeMillis();
        String[][] news = {
                {"en", "local", "New metro line opens downtown", "Trains run every four minutes from six in the morning.", "City Desk"},
                {"en", "local", "Weekend heatwave expected", "Temperatures may pass 45 degrees on Saturday.", "Weather Office"},
                {"en", "sports", "National team wins qualifier", "A late goal sealed a 2-1 win away from home.", "Sports Desk"},
                {"en", "technology", "Phones get longer battery life", "New chips use a third less power at the same speed.", "Tech Desk"},
                {"ar", "local", "افتتاح خط مترو جديد", "القطارات تعمل كل أربع دقائق.", "مكتب المدينة"},
                {"ar", "sports", "المنتخب يفوز في التصفيات", "هدف متأخر حسم المباراة.", "القسم الرياضي"},
        };
        synchronized (store) {
            for (int i = 0; i < news.length; i++) {
                store.news.add(map("id", "n" + (i + 1), "lang", news[i][0], "category", news[i][1], "title", news[i][2],
                        "description", news[i][3], "source", news[i][4], "image", "", "date", now - i * 3_600_000L,
                        "views", 0L));
            }
            store.products.put("coins_100", "100 Coins");
            store.products.put("coins_500", "500 Coins");
            store.products.put("coins_1200", "1200 Coins");
        }
    }
}
