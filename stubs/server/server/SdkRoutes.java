// Backend replacement: analytics (KPI) and push-reception routes of the local server.
package server;

import static server.BackendServer.map;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <ul>
 * <li>POST /api/v1/kpi/token {secret_key} → {error:false, data:{token}}: a token for event uploads</li>
 * <li>POST /api/v1/user/storeEvents {token, events[]} → {error:false, stored:n}; an unknown token is refused</li>
 * <li>GET /v1/gifs/trending and /v1/gifs/search?q= {api_key, limit, offset} (the GIF service the app's setting
 *     gochat.giphy.url points here) → {data:[{id, type, images:{fixed_height_downsampled:{url}}}], pagination}</li>
 * <li>GET /gifs/&lt;id&gt;.gif: that GIF, a 120x90 image in a colour of its own</li>
 * <li>PUT /reception/&lt;notification id&gt;[/report_received] {app_id, player_id, device_type, opened} records that a
 *     pushed notification was received or opened</li>
 * <li>POST /inapp/subscription {username, packageId, status, storeTransactionId, storePurchaseToken} records a store
 *     purchase the app reports → {status 0, level}. Status SUBSCRIPTION_COMPLETED (or SUBSCRIPTION_TRANSFER) of a package on
 *     sale (/inapp/getSubscriptions) that the app store confirms (BackendServer.storeSold) gives the caller a subscription
 *     ending its months ahead, replacing any under the same purchase token (another user's on a transfer); the level is
 *     the caller's (Store.User.level). POST /inapp/checkSubscription {username, storeTransactionId, storePurchaseToken}
 *     → {status 0, subscriptions}: whoever's subscriptions the store purchase holds.</li>
 * </ul>
 */
final class SdkRoutes {

    private SdkRoutes() {
    }

    static void register(BackendServer server) {
        Store store = server.store;
        Set<String> tokens = new LinkedHashSet<>();
        server.route("POST", "/api/v1/kpi/token", request -> {
            if (String.valueOf(request.param("secret_key")).isEmpty()) return map("error", true, "message", "secret_key missing");
            String token = store.randomToken(16);
            synchronized (tokens) {
                tokens.add(token);
            }
            return map("error", false, "data", map("token", token));
        });
        server.route("POST", "/api/v1/user/storeEvents", request -> {
            synchronized (tokens) {
                if (!tokens.contains(request.param("token"))) return map("error", true, "message", "invalid token");
            }
            Object events = request.json.get("events");
            List<Object> list = events instanceof List ? (List<Object>) events : new ArrayList<>();
            synchronized (store) {
                store.reports.computeIfAbsent("events", k -> new ArrayList<>())
                        .addAll(list.stream().map(e -> (Map<String, Object>) e).toList());
            }
            return map("error", false, "stored", list.size());
        });
        List<String> gifs = List.of("cat-wave", "dog-run", "party-cat", "happy-dance", "thumbs-up", "cat-nap");
        BackendServer.Handler giphy = request -> {
            String query = request.param("q").toLowerCase();
            List<String> found = gifs.stream().filter(name -> name.contains(query)).toList();
            int offset = Math.min(found.size(), Math.max(0, parseInt(request.param("offset"), 0)));
            int limit = Math.max(0, parseInt(request.param("limit"), 25));
            List<Object> data = new ArrayList<>();
            for (String name : found.subList(offset, Math.min(found.size(), offset + limit))) {
                data.add(map("id", name, "type", "gif", "images", map("fixed_height_downsampled",
                        map("url", server.baseUrl() + "/gifs/" + name + ".gif"))));
            }
            return map("data", data, "pagination", map("total_count", found.size(), "count", data.size(), "offset", offset));
        };
        server.route("GET", "/v1/gifs/trending", giphy);
        server.route("GET", "/v1/gifs/search", giphy);
        server.route("GET", "/gifs/*", request -> {
            String name = request.path.substring("/gifs/".length()).replaceFirst("\\.gif$", "");
            if (!gifs.contains(name)) return new BackendServer.Reply(404, map("message", "no such gif"), null);
            return BackendServer.solidImage(120, 90, java.awt.Color.getHSBColor(gifs.indexOf(name) / (float) gifs.size(), 0.7f, 0.9f), "gif");
        });
        server.route("POST", "/inapp/subscription", request -> {
            Store.User user = request.caller();
            if (user == null || request.param("packageId").isEmpty()) return map("status", 1, "message", "username and packageId required");
            String token = request.param("storePurchaseToken");
            Map<String, Object> sold = DiscoverRoutes.SUBSCRIPTIONS.stream().filter(item -> item.get("package_id").equals(request.param("packageId"))).findFirst().orElse(null);
            boolean paid = List.of("SUBSCRIPTION_COMPLETED", "SUBSCRIPTION_TRANSFER").contains(request.param("status")) && sold != null
                    && !request.param("storeTransactionId").isEmpty() && server.storeSold.test(String.valueOf(sold.get("store_id")), token);
            synchronized (store) {
                store.reports.computeIfAbsent("purchases", k -> new ArrayList<>()).add(new LinkedHashMap<>(request.json));
                if (paid) {
                    store.users.values().forEach(other -> other.subscriptions.removeIf(item -> token.equals(item.get("store_purchase_token"))));
                    user.subscriptions.add(map("username", user.username, "mobile_number", user.msisdn, "package_id", sold.get("package_id"), "type", sold.get("type"),
                            "expiry_date", java.time.ZonedDateTime.now().plusMonths((Integer) sold.get("months")).toInstant().toEpochMilli(),
                            "store_transaction_id", request.param("storeTransactionId"), "store_purchase_token", token));
                }
                return map("status", 0, "level", user.level());
            }
        });
        server.route("POST", "/inapp/checkSubscription", request -> {
            if (request.caller() == null) return map("status", 1, "message", "unknown user");
            synchronized (store) {
                return map("status", 0, "subscriptions", store.users.values().stream().flatMap(other -> other.subscriptions.stream())
                        .filter(item -> item.get("store_purchase_token") != null && (item.get("store_purchase_token").equals(request.param("storePurchaseToken"))
                                || item.get("store_transaction_id").equals(request.param("storeTransactionId")))).toList());
            }
        });
        server.route("PUT", "/reception/*", request -> {
            String[] parts = request.path.substring("/reception/".length()).split("/");
            Map<String, Object> report = new LinkedHashMap<>(request.json);
            report.put("notification_id", parts[0]);
            report.put("received", parts.length > 1 && "report_received".equals(parts[1]));
            synchronized (store) {
                store.reports.computeIfAbsent("reception", k -> new ArrayList<>()).add(report);
            }
            return map("success", true);
        });
    }

    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
