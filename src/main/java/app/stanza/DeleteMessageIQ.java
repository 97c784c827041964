/*
 * Builds a set IQ in jabber:iq:user_activities whose query element carries the given message_ids
 * and type values plus a fixed status of delete_message. No recipient is set and the query has no
 * children.
 */
package app.stanza;

import org.jivesoftware.smack.packet.IQ;

public class DeleteMessageIQ extends IQ {
    private String messageIds;
    private String type;

    public DeleteMessageIQ(String message_ids, String type) {
        super("query", "jabber:iq:user_activities");
        this.setType(Type.set);
        this.messageIds = message_ids;
        this.type = type;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Attributes written before rightAngleBracket land on the query element itself, not on a
        // child.
        xml.attribute("message_ids", messageIds);
        xml.attribute("type", type);
        xml.attribute("status", "delete_message");

        xml.rightAngleBracket();
        return xml;
    }
}
