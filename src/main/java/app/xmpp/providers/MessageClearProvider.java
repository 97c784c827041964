/*
 * Copies a messageclear element's remove_message_user, message_ids and type attributes into a
 * ClearMessageExtension without reading past its start tag.
 */
package app.xmpp.providers;

import app.error.DebugLog;
import app.xmpp.stanzas.ClearMessageExtension;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

public class MessageClearProvider extends ExtensionElementProvider<ClearMessageExtension> {

	@Override
	public ClearMessageExtension parse(XmlPullParser parser, int initialDepth) {

		try {

			// Other element names give null, as does any exception after logging; message_ids is
			// kept as one unsplit string.
			if (!"messageclear".equals(parser.getName())) return null;

			ClearMessageExtension messageClear = new ClearMessageExtension();
			messageClear.setRemoveUser(parser.getAttributeValue(null, "remove_message_user"));
			messageClear.setMessageIds(parser.getAttributeValue(null, "message_ids"));
			messageClear.setType(parser.getAttributeValue(null, "type"));

			return messageClear;

		} catch (Exception ex) {
			DebugLog.logError(ex);
		}

		return null;
	}
}
