/*
 * Parses a forwarded element into a Smack Forwarded, pulling out its delay stamp and wrapped
 * message. It walks child start tags. A delay child in the urn:xmpp:delay namespace goes to
 * DelayInformationProvider, and a message child goes to PacketParserUtils.parseMessage. A nested
 * forwarded child is handed back into this same method, and its delay and message replace the ones
 * held. The walk ends at the element's closing tag, and a forwarded without any message is
 * rejected with a SmackException.
 */
package app.xmpp.providers;

import android.util.Log;

import app.error.DebugLog;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.delay.provider.DelayInformationProvider;
import org.jivesoftware.smackx.forward.packet.Forwarded;
import org.jivesoftware.smackx.forward.provider.ForwardedProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ForwardedPacketProvider extends ForwardedProvider {

    private final String logTag = ForwardedPacketProvider.class.getSimpleName();

    @Override
    public Forwarded parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {

        // Both stay null until a matching child fills them; only a null message is fatal at the
        // end, so a missing delay gives a Forwarded with a null delay.
        DelayInformation delayInformation = null;
        Message message = null;

        outerloop:
        while (true) {
            int xmlEvent = parser.next();

            switch (xmlEvent) {
                case XmlPullParser.START_TAG:
                    String elementName = parser.getName();
                    String namespace = parser.getNamespace();

                    switch (elementName) {
                        case DelayInformation.ELEMENT: {
                            if ("urn:xmpp:delay".equals(namespace)) {
                                // The delay provider gets the delay element's own depth as its
                                // starting depth, so it reads that element through to its end.
                                delayInformation = DelayInformationProvider.INSTANCE.parse(parser, parser.getDepth());
                            } else {
                                // A delay element in another namespace is skipped with a warning,
                                // leaving delayInformation as it was.
                                Log.w(logTag, "Namespace '" + namespace + "' does not match expected namespace 'urn:xmpp:delay'");
                            }

                            break;
                        }
                        case Message.ELEMENT:
                            try {
                                message = PacketParserUtils.parseMessage(parser);
                            } catch (Exception ex) {
                                // A failed message parse is only logged, leaving message as it
                                // was, so it may still be null and trigger the exception at the
                                // closing tag.
                                DebugLog.logError(ex);
                            }

                            break;
                        // A nested forwarded element (the one a carbon wraps) is parsed in turn
                        // for its delay and message, so a later delay or message child would
                        // overwrite them and vice versa.
                        case Forwarded.ELEMENT: {
                            try {
                                //forwarded carbon part
                                Forwarded forwarded = parse(parser, parser.getDepth());
                                // If the inner parse throws, for example because the nested
                                // forwarded holds no message, the values already held are kept and
                                // the error is logged.
                                delayInformation = forwarded.getDelayInformation();
                                message = (Message) forwarded.getForwardedStanza();
                            } catch (Exception ex) {
                                DebugLog.logError(ex);
                            }

                            Log.w(logTag, "Forwarded Packet: " + elementName);
                            break;
                        }
                        default:
                            // Unknown children are not skipped as a whole; the loop keeps reading,
                            // so their inner start tags are examined as well.
                            Log.w(logTag, "Unsupported forwarded packet type: " + elementName);
                            break;
                    }

                    break;
                case XmlPullParser.END_TAG:
                    // Only reaching initialDepth ends the loop; with initialDepth 2, the delay's
                    // end tag at depth 3 is passed over.
                    if (parser.getDepth() == initialDepth) {
                        if (message == null) {
                            throw new SmackException("forwarded extension must contain a packet");
                        }
                        break outerloop;
                    }
                    break;
                default:
                    //do nothing
                    break;
            }
        }

        return new Forwarded(delayInformation, message);
    }
}
