/*
 * Collects the jid attribute of every item element inside an IQ payload into a list and wraps it
 * in a BlockIq. It reads parser events until the parser climbs back to the payload's own closing
 * tag.
 */
package app.xmpp.providers;

import app.error.DebugLog;
import app.xmpp.stanzas.BlockIq;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class AffiliateListProvider extends IQProvider<BlockIq> {

    @Override
    public BlockIq parse(XmlPullParser xmlPullParser, int initialDepth) {
        List<String> jidList = new ArrayList<>();
        try {

            outerloop:
            while (true) {
                int xmlEvent = xmlPullParser.next();

                switch (xmlEvent){
                    case XmlPullParser.START_TAG:
                        // Item names match in any letter case, and an item without a jid adds null
                        // to the list.
                        if ("item".equalsIgnoreCase(xmlPullParser.getName())) {
                            jidList.add(xmlPullParser.getAttributeValue(null, "jid"));
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Only the end tag at initialDepth ends the loop, so end tags of nested
                        // items just continue it.
                        if (xmlPullParser.getDepth() == initialDepth) {
                            break outerloop;
                        }
                        break;
                    default:
                        //do nothing for now
                        break;
                }
            }
        } catch (Exception ex) {
            // A parse error keeps the jids read so far, so a partial list is returned.
            DebugLog.logError(ex);
        }
        return new BlockIq(jidList);
    }
}
