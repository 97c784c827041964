// Backend replacement: the people part's answers (privacy settings of a user).
package server;

/**
 * POST /smiles/sendMemberActivity {username, accountNumber, referralCode}: a new user claims the referral code that
 * checkReferralCode accepted for it; the code's owner counts the user among its referrals → {status 0}, else
 * {status 1, message}.
 * <p>
 * GET /misc/getNewContactsPN?username= → {status 0, pn_status 1|0}: whether the user is told when a contact joins;
 * POST /misc/setNewContactsPN {username, status 1|0} keeps it → {status 0}; an unknown user → {status 1, message}.
 * <p>
 * GET /tcs/&lt;title&gt;_&lt;English|Arabic&gt;.html: the terms page that Help → terms shows, in that language, headed by
 * its title with the underscores as spaces; any other name → 404.
 * <p>
 * Privacy IQs on the signalling socket; null when not answered here.
 * <ul>
 * <li>jabber:iq:user_activities set with status hide_lastseen, mode 0 (everyone), 1 (nobody) or 2 (my contacts):
 *     the mode is kept on the user; with 1 jabber:iq:last answers -1 seconds (hidden; 0 is online) to everyone,
 *     with 2 to those not in the user's roster.</li>
 * </ul>
 */
final class PeopleRoutes {

    private PeopleRoutes() {
    }

    static void register(BackendServer server) {
        Store store = server.store;
        server.route("POST", "/smiles/sendMemberActivity", request -> {
            Store.User user = request.caller();
            String code = request.param("referralCode").toUpperCase();
            synchronized (store) {
                Store.User referrer = store.users.values().stream()
                        .filter(other -> DiscoverRoutes.referralCode(store, other).equals(code)).findFirst().orElse(null);
                if (user == null || referrer == null || !code.equals(user.referredWith)) {
                    return BackendServer.map("status", 1, "message", "the code was not accepted for this user");
                }
                referrer.referred.add(user.username);
                return BackendServer.map("status", 0);
            }
        });
        server.route("GET", "/tcs/*", request -> {
            java.util.regex.Matcher page = java.util.regex.Pattern.compile("/tcs/(\\w+)_(English|Arabic)\\.html").matcher(request.path);
            if (!page.matches()) return new BackendServer.Reply(404, BackendServer.map("message", "no such page"), null);
            String lang = "Arabic".equals(page.group(2)) ? "ar\" dir=\"rtl" : "en";
            String title = page.group(1).replace('_', ' ');
            return new BackendServer.Reply(200, "<!DOCTYPE html><html lang=\"" + lang + "\"><head><meta charset=\"utf-8\"><title>"
                    + title + "</title></head><body><h1>" + title + "</h1></body></html>", "text/html; charset=utf-8");
        });
        server.route("GET", "/misc/getNewContactsPN", request -> {
            Store.User user = request.caller();
            if (user == null) return BackendServer.map("status", 1, "message", "unknown user");
            synchronized (store) {
                return BackendServer.map("status", 0, "pn_status", user.newContactsPN ? 1 : 0);
            }
        });
        server.route("POST", "/misc/setNewContactsPN", request -> {
            Store.User user = request.caller();
            String status = request.param("status");
            if (user == null || !status.matches("[01]")) return BackendServer.map("status", 1, "message", "username and status 0 or 1 required");
            synchronized (store) {
                user.newContactsPN = "1".equals(status);
            }
            return BackendServer.map("status", 0);
        });
    }

    static String answerIq(Store.User user, org.w3c.dom.Element query, String type) {
        if ("jabber:iq:user_activities".equals(query.getNamespaceURI()) && "set".equals(type)
                && "hide_lastseen".equals(query.getAttribute("status"))) {
            String mode = query.getAttribute("mode");
            if (!mode.matches("[012]")) return null;
            user.lastSeenMode = Integer.parseInt(mode);
            user.hideLastSeen = user.lastSeenMode == 1;
            return "";
        }
        return null;
    }
}
