/*
 * Gathers the node attribute of every subscribe element in an IQ payload into a JSON array and
 * passes it to JoinIq as a string, stopping at the payload's closing tag.
 */
package app.xmpp.providers;

import app.error.DebugLog;
import app.xmpp.stanzas.JoinIq;

import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;

public class SubscriptionListProvider extends IQProvider<JoinIq> {
	@Override
	public JoinIq parse(XmlPullParser xmlPullParser, int i) {
		JSONArray jsonArray = new JSONArray();
		try {

			outerloop:
			while (true) {
				int xmlEvent = xmlPullParser.next();

				switch (xmlEvent){
					case XmlPullParser.START_TAG:
						if ("subscribe".equalsIgnoreCase(xmlPullParser.getName())) {
							String nodeId = xmlPullParser.getAttributeValue(null, "node");
							jsonArray.put(nodeId);
						}

						break;
					case XmlPullParser.END_TAG:
						// The parameter i marks the payload's own depth; only its end tag ends the
						// loop, and on errors the nodes read so far are kept.
						if (xmlPullParser.getDepth() == i) {
							break outerloop;
						}
						break;
					default:
						//do nothing for now
						break;
				}
			}
		} catch (Exception ex) {
			DebugLog.logError(ex);
		}

		return new JoinIq(jsonArray.toString());
	}

}
