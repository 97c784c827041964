/*
 * Base class for the MIX and group-chat IQs. It adds one helper that writes an empty subscribe
 * element for a node name into the child element being built.
 */
package app.stanza;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.XmlStringBuilder;

public abstract class MixIQ extends IQ {

    protected MixIQ(String element, String namespace) {
        super(element, namespace);
    }

    /**
     * Call this only after the parent start tag is closed. halfOpenElement returns the same
     * builder, so every write goes straight into xml: a node x gives a subscribe element with node
     * attribute x, followed by its end tag.
     */
    protected void addSubscription(IQ.IQChildElementXmlStringBuilder xml, String node) {
        XmlStringBuilder subscribe = xml.halfOpenElement("subscribe");
        subscribe.attribute("node", node);
        subscribe.rightAngleBracket();
        subscribe.closeElement("subscribe");
    }
}
