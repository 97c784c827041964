/*
 * Builds a set IQ to a group address in jabber:iq:mixgroupchat. Its query carries the given status
 * attribute, a subscriptions block for the participants node only, and one participant element
 * holding the given jid as text.
 */
package app.stanza;

import app.error.DebugLog;

import org.jxmpp.jid.impl.JidCreate;

public class MixParticipantIQ extends MixIQ {

    private String status;
    private String participant;

    public MixParticipantIQ(String address, String jid, String status) {
        super("query", "jabber:iq:mixgroupchat");
        setType(Type.set);
        // A null address leaves the recipient unset. If parsing throws, the error is logged and
        // the raw-string overload of setTo is tried instead.
        if (address != null) {
            try {
                setTo(JidCreate.from(address));
            } catch (Exception e) {
                DebugLog.logError(e);
                setTo(address);
            }
        }
        this.status = status;
        this.participant = jid;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.attribute("status", status);
        xml.rightAngleBracket();
        xml.openElement("subscriptions");
        addSubscription(xml, "urn:xmpp:mix:nodes:participants");
        xml.closeElement("subscriptions");

        xml.halfOpenElement("participant");
        xml.rightAngleBracket();
        // The jid is appended raw, without escaping, between the participant tags.
        xml.append(participant);
        xml.closeElement("participant");
        return xml;
    }
}
