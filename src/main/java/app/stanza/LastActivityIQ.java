/*
 * Builds an empty get IQ in the jabber:iq:last namespace, with the sender and recipient parsed
 * from the given strings.
 */
package app.stanza;

import app.error.DebugLog;

import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class LastActivityIQ extends IQ {

    public LastActivityIQ(String address, String from) {
        super("query", "jabber:iq:last");
        setType(Type.get);
        Jid togId = null;
        Jid fromId = null;
        // Each address is parsed in its own try block, so a bad sender does not stop the recipient
        // from being set. A null or unparsable string leaves its Jid null and the error is only
        // logged. setFrom(null) or setTo(null) then leaves that address unset instead of failing
        // the constructor.
        try {
            if (from != null) {
                fromId = JidCreate.from(from);
            }
        } catch (XmppStringprepException e) {
            DebugLog.logError(e);
        }
        setFrom(fromId);
        try {
            if (address != null) {
                togId = JidCreate.from(address);
            }
        } catch (XmppStringprepException e) {
            DebugLog.logError(e);
        }
        setTo(togId);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        return xml;
    }
}
