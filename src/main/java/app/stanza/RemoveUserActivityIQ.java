/*
 * Builds a set IQ in jabber:iq:user_activities whose empty query carries the given remove_user and
 * type values plus a fixed status of clear_message. No recipient is set.
 */
package app.stanza;

import org.jivesoftware.smack.packet.IQ;

public class RemoveUserActivityIQ extends IQ {
    private String removeUser;
    private String type;

    public RemoveUserActivityIQ(String removeUser, String type) {
        super("query", "jabber:iq:user_activities");
        this.setType(Type.set);
        this.removeUser = removeUser;
        this.type = type;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.attribute("remove_user", removeUser);
        xml.attribute("type", type);
        xml.attribute("status", "clear_message");

        xml.rightAngleBracket();
        return xml;
    }
}
