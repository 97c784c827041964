/*
 * Small regex helpers that return a chosen capture group, with whitespace normalized by
 * CommonUtils.
 */
package app.util;

import android.util.Log;

import com.ixnenex.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexHelper {

    /**
     * Uses the first match only; an invalid pattern or no match gives the normalized empty string.
     */
    public static String pregMatch(String subject, String pattern, int index) {
        String search = "";
        try {
            Pattern p = Pattern.compile(pattern);
            Matcher matcherSign = p.matcher(subject);
            if (matcherSign.find()) {
                search = matcherSign.group(index);
            }
        } catch (IllegalArgumentException e) {
            Logger.debug("android 14", "pregMatch: ");
        }
        search = CommonUtils.normalizeWhitespace(search);
        return search;
    }

    /**
     * Collects the chosen group from every match, in order; an invalid pattern leaves the list
     * empty.
     */
    public static List<String> pregMatchAll(String subject, String pattern, int index) {
        List<String> matches = new ArrayList<>();


        try {
            Pattern p = Pattern.compile(pattern);
            Matcher matcherSign = p.matcher(subject);
            while (matcherSign.find()) {
                matches.add(CommonUtils.normalizeWhitespace(matcherSign.group(index)));
            }
        } catch (IllegalArgumentException e) {
            Log.e("ndroid 14", "pregMatchAll: ");
        }

        return matches;
    }
}
