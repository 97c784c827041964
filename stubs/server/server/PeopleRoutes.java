// Backend replacement: the people part's answers (privacy settings of a user).
package server;

/**
 * Privacy IQs on the signalling socket; null when not answered here.
 * <ul>
 * <li>jabber:iq:user_activities set with status hide_lastseen, mode 0 (everyone), 1 (nobody) or 2 (my contacts):
 *     the mode is kept on the user; with 1 jabber:iq:last answers 0 seconds to everyone, with 2 to those not in
 *     the user's roster.</li>
 * </ul>
 */
final class PeopleRoutes {

    private PeopleRoutes() {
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
