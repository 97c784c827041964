/*
 * Builds a UserActivitiesIq from only the type attribute of the current element, without advancing
 * the parser.
 */
package app.xmpp.providers;

import app.error.DebugLog;
import app.xmpp.stanzas.UserActivitiesIq;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class TypeResultProvider extends IQProvider<UserActivitiesIq> {
	public TypeResultProvider() {
		//Constructor
		super();
	}

	@Override
	public UserActivitiesIq parse(XmlPullParser parser, int initialDepth) {

		// Stays null if the attribute is absent or reading it throws.
		String activitiesType = null;
		try {

			activitiesType = parser.getAttributeValue(null, "type");

		} catch (Exception ex) {
			DebugLog.logError(ex);
		}

		return new UserActivitiesIq(activitiesType);
	}

}
