/*
 * IQ with a query child in the jabber:iq:mixgroupchat namespace that carries group chat membership
 * as JSON. Three constructors fill different fields: a jid list, a ready JSON string with a mix
 * type, or participants and a contact that are turned into JSON here. getIQChildElementBuilder
 * writes mixType as an attribute and json inside a result element, while getParticipants and
 * getContact parse the stored JSON back with Gson.
 */
package app.xmpp.stanzas;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixnenex.library.models.Contact;
import com.ixnenex.library.models.Participant;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.StanzaError;
import org.json.JSONObject;

public class MixGroupChatIq extends IQ {

    private String contactJson;
    private String json;
    private String mixType;
    private List<String>    jids;

    public MixGroupChatIq(List<String> jids) {
        super("query", "jabber:iq:mixgroupchat");
        this.jids    = jids;
    }

    public List<Participant> getParticipants() {

        // The anonymous TypeToken subclass keeps the generic List<Participant> type that erasure
        // would drop, so Gson builds Participant objects rather than maps.
        java.lang.reflect.Type listRoster = new TypeToken<List<Participant>>(){}.getType();

        // An error IQ yields an empty list without parsing json.
        if (Type.error.equals(getType())) {
            return new ArrayList<Participant>();

        } else {

            return new Gson().fromJson(json, listRoster);
        }
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {

        // The attribute has to come before rightAngleBracket so it lands on the query start tag.
        xml.attribute("type", mixType);
        xml.rightAngleBracket();
        xml.element("result", json);

        return xml;
    }

    public MixGroupChatIq(String json, String mixType) {
        super("query", "jabber:iq:mixgroupchat");
        this.json       = json;
        this.mixType    = mixType;
    }

    public MixGroupChatIq(List<Participant> participants, JSONObject contact, String mixType) {

        super("query", "jabber:iq:mixgroupchat");
        this.mixType    = mixType;
        this.contactJson= contact.toString();

        java.lang.reflect.Type listParticipant = new TypeToken<List<Participant>>(){}.getType();
        json = new Gson().toJson(participants, listParticipant);
    }

    public Contact getContact() {

        Gson gson = new Gson();
        return gson.fromJson(contactJson, Contact.class);
    }

    public List<String> getJids() {
        return jids;
    }
    public String getMixType() {
        return mixType;
    }

    /**
     * The text of the stanza error, such as "admin_remove_admin", or null when there is none.
     */
    public String getErrorCode() {
        StanzaError error = getError();
        return error == null ? null : error.getDescriptiveText();
    }
}
