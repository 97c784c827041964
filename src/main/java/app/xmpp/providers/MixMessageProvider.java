/*
 * Parses a MIX-style event payload into one ParticipantsExtension. It takes an items node name,
 * participants from item, retract and info elements, a message body, and vCard fields. Start tags
 * update the extension and a Participant held in the currentParticipant field, and an item's end
 * tag appends that participant. vCard fields build up in a JSONObject, which Gson turns into a
 * Contact once the closing tag is reached or parsing fails.
 */
package app.xmpp.providers;

import com.google.gson.Gson;
import com.ixnenex.library.models.Contact;
import com.ixnenex.library.models.Participant;

import app.error.DebugLog;
import app.error.SecurityUtils;
import app.xmpp.stanzas.ParticipantsExtension;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class MixMessageProvider extends ExtensionElementProvider<ParticipantsExtension> {

	/**
	 * Kept as a field, so it persists between parse calls until an item, retract or info tag
	 * replaces it; a participant tag before any of these writes into the previous object.
	 */
	private Participant currentParticipant = new Participant();

	/**
	 * Marks the extension as a message, takes message_id and, as the thread id, sent_from, then
	 * reads the body text with nextText, which leaves the parser on the body's end tag; failures
	 * are logged and leave earlier fields set.
	 */
	private void parseBodyElement(ParticipantsExtension participantsExtension, XmlPullParser xmlPullParser, String elementName) {
		try {
			if ("body".equals(elementName)) {
				participantsExtension.setChannelId("message");
				participantsExtension.setMessageId(xmlPullParser.getAttributeValue(null, "message_id"));
				participantsExtension.setThreadId(xmlPullParser.getAttributeValue(null, "sent_from"));
				participantsExtension.setBody(xmlPullParser.nextText());
			}
		} catch (Exception ex) {
			DebugLog.logError(ex);
		}
	}

	@Override
	public ParticipantsExtension parse(XmlPullParser xmlPullParser, int initialDepth) {
		List<Participant> participants = new ArrayList<>();
		ParticipantsExtension participantsExtension = new ParticipantsExtension();
		JSONObject vCardDetails = new JSONObject();
		try {
			outerloop:
			while (true) {
				int xmlEvent = xmlPullParser.next();

				switch (xmlEvent){
					case XmlPullParser.START_TAG:
						String elementName = xmlPullParser.getName();
						if ("items".equals(elementName)) {
							participantsExtension.setNodeName(xmlPullParser.getAttributeValue(null, "node"));
						} else if ("item".equalsIgnoreCase(elementName)) {
							currentParticipant = new Participant();
							// For the messages node, items carry no participant id or publisher,
							// yet the item's participant is still created and appended at its end
							// tag.
							if (!"urn:xmpp:mix:nodes:messages".equals(participantsExtension.getNodeName())) {
								currentParticipant.setId(xmlPullParser.getAttributeValue(null, "id"));
								participantsExtension.setThreadId(xmlPullParser.getAttributeValue("", "publisher"));
							}
						} else if ("participant".equalsIgnoreCase(elementName)) {
							currentParticipant.setJid(xmlPullParser.getAttributeValue(null, "jid"));
						} else if ("body".equalsIgnoreCase(elementName)) {
							parseBodyElement(participantsExtension, xmlPullParser, elementName);
						} else if ("retract".equalsIgnoreCase(elementName)) {

							currentParticipant = new Participant();
							// A retract builds and adds its own participant at once and sets the
							// channel to remove_participant, without waiting for an item end tag.
							currentParticipant.setId(xmlPullParser.getAttributeValue(null, "id"));
							currentParticipant.setMobileNumber(xmlPullParser.getAttributeValue(null, "mobileNumber"));

							participants.add(currentParticipant);
							participantsExtension.setChannelId("remove_participant");
							participantsExtension.setThreadId(xmlPullParser.getAttributeValue("", "publisher"));

						} else if ("info".equalsIgnoreCase(elementName)) {
							currentParticipant = new Participant();
							// An info element records the new_admin jid as a participant, done_by
							// as the thread id and its status attribute as the channel id.
							currentParticipant.setJid(xmlPullParser.getAttributeValue(null, "new_admin"));

							participants.add(currentParticipant);
							participantsExtension.setThreadId(xmlPullParser.getAttributeValue(null, "done_by"));
							participantsExtension.setChannelId(xmlPullParser.getAttributeValue(null, "status"));

						} else if ("vcard-temp".equalsIgnoreCase(xmlPullParser.getNamespace())) {
							// This is vcard tag
							elementName = xmlPullParser.getName();
							// vCard fields are read only for elements in the vcard-temp namespace
							// whose names matched none of the cases above.
							SecurityUtils.readVCardField(vCardDetails, xmlPullParser, elementName);
						}

						break;
					case XmlPullParser.END_TAG:
						if ("item".equals(xmlPullParser.getName())) {
							// Each item end appends currentParticipant; two item elements with
							// participant children give two participants.
							participants.add(currentParticipant);
						}

						if (xmlPullParser.getDepth() == initialDepth) {
							break outerloop;
						}
						break;

					default:
						//do nothing
						break;
				}
			}
		} catch (Exception ex) {
			// On failure, the participants and vCard fields gathered so far are still set on the
			// extension below.
			DebugLog.logError(ex);
		}

		Gson gson = new Gson();
		// When no vCard field was read, the empty JSON object yields a Contact with no fields set.
		participantsExtension.setContact(gson.fromJson(String.valueOf(vCardDetails), Contact.class));
		participantsExtension.setParticipants(participants);

		return participantsExtension;
	}
}
