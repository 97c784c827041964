/*
 * Represents the extension element chatcontent in namespace "urn:xmpp:content", carrying a message
 * type and broadcast IDs as attributes. It can be filled through the three-argument constructor,
 * or through the no-argument constructor plus setters, before toXML runs.
 */
package app.extensions;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class ChatContentElement implements ExtensionElement {
    private String messageType, broadcastId, broadcastMsgId;

    public ChatContentElement() {
    }

    public ChatContentElement(String messageType, String broadcastId, String broadcastMsgId) {
        this.messageType = messageType;
        this.broadcastId = broadcastId;
        this.broadcastMsgId = broadcastMsgId;
    }

    public String getBroadcastId() {
        return broadcastId;
    }

    public String getBroadcastMsgId() {
        return broadcastMsgId;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setBroadcastId(String broadcastId) {
        this.broadcastId = broadcastId;
    }

    public void setBroadcastMsgId(String broadcastMsgId) {
        this.broadcastMsgId = broadcastMsgId;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    @Override
    public String getElementName() {
        return "chatcontent";
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:content";
    }

    /**
     * Writes message_type, broadcast_id and broadcast_msgid every time, with no null check or
     * empty-string fallback, then closes the element empty.
     */
    @Override
    public CharSequence toXML(String enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder(this);

        xml.attribute("message_type", messageType);
        xml.attribute("broadcast_id", broadcastId);
        xml.attribute("broadcast_msgid", broadcastMsgId);
        xml.closeEmptyElement();
        return xml;
    }
}
