/*
 * Builds a set IQ in the pubsub namespace that publishes one chat message to the
 * urn:xmpp:mix:nodes:messages node. The constructor takes the sender, recipient and stanza id from
 * the ChatMessage and keeps its id and body for serialization. The sent_from attribute comes from
 * the address argument, not from the message. When serialized, the body text is not written as is:
 * it is passed through SecurityUtils.encryptWithDefaultIv together with the message id. Callers
 * can set and read a stored flag.
 */
package app.stanza;

import app.error.DebugLog;
import app.error.SecurityUtils;

import com.ixnenex.library.models.ChatMessage;

import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class MessagePublishIQ extends IQ {

    private String messageId;
    private String messageBody;
    private String messageType;
    private ChatMessage message;
    private String sentFrom;
    private boolean stored;

    public MessagePublishIQ(ChatMessage message, String address, String type) {
        super("pubsub", "http://jabber.org/protocol/pubsub");
        this.messageType = type;
        this.setType(Type.set);
        // The message must be non-null, since every getter is called on it; this step reads only
        // the message, so it does not depend on the fields set after it.
        applyAddresses(message.getGroupChatSender(), message.getChatUser(), message.getMid());
        this.messageBody = message.getMsgBody();
        this.messageId = message.getMid();
        this.message = message;
        this.sentFrom = address;
    }

    /**
     * A null address is skipped. One that fails to parse is logged and left unset, so the IQ can
     * go out without a from or a to. The stanza id is always replaced by the message's mid, which
     * ties any IQ response to that message.
     */
    private void applyAddresses(String from, String to, String stanzaId) {
        if (from != null) {
            try {
                setFrom(JidCreate.from(from));
            } catch (XmppStringprepException e) {
                DebugLog.logError(e);
            }
        }
        if (to != null) {
            try {
                setTo(JidCreate.from(to));
            } catch (XmppStringprepException e) {
                DebugLog.logError(e);
            }
        }
        setStanzaId(stanzaId);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.halfOpenElement("publish");
        xml.attribute("node", "urn:xmpp:mix:nodes:messages");
        xml.rightAngleBracket();
        xml.openElement("item");
        // The body element gets its own jabber:client namespace and carries the id, type and
        // sender as attributes before its text.
        xml.halfOpenElement("body");
        xml.xmlnsAttribute("jabber:client");
        xml.attribute("message_id", messageId);
        xml.attribute("message_type", messageType);
        xml.attribute("sent_from", sentFrom);

        xml.rightAngleBracket();
        // append writes the returned string without escaping, so it becomes the raw text inside
        // body; the message id is passed as the second argument.
        xml.append(SecurityUtils.encryptWithDefaultIv(messageBody, messageId));
        xml.closeElement("body");

        if (timestamp != null) {
            xml.halfOpenElement("timestamp");
            xml.xmlnsAttribute("urn:xmpp:messagetime");
            xml.attribute("time", timestamp);
            xml.rightAngleBracket();
            xml.closeElement("timestamp");
        }
        xml.closeElement("item");
        xml.closeElement("publish");
        return xml;
    }

    private String timestamp;

    public boolean isStored() {
        return stored;
    }

    public void setStored(boolean stored) {
        this.stored = stored;
    }
}
