/*
 * Builds an empty vcard-temp get IQ that asks for the vCard of the given address.
 */
package app.stanza;

import app.error.DebugLog;

import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.jid.impl.JidCreate;

public class VCardGetIQ extends IQ {
    public VCardGetIQ(String address) {
        super("vCard", "vcard-temp");
        setType(Type.get);
        // A null or empty address leaves the recipient unset, which in vcard-temp asks for the
        // user's own vCard. A parse failure is only logged and has the same effect.
        if (address != null && !address.isEmpty()) {
            try {
                setTo(JidCreate.from(address));
            } catch (Exception e) {
                DebugLog.logError(e);
            }
        }
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        return xml;
    }
}
