package app.xmpp.providers;

import static org.junit.Assert.assertEquals;

import android.util.Xml;

import app.xmpp.stanzas.VCardIq;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
public class VCardProviderTest {

    @Test
    public void readsTheVcardFieldsOfAnIqResult() throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader("<iq type='result' id='v1'><vCard xmlns='vcard-temp'>"
                + "<nickName>Alice</nickName><status>Busy</status><jid>alice@chat.local</jid>"
                + "</vCard></iq><end/>"));
        parser.next();

        VCardIq iq = new VCardProvider().parse(parser, parser.getDepth());

        assertEquals("Alice", iq.json.getString("nickName"));
        assertEquals("Busy", iq.json.getString("status"));
        assertEquals("alice@chat.local", iq.json.getString("jid"));
    }
}
