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
 *     purchase the app reports → {status 0, level}; the level stays 0, as no store can confirm the purchase here</li>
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
            synchronized (store) {
                store.reports.computeIfAbsent("purchases", k -> new ArrayList<>()).add(new LinkedHashMap<>(request.json));
            }
            return map("status", 0, "level", 0);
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
