/*
 * Builds a set IQ for the urn:xmpp:blocking block element, carrying one item whose jid attribute
 * is the address passed in.
 */
package app.stanza;

import org.jivesoftware.smack.packet.IQ;

public class BlockIQ extends IQ {
    private String jid;

    public BlockIQ(String address) {
        super("block", "urn:xmpp:blocking");
        this.jid = address;
        this.setType(Type.set);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Smack has already written the block start tag and its namespace, so this closes that tag
        // and lets the item nest inside it; Smack writes the closing block tag after this returns.
        xml.rightAngleBracket();
        xml.halfOpenElement("item");
        xml.attribute("jid", jid);
        xml.rightAngleBracket();
        xml.closeElement("item");
        return xml;
    }
}
