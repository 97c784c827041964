/*
 * Builds the empty jabber:iq:roster get query that requests the account's contact list from the
 * server. No recipient is set.
 */
package app.stanza;

import org.jivesoftware.smack.packet.IQ;

public class RosterGetIQ extends IQ {

    public RosterGetIQ() {
        super("query", "jabber:iq:roster");
        setType(Type.get);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        return xml;
    }
}
