/*
 * Builds a ChatStateExtension2 from the current element's name and its group_id attribute without
 * moving the parser.
 */
package app.xmpp.providers;

import app.xmpp.stanzas.ChatStateExtension2;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

public class GroupProvider extends ExtensionElementProvider<ChatStateExtension2> {
	@Override
	public ChatStateExtension2 parse(XmlPullParser xmlPullParser, int i) {
		String elementName = xmlPullParser.getName();
		// A missing attribute gives a null group id.
		String groupId = xmlPullParser.getAttributeValue(null, "group_id");
		return new ChatStateExtension2(elementName, groupId);
	}
}
