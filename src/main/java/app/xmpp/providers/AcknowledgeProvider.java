/*
 * Turns an acknowledge extension element into an AcknowledgeReceiptExtension by copying its id,
 * sent_to and type attributes, reading only the start tag and never advancing the parser.
 */
package app.xmpp.providers;

import app.error.DebugLog;
import app.xmpp.stanzas.AcknowledgeReceiptExtension;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

public class AcknowledgeProvider extends ExtensionElementProvider<AcknowledgeReceiptExtension> {

    @Override
    public AcknowledgeReceiptExtension parse(XmlPullParser parser, int initialDepth) {
        try {
            // Any other element name yields null, and an absent attribute reaches its setter as
            // null.
            if (!"acknowledge".equals(parser.getName())) return null;

            AcknowledgeReceiptExtension acknowledgeReceiptExtension = new AcknowledgeReceiptExtension();
            acknowledgeReceiptExtension.setMessageId(parser.getAttributeValue(null, "id"));
            acknowledgeReceiptExtension.setSentTo(parser.getAttributeValue(null, "sent_to"));
            acknowledgeReceiptExtension.setType(parser.getAttributeValue(null, "type"));

            return acknowledgeReceiptExtension;

        } catch (Exception ex) {
            // After logging, control falls through to the null return below.
            DebugLog.logError(ex);
        }

        return null;
    }
}
