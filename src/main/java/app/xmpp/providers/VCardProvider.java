/*
 * Collects vCard fields from an IQ payload into a JSONObject and wraps it in a VCardIq, reading
 * until the payload's closing tag. Each element in the vcard-temp namespace is passed with its
 * name to SecurityUtils.readVCardField. An iq element met along the way stores its type under
 * is_error.
 */
package app.xmpp.providers;

import app.error.DebugLog;
import app.error.SecurityUtils;
import app.xmpp.stanzas.VCardIq;

import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class VCardProvider extends IQProvider<VCardIq> {
    public VCardProvider() {
        //Constructor
        super();
    }

    @Override
    public VCardIq parse(XmlPullParser parser, int initialDepth) {
        JSONObject vCardDetails = new JSONObject();

        try {
            outerloop:
            while (true) {
                int xmlEvent = parser.next();

                switch (xmlEvent){
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equalsIgnoreCase("iq")) {
                            String iqType = parser.getAttributeValue(null, "type");
                            // The type is stored as plain text; an iq of type error gives is_error
                            // the value "error".
                            vCardDetails.put("is_error", iqType);
                        }

                        if ("vcard-temp".equalsIgnoreCase(parser.getNamespace())) {
                            // This is vcard tag
                            String elementName = parser.getName();
                            SecurityUtils.readVCardField(vCardDetails, parser, elementName);
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        // Only the payload's own end tag at initialDepth stops the walk; deeper
                        // vCard end tags are passed over.
                        if (parser.getDepth() == initialDepth) {
                            break outerloop;
                        }

                        break;
                    default:
                        break;
                }
            }

        } catch (Exception e) {
            // On failure, the fields read so far are still returned.
            DebugLog.logError(e);
        }

        return new VCardIq(vCardDetails);
    }

}
