package app.xmpp.stanzas;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * IQ whose child is <unblock xmlns="urn:xmpp:blocking">, carrying the given jids as item
 * elements.
 */
public class UnblockIq extends IQ {

    private List<String> jids;

    public UnblockIq(List<String> jids) {
        super("unblock", "urn:xmpp:blocking");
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
