package com.ixnenex.utils;

import java.security.SecureRandom;
import java.util.regex.Pattern;

public class StringHelper {
    /**
     * Matches text whose last run is ASCII letters, digits or underscore, e.g. "hi abc" matches
     * and "abc!" does not.
     */
    public static final Pattern ENGLISH_WORD_PATTERN = Pattern.compile("[a-zA-Z_0-9]+$");
    public static String generateMobileName(){
        SecureRandom random = new SecureRandom();
        // The minus sign is removed, so the number has no sign, e.g. -42 gives "Mobile-42".
        int num = random.nextInt();
        String result = Integer.toString(num);
        result = result.replace("-","");
        result = "Mobile-" + result;
        return result;
    }

    public static String randomAlphanumeric(int length)
    {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder pass = new StringBuilder(length);

        SecureRandom rnd = new SecureRandom();

        // Length 0 or below gives an empty string.
        while(length-->0)
            pass.append(chars.charAt(rnd.nextInt(chars.length())));

        return pass.toString();
    }

    /**
     * Keeps what comes before the last "@"; a value without "@" is returned unchanged.
     */
    public static String stripDomain(String jid) {
        if(jid==null)
            return "";
        int idx = jid.lastIndexOf('@');
        if(idx != -1){
            jid = jid.substring(0, idx);
        }
        return jid;
    }
    public static boolean hasEnglishWordEnding(String text) {
        try {
            return ENGLISH_WORD_PATTERN.matcher(text).find();
        } catch (IllegalArgumentException e) {
            Logger.logError("android 14", "isEnglishWord: ");
            return false;
        }
    }
    public static boolean containsArabicText(String text) {
        // Define the Unicode range for Arabic characters
        int arabicStart = 0x0600;
        int arabicEnd = 0x06E0;

        // Steps by code point so surrogate pairs are read as one character.
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            if (codePoint >= arabicStart && codePoint <= arabicEnd) {
                return true;
            }
            i += Character.charCount(codePoint);
        }
        return false;
    }
    /**
     * Counts from the end, so n=1 gives the last occurrence; n of 0 or less, or too few matches,
     * gives -1.
     */
    public static int indexOfNthChar(String text, int n, char targetChar) {
        int textLength = text.length();
        int occurrencesFound = 0;

        // Start from the end and iterate backward to find the nth occurrence
        for (int i = textLength - 1; i >= 0; i--) {
            if (text.charAt(i) == targetChar) {
                occurrencesFound++;
                if (occurrencesFound == n) {
                    // Found the nth occurrence, return its index
                    return i;
                }
            }
        }

        // If we couldn't find the nth occurrence, return -1 to indicate that it was not found
        return -1;
    }

    public static String trimOrEmpty(String text){
        return isNullOrEmptyString(text)? "" : text.trim();
    }
    public static boolean isNullOrEmptyString(String str) {
        // The literal "null" counts as empty too.
        return (str == null || "".equals(str) || "null".equals(str));
    }
    public static String keepDigits(String x) {
        // Define a regular expression pattern to match non-numeric characters
        String pattern = "[^0-9]";

        // Replace all non-numeric characters in the input string with an empty string
        String digitsOnly = x.replaceAll(pattern, "");

        return digitsOnly;
    }
}
