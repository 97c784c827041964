package app.xmpp.stanzas;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.forward.packet.Forwarded;

/**
 * Carbon copy of a sent message, written as a <sent xmlns="urn:xmpp:carbons:2"/> element holding the forwarded stanza.
 */
public class SentCarbon implements ExtensionElement {

    private Forwarded forwardedMessage;

    @Override
    public CharSequence toXML(String enclosingNamespace) {

        XmlStringBuilder xml = new XmlStringBuilder(this);
        // The forwarded stanza goes in as a child element; without one the element is left empty.
        if (forwardedMessage == null) {
            xml.closeEmptyElement();
        } else {
            xml.rightAngleBracket();
            xml.element(forwardedMessage);
            xml.closeElement(this);
        }

        return xml;
    }

    public Forwarded getForwarded() {
        return forwardedMessage;
    }

    public void setForwarded(Forwarded forwarded) {
        this.forwardedMessage = forwarded;
    }

    @Override
    public String getElementName() {
        return "sent";
    }

    @Override
    public String getNamespace() {
      return "urn:xmpp:carbons:2";
    }
}
