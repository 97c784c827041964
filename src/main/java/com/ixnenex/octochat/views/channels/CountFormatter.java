/*
 * Turns counts into short English strings. formatCount scales by thousands to K, M or B with at
 * most one decimal. formatSubscribers appends a localized word that is singular only for exactly
 * one.
 */
package com.ixnenex.octochat.views.channels;

import java.util.Locale;

import app.config.ThemeHelper;

public class CountFormatter {

    public static String formatCount(int count) {
        String[] suffixes = {"", "K", "M", "B"};
        Locale locale = Locale.ENGLISH;
        double n = count;
        int index = 0;

        // Divides by 1000 per step and stops at B. For example, 2,500,000 becomes 2500, then 2.5
        // with index 2, giving "2.5M".
        while (n >= 1000 && index < suffixes.length - 1) {
            n /= 1000;
            index++;
        }

        if (index > 0) {
            // Adjust the formatting to avoid rounding up to the next thousand
            int intPart = (int) n;
            double decimalPart = n - intPart;
            // Fractions under .1 print as whole numbers, so 1050 becomes 1.05 and prints "1K".
            if (decimalPart >= 0.1) {
                if (decimalPart >= 0.9) {
                    // Caps the value at .9 so "%.1f" does not round up, e.g. 1990 gives 1.9 and
                    // prints "1.9K" instead of "2.0K".
                    n = intPart + 0.9; // Adjust to avoid rounding up
                }
                return String.format(locale, "%.1f%s", n, suffixes[index]);
            } else {
                return String.format(locale, "%d%s", intPart, suffixes[index]);
            }
        } else {
            // Values below 1000, negatives included, print unchanged with no suffix.
            return String.format(locale, "%d%s", (int) n, suffixes[index]);
        }
    }

    public static String formatSubscribers(int subscribers) {
        if (subscribers < 0) return "";

        if (subscribers == 1) {
            return subscribers + " " + ThemeHelper.getString("subscriber");
        } else if (subscribers >= 1000000) {
            // Unlike formatCount, this rounding is not capped, so 1,999,999 prints "2.0M".
            float millions = subscribers / 1000000.0f;
            return String.format(Locale.ENGLISH, "%.1f", millions) + "M " + ThemeHelper.getString("subscribers");
        } else if (subscribers >= 1000) {
            float thousands = subscribers / 1000.0f;
            return String.format(Locale.ENGLISH, "%.1f", thousands) + "K " + ThemeHelper.getString("subscribers");
        } else {
            // Zero takes the plural form.
            return subscribers + " " + ThemeHelper.getString("subscribers");
        }
    }
}
