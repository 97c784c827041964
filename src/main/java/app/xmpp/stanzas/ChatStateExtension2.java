/*
 * Chat-state element for a group chat, written as an empty element in the chatstates namespace
 * that also carries group_id and type attributes.
 */
package app.xmpp.stanzas;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class ChatStateExtension2 implements ExtensionElement {

    private String type;
    private String groupId;

    public ChatStateExtension2(String type, String groupId) {
        this.type            = type;
        this.groupId         = groupId;
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.attribute("group_id", groupId);
        xml.attribute("type", type);
        xml.closeEmptyElement();
        return xml;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getType() {
        return type;
    }

    /**
     * The element name is the type value itself, so type "composing" yields an empty composing
     * element with the chatstates xmlns, a group_id attribute and type="composing".
     */
    @Override
    public String getElementName() {
        return type;
    }

    @Override
    public String getNamespace() {
        return "http://jabber.org/protocol/chatstates";
    }
}
