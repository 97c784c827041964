/*
 * IQ listing blocked jids under a blocklist child. The list given to the constructor is kept as
 * the same reference and is read both when the stanza is serialized and by getBlockedJids.
 */
package app.xmpp.stanzas;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * IQ whose child is <blocklist xmlns="urn:xmpp:blocking">, carrying the given jids as item
 * elements.
 */
public class BlockListIq extends IQ {

    private List<String> blockedJids;

    public BlockListIq( List<String> blockedJids) {
        super("blocklist", "urn:xmpp:blocking");
        this.blockedJids = blockedJids;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {

        xml.rightAngleBracket();
        for (String jid : blockedJids) {
            // optAttribute drops jid when it is null, giving a bare item element; an empty list
            // leaves blocklist with no items at all.
            xml.halfOpenElement("item").optAttribute("jid", jid).closeEmptyElement();
        }
        return xml;
    }


    public List<String> getBlockedJids() {
        return blockedJids;
    }
}
