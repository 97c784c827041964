/*
 * Parses a query result IQ whose type attribute chooses what is collected. get_participants
 * gathers Participant objects and vCard fields, get_group_ids gathers groupid texts, and any other
 * type keeps just the last text node. Start tags fill this state, and participant end tags append
 * the current participant. The payload's closing tag returns a MixGroupChatIq built with the
 * matching constructor.
 */
package app.xmpp.providers;

import com.ixnenex.library.models.Participant;

import app.error.DebugLog;
import app.error.SecurityUtils;
import app.xmpp.stanzas.MixGroupChatIq;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ParticipantListProvider extends IQProvider<MixGroupChatIq> {

	/**
	 * Kept as a field, so a field tag before any participant start tag writes into the object left
	 * from earlier parsing.
	 */
	private Participant currentParticipant = new Participant();

	/**
	 * Only affiliation, itemid and jid are read, each through nextText; other names are ignored,
	 * and a read failure is logged and leaves the field unset.
	 */
	private static void applyParticipantElement(Participant participant, XmlPullParser xmlPullParser, String elementName) {
		try {
			switch (elementName) {
				case "affiliation":
					participant.setAffiliation(xmlPullParser.nextText());
					break;
				case "itemid":
					participant.setId(xmlPullParser.nextText());
					break;
				case "jid":
					participant.setJid(xmlPullParser.nextText());
					break;
			}
		} catch (Exception ex) {
			DebugLog.logError(ex);
		}
	}

	@Override
	public MixGroupChatIq parse(XmlPullParser xmlPullParser, int initialDepth) throws XmlPullParserException, IOException {

		// The type is read only when the current element is query; otherwise it is empty, which
		// sends parsing to the text-only branch.
		String responseType = "query".equals(xmlPullParser.getName()) ? xmlPullParser.getAttributeValue(null, "type") : "";
		String textValue = "";
		JSONObject vCardDetails = new JSONObject();

		List<Participant> participantList = new ArrayList<>();
		List<String> groupIdList = new ArrayList<>();

		outerloop:
		while (true) {
			int xmlEvent = xmlPullParser.next();

			switch (xmlEvent){
				case XmlPullParser.START_TAG:
					if ("get_participants".equals(responseType)) {
						if ("participant".equals(xmlPullParser.getName())) {
							currentParticipant = new Participant();
						} else if ("vcard-temp".equalsIgnoreCase(xmlPullParser.getNamespace())) {
							// This is vcard tag
							String elementName = xmlPullParser.getName();
							SecurityUtils.readVCardField(vCardDetails, xmlPullParser, elementName);
						} else {
							//participant field such as `itemid`, `affiliation` or `jid`
							applyParticipantElement(currentParticipant, xmlPullParser, xmlPullParser.getName());
						}
					} else if ("get_group_ids".equals(responseType)) {
						//Fill Group Id
						if ("groupid".equals(xmlPullParser.getName())) {
							groupIdList.add(xmlPullParser.nextText());
						}
					}
					break;

				case XmlPullParser.TEXT:
					// In the participants and group-id branches nextText consumes field text, so
					// this mainly holds text for other types.
					textValue = xmlPullParser.getText();
					break;

				case XmlPullParser.END_TAG:

					if ("participant".equals(xmlPullParser.getName())) {
						participantList.add(currentParticipant);
					}

					// The method returns only from here; parser exceptions propagate to the
					// caller, unlike the helper's logged errors.
					if (xmlPullParser.getDepth() == initialDepth) {
						if ("get_participants".equals(responseType)) {
							return new MixGroupChatIq(participantList, vCardDetails, responseType);
						} else if ("get_group_ids".equals(responseType)) {
							return new MixGroupChatIq(groupIdList);
						} else {
							return new MixGroupChatIq(textValue, responseType);
						}
					}
					break;

				default:
					//do nothing for now
					break;
			}
		}

	}
}
