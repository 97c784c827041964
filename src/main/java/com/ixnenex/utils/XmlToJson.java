/*
 * Flattens an XML string into a single JSONObject by streaming it through Android's pull parser.
 * parseXmlToJson opens the parser, parseChildElements walks every start tag at any depth, and
 * parseElement copies a fixed set of element texts or attributes under fixed keys. Nesting is not
 * kept, so a later element of the same name writes its key again. Unlisted elements are skipped.
 */
package com.ixnenex.utils;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import app.json.JsonUtils;

import app.error.DebugLog;

public class XmlToJson {

	// Method to parse XML and convert to JSON
	public static JSONObject parseXmlToJson(String xmlData) {
		JSONObject jsonObject = null;
		// The string is encoded as UTF-8 and the parser gets a null encoding, leaving encoding
		// detection to it.
		InputStream inputStream = new ByteArrayInputStream(xmlData.getBytes(StandardCharsets.UTF_8));
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(inputStream, null);

			jsonObject = new JSONObject();
			// Errors inside the walk are caught there, so malformed XML can still return a partly
			// filled object. null comes back only when parser setup fails.
			parseChildElements(parser, jsonObject);

		} catch (Exception e) {
			DebugLog.logError(e);
			return null;
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				DebugLog.logError(e);
			}
		}
		return jsonObject;
	}

	public static void parseChildElements(XmlPullParser parser, JSONObject jsonObject) {
		try {
			// Called at document start, the depth is 0, which no END_TAG reaches, so the loop runs
			// to END_DOCUMENT. Called on a start tag, it stops at that element's matching end tag.
			int parentDepth = parser.getDepth();
			int eventType;
			while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String elementName = parser.getName();
					parseElement(jsonObject, parser, elementName);
				} else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == parentDepth) {
					return; // Exit when reaching the closing tag of the parent element
				}
			}
		} catch (Exception e) {
			DebugLog.logError(e);

		}
	}

	public static void parseElement(JSONObject jsonObject, XmlPullParser parser, String elementName) {
		try {
			// Text cases use nextText, which moves to the element's end tag and throws if the
			// element has child elements. That error is logged here, and the caller's loop keeps
			// calling next().
			switch (elementName) {
				case "name":
					JsonUtils.put(jsonObject, "name", parser.nextText());
					break;
				case "description":
					JsonUtils.put(jsonObject, "description", parser.nextText());
					break;
				case "picture":
					JsonUtils.put(jsonObject, "picture", parser.nextText());
					break;
				case "action":
					jsonObject.put("action", parser.nextText());
					break;
				case "done_by":
					jsonObject.put("done_by", parser.nextText());
					break;
				case "jid":
					jsonObject.put("jid", parser.nextText());
					break;
				case "firstName":
					jsonObject.put("firstName", parser.nextText());
					break;
				case "nickName":
					jsonObject.put("nickName", parser.nextText());
					break;
				case "image":
					jsonObject.put("image", parser.nextText());
					break;
				case "status":
					jsonObject.put("status", parser.nextText());
					break;
				case "mobileNumber":
					jsonObject.put("mobileNumber", parser.nextText());
					break;
				case "email":
					jsonObject.put("email", parser.nextText());
					break;
				case "descriptionText":
					jsonObject.put("descriptionText", parser.nextText());
					break;
				case "lang":
					jsonObject.put("lang", parser.nextText());
					break;
				case "level":
					jsonObject.put("level", parser.nextText());
					break;
				case "message":
					// Attribute cases read from the start tag without advancing, so child elements
					// are still visited. The stanza's own root message tag supplies message_type,
					// id and from.
					String message_type = parser.getAttributeValue(null, "message_type");
					String id = parser.getAttributeValue(null, "id");
					String from = parser.getAttributeValue(null, "from");
					JsonUtils.put(jsonObject, "message_type", message_type);
					JsonUtils.put(jsonObject, "id", id);
					JsonUtils.put(jsonObject, "from", from);
					break;
				case "info":
					// action and done_by can come from info attributes or from child elements of
					// those names; whichever is met later is written last.
					String action = parser.getAttributeValue(null, "action");
					String done_by = parser.getAttributeValue(null, "done_by");
					JsonUtils.put(jsonObject, "action", action);
					JsonUtils.put(jsonObject, "done_by", done_by);
					break;
				case "error":
					String code = parser.getAttributeValue(null, "code");
					JsonUtils.put(jsonObject, "code", code);
					break;
				case "iq":
					String fromString = parser.getAttributeValue(null, "from");
					// Stored under iqFrom, a separate key from the message's from.
					JsonUtils.put(jsonObject, "iqFrom", fromString);
					break;
				case "link":
					JsonUtils.put(jsonObject, "link", parser.nextText());
					break;
				case "forbidden":
					break;
				default:
					break;
			}
		} catch (Exception e) {
			DebugLog.logError(e);

		}
	}
}
