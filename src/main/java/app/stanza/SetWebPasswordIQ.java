/*
 * Builds a set IQ in jabber:iq:user_activities whose empty query carries the given password as an
 * attribute and a fixed status of set_web_password. No recipient is set.
 */
package app.stanza;

import org.jivesoftware.smack.packet.IQ;

public class SetWebPasswordIQ extends IQ {
    private String password;

    public SetWebPasswordIQ(String password) {
        super("query", "jabber:iq:user_activities");
        this.setType(Type.set);
        this.password = password;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.attribute("password", password);
        xml.attribute("status", "set_web_password");
        xml.rightAngleBracket();
        return xml;
    }
}
