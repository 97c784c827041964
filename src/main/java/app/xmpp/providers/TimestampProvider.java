/*
 * Reads the time attribute of a timestamp element into a TimestampExtension, looking only at the
 * start tag.
 */
package app.xmpp.providers;

import app.error.DebugLog;
import app.xmpp.stanzas.TimestampExtension;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

public class TimestampProvider extends ExtensionElementProvider<TimestampExtension> {

	@Override
	public TimestampExtension parse(XmlPullParser parser, int initialDepth) {

		try {

			// Other element names, and any exception once logged, return null; the time stays as
			// unparsed text.
			if (!"timestamp".equals(parser.getName())) return null;

			TimestampExtension timestampExtension = new TimestampExtension();
			timestampExtension.setTimestamp(parser.getAttributeValue(null, "time"));

			return timestampExtension;

		} catch (Exception ex) {
			DebugLog.logError(ex);
		}

		return null;
	}
}
