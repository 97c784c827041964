/*
 * Has the same shape as the group-id request but with status get_participants: a get IQ to the
 * address with an empty jabber:iq:mixgroupchat query.
 */
package app.stanza;

public class GetParticipantsIQ extends MixIQ {

    public GetParticipantsIQ(String address) {
        super("query","jabber:iq:mixgroupchat");
        setType(Type.get);
        setTo(address);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.attribute("status", "get_participants");
        xml.rightAngleBracket();
        return xml;
    }
}
