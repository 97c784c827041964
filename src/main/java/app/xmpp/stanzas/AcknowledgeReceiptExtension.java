/*
 * Builds an empty acknowledge element in the urn:xmpp:receipts namespace to attach to a message.
 * Callers fill the fields through the setters, and toXML reads them each time it runs, so a setter
 * called later changes the next serialization.
 */
package app.xmpp.stanzas;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class AcknowledgeReceiptExtension implements ExtensionElement {

    private String messageId;
    private String sentTo;
    private String type;

    @Override
    public String getElementName() {
        return "acknowledge";
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:receipts";
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {

        // Because the builder is constructed from this, it opens the element with getElementName
        // and writes the xmlns from getNamespace, so the attributes below land on the acknowledge
        // start tag.
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.attribute("id", "urn:xmpp:messagetime");
        xml.attribute("sent_to", sentTo);
        xml.attribute("type", type);
        xml.closeEmptyElement();

        return xml;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getSentTo() {
        return sentTo;
    }

    public String getType() {
        return type;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setSentTo(String sentTo) {
        this.sentTo = sentTo;
    }

    public void setType(String type) {
        this.type = type;
    }
}
