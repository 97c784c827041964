package app.xmpp.stanzas;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.forward.packet.Forwarded;

/**
 * Carbon copy of a received message, written as an empty <received xmlns="urn:xmpp:carbons:2"/>
 * element.
 */
public class ReceivedCarbon implements ExtensionElement {

    private Forwarded forwardedMessage;

    @Override
    public CharSequence toXML(String xLibraryNamespace) {

        XmlStringBuilder xml = new XmlStringBuilder(this);
        // The forwarded stanza goes into an attribute as its toString text; a null value becomes
        // the text "null".
        xml.attribute("forwarded", String.valueOf(forwardedMessage));
        xml.closeEmptyElement();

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
