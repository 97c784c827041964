/*
 * Reads a contact sync IQ payload only for its text. The last text node before the payload's
 * closing tag becomes the element name of a BroadcastQueryIq in the "jabber:iq:contactsync"
 * namespace.
 */
package app.xmpp.providers;

import java.io.IOException;

import app.xmpp.stanzas.BroadcastQueryIq;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ContactSyncProvider extends IQProvider<BroadcastQueryIq> {
	public ContactSyncProvider() {
		//Constructor
		super();
	}

	@Override
	public BroadcastQueryIq parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
		String tagValue = "";

		outerloop:
		while (true) {
			int xmlEvent = parser.next();

			switch (xmlEvent){

				case XmlPullParser.TEXT:
					// Later text nodes overwrite earlier ones; with none, tagValue stays as
					// initialised.
					tagValue = parser.getText();
					break;
				case XmlPullParser.END_TAG:
					if (parser.getDepth() == initialDepth) {
						break outerloop;
					}
					break;
				default:
					//do nothing
					break;
			}
		}

		return new BroadcastQueryIq(tagValue, "jabber:iq:contactsync");
	}

}
