/*
 * Validates "#RGB" or "#RRGGBB" hex strings with a regular expression and converts them to Android
 * color ints, falling back to a caller-supplied default.
 */
package com.ixnenex.utils;

import android.graphics.Color;

import java.util.regex.Pattern;

import app.error.DebugLog;

public class ColorUtils {

	public static boolean isValidHexColor(String color) {
		Pattern pattern = Pattern.compile("^#([a-fA-F0-9]{6}|[a-fA-F0-9]{3})$");
		try {
			return pattern.matcher(color).matches();
		} catch (IllegalArgumentException ignored) {
			Logger.debug("android 14", "isValidColor: ");
			return false;
		}
	}

	public static int parseColorOrDefault(String hexColor, int defaultColor) {
		// Strings the regex rejects, such as "#FFFF" or "FFFFFF", skip Color.parseColor and return
		// the default.
		if (!isValidHexColor(hexColor)) {
			return defaultColor; // default color if invalid
		} else {
			try {
				return Color.parseColor(hexColor);
			} catch (Exception e) {
				DebugLog.logError(e);
				return defaultColor; // default color if error occurs
			}
		}
	}

}
