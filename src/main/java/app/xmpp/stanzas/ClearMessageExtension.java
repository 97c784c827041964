/*
 * Empty clear_message element in the urn:xmpp:receipts namespace whose three attributes come from
 * fields filled through the setters. toXML reads those fields when it is called, so the setters
 * need to run before the stanza is serialized.
 */
package app.xmpp.stanzas;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class ClearMessageExtension implements ExtensionElement {

    private String messageIds;
    private String removeUser;
    private String type;

    public String getMessageIds() {
        return messageIds;
    }

    public String getRemoveUser() {
        return removeUser;
    }

    public String getType() {
        return type;
    }

    public void setMessageIds(String messageIds) {
        this.messageIds = messageIds;
    }

    public void setRemoveUser(String removeUser) {
        this.removeUser = removeUser;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {

        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.attribute("remove_message_user", removeUser);
        // message_ids is written as a single attribute value exactly as set; this class does no
        // splitting or joining of ids.
        xml.attribute("message_ids", messageIds);
        xml.attribute("type", type);
        xml.closeEmptyElement();

        return xml;
    }

    @Override
    public String getElementName() {
        return "clear_message";
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:receipts";
    }
}
