/*
 * Roster IQ whose query child in jabber:iq:roster holds the public rosterItems string, escaped,
 * inside a single result element; the field is read at serialization time.
 */
package app.xmpp.stanzas;

import org.jivesoftware.smack.packet.IQ;

public class RosterIq extends IQ {

    public String rosterItems;

    public RosterIq(String rosterItems) {
        super("query", "jabber:iq:roster");
        this.rosterItems = rosterItems;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {

        xml.rightAngleBracket();
        xml.element("result", rosterItems);
        return xml;
    }
}
