/*
 * Builds local system Message objects for group events (member added or removed, creation, title,
 * description, icon and admin changes) and for number-change notifications. Each builder sets the
 * routing fields and stores a lenient-Gson JSON of a MessageDetail as the body. parseStanzaMessage
 * turns a raw XMPP stanza string into a Message. It parses the stanza with Smack and uses
 * XmlToJson for notification attributes. It may decrypt and URL-decode the body, and it maps the
 * body's media and channel fields onto the message. The file also flattens profile XML into a
 * JSONObject through DOM and checks whether strings look like URLs.
 */
package com.ixnenex.utils;

import android.webkit.URLUtil;

import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.ChannelDetailModel;
import com.ixnenex.core.sample.sample.BetterRandom;
import com.ixnenex.model.Message;
import com.ixnenex.ui.models.MediaDetail;
import com.ixnenex.ui.models.MessageDetail;

import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jivesoftware.smack.util.PacketParserUtils;
import org.json.JSONObject;
import org.jxmpp.jid.Jid;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import app.json.JsonUtils;

import app.contacts3.DatabaseHub;

import app.xmpp.stanzas.TimestampExtension;

import app.error.DebugLog;
import app.error.SecurityUtils;

public class MessageFactory {

	/**
	 * Joins the username and the configured XMPP domain with '@'. The username is not checked, so
	 * a null username yields a string starting with "null@".
	 */
	public static String buildJidFromUsername(String username) {
		return username + "@" + ApiUrls.getXmppDomainName();
	}
	
	/**
	 * Returns the failed task's exception message. It returns null when the task is null, has no
	 * exception, or reading it throws; such throws are swallowed.
	 */
	public static String getTaskErrorMessage(Task<String> task) {
		try {
			if (task != null) {
				Exception exception = task.getException();
				if (exception != null) {
					return exception.getMessage();
				}
			}
		} catch (Exception ignored) {
		}
		return null;
	}
	
	/**
	 * Stamps the event with DateHelper's current microsecond time and delegates, so it can return
	 * null for the same reason as the At variant.
	 */
	public static Message groupUserAddedMessage(String groupId, String groupSender, String selfJid) {
		return groupUserAddedMessageAt(
				groupId,
				groupSender,
				selfJid,
				DateHelper.getCurrentTimestampMicros()
		);
	}
	
	public static Message groupUserAddedMessageAt(String groupId, String groupSender, String selfJid, String msgTime) {
		// Returns null when the member who did the adding is this user, so callers must check for
		// null. A null sender does not match and still produces a message.
		if (groupSender != null && groupSender.equals(selfJid)) {
			return null;
		}

		Message message = new Message();
		// The random int is added numerically to the millisecond clock before the string join. For
		// example, 1700000000000 + 1234 followed by "g1@conf" gives "1700000001234g1@conf".
		message.setMid(System.currentTimeMillis() + BetterRandom.INSTANCE.nextInt(3000) + groupId);
		message.setIsSender(false);
		message.setMsgTime(msgTime);
		message.setChatUser(groupId);
		message.setGroupChatSender(groupSender);
		message.setMsgType("group_user_added");

		MessageDetail messageDetail = new MessageDetail();
		messageDetail.setMessageType("group_user_added");
		// The body's text carries selfJid, and the mobile number is looked up from the sender's
		// username through Core.
		messageDetail.setMessage(selfJid);
		final String phoneNumber = Core.INSTANCE.getPhoneNumberWithUsername(groupSender);
		messageDetail.setMobileNumber(phoneNumber);
		message.setMsgBody(createGson().toJson(messageDetail));
		return message;
	}
	
	public static Message groupCreationMessage(String groupId, String groupSender, String groupTitle) {
		return groupCreationMessageAt(groupId, groupSender, groupTitle, null);
	}

	public static Message groupCreationMessageAt(String groupId, String groupSender, String groupTitle, Date createdAt) {
		Message message = new Message();
		// The id depends only on the group id, so every creation message built for one group gets
		// the same mid.
		message.setMid(StringHelper.stripDomain(groupId) + "_group_creation");
		message.setIsSender(false);
		String msgTime = DateHelper.getCurrentTimestampMicros();
		Message oldMessage = DatabaseHub.messageRepository.getSecurityMessage(groupId);
		// The time source is chosen in order: an explicit createdAt converted from milliseconds to
		// microseconds (1700000000123 becomes "1700000000123000"). Failing that, it uses a time
		// just after the group's stored security message if that time is numeric, and otherwise
		// the current time.
		if (createdAt != null) {
			msgTime = String.valueOf((createdAt.getTime() * 1000));
		} else if (oldMessage != null) {
			String lastMsgTime = oldMessage.getMsgTime();
			if (JsonUtils.isNumeric(lastMsgTime)) {
				// Truncates the stored microsecond time to whole milliseconds, adds one and scales
				// back. For example, 1700000000123456 gives 1700000000124000, which is always
				// later than the stored time.
				msgTime = String.valueOf(((Long.parseLong(lastMsgTime) / 1000) + 1) * 1000);
			}
		}
		message.setMsgTime(msgTime);
		message.setChatUser(groupId);
		// A null or empty sender means this user created the group. The sender becomes the own JID
		// from Core when a username is known, and isSender is set true even when no username is
		// known.
		if (groupSender == null || groupSender.isEmpty()) {
			final Core core = Core.INSTANCE;
			String username = core.getUsername();
			if (username != null && !username.isEmpty()) {
				groupSender = core.usernameToJid(username);
			}
			message.setIsSender(true);
		}
		message.setGroupChatSender(groupSender);
		message.setMsgType("group_creation");

		MessageDetail messageDetail = new MessageDetail();
		messageDetail.setMessageType("group_creation");
		messageDetail.setMessage(groupTitle);
		final String phoneNumber = Core.INSTANCE.getPhoneNumberWithUsername(groupSender);
		messageDetail.setMobileNumber(phoneNumber);
		message.setMsgBody(createGson().toJson(messageDetail));
		return message;
	}
	
	public static Message groupDescriptionChangedMessage(String chatUser, String groupSender, String description) {
		Message message = new Message();
		message.setMid(System.currentTimeMillis() + BetterRandom.INSTANCE.nextInt(3000) + chatUser);
		message.setIsSender(false);
		message.setMsgTime(DateHelper.getCurrentTimestampMicros());
		message.setChatUser(chatUser);
		message.setGroupChatSender(groupSender);
		message.setMsgType("group_description_changed");

		MessageDetail messageDetail = new MessageDetail();
		messageDetail.setMessageType("group_description_changed");
		// Unlike the member events, no mobile number is attached; the body holds only the type and
		// the new description.
		messageDetail.setMessage(description);
		message.setMsgBody(createGson().toJson(messageDetail));
		return message;
	}
	
	/**
	 * Builds a new lenient Gson on every call. Lenient mode lets fromJson accept loosely formed
	 * JSON that strict mode would reject.
	 */
	public static Gson createGson() {
		return new GsonBuilder().setLenient().create();
	}

	public static Message changeGroupIconMessage(String chatUser, String groupSender) {
		Message message = new Message();
		message.setMid(System.currentTimeMillis() + BetterRandom.INSTANCE.nextInt(3000) + chatUser);
		message.setIsSender(false);
		message.setMsgTime(DateHelper.getCurrentTimestampMicros());
		message.setChatUser(chatUser);
		message.setGroupChatSender(groupSender);
		message.setMsgType("change_group_icon");

		MessageDetail messageDetail = new MessageDetail();
		messageDetail.setMessageType("change_group_icon");
		// The body holds only the message type; no icon data is included.
		message.setMsgBody(createGson().toJson(messageDetail));
		return message;

	}

	public static Message groupUserRemovedMessage(String groupId, String groupSender, String selfJid) {
		Message message = new Message();
		message.setMid(System.currentTimeMillis() + BetterRandom.INSTANCE.nextInt(3000) + groupId);
		message.setIsSender(false);
		message.setMsgTime(DateHelper.getCurrentTimestampMicros());
		message.setChatUser(groupId);
		message.setGroupChatSender(groupSender);
		// The sender's mobile number is resolved through Core and stored in the body alongside the
		// removed member's JID.
		final String phoneNumber = Core.INSTANCE.getPhoneNumberWithUsername(groupSender);
		message.setMsgType("group_user_removed");

		MessageDetail messageDetail = new MessageDetail();
		messageDetail.setMessageType("group_user_removed");
		messageDetail.setMessage(selfJid);
		messageDetail.setMobileNumber(phoneNumber);
		message.setMsgBody(createGson().toJson(messageDetail));
		return message;
	}

	public static Message groupTitleChangedMessage(String chatUser, String groupSender, String groupTitle) {
		Message message = new Message();
		message.setMid(System.currentTimeMillis() + BetterRandom.INSTANCE.nextInt(3000) + chatUser);
		message.setIsSender(false);
		message.setMsgTime(DateHelper.getCurrentTimestampMicros());
		message.setChatUser(chatUser);
		message.setGroupChatSender(groupSender);
		message.setMsgType("group_title_changed");

		MessageDetail messageDetail = new MessageDetail();
		messageDetail.setMessageType("group_title_changed");
		messageDetail.setMessage(groupTitle);
		message.setMsgBody(createGson().toJson(messageDetail));

		return message;
	}

	public static Message groupAdminPrivilegeMessage(String groupId, String groupSender, String selfJid) {
		Message message = new Message();
		message.setMid(System.currentTimeMillis() + BetterRandom.INSTANCE.nextInt(3000) + groupId);
		message.setIsSender(false);
		message.setMsgTime(DateHelper.getCurrentTimestampMicros());
		message.setGroupChatSender(groupSender);
		message.setChatUser(groupId);
		message.setMsgType("group_admin_privilege");
		MessageDetail messageDetail = new MessageDetail();
		messageDetail.setMessageType("group_admin_privilege");
		// selfJid is stored as the body text; no mobile number is attached for admin changes.
		messageDetail.setMessage(selfJid);
		message.setMsgBody(createGson().toJson(messageDetail));
		return message;
	}

	public static Message notificationMessage(String jid, String previousNumber, String contactNumber, String activationMsg, boolean forGroup) {
		Message message = new Message();
		message.setMid(System.currentTimeMillis() + BetterRandom.INSTANCE.nextInt(3000) + StringHelper.stripDomain(jid));
		// Marked as sent by this user. For groups the sender is the own JID from AppPreferences;
		// otherwise no group sender is set.
		message.setIsSender(true);
		message.setMsgTime(DateHelper.getCurrentTimestampMicros());
		message.setMsgType("notification");
		message.setChatUser(jid);
		if (forGroup) {
			message.setGroupChatSender(AppPreferences.instance.getJid());
		}

		MessageDetail messageDetail = new MessageDetail();
		messageDetail.setMessageType("notification");
		messageDetail.setMessage(activationMsg);
		messageDetail.setMobileNumber(contactNumber);
		// Both the new and the previous number go into the body, next to the activation text.
		messageDetail.setPreviousMobileNumber(previousNumber);
		message.setMsgBody(createGson().toJson(messageDetail));

		return message;
	}

	public static Message parseMessage(String rawMessage, String expectedTime) {
		// Never forces deletion and always decrypts an encrypted body.
		return parseStanzaMessage(rawMessage, expectedTime, false, true);
	}

	public static Message parseMessageWithFlag(String rawMessage, String expectedTime, boolean forceDeleted) {
		return parseStanzaMessage(rawMessage, expectedTime, forceDeleted, true);
	}

	/**
	 * Returns null when the parser yields no stanza or when any step throws. All exceptions are
	 * swallowed, including a failed cast when the stanza is not a message.
	 */
	public static Message parseStanzaMessage(String rawMessage, String expectedTime, boolean forceDeleted, boolean decrypt) {
		try {
			// Rewrites type 'channel' in either quote style to type='chat' before parsing. This
			// normalized text is also what XmlToJson reads below.
			String normalizedStanza = rawMessage
					.replace("type='channel'", "type='chat'")
					.replace("type=\"channel\"", "type='chat'");
			org.jivesoftware.smack.packet.Message stanza =
					(org.jivesoftware.smack.packet.Message) PacketParserUtils.parseStanza(normalizedStanza);
			Gson gson = createGson();
			if (stanza != null) {
				// The server time comes from the urn:xmpp:messagetime extension. Without it,
				// msgTime stays null unless expectedTime is given.
				TimestampExtension timestampExt = (TimestampExtension) stanza.getExtension("timestamp", "urn:xmpp:messagetime");
				String timestamp = null;
				if (timestampExt != null) {
					timestamp = DateHelper.normalizeTimestamp(timestampExt.getTimestamp());
				}
				String xmppBody = stanza.getBody();

				String xmppBodyId = stanza.getStanzaId();
				stanza.getType();

				JSONObject stanzaDataJson = null;
				boolean isNotification = false;
				try {
					// XmlToJson flattens the stanza into one object, and its message_type
					// attribute decides whether this is a channel notification. Failures are
					// logged and leave isNotification false.
					stanzaDataJson = XmlToJson.parseXmlToJson(normalizedStanza);
					if (stanzaDataJson != null) {
						isNotification = stanzaDataJson.optString("message_type").equalsIgnoreCase("notification");
					}
				} catch (Exception e) {
					DebugLog.logError(e);
				}

				Jid fromJID = stanza.getFrom();
				String fromJIDString;
				if (fromJID == null) {
					fromJIDString = "";
				} else {
					fromJIDString = fromJID.toString();
				}

				// The body counts as encrypted only when both the body and the stanza id are
				// non-empty, because the id is passed with the body to the decryptor. With decrypt
				// false, the raw body is kept.
				boolean isEncrypted = xmppBody != null && !xmppBody.isEmpty() && xmppBodyId != null && !xmppBodyId.isEmpty();

				boolean shouldDecrypt = isEncrypted && decrypt;
				if (shouldDecrypt) {
					xmppBody = SecurityUtils.decryptWithDefaultIv(xmppBody, xmppBodyId);
				}

				// URL decoding runs whether or not the body was decrypted.
				xmppBody = MediaBitmapUtils.urlDecode(xmppBody);

				// Gson returns null for a null or empty body. A body that is not a JSON object
				// makes this throw, and the method then returns null.
				MessageDetail messageDetail = gson.fromJson(xmppBody, MessageDetail.class);

				Message message = new Message(xmppBodyId);
				// The message is outgoing when the local part of the from JID equals this user's
				// username. The chat user is the full from JID, or empty when the stanza has no
				// from.
				Boolean isOutgoing = StringHelper.stripDomain(fromJIDString).equals(Core.INSTANCE.getUsername());
				message.setIsSender(isOutgoing); // set isSender
				message.setChatUser(fromJIDString);
				message.setMsgTime(timestamp);
				// Every parsed message is flagged as carbon with isDeleted false; deletion is
				// carried by markDeleted instead.
				message.setIsCarbon(true);
				message.setIsDeleted(false);

				JSONObject bodyJson = JsonUtils.parseObject(xmppBody);
				// Either a Deleted_message value of 1 in the body or the forceDeleted argument
				// sets markDeleted; neither path clears it.
				if (bodyJson != null && bodyJson.optInt("Deleted_message") == 1) {
					message.setMarkDeleted(true);
				}

				if (forceDeleted) {
					message.setMarkDeleted(true);
				}

				message.setMsgBody(xmppBody);
				message.setChatType("channel");

				boolean didReconstruct = false;
				// A notification with no parsable body gets an empty detail so that channel fields
				// can be attached. didReconstruct then makes the body be re-serialized at the end.
				if (isNotification) {
					message.setMsgType("notification");
					if (messageDetail == null) {
						messageDetail = new MessageDetail();
						didReconstruct = true;
					}
				}

				if (messageDetail != null) {
					ChannelDetailModel channelMessage = messageDetail.getChannelMessage();
					if (channelMessage == null) {
						channelMessage = new ChannelDetailModel();
						messageDetail.setChannelMessage(channelMessage);
					}
					if (isNotification) {
						// stanzaDataJson is non-null here, because isNotification can only be true
						// after XmlToJson returned an object.
						String from = stanzaDataJson.optString("from");
						if (!from.isEmpty()) {
							channelMessage.setChannelID(StringHelper.stripDomain(from));
						}
						// The channel id is the local part of the stanza's from attribute, and the
						// publisher is the local part of done_by. Empty values leave the existing
						// fields untouched.
						channelMessage.setIsChannelNotification(1L);
						String notificationAction = stanzaDataJson.optString("action");
						String notificationChanger = stanzaDataJson.optString("done_by");
						if (!notificationAction.isEmpty()) {
							channelMessage.setNotificationAction(notificationAction);
						}
						if (!notificationChanger.isEmpty()) {
							channelMessage.setNotificationPublisher(StringHelper.stripDomain(notificationChanger));
						}
						String channelName = stanzaDataJson.optString("name");
						String channelBio = stanzaDataJson.optString("description");
						String channelImageUrl = stanzaDataJson.optString("picture");
						channelMessage.setChannelName(channelName);
						messageDetail.setChannelMessage(channelMessage);
					}

					MediaDetail mediaDetail = messageDetail.getMedia();

					// The message type is the body's trimmed type, but a notification always ends
					// up as "notification".
					message.setMsgType(StringHelper.trimOrEmpty(messageDetail.getMessageType()));
					if (isNotification) {
						message.setMsgType("notification");
					}

					// Media fields are trimmed and copied only when the body has a media section;
					// otherwise they stay unset.
					if (mediaDetail != null) {
						message.setDuration(StringHelper.trimOrEmpty(mediaDetail.getDuration()));

						message.setCaption(StringHelper.trimOrEmpty(mediaDetail.getCaption()));
						message.setFileName(StringHelper.trimOrEmpty(mediaDetail.getFileName()));
						message.setFileSize(StringHelper.trimOrEmpty(mediaDetail.getFileSize()));
						message.setFileType(StringHelper.trimOrEmpty(mediaDetail.getFileType()));
						message.setFileUrl(StringHelper.trimOrEmpty(mediaDetail.getFileUrl()));
						message.setThumbImage(StringHelper.trimOrEmpty(mediaDetail.getThumbImage()));
					}
					// Every message with a detail starts in the same transfer state: downloaded
					// code 5, uploading 0, zero bytes and progress, and status "A".
					message.setIsDownloaded(5);
					message.setIsUploading(0);
					message.setDataTransferred("0");
					message.setProgressStatus("0");
					message.setStatus("A");
				}
				if (expectedTime != null && !expectedTime.isEmpty()) {
					// A non-empty expectedTime overrides the stanza timestamp; it is parsed as
					// microseconds and then normalized by DateHelper.
					message.setMsgTime(String.valueOf(DateHelper.normalizeTimestamp(String.valueOf(DateHelper.parseTimestampMicros(expectedTime)))));
				}
				if (didReconstruct) {
					// Replaces the raw body with the serialized detail that was created for a
					// notification, so the stored body carries the channel fields.
					message.setMsgBody(createGson().toJson(messageDetail));
				}
				return message;
			}
		} catch (Exception e) {
		}
		return null;
	}

	public static JSONObject parseProfileXml(String xmlBody) {
		JSONObject object = new JSONObject();

		try {
			// Null or empty input returns an empty object. A parse error is logged and also leaves
			// the object empty, since parsing finishes before any field is filled.
			if (xmlBody == null || xmlBody.isEmpty()) {
				return object;
			}
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			InputSource inStream = new InputSource();
			inStream.setCharacterStream(new StringReader(xmlBody));
			Document doc = dBuilder.parse(inStream);

			// Getting all nodes here
			NodeList firstNodes = doc.getElementsByTagName("firstName");
			NodeList nickNamesNodes = doc.getElementsByTagName("nickName");
			NodeList imageUrlNodes = doc.getElementsByTagName("image");
			NodeList statusNodes = doc.getElementsByTagName("status");
			NodeList phoneNumberNodes = doc.getElementsByTagName("mobileNumber");
			NodeList emailAddressNodes = doc.getElementsByTagName("email");
			NodeList selfDescriptionNodes = doc.getElementsByTagName("descriptionText");
			NodeList languageNodes = doc.getElementsByTagName("lang");
			NodeList accountLevelNodes = doc.getElementsByTagName("level");

			// Filling values in objects
			fillProfileFields(object, nickNamesNodes);
			// Each tag maps to its own key, so the order of these calls does not change the
			// result.
			fillProfileFields(object, selfDescriptionNodes);
			fillProfileFields(object, imageUrlNodes);
			fillProfileFields(object, statusNodes);
			fillProfileFields(object, phoneNumberNodes);
			fillProfileFields(object, emailAddressNodes);
			fillProfileFields(object, firstNodes);
			fillProfileFields(object, languageNodes);
			fillProfileFields(object, accountLevelNodes);
		} catch (Exception e) {
			DebugLog.logError(e);
		}

		return object;
	}

	private static void fillProfileFields(JSONObject profileObject, NodeList fieldNodes) {
		if (fieldNodes != null && fieldNodes.getLength() != 0) {
			for (int index = 0; index < fieldNodes.getLength(); index++) {

				// Matches come from any depth and are written under one key in document order, so
				// a repeated tag is written once per occurrence.
				Element element = (Element) fieldNodes.item(index);

				String fieldName = element.getTagName();

				NodeList fieldNameElement = element.getChildNodes();
				String fieldValue = null;
				// Only the first child node is read. An empty element leaves fieldValue null, and
				// a first child that is an element also gives null, because DOM elements have no
				// node value.
				if (fieldNameElement != null && fieldNameElement.getLength() > 0 && fieldNameElement.item(0) != null) {
					Node node = fieldNameElement.item(0);
					if (node != null) {
						fieldValue = node.getNodeValue();
					}
				}

				// Tag names not listed here are ignored, though every caller passes only listed
				// tags.
				switch (fieldName) {
					case "status":
						JsonUtils.put(profileObject, "status", fieldValue);
						break;
					case "lang":
						JsonUtils.put(profileObject, "lang", fieldValue);
						break;
					case "level":
						JsonUtils.put(profileObject, "level", fieldValue);
						break;
					case "nickName":
						JsonUtils.put(profileObject, "nickName", fieldValue);
						break;
					case "firstName":
						JsonUtils.put(profileObject, "firstName", fieldValue);
						break;
					case "image":
						JsonUtils.put(profileObject, "image", fieldValue);
						break;
					case "mobileNumber":
						JsonUtils.put(profileObject, "mobileNumber", fieldValue);
						break;
					case "email":
						JsonUtils.put(profileObject, "email", fieldValue);
						break;
					case "descriptionText":
						JsonUtils.put(profileObject, "descriptionText", fieldValue);
						break;
				}
			}
		}
	}

	public static boolean isUrl(String url) {
		// Same result as isValidUrl.
		return isValidUrl(url);
	}

	public static boolean isValidUrl(String url) {
		try {
			// url must be non-null, because the NullPointerException from length() is not among
			// the caught types. Strings shorter than 8 characters are rejected before parsing.
			if (url.length() < 8) return false;
			// Passes when java.net.URL accepts the text and it also converts to a URI.
			new URL(url).toURI();
			return true;
		} catch (MalformedURLException | URISyntaxException e) {
			// Text without a scheme is judged by what follows "no protocol: " in the exception
			// message. "example.com" splits into two parts and returns true, while "localhost"
			// gives one part and returns false.
			if (e instanceof MalformedURLException && e.getMessage().contains("no protocol")) {
				int index = e.getMessage().lastIndexOf(":");
				if (index < e.getMessage().length() - 2) {
					String substring = e.getMessage().substring(index + 2);
					String[] split = substring.split("\\.");
					if (split.length < 2) {
						return false;
					} else return substring.length() <= 4 || substring.contains(".");
				} else return false;
			} else return false;
		}
	}

	public static boolean isHttpOrHttpsUrl(String text) {
		// True when Android URLUtil sees an http or https prefix; no further structure is checked.
		return URLUtil.isHttpsUrl(text) || URLUtil.isHttpUrl(text);
	}
}
