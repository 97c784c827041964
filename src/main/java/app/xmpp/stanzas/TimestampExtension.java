/*
 * Empty timestamp element in the urn:xmpp:messagetime namespace whose time attribute holds the
 * string set through setTimestamp. The value is written as given, with no parsing or formatting,
 * and is read when toXML runs.
 */
package app.xmpp.stanzas;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class TimestampExtension implements ExtensionElement {

    private String timestamp;

    @Override
    public CharSequence toXML(String enclosingNamespace) {

        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.attribute("time", timestamp);
        xml.closeEmptyElement();

        return xml;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String getElementName() {
        return "timestamp";
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:messagetime";
    }
}
