/*
 * IQ with a query child in jabber:iq:user_activities whose only content is the activities string,
 * escaped, inside a result element.
 */
package app.xmpp.stanzas;

import org.jivesoftware.smack.packet.IQ;

public class UserActivitiesIq extends IQ {

    private String activities;

    public UserActivitiesIq( String activities) {
        super("query", "jabber:iq:user_activities");
        this.activities = activities;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {

        xml.rightAngleBracket();
        xml.element("result", activities);
        return xml;
    }

}
