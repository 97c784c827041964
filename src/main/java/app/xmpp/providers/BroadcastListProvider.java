/*
 * Builds a BroadcastQueryIq from a broadcast query result. Each broadcast element becomes a
 * Broadcast with a name, an id stored as its jid, and a participant list. Start tags fill the
 * Broadcast held in the currentBroadcast field, and end tags attach the participants and add the
 * finished broadcast to the list. The last plain text node seen becomes the IQ's element name.
 */
package app.xmpp.providers;

import android.text.TextUtils;

import com.ixnenex.library.models.Broadcast;

import app.error.DebugLog;
import app.xmpp.stanzas.BroadcastQueryIq;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class BroadcastListProvider extends IQProvider<BroadcastQueryIq> {

	/**
	 * Kept as a field, so it carries over between parse calls until a broadcast start tag replaces
	 * it.
	 */
	private Broadcast currentBroadcast = new Broadcast();

	@Override
	public BroadcastQueryIq parse(XmlPullParser xmlPullParser, int initialDepth) {
		String tagValue = "";
		String queryElementName = "";
		List<Broadcast> broadcastList = new ArrayList<>();
		List<String> participantList = new ArrayList<>();

		try {

			outerloop:
			while (true) {
				int xmlEvent = xmlPullParser.next();

				switch (xmlEvent){
					case XmlPullParser.START_TAG:
						queryElementName = xmlPullParser.getName();
						if ("broadcast".equals(queryElementName)) {
							currentBroadcast = new Broadcast();
						} else if ("broadcastname".equalsIgnoreCase(queryElementName)) {
							// nextText consumes the text and stops on the end tag, so these values
							// never reach the TEXT case below.
							currentBroadcast.setName(xmlPullParser.nextText());
						} else if ("broadcastid".equalsIgnoreCase(queryElementName)) {
							currentBroadcast.setJid(xmlPullParser.nextText());
						} else if ("participants".equalsIgnoreCase(queryElementName)) {
							participantList = new ArrayList<>();
						} else if ("participant".equalsIgnoreCase(queryElementName)) {
							participantList.add(xmlPullParser.nextText());
						}

						break;

					case XmlPullParser.TEXT:
						// Later text nodes overwrite earlier ones.
						tagValue = xmlPullParser.getText();
						break;

					case XmlPullParser.END_TAG:
						if ("participants".equalsIgnoreCase(xmlPullParser.getName())) {
							// The participant list is attached only when participants closes; a
							// participants start tag begins a fresh list for the next broadcast.
							currentBroadcast.setParticipants(participantList);
						} else if ("broadcast".equals(xmlPullParser.getName())) {
							broadcastList.add(currentBroadcast);
						}

						if (xmlPullParser.getDepth() == initialDepth) {
							break outerloop;
						}

						break;

					default:

						break;
				}
			}

		} catch (Exception ex) {
			DebugLog.logError(ex);
		}

		if (TextUtils.isEmpty(tagValue)) {
			// With no text node at all, the IQ element name falls back to "result"; a reply
			// holding only broadcast children gives an IQ named "result".
			tagValue = "result";
		}

		BroadcastQueryIq broadcastQueryIq = new BroadcastQueryIq(tagValue, "jabber:iq:mod_broadcast");
		broadcastQueryIq.setBroadcasts(broadcastList);
		return broadcastQueryIq;
	}
}
