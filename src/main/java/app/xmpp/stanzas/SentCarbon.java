package app.xmpp.stanzas;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.forward.packet.Forwarded;

/**
 * Carbon copy of a sent message, written as an empty <sent xmlns="urn:xmpp:carbons:2"/> element.
 */
public class SentCarbon implements ExtensionElement {

    private Forwarded forwardedMessage;

    @Override
    public CharSequence toXML(String XLibraryNamespace) {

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
