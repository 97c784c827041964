/*
 * Builds the Smack extension element call in namespace "urn:xmpp:call", with call details carried
 * as attributes of one empty element. Callers fill the fields through the setters, and toXML then
 * writes them in a fixed order. Some attributes are left out when their field is null, some fall
 * back to an empty string, and the rest are written as they were set.
 */
package app.extensions;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class CallElement implements ExtensionElement {

    /**
     * Every value is held and sent as a string; nothing here parses or validates it.
     */
    private String callId, callStatus, time, callType, callerDevice, displayName, mobileNumber;
    private String otherJids, otherSocketsIds, otherMobileNumbers, socketId, userJid;
    private String user2Id, socket2Id;
    @Override
    public String getElementName() {
        return "call";
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:call";
    }

    /**
     * A null call ID is stored as "", so the call_id fallback in toXML only applies when this
     * setter was never called.
     */
    public void setCallId(String callId) {
        if (callId == null)
            callId = "";
        this.callId = callId;
    }
    public void setCallStatus(String callStatus) {
        this.callStatus = callStatus;
    }
    public void setTime(String time) {
        this.time = time;
    }
    public void setCallType(String callType) {
        this.callType = callType;
    }
    public void setCallerDevice(String callerDevice) {
        this.callerDevice = callerDevice;
    }
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }
    public void setOtherJids(String otherJids) {
        this.otherJids = otherJids;
    }
    public void setOtherMobileNumbers(String otherMobileNumbers) {
        this.otherMobileNumbers = otherMobileNumbers;
    }
    public void setOtherSocketsIds(String otherSocketsIds) {
        this.otherSocketsIds = otherSocketsIds;
    }
    public void setSocketId(String socketId) {
        this.socketId = socketId;
    }
    public void setUser2Id(String user2Id) {
        this.user2Id = user2Id;
    }
    public void setSocket2Id(String socket2Id) {
        this.socket2Id = socket2Id;
    }
    public void setUserJid(String userJid) {
        this.userJid = userJid;
    }
    /**
     * socket_id, call_status, call_type, caller_device and time are written as set, with no
     * fallback. user2_id and socket2_id appear only when non-null. The other_jids,
     * other_sockets_ids, user_jid, other_mobile_numbers, call_id, mobile_number and displayname
     * attributes are always present, empty when their field is null. The element is closed empty,
     * so it has no child content.
     */
    @Override
    public CharSequence toXML(String enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.attribute("socket_id", socketId);

        if (user2Id != null)
            xml.attribute("user2_id", user2Id);
        if (socket2Id != null)
            xml.attribute("socket2_id", socket2Id);

        xml.attribute("call_status", callStatus);
        xml.attribute("call_type", callType);
        xml.attribute("caller_device", callerDevice);
        xml.attribute("time", time);

        if (otherJids != null)
            xml.attribute("other_jids", otherJids);
        else xml.attribute("other_jids", "");

        if (otherSocketsIds != null)
            xml.attribute("other_sockets_ids", otherSocketsIds);
        else xml.attribute("other_sockets_ids", "");

        if (userJid != null)
            xml.attribute("user_jid", userJid);
        else xml.attribute("user_jid", "");

        if (otherMobileNumbers != null)
            xml.attribute("other_mobile_numbers", otherMobileNumbers);
        else xml.attribute("other_mobile_numbers", "");

        if (callId != null)
            xml.attribute("call_id", callId);
        else xml.attribute("call_id", "");

        if (mobileNumber != null)
            xml.attribute("mobile_number", mobileNumber);
        else xml.attribute("mobile_number", "");

        if (displayName != null)
            xml.attribute("displayname", displayName);
        else xml.attribute("displayname", "");
        xml.closeEmptyElement();
        return xml;
    }
}
