/*
 * Gathers the jid of each item child in a block list IQ payload into a BlockListIq. It walks
 * events until the payload's closing tag at initialDepth is reached.
 */
package app.xmpp.providers;

import app.error.DebugLog;
import app.xmpp.stanzas.BlockListIq;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class BlockListProvider extends IQProvider<BlockListIq> {

    @Override
    public BlockListIq parse(XmlPullParser xmlPullParser, int initialDepth) {
        List<String> jidEntries = new ArrayList<>();

        try {
            outerloop:
            while (true) {
                int xmlEvent = xmlPullParser.next();

                switch (xmlEvent){
                    case XmlPullParser.START_TAG:
                        // The name test ignores case; an item lacking a jid attribute still adds
                        // an entry, as null.
                        if ("item".equalsIgnoreCase(xmlPullParser.getName())) {
                            jidEntries.add(xmlPullParser.getAttributeValue(null, "jid"));
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Nested end tags sit deeper than initialDepth and are passed over.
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
            // On failure the entries gathered before the error still go into the result.
            DebugLog.logError(ex);
        }

        return new BlockListIq(jidEntries);
    }
}
