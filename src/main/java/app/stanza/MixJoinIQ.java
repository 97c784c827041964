/*
 * Builds a set IQ to a channel address with a urn:xmpp:mix:0 join element that subscribes to five
 * MIX nodes, in this order: messages, presence, participants, subject and config.
 */
package app.stanza;

public class MixJoinIQ extends MixIQ {

    public MixJoinIQ(String address) {
        super("join", "urn:xmpp:mix:0");
        setType(Type.set);
        setTo(address);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // This must come first so the subscribe elements nest inside join.
        xml.rightAngleBracket();
        addSubscription(xml, "urn:xmpp:mix:nodes:messages");
        addSubscription(xml, "urn:xmpp:mix:nodes:presence");
        addSubscription(xml, "urn:xmpp:mix:nodes:participants");
        addSubscription(xml, "urn:xmpp:mix:nodes:subject");
        addSubscription(xml, "urn:xmpp:mix:nodes:config");
        return xml;
    }
}
