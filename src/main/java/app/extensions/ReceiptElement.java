/*
 * Emits an empty element in namespace "urn:xmpp:receipts" whose only attribute is id. The element
 * name is chosen at construction, so one class serves several receipt element names.
 */
package app.extensions;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class ReceiptElement implements ExtensionElement {
    private String elementName, id;

    public ReceiptElement(String elementName, String id) {
        this.elementName = elementName;
        this.id = id;
    }

    @Override
    public String getElementName() {
        return elementName;
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:receipts";
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.attribute("id", id);
        xml.closeEmptyElement();
        return xml;
    }
}
