// Stand-in for org.json's XML converter (org.json:json would clash with Android's org.json): elements become keys, attributes and repeated elements become values and arrays, text becomes "content".
package org.json;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

public class XML {
    public static JSONObject toJSONObject(String string) throws JSONException {
        JSONObject root = new JSONObject();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(string));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    root.accumulate(name, readElement(parser));
                }
            }
        } catch (JSONException e) {
            throw e;
        } catch (Exception e) {
            throw new JSONException("Malformed XML: " + e.getMessage());
        }
        return root;
    }

    private static Object readElement(XmlPullParser parser) throws Exception {
        JSONObject element = new JSONObject();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            element.accumulate(parser.getAttributeName(i), stringToValue(parser.getAttributeValue(i)));
        }
        StringBuilder text = new StringBuilder();
        for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                element.accumulate(parser.getName(), readElement(parser));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        String content = text.toString().trim();
        if (!content.isEmpty()) {
            if (element.length() == 0) {
                return stringToValue(content);
            }
            element.accumulate("content", stringToValue(content));
        }
        return element.length() == 0 ? "" : element;
    }

    public static Object stringToValue(String string) {
        if ("true".equalsIgnoreCase(string)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(string)) {
            return Boolean.FALSE;
        }
        if ("null".equalsIgnoreCase(string)) {
            return JSONObject.NULL;
        }
        if (!string.isEmpty() && (Character.isDigit(string.charAt(0)) || string.charAt(0) == '-')) {
            try {
                if (string.matches("-?\\d+")) {
                    long value = Long.parseLong(string);
                    return value == (int) value ? (Object) (int) value : (Object) value;
                }
                if (string.matches("-?\\d+\\.\\d+([eE][-+]?\\d+)?")) {
                    return Double.valueOf(string);
                }
            } catch (NumberFormatException e) {
                return string;
            }
        }
        return string;
    }
}
