package app.xmpp.stanzas;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * IQ whose child is <block xmlns="urn:xmpp:blocking">, carrying the given jids as item
 * elements.
 */
public class BlockIq extends IQ {

    private List<String> jids;

    public BlockIq( List<String> jids) {
        super("block", "urn:xmpp:blocking");
        this.jids = jids;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {

        xml.rightAngleBracket();
        for (String jid : jids) {
            xml.halfOpenElement("item").optAttribute("jid", jid).closeEmptyElement();
        }
        return xml;
    }
}
