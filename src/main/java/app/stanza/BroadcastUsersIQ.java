/*
 * Builds a set IQ like the single broadcast request, but with a list of recipients. The query
 * holds a broadcast element with an optional name attribute and a required status attribute.
 * Inside it is a users element with one user element per list entry, kept in list order.
 */
package app.stanza;

import android.text.TextUtils;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class BroadcastUsersIQ extends IQ {
    private String status;
    private List<String> users;
    private String broadcastName;

    public BroadcastUsersIQ(String address, String status, List<String> users) {
        this(address, status, users, null);
    }

    public BroadcastUsersIQ(String address, String status, List<String> users, String name) {
        super("query", "jabber:iq:mod_broadcast");
        broadcastName = name;
        this.setType(Type.set);
        setTo(address);
        this.status = status;
        this.users = users;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();

        xml.halfOpenElement("broadcast");

        // Here name is written before status; a null or empty name is left out.
        if (!TextUtils.isEmpty(broadcastName)) {
            xml.attribute("name", broadcastName);
        }
        xml.attribute("status", status);

        xml.rightAngleBracket();
        xml.openElement("users");

        // users must be non-null, or size() throws; an empty list yields an empty users element.
        // For example, ["a", "b"] gives a user element holding a, then one holding b.
        for (int i = 0, c = users.size(); i < c; i++) {
            addUser(xml, users.get(i));
        }

        xml.closeElement("users");
        xml.closeElement("broadcast");

        return xml;
    }

    private void addUser(IQChildElementXmlStringBuilder xml, String name) {
        xml.element("user", name);
    }
}
