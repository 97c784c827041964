package app.xmpp.stanzas;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.forward.packet.Forwarded;

/**
 * Carbon copy of a received message, written as a <received xmlns="urn:xmpp:carbons:2"/>
 * element.
 */
public class ReceivedCarbon implements ExtensionElement {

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

    public void setForwarded(Forwarded forwardedMessage) {
        this.forwardedMessage = forwardedMessage;
    }

    @Override
    public String getElementName() {
        return "received";
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:carbons:2";
    }
}
