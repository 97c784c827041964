/*
 * Builds a set IQ to a group address in jabber:iq:mixgroupchat with status add_participants_ex.
 * The query holds subscriptions to the five MIX nodes and a participants element listing each jid.
 */
package app.stanza;

import java.util.List;

public class MixParticipantsIQ extends MixIQ {

    private List<String> participants;

    public MixParticipantsIQ(String address, List<String> participants) {
        super("query", "jabber:iq:mixgroupchat");
        setType(Type.set);
        setTo(address);
        this.participants = participants;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.attribute("status", "add_participants_ex");
        xml.attribute("aha", "test");
        xml.rightAngleBracket();
        xml.openElement("subscriptions");
        addSubscription(xml, "urn:xmpp:mix:nodes:messages");
        addSubscription(xml, "urn:xmpp:mix:nodes:presence");
        addSubscription(xml, "urn:xmpp:mix:nodes:participants");
        addSubscription(xml, "urn:xmpp:mix:nodes:subject");
        addSubscription(xml, "urn:xmpp:mix:nodes:config");
        xml.closeElement("subscriptions");

        xml.halfOpenElement("participants");
        xml.rightAngleBracket();

        // A null or empty list still yields an empty participants element, and null or empty
        // entries are skipped. For example, ["a", "", null, "b"] produces two participant
        // elements, a and then b.
        if (participants != null && participants.size() > 0) {
            for (int i = 0, c = participants.size(); i < c; i++) {
                String participant = participants.get(i);
                if (participant != null && !participant.isEmpty()) {
                    xml.element("participant", participant);
                }
            }
        }
        xml.closeElement("participants");
        return xml;
    }
}
