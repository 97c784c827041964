/*
 * Static helpers for encoding tokens and payloads. They cover AES encryption with a key taken from
 * a SHA-256 hex digest, a rotating substitution cipher returned as JSON, MD5 hashing, token
 * creation and reading vCard fields from XML. The keys, IVs and substitution alphabets sit in
 * static fields, which the setters or loadKeys must fill before makeToken, encodePayload or
 * encryptWithRemoteIv run. Each AES call creates a new AesCipher. On failure these calls return a
 * fallback value instead of throwing: the input, an empty string, or a failure flag.
 */
package app.error;

import android.os.Build;
import android.util.Pair;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class SecurityUtils {

    /**
     * All six fields start as null and change only through the setters and loadKeys. rotationSeed
     * is rotated to form the substitution targets, and substitutionKey supplies the source
     * characters.
     */
    private static String rotationSeed;
    private static String substitutionKey;
    private static String defaultIv;
    private static String defaultKey;
    private static String remoteKey;
    private static String remoteIv;

    /**
     * Maps each key character to the alphabet character at the same index. The alphabet must be at
     * least as long as the key, and a repeated key character keeps its last mapping. The method
     * returns null when either array is null or empty.
     */
    public static HashMap<String, String> buildSubstitutionMap(char[] key, char[] alphabet) {
        if (key == null || key.length == 0 || alphabet == null || alphabet.length == 0) {
            return null;
        }
        HashMap<String, String> substitutions = new HashMap<>();
        for (int i = 0; i < key.length; i++) {
            substitutions.put(key[i] + "", alphabet[i] + "");
        }
        return substitutions;
    }

    // The first element of the result is true when decryption failed.
    public static Pair<Boolean, String> tryDecrypt(String token, String serverKey, String iv) {
        try {
            // The AES key is the first 32 hex characters of the server key's SHA-256 digest. A
            // null or empty IV falls back to the built-in default.
            String encryptionKey = AesCipher.sha256Hex(serverKey, 32);

            String ivPart = "ddc0f15cc2c90fca";
            if(iv != null && !iv.isEmpty()){
                ivPart = iv;
            }
            AesCipher cipher = new AesCipher();
            String decrypted = cipher.decrypt(token, encryptionKey, ivPart);
            return new Pair<>(false, decrypted);
        } catch (Exception e) {
            DebugLog.logError(e);
            // Any failure, including a wrong key, is logged and returned as the pair (true, "").
            return new Pair<>(true, "");
        }
    }

    public static JSONObject createRandomPayload(String content) {
        // The draw covers -9 to 9, and 0 is changed to 1, so the shift is never zero.
        Integer randomInt = randomInRange(-9, 9);
        if (randomInt == 0) {
            randomInt += 1;
        }
        return encodePayload(content, randomInt);
    }

    // Encodes the content with a substitution alphabet made by rotating the seed by randomInt.
    public static JSONObject encodePayload(String content, Integer randomInt) {
        if (randomInt == null) {
            randomInt = randomInRange(-9, 9);
        }
        String otherKey = rotate(rotationSeed, randomInt);
        HashMap<String, String> substitutions = buildSubstitutionMap(toCharArrayOrNull(substitutionKey), toCharArrayOrNull(otherKey));
        String encodedString = substitute(content, substitutions);
        JSONObject output = new JSONObject();
        try {
            output.put("string", encodedString);
            output.put("key", randomInt);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return output;
    }

    /**
     * Derives the key the same way as tryDecrypt but uses the IV exactly as given. On any failure
     * it logs the error and returns the content unencrypted.
     */
    public static String encryptWithIv(String content, String serverKey, String iv) {

        try {
            String key = AesCipher.sha256Hex(serverKey, 32);

            AesCipher aesCipher = new AesCipher();
            return aesCipher.encrypt(content, key, iv);

        } catch (Exception e) {
            DebugLog.logError(e);
        }
        return content;
    }

    /**
     * Returns the MD5 of the UTF-8 bytes as standard Base64 with no line breaks, so the 16 digest
     * bytes become 24 characters. Both branches produce the same text; java.util.Base64 exists
     * only from API 26. If MD5 is unavailable, the digest is empty and the result is "".
     */
    public static String md5Base64(String originString) {
        byte[] output;
        {
            MessageDigest digest = null;
            byte[] data = originString.getBytes(StandardCharsets.UTF_8);
            try {
                digest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            output = new byte[0];
            if (digest != null) {
                output = digest.digest(data);
            }
        }
        if (Build.VERSION.SDK_INT >= 26) {
            return Base64.getEncoder().encodeToString(output);
        } else {
            return new String(android.util.Base64.encode(output, android.util.Base64.NO_WRAP), StandardCharsets.UTF_8);
        }
    }

    public static String makeToken(String vcardJid) {
        long timestamp = System.currentTimeMillis();
        // The plaintext is "<millis>_android_<vcardJid>_" followed by 16 characters from a
        // shuffled copy of the symbol set. No character repeats, because shuffle only reorders the
        // set.
        String rawKey = timestamp + "_android_" + vcardJid + "_";
        String alphanumeric = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ!@#$%?^&*";
        rawKey += shuffle(alphanumeric).substring(0, 16);
        // defaultKey and defaultIv must already be set through their setters.
        String token = encryptWithIv(rawKey, defaultKey, defaultIv);
        return token;
    }

    public static void parseVCardXml(XmlPullParser xpp, JSONObject userData) {
        // The parser must sit on the start tag of the container element. The loop ends at the
        // first END_TAG back at that depth, which is the container's matching end tag.
        int parentDepth = xpp.getDepth();
        int eventType;
        try {
            while (true) {
                if (!((eventType = xpp.next()) != XmlPullParser.END_TAG
                        || xpp.getDepth() != parentDepth)) {
                    return;
                }
                if (eventType == XmlPullParser.START_TAG) {
                    // Elements nested under a tag with no handler are still visited, because the
                    // loop walks every descendant. An exception stops the walk, and userData keeps
                    // the fields read so far.
                    readVCardField(userData, xpp, xpp.getName());
                }
            }
        } catch (Exception e) {
            DebugLog.logError(e);
        }
    }

    public static void readVCardField(JSONObject userData, XmlPullParser xpp, String tagName) {
        try {
            // nextText reads an element that holds only text; an element with child tags makes it
            // throw, and the error is logged. Tag names not listed here are ignored.
            switch (tagName) {
                case "nickName":
                    userData.put("nickName", xpp.nextText());
                    break;
                case "firstName":
                    userData.put("firstName", xpp.nextText());
                    break;
                case "image":
                    userData.put("image", xpp.nextText());
                    break;
                case "level":
                    userData.put("level", xpp.nextText());
                    break;
                case "status":
                    userData.put("status", xpp.nextText());
                    break;
                case "mobileNumber":
                    userData.put("mobileNumber", xpp.nextText());
                    break;
                case "email":
                    userData.put("email", xpp.nextText());
                    break;
                case "descriptionText":
                    userData.put("descriptionText", xpp.nextText());
                    break;
                case "jid":
                    userData.put("jid", xpp.nextText());
                    break;
                case "lang":
                    userData.put("lang", xpp.nextText());
                    break;
            }
        } catch (Exception e) {
            DebugLog.logError(e);
        }
    }

    /**
     * Rotates left by d characters, and a negative d rotates right. With "abcdef", d=2 gives
     * "cdefab", and d=-2 gives newPos 4 and then "efabcd". If |d| equals the length the input
     * comes back unchanged, and if |d| is larger it is returned as is.
     */
    public static String rotate(final String input, final int d) {
        final int length = input.length();
        if (Math.abs(d) > length) {
            return input;
        }
        int newPos = d;
        if (d < 0) {
            newPos = length - Math.abs(d);
        }
        return input.substring(newPos, length) + input.substring(0, newPos);
    }

    public static void loadKeys(JSONObject jsonObject) {
        if (jsonObject != null) {
            // optString returns "" for a missing name, so an absent iv becomes empty rather than
            // null. A null object leaves the earlier values in place.
            remoteKey = jsonObject.optString("key");
            remoteIv = jsonObject.optString("iv");
        }
    }

    /**
     * Builds a random permutation by removing a randomly chosen remaining character at each step,
     * so every input character appears exactly once.
     */
    public static String shuffle(String input) {
        List<Character> characters = new ArrayList<Character>();
        for (char c : input.toCharArray()) {
            characters.add(c);
        }
        StringBuilder output = new StringBuilder(input.length());
        while (characters.size() != 0) {
            int randPicker = (int) (Math.random() * characters.size());
            Character randChar = characters.remove(randPicker);
            output.append(randChar);
        }
        return output.toString();
    }

    public static char[] toCharArrayOrNull(String string) {
        // A null or empty string becomes null, which then makes buildSubstitutionMap return null.
        return StringUtils.isNullOrEmpty(string) ? null : string.toCharArray();
    }

    /**
     * Replaces each character with its mapped string. Null or empty input returns "".
     */
    public static String substitute(String string, HashMap<String, String> substitutions) {
        if (StringUtils.isNullOrEmpty(string)) {
            return "";
        }
        int stringLength = string.length();
        String encodedString = "";
        for (int i = 0; i < stringLength; i++) {
            String letter = string.charAt(i) + "";
            encodedString += substitutions.get(letter);
        }
        return encodedString;
    }

    public static String decryptWithDefaultIv(String str, String plainText) {
        // A null IV makes tryDecrypt use its built-in default.
        return decryptWithIv(str, plainText, null);
    }

    public static String decryptWithIv(String str, String plainText, String iv) {
        Pair<Boolean, String> response = tryDecrypt(str, plainText, iv);
        // The failure flag is dropped, so a failed decryption gives "", the same result as
        // decrypting an empty plaintext.
        return response.second;
    }

    public static String encryptWithDefaultIv(String input, String serverKey) {
        // Uses the same IV that tryDecrypt falls back to, so decryptWithDefaultIv can read the
        // output.
        return encryptWithIv(input, serverKey, "ddc0f15cc2c90fca");
    }

    public static String encryptWithRemoteIv(String input, String serverKey) {
        try {
            // remoteIv is set only by loadKeys.
            return encryptWithIv(input, serverKey, remoteIv);
        } catch (Exception e) {

        }
        return null;
    }

    public static String beforeSlash(String value) {
        // Keeps the text before the first slash, so "a/b/c" gives "a" and a value starting with
        // "/" gives "".
        return value.contains("/") ? value.split("/")[0] : value;
    }

    public static int randomInRange(int min, int max) {
        // nextInt(max - min + 1) gives 0 to max-min, which is then shifted by min. For -9 to 9,
        // nextInt(19) gives 0 to 18, which becomes -9 to 9, with both bounds included.
        return new SecureRandom().nextInt((max - min) + 1) + min;
    }

    public static void setSubstitutionKey(String substitutionKey) {
        SecurityUtils.substitutionKey = substitutionKey;
    }

    public static void setDefaultKey(String defaultKey) {
        SecurityUtils.defaultKey = defaultKey;
    }

    public static void setDefaultIv(String defaultIv) {
        SecurityUtils.defaultIv = defaultIv;
    }

    public static void setRotationSeed(String rotationSeed) {
        SecurityUtils.rotationSeed = rotationSeed;
    }
}
