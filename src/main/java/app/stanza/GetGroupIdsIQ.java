/*
 * Builds a get IQ to the given address with an empty jabber:iq:mixgroupchat query whose status
 * attribute is get_group_ids.
 */
package app.stanza;

public class GetGroupIdsIQ extends MixIQ {

    public GetGroupIdsIQ(String address) {
        super("query", "jabber:iq:mixgroupchat");
        setTo(address);
        setType(Type.get);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.attribute("status", "get_group_ids");
        xml.rightAngleBracket();
        return xml;
    }
}
