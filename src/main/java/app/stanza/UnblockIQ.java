/*
 * Mirrors the block request: a set IQ for the urn:xmpp:blocking unblock element, with a single
 * item naming the jid to remove from the block list.
 */
package app.stanza;

import org.jivesoftware.smack.packet.IQ;

public class UnblockIQ extends IQ {
    private String jid;

    public UnblockIQ(String address) {
        super("unblock", "urn:xmpp:blocking");
        this.jid = address;
        this.setType(Type.set);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // This closes the unblock start tag so the item nests inside it.
        xml.rightAngleBracket();
        xml.halfOpenElement("item");
        xml.attribute("jid", jid);
        xml.rightAngleBracket();
        xml.closeElement("item");
        return xml;
    }
}
