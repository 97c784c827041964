/*
 * IQ with a query child in a namespace the caller chooses, whose only content is a result element
 * holding resultText. The broadcast list passed to setBroadcasts is stored but is not written to
 * the XML.
 */
package app.xmpp.stanzas;

import com.ixnenex.library.models.Broadcast;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class BroadcastQueryIq extends IQ {

    private List<Broadcast>  broadcasts;
    private String           resultText;

    public BroadcastQueryIq(String resultText, String namespace) {
        super("query", namespace);
        this.resultText = resultText;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {

        xml.rightAngleBracket();
        // element escapes the text, so markup inside resultText arrives as character data.
        xml.element("result", resultText);
        return xml;
    }

    public void setBroadcasts(List<Broadcast> broadcasts) {
        this.broadcasts = broadcasts;
    }

}
