package app.json;

import app.core.DbUtils;
import app.error.DebugLog;
import app.util.StringUtils2;

import app.events2.NotificationHub;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for reading, writing and sorting JSON values without letting
 * JSONException escape.
 */
public class JsonUtils {

	/** Returns a JSONObject parsed from the given string */
	public static JSONObject parseJsonObject(String string) {
		try {
			if (string == null || string.isEmpty() || string.equalsIgnoreCase("null")) {
				return null;
			}
			JSONObject json = new JSONObject(string);
			if (json.has("retcode")) {
				int retcode = json.getInt("retcode");
				if (retcode == -2 || retcode == -3) {
					NotificationHub.notifyEvent("SESSION_EXPIRED");
				}
			}
			return json;
		} catch (JSONException ignored) {
		}
		return null;
	}
	
	public static JSONArray parseJsonArray(String text) {
		if (text == null) {
			return null;
		}
		try {
			return new JSONArray(text);
		} catch (JSONException e) {
			DebugLog.logError(e);
		}
		return null;
	}

	/** Returns a JSONObject stored in the given JSONObject at the given key */
	public static JSONObject getJsonObject(JSONObject json, String key) {
		JSONObject result = null;
		try {
			if (json != null && json.has(key)) {
				result = json.getJSONObject(key);
			}
		} catch (JSONException e) {
			DebugLog.logError(e);
		}
		return result;
	}
	
	public static String getStringSafe(JSONObject json, String key) {
		String result = null;
		try {
			if (json != null && json.has(key)) {
				result = json.getString(key);
			}
		} catch (JSONException e) {
			DebugLog.logError(e);
		}
		return result;
	}

	/**
	 * Parses the given json string as a list of strings.
	 * 
	 * @param rawData The json data
	 * @return The list of strings.
	 */
	public static List<String> parseStringList(String rawData) {
		if (rawData == null || rawData.isEmpty()) {
			return new ArrayList<>();
		}

		Type listType = new TypeToken<List<String>>() {
		}.getType();
		List<String> result = DbUtils.createGson().fromJson(rawData, listType);
		if (result == null) {
			result = new ArrayList<>();
		}
		return result;
	}

	/** Returns the JSONObject stored in the given JSONArray at the given index */
	public static JSONObject getJsonObjectAt(JSONArray jarray, int index) {
		JSONObject result = null;
		if (jarray != null && jarray.length() > index) {
			result = jarray.optJSONObject(index);
		}
		// Returns null for a null array, an index past the end, or an entry that is not a
		// JSONObject. A negative index passes the length check and relies on optJSONObject
		// returning null.
		return result;
	}

	/** Returns a JSONArray stored in the given JSONObject at the given key */
	public static JSONArray getJsonArray(JSONObject json, String key) {
		JSONArray result = null;
		try {
			if (json != null && json.has(key)) {
				result = json.getJSONArray(key);
			}
		} catch (JSONException e) {
			DebugLog.logError(e);
		}
		return result;
	}

	/**
	 * The array must not be null. An entry that is not a JSONObject makes getJsonObjectAt return
	 * null, and item.has then throws NullPointerException.
	 */
	public static boolean hasObjectWithValue(JSONArray jarray, String key, String value) {
		for (int i = 0; i < jarray.length(); i++) {
			JSONObject item = getJsonObjectAt(jarray, i);
			if (item.has(key) && item.optString(key).equals(value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param source array
	 * @return A new array holding the same JSONObjects
	 */
	public static JSONArray copyJsonObjects(JSONArray source) {
		JSONArray copy = new JSONArray();
		if (source == null) {
			return copy;
		}
		int size = source.length();
		for (int i = 0; i < size; i++) {
			// A non-object entry becomes null here and is put as null. The result holds the same
			// JSONObject references, not deep copies.
			copy.put(source.optJSONObject(i));
		}

		return copy;
	}

	/**
	 * @param original
	 * @param key
	 * @param ascending
	 * @return Array with the given JSONObject key of type String and sorted
	 *         ascending or descending.
	 */
	public static JSONArray sortByStringKey(JSONArray original, String key, final boolean ascending) {
		JSONArray result = new JSONArray();
		List<JSONObject> jsonValues = new ArrayList<>();
		// A null original throws NullPointerException here. A non-object entry is added as null,
		// and the comparator then fails on it.
		for (int i = 0; i < original.length(); i++) {
			jsonValues.add(getJsonObjectAt(original, i));
		}

		final String sortKey = key;
		Collections.sort(jsonValues, new Comparator<JSONObject>() {

			@Override
			public int compare(JSONObject a, JSONObject b) {
				String valueA = "";
				String valueB = "";

				// An object that lacks the key falls back to "".
				try {
					valueA = a.getString(sortKey);
				} catch (JSONException ignored) {
				}
				try {
					valueB = b.getString(sortKey);
				} catch (JSONException ignored) {
				}

				if (ascending) {
					return valueA.compareTo(valueB);
				} else {
					// Negating compareTo is safe because String.compareTo never returns
					// Integer.MIN_VALUE.
					return -valueA.compareTo(valueB);
				}
			}
		});

		for (int i = 0; i < jsonValues.size(); i++) {
			result.put(jsonValues.get(i));
		}
		return result;
	}

	/** Sorts in ascending mode */
	public static JSONArray sortByStringKeyAscending(JSONArray original, String key) {
		return sortByStringKey(original, key, true);
	}

	/** Sorts in ascending mode */
	public static JSONArray sortByIntKeyAscending(JSONArray original, String key) {
		return sortByIntKey(original, key, true);
	}
	/** Sorts by the given int key, skipping entries that are not JSONObjects */
	public static JSONArray sortByIntKey(JSONArray original, String key, final boolean ascending) {
		// Unlike sortByStringKey, a null array returns null and non-object entries are dropped, so
		// the result can be shorter than the input.
		if(original == null){
			return null;
		}
		JSONArray result = new JSONArray();
		List<JSONObject> jsonValues = new ArrayList<>();
		for (int i = 0; i < original.length(); i++) {
			JSONObject item = getJsonObjectAt(original, i);
			if (item != null) {
				jsonValues.add(item);
			}
		}

		final String sortKey = key;
		Collections.sort(jsonValues, new Comparator<JSONObject>() {

			@Override
			public int compare(JSONObject a, JSONObject b) {
				int valueA = 0;
				int valueB = 0;
				try {
					// Each value is read only if it passes isNumeric. Otherwise it stays 0. For
					// example, "12" vs "abc" compares as 12 vs 0.
					if (StringUtils2.isNumeric(a.getString(sortKey))) {
						valueA = a.getInt(sortKey);
					}
				} catch (JSONException ignored) {
				}
				try {
					if (StringUtils2.isNumeric(b.getString(sortKey))) {
						valueB = b.getInt(sortKey);
					}
				} catch (JSONException ignored) {
				}

				// Equal values must return 0 so the comparator stays consistent. Without this
				// check the branches below would return 1 both ways.
				if (valueA == valueB) {
					return 0;
				}
				if (ascending) {
					return valueA >= valueB ? 1 : -1;
				} else {
					return valueA <= valueB ? 1 : -1;
				}
			}
		});

		for (int i = 0; i < jsonValues.size(); i++) {
			result.put(jsonValues.get(i));
		}
		return result;
	}

	/** Removes all occurrences of the given string from the given JSONArray */
	public static JSONArray removeString(JSONArray original, String string) {
		if (original == null || string == null) {
			return original;
		}
		JSONArray resp = new JSONArray();
		try {
			int size = original.length();
			for (int i = 0; i < size; i++) {
				// optString turns every entry into a string, so non-string entries come back as
				// text. A null entry becomes "" and is kept unless the string removed is "".
				String iString = original.optString(i);
				if (!iString.equals(string)) {
					resp.put(iString);
				}
			}
		} catch (Exception e) {
			DebugLog.logError(e);
		}
		return resp;
	}

	/** Removes the given index from the given JSONArray */
	public static JSONArray removeAt(JSONArray original, int index) {
		JSONArray resp = new JSONArray();
		try {
			for (int i = 0; i < original.length(); i++) {
				if (i != index) {
					// Entries of any type are copied as they are. An out-of-range index removes
					// nothing.
					resp.put(original.opt(i));
				}
			}
		} catch (Exception e) {
			DebugLog.logError(e);

		}

		return resp;
	}

	/**
	 * Removes any object from the given JSONArray where the given key matches
	 * the given value
	 */
	public static JSONArray removeWhereEquals(JSONArray original, String key, String value) {
		if (key == null || key.isEmpty() || value == null || value.isEmpty() || original == null) {
			return original;
		}
		JSONArray resp = new JSONArray();
		try {
			for (int i = 0; i < original.length(); i++) {
				// An entry without the key is kept. A non-object entry throws. The loop stops and
				// returns the partial result. An empty key or value leaves the original untouched.
				if (!original.getJSONObject(i).optString(key).equals(value)) {
					resp.put(original.getJSONObject(i));
				}
			}
		} catch (Exception e) {
			DebugLog.logError(e);
		}
		return resp;
	}

	public static Object parseJsonValue(String value) {
		if (value == null || value.isEmpty()) {
			return null;
		}
		if (value.charAt(0) == '[') {
			try {
				return new JSONArray(value);
			} catch (JSONException e) {
				DebugLog.logError(e);
			}
		}
		if (value.charAt(0) == '{') {
			try {
				return new JSONObject(value);
			} catch (JSONException e) {
				DebugLog.logError(e);
			}
		}
		// Quotes are stripped everywhere in the string, not only at the ends. For example, "a\"b"
		// becomes ab. A single '"' matches both ends and yields "".
		if (value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') {
			return value.replaceAll("\"", "");
		}
		// A bracket or brace value that fails to parse falls through to these checks and ends as
		// null. Decimals and values outside the int range also return null.
		if (isInt(value)) {
			return Integer.valueOf(value);
		}
		return null;
	}

	/**
	 * Appends the given JSONObject to the given JSONArray if the array is not null
	 * @param destination JSONArray
	 * @param value The object to append
	 */
	public static void appendObject(JSONArray destination, JSONObject value) {
		if (destination != null) {
			destination.put(value);
		}
	}

	public static void putObjectAt(JSONArray destination, JSONObject value, int index) {
		if (destination != null) {
			try {
				// An index past the end pads the gap with nulls. A negative index throws and is
				// only logged.
				destination.put(index, value);
			} catch (JSONException e) {
				DebugLog.logError(e);
			}
		}
	}

	/**
	 * Sets the key/value in the given JSONObject where the type of value is
	 * important, ie. value can be a string that looks like a number but is
	 * stored as a string
	 * 
	 */
	public static void putString(JSONObject destination, String key, String value) {
		if (destination != null) {
			try {
				destination.put(key, value);
			} catch (JSONException e) {
				DebugLog.logError(e);
			}
		}
	}

	/** Sets the given JSONObject value at the key in the given JSONObject */
	public static void putJsonObject(JSONObject destination, String key, JSONObject value) {
		if (destination != null) {
			try {
				destination.put(key, value);
			} catch (JSONException e) {
				DebugLog.logError(e);
			}
		}
	}

	/** Just a handy method to put ints without exceptions */
	public static void putInt(JSONObject json, String key, int value) {
		if (json != null) {
			try {
				json.put(key, value);
			} catch (JSONException e) {
				DebugLog.logError(e);
			}
		}
	}

	/** This just prevents exceptions */
	public static void putObject(JSONObject json, String key, Object value) {
		if (json != null) {
			try {
				json.put(key, value);
			} catch (JSONException e) {
				DebugLog.logError(e);
			}
		}
	}

	/**
	 * Returns true if the given string can be represented as an integer without
	 * errors
	 * 
	 */
	public static boolean isInt(String str) {
		// Integer.parseInt throws NumberFormatException on null, so null and "" return false here
		// without their own check.
		try {
			Integer.parseInt(str);
		} catch (NumberFormatException nfe) {
			return false;
		}
		return true;
	}

	public static boolean isLong(String str) {
		if (str == null || str.isEmpty()) {
			return false;
		}
		try {
			Long.parseLong(str);
		} catch (NumberFormatException nfe) {
			return false;
		}
		return true;
	}

	public static boolean isDouble(String input) {
		if (input == null || input.isEmpty()) {
			return false;
		}
		try {
			Double.parseDouble(input);
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}

	public static JSONArray insertAt(JSONArray source, Object value, int targetPosition){
		if(value == null){
			return source;
		}
		JSONArray result = new JSONArray();
		int size = 0;
		if(source != null) {
			size = source.length();
			for (int i = 0; i < size; i++) {
				JSONObject thiso = source.optJSONObject(i);
				if (i == targetPosition) {
					// The value goes in before the element at targetPosition. A position of size
					// appends it. A position past size, or a negative one, never inserts, so the
					// value is dropped. Non-object entries become null.
					result.put(value);
				}
				result.put(thiso);
			}
		}
		if (targetPosition == size) {
			result.put(value);
		}
		return result;
	}

	public static JSONObject parseObject(String string) {
		return parseJsonObject(string);
	}

	public static JSONObject parseJson(String string) {
		return parseJsonObject(string);
	}

	public static JSONObject parse(String string) {
		return parseJsonObject(string);
	}

	public static JSONObject toJsonObject(String string) {
		return parseJsonObject(string);
	}

	public static JSONArray parseArray(String text) {
		return parseJsonArray(text);
	}

	public static JSONArray sortByKey(JSONArray original, String key) {
		return sortByIntKey(original, key, true);
	}

	public static void add(JSONArray destination, JSONObject value) {
		appendObject(destination, value);
	}

	public static void put(JSONObject json, String key, Object value) {
		putObject(json, key, value);
	}

	public static void putValue(JSONObject json, String key, Object value) {
		putObject(json, key, value);
	}

	public static void putField(JSONObject destination, String key, String value) {
		putString(destination, key, value);
	}

	public static void putJson(JSONObject destination, String key, JSONObject value) {
		putJsonObject(destination, key, value);
	}

	public static void putArray(JSONObject json, String key, JSONArray value) {
		putObject(json, key, value);
	}

	public static void putJsonArray(JSONObject json, String key, JSONArray value) {
		putObject(json, key, value);
	}

	public static void putBoolean(JSONObject json, String key, boolean value) {
		putObject(json, key, value);
	}

	public static void putLong(JSONObject json, String key, long value) {
		putObject(json, key, value);
	}

	public static boolean getBoolean(JSONObject json, String key) {
		return json != null && json.optBoolean(key);
	}

	public static String getString(JSONObject json, String key) {
		return json != null ? json.optString(key) : "";
	}

	public static int getInt(JSONObject json, String key) {
		return json != null ? json.optInt(key) : 0;
	}

	public static long getLong(JSONObject json, String key) {
		return json != null ? json.optLong(key) : 0L;
	}

	public static boolean isNumeric(String str) {
		return StringUtils2.isNumeric(str);
	}

	public static boolean isNumericId(String str) {
		return isNumeric(str);
	}

	public static boolean isInteger(String str) {
		return isInt(str);
	}

	public static boolean isNumber(String str) {
		return isLong(str);
	}

	public static boolean isLongNumber(String str) {
		return isLong(str);
	}

	public static boolean isLongValue(String str) {
		return isLong(str);
	}

	public static boolean isFloat(String input) {
		return isDouble(input);
	}

	public static boolean isFloatNumber(String input) {
		return isDouble(input);
	}

	public static boolean isFloatValue(String input) {
		return isDouble(input);
	}
}
