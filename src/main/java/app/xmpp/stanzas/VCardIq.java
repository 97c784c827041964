/*
 * vCard IQ in the vcard-temp namespace that puts the compact text of the public JSON object,
 * escaped, in a result element; a null json throws when the stanza is serialized.
 */
package app.xmpp.stanzas;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONObject;

public class VCardIq extends IQ {

    public JSONObject json;

    public VCardIq(JSONObject json) {
        super("vCard", "vcard-temp");
        this.json = json;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {

        xml.rightAngleBracket();
        xml.element("result", json.toString());

        return xml;
    }


}
