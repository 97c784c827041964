/*
 * Participants element in the urn:xmpp:mix:0 namespace whose text is JSON. toXML picks the content
 * by nodeName: for the messages node it writes an object with messageid and body, and otherwise
 * the participant list serialized by Gson. channelId, threadId and contact are only held for the
 * getters and setters and never reach the XML.
 */
package app.xmpp.stanzas;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixnenex.library.models.Contact;
import com.ixnenex.library.models.Participant;

import java.util.List;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;

import app.error.DebugLog;

public class ParticipantsExtension implements ExtensionElement {

    private String          nodeName;
    private String          channelId;
    private String          messageId;
    private String          body;
    private String          threadId;

    private List<Participant> participants;

    private Contact         contact;

    @Override
    public String getElementName() {
        return "participants";
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:mix:0";
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {

        // The builder is made without this, so the start tag and xmlns are written by hand below
        // and the close tag names the element explicitly.
        XmlStringBuilder sb = new XmlStringBuilder();
        sb.halfOpenElement("participants");
        sb.xmlnsAttribute("urn:xmpp:mix:0");
        sb.rightAngleBracket();

        if ("urn:xmpp:mix:nodes:messages".equals(nodeName)) {
            JSONObject json = new JSONObject();
            try {
                json.put("messageid", messageId);
                json.put("body", body);
                // escape turns quotes, ampersands and angle brackets into entities, so a body such
                // as a<b stays valid XML. If put throws, the error is logged and the element
                // closes with no text.
                sb.escape(json.toString());
            } catch (JSONException ex) {
                DebugLog.logError(ex);
            }

        } else {

            // Any nodeName other than the exact messages node string, null included, takes this
            // branch; Gson writes a null list as the text null.
            java.lang.reflect.Type listRoster = new TypeToken<List<Participant>>() {
            }.getType();
            String jsonString = new Gson().toJson(participants, listRoster);
            sb.append(jsonString);
        }

        sb.closeElement("participants");

        return sb;
    }

    public Contact getContact() {
        return contact;
    }


    public String getBody() {
        return body;
    }
    public String getMessageId() {
        return messageId;
    }
    public String getNodeName() {
        return nodeName;
    }
    public List<Participant> getParticipants() {
        return participants;
    }
    public String getThreadId() {
        return threadId;
    }
    public String getChannelId() {
        return channelId;
    }
    public void setContact(Contact contact) {
        this.contact = contact;
    }
    public void setBody(String body) {
        this.body = body;
    }
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }
    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }
    public void setParticipants(List<Participant> participants) {
        this.participants = participants;
    }
    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }
    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }
}
