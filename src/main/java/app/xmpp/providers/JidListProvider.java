/*
 * Builds an UnblockIq from the jid attributes of the item elements in an IQ payload, stopping at
 * the payload's closing tag.
 */
package app.xmpp.providers;

import java.util.ArrayList;
import java.util.List;

import app.error.DebugLog;
import app.xmpp.stanzas.UnblockIq;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class JidListProvider extends IQProvider<UnblockIq> {

    @Override
    public UnblockIq parse(XmlPullParser xmlPullParser, int initialDepth) {
        List<String> jidEntries = new ArrayList<>();

        try {

            outerloop:
            while (true) {
                int xmlEvent = xmlPullParser.next();

                switch (xmlEvent){
                    case XmlPullParser.START_TAG:
                        // Matching ignores case, and an item with no jid contributes a null entry.
                        if ("item".equalsIgnoreCase(xmlPullParser.getName())) {
                            jidEntries.add(xmlPullParser.getAttributeValue(null, "jid"));
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // End tags of nested items are deeper than initialDepth, so the loop
                        // continues past them.
                        if (xmlPullParser.getDepth() == initialDepth) {
                            break outerloop;
                        }
                        break;
                    default:
                        // do nothing for now
                        break;
                }
            }

        } catch (Exception ex) {
            // Jids collected before an exception are still passed to the UnblockIq.
            DebugLog.logError(ex);
        }

        return new UnblockIq(jidEntries);
    }
}
