/*
 * IQ with a join child in the urn:xmpp:mix:0 namespace; the child gets no attributes or content,
 * and channelId is held but not serialized.
 */
package app.xmpp.stanzas;

import org.jivesoftware.smack.packet.IQ;

public class JoinIq extends IQ {

    private String channelId;

    public JoinIq( String channelId) {
        super("join", "urn:xmpp:mix:0");
        this.channelId = channelId;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {

        xml.rightAngleBracket();
        return xml;
    }
}
