// Backend replacement: call reports, the REST call decline and TURN credentials of the local server.
package server;

import static server.BackendServer.map;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Call routes on the api host (JSON bodies):
 * <ul>
 * <li>POST /api/v1/call/error {username, call_id, step, error, remote_id}, /api/v1/call/feedback {username, call_id, from,
 *     to, call_type, duration, rating, description, app_version, os_version} and /api/v1/user/report {event, message,
 *     username, platform, timestamp} are stored by kind → {status 0, count: the caller's reports of that kind}</li>
 * <li>POST /api/v1/call/decline {username, callId, status}: the user leaves the call as with the socket's "decline",
 *     the caller gets "call_declined" with the status as reason → {status 0}, or 1 when the user is not in that call</li>
 * <li>GET /api/v1/user/turnConfig (authorized) → {status 0, data {tempusername, temppassword, ttl}}, TURN REST
 *     credentials of the user, with the video profiles of Store.callProfiles</li>
 * </ul>
 */
final class CallRoutes {

    private CallRoutes() {
    }

    static void register(BackendServer server) {
        Store store = server.store;

        for (String kind : new String[]{"call/error", "call/feedback", "user/report"}) {
            server.route("POST", "/api/v1/" + kind, request -> {
                Store.User user = request.caller();
                if (user == null) return map("status", 401, "message", "not authorized");
                Map<String, Object> report = new LinkedHashMap<>(request.json);
                report.put("username", user.username);
                report.put("received", System.currentTimeMillis());
                synchronized (store) {
                    List<Map<String, Object>> reports = store.reports.computeIfAbsent(kind, k -> new ArrayList<>());
                    reports.add(report);
                    return map("status", 0, "error", false,
                            "count", reports.stream().filter(r -> user.username.equals(r.get("username"))).count());
                }
            });
        }

        server.route("POST", "/api/v1/call/decline", request -> {
            Store.User user = request.caller();
            if (user == null) return map("status", 401, "message", "not authorized");
            String reason = request.param("status").isEmpty() ? "declined" : request.param("status");
            synchronized (store) {
                boolean declined = server.signalling().decline(user.username, request.param("callId"), reason);
                return map("status", declined ? 0 : 1, "callId", request.param("callId"));
            }
        });

        server.route("GET", "/api/v1/user/turnConfig", request -> {
            Store.User user = request.user();
            return user == null ? map("status", 401, "message", "not authorized")
                    : map("status", 0, "data", server.signalling().turnCredentials(user));
        });
    }
}
