/*
 * Reads a call element's attributes into a CallElement in one pass over the start tag. These cover
 * socket ids, call type and status, caller device, time, the peer's user and socket ids, other
 * participants' jids, sockets and numbers, the user jid, mobile number, display name and call id.
 */
package app.xmpp.providers;

import app.error.DebugLog;
import app.extensions.CallElement;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

public class CallProvider extends ExtensionElementProvider<CallElement> {

    @Override
    public CallElement parse(XmlPullParser parser, int initialDepth) {
        try {

            // Only an element named exactly "call" is accepted; anything else returns null before
            // any attribute is read.
            if (!"call".equals(parser.getName())) return null;

            CallElement callElement = new CallElement();

            // Each attribute is copied as raw text, so missing ones become null and lists such as
            // other_jids stay one unsplit string.
            callElement.setSocketId(parser.getAttributeValue(null, "socket_id"));
            callElement.setCallType(parser.getAttributeValue(null, "call_type"));
            callElement.setCallStatus(parser.getAttributeValue(null, "call_status"));
            callElement.setCallerDevice(parser.getAttributeValue(null, "caller_device"));
            callElement.setTime(parser.getAttributeValue(null, "time"));
            callElement.setSocket2Id(parser.getAttributeValue(null, "socket2_id"));
            callElement.setUser2Id(parser.getAttributeValue(null, "user2_id"));
            callElement.setOtherJids(parser.getAttributeValue(null, "other_jids"));
            callElement.setOtherSocketsIds(parser.getAttributeValue(null, "other_sockets_ids"));
            callElement.setUserJid(parser.getAttributeValue(null, "user_jid"));
            callElement.setMobileNumber(parser.getAttributeValue(null, "mobile_number"));
            callElement.setDisplayName(parser.getAttributeValue(null, "displayname"));
            callElement.setOtherMobileNumbers(parser.getAttributeValue(null, "other_mobile_numbers"));
            callElement.setCallId(parser.getAttributeValue(null, "call_id"));

            return callElement;

        } catch (Exception ex) {
            // After logging, the method returns null below.
            DebugLog.logError(ex);
        }

        return null;
    }
}
