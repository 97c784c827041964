/*
 * Builds a set IQ in jabber:iq:user_activities whose empty query carries a fixed status of
 * hide_lastseen and the mode string passed in. No recipient is set.
 */
package app.stanza;

import org.jivesoftware.smack.packet.IQ;

public class HideLastSeenIQ extends IQ {
    private String status = "hide_lastseen";
    private String mode;

    public HideLastSeenIQ(String lastSeenMode) {
        super("query", "jabber:iq:user_activities");

        this.mode = lastSeenMode;
        this.setType(Type.set);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {

        xml.attribute("status", status);
        xml.attribute("mode", mode);
        xml.rightAngleBracket();

        return xml;
    }
}
