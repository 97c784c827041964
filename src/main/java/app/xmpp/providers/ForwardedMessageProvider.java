/*
 * Wraps a forwarded child into a ReceivedCarbon, letting Smack parse the forwarded element in
 * "urn:xmpp:forward:0" and storing the result.
 */
package app.xmpp.providers;

import app.error.DebugLog;
import app.xmpp.stanzas.ReceivedCarbon;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.forward.packet.Forwarded;
import org.xmlpull.v1.XmlPullParser;

public class ForwardedMessageProvider extends ExtensionElementProvider<ReceivedCarbon> {

    @Override
    public ReceivedCarbon parse(XmlPullParser parser, int initialDepth){
        try {

            ReceivedCarbon receivedCarbon = new ReceivedCarbon();
            // A failed parse or cast is logged, and the method then returns null.
            Forwarded forwarded = (Forwarded) PacketParserUtils.parseExtensionElement("forwarded", "urn:xmpp:forward:0", parser);

            receivedCarbon.setForwarded(forwarded);

            return receivedCarbon;

        } catch (Exception ex) {
            DebugLog.logError(ex);
        }

        return null;
    }
}
