/*
 * Wraps a forwarded child into a SentCarbon by handing the parser to Smack's registered extension
 * parsing for forwarded in "urn:xmpp:forward:0" and storing the resulting Forwarded.
 */
package app.xmpp.providers;

import app.error.DebugLog;
import app.xmpp.stanzas.SentCarbon;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.forward.packet.Forwarded;
import org.xmlpull.v1.XmlPullParser;

public class ForwardedDelayProvider extends ExtensionElementProvider<SentCarbon> {

    @Override
    public SentCarbon parse(XmlPullParser parser, int initialDepth){

        try {

            SentCarbon sentCarbon = new SentCarbon();
            // The result is cast to Forwarded; a cast or parse failure is logged and null is
            // returned.
            Forwarded forwarded = (Forwarded) PacketParserUtils.parseExtensionElement("forwarded", "urn:xmpp:forward:0", parser);

            sentCarbon.setForwarded(forwarded);

            return sentCarbon;

        } catch (Exception ex) {
            DebugLog.logError(ex);
        }

        return null;
    }
}
