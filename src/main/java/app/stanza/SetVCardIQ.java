/*
 * Builds a set IQ whose child is a vcard-temp vCard filled from a Profile. The nickname, image,
 * name, mobile number, status, email and level are always written; lang is written only when it is
 * non-empty.
 */
package app.stanza;

import com.ixnenex.library.models.Profile;

import org.jivesoftware.smack.packet.IQ;

public class SetVCardIQ extends IQ {

    private Profile profile;

    public SetVCardIQ(Profile profile) {
        super("vCard", "vcard-temp");
        this.profile = profile;
        setType(Type.set);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        // Each value is joined with "" so every element gets text: a null getter result becomes
        // the text "null", and any non-string value becomes its string form.
        xml.element("nickName", profile.getNickName() + "");
        xml.element("image", profile.getImage() + "");
        xml.element("name", profile.getName() + "");
        xml.element("mobileNumber", profile.getMobileNumber() + "");
        xml.element("status", profile.getStatus() + "");
        xml.element("email", profile.getEmail() + "");
        xml.element("level", profile.getLevel() + "");
        String lang = profile.getLang();
        if(lang != null && !lang.isEmpty()){
            xml.element("lang", lang + "");
        }
        return xml;
    }
}
