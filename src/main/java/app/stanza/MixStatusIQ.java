/*
 * Builds a set IQ to the given address with an empty jabber:iq:mixgroupchat query whose status
 * attribute is the caller's string. It serves group commands that need no other data.
 */
package app.stanza;

public class MixStatusIQ extends MixIQ {

    private String status;

    public MixStatusIQ(String address, String status) {
        super("query", "jabber:iq:mixgroupchat");
        this.status = status;
        setTo(address);
        setType(Type.set);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.attribute("status", status);
        xml.rightAngleBracket();
        return xml;
    }
}
