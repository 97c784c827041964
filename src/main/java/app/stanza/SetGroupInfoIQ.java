/*
 * Builds a set IQ addressed to the profile's jid in jabber:iq:mixgroupchat with status
 * set_group_info, wrapping a vcard-temp vCard inside a profile element. The profile must be
 * non-null, because both the constructor and the serializer read it.
 */
package app.stanza;

import com.ixnenex.library.models.Profile;

import org.jivesoftware.smack.packet.IQ;

public class SetGroupInfoIQ extends IQ {
    private Profile profile;

    public SetGroupInfoIQ(Profile profile) {
        super("query", "jabber:iq:mixgroupchat");
        this.profile = profile;
        this.setType(Type.set);
        this.setTo(profile.getJid());
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.attribute("status", "set_group_info");
        xml.rightAngleBracket();
        xml.halfOpenElement("profile");
        xml.rightAngleBracket();

        xml.halfOpenElement("vCard");
        xml.xmlnsAttribute("vcard-temp");
        xml.rightAngleBracket();

        xml.element("nickName", profile.getNickName());
        // The image element is written only when the image is non-null and non-empty.
        if(profile.getImage() != null  && !profile.getImage().isEmpty()){
            xml.element("image", profile.getImage());
        }
        // The profile's status is written under descriptionText; adding "" turns a null status
        // into the text "null".
        xml.element("descriptionText", profile.getStatus() + "");
        xml.closeElement("vCard");
        xml.closeElement("profile");
        return xml;
    }
}
