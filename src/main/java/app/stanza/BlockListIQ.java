/*
 * Builds an empty get IQ for the urn:xmpp:blocking blocklist element, which asks the server for
 * the current block list.
 */
package app.stanza;

import org.jivesoftware.smack.packet.IQ;

public class BlockListIQ extends IQ {

    public BlockListIQ() {
        super("blocklist", "urn:xmpp:blocking");
        this.setType(Type.get);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closing only the start tag leaves the blocklist element with no children; Smack adds the
        // end tag.
        xml.rightAngleBracket();
        return xml;
    }
}
