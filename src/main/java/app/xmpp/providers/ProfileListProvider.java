/*
 * Converts a roster-like IQ into a RosterIq holding a JSON array string. Each item becomes an
 * object with its jid and name plus the vCard fields found under its profiles. Parsing is nested
 * in three levels: parse walks items, parseProfiles walks profile children, and parseProfile hands
 * each vCard element to SecurityUtils.parseVCardXml. Each level stops when an end tag returns to
 * the depth it began at.
 */
package app.xmpp.providers;

import app.error.DebugLog;
import app.error.SecurityUtils;
import app.xmpp.stanzas.RosterIq;

import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class ProfileListProvider extends IQProvider<RosterIq> {

	private void parseProfiles(XmlPullParser xmlPullParser, JSONObject profile) {
		// The depth is taken while the parser sits on the item start tag, so this loop ends at
		// that item's own end tag.
		int initialDepth = xmlPullParser.getDepth();
		try {

			outerloop:
			while (true) {
				int xmlEvent = xmlPullParser.next();

				switch (xmlEvent){
					case XmlPullParser.START_TAG:
						if ("profile".equalsIgnoreCase(xmlPullParser.getName())) {
							parseProfile(xmlPullParser, profile);
						}
						break;
					case XmlPullParser.END_TAG:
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
			DebugLog.logError(ex);
		}
	}

	private void parseProfile(XmlPullParser xmlPullParser, JSONObject profile) {
		// The same depth rule stops this at the profile's end; several vCards in one profile all
		// write into the same object.
		int initialDepth = xmlPullParser.getDepth();
		try {

			outerloop:
			while (true) {
				int xmlEvent = xmlPullParser.next();

				switch (xmlEvent){
					case XmlPullParser.START_TAG:
						if ("vCard".equalsIgnoreCase(xmlPullParser.getName())) {
							// This is vcard tag
							SecurityUtils.parseVCardXml(xmlPullParser, profile);
						}

						break;
					case XmlPullParser.END_TAG:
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
			DebugLog.logError(ex);
		}
	}

	@Override
	public RosterIq parse(XmlPullParser xmlPullParser, int initialDepth) {
		JSONArray items = new JSONArray();

		try {
			outerloop:
			while (true) {
				// A new object is made on every event; only an item's object enters the array.
				JSONObject currentProfile = new JSONObject();
				int xmlEvent = xmlPullParser.next();

				switch (xmlEvent){
					case XmlPullParser.START_TAG:
						if ("item".equalsIgnoreCase(xmlPullParser.getName())) {
							currentProfile.put("jid", xmlPullParser.getAttributeValue(null, "jid"));
							currentProfile.put("name", xmlPullParser.getAttributeValue(null, "name"));
							// Because parseProfiles reads through the item's end tag, the outer
							// loop never sees it and moves on to the next sibling.
							parseProfiles(xmlPullParser, currentProfile);
							items.put(currentProfile);
						}

						break;
					case XmlPullParser.END_TAG:
						if (xmlPullParser.getDepth() == initialDepth) {
							break outerloop;
						}
						break;
					default:
						//do nothing for now

				}

			}
		} catch (Exception ex) {
			// Errors inside an item are caught by the helpers, so that item is still added; an
			// outer error returns the objects already put.
			DebugLog.logError(ex);
		}

		return new RosterIq(items.toString());
	}
}
