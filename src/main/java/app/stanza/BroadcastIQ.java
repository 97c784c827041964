/*
 * Builds a set IQ to the given address, with a jabber:iq:mod_broadcast query holding one broadcast
 * element. Its status attribute is always written; its name attribute is written only when a name
 * was given. The two-argument constructor passes a null name.
 */
package app.stanza;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.IQ;

public class BroadcastIQ  extends IQ {
    private String status;
    private String name;

    public BroadcastIQ(String address, String status) {
        this(address, status, null);
    }

    public BroadcastIQ(String address, String status, String name) {
        super("query", "jabber:iq:mod_broadcast");
        this.status = status;
        this.name = name;
        setTo(address);
        this.setType(Type.set);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.halfOpenElement("broadcast");
        xml.attribute("status", status);
        // TextUtils.isEmpty treats null and "" the same, so both leave the name attribute out.
        if (!TextUtils.isEmpty(name)) {
            xml.attribute("name", name);
        }
        xml.rightAngleBracket();
        xml.closeElement("broadcast");
        return xml;
    }
}
