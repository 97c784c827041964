/*
 * Gathers stateless static helpers for the chat app: locale-aware number formatting, link-preview
 * extraction from HTML, phone number parsing and formatting through libphonenumber, contact name
 * and ID normalization, screen measurement with dp/px scaling, and small string, file and bitmap
 * routines. The class keeps no fields and reads shared singletons instead, chiefly App.instance,
 * Core.INSTANCE, ChatActionController and ServiceManager. The phone helpers share one
 * normalization: drop leading zeros, keep only digits, then parse with a "+" prefix so the country
 * code is read from the digits themselves. The scaling helpers chain dpIntToPx, a screen or window
 * measurement and a ratio against a base size in dp. The link helpers flatten text onto one line
 * and hand it to LinkManager.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.webkit.URLUtil;

import app.contacts3.LinkManager;
import app.error.DebugLog;
import app.config.ThemeHelper;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.ixnenex.core.Core;
import com.ixnenex.library.models.Profile;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.utils.ContactUtils;
import com.ixnenex.utils.JidUtils;
import com.ixnenex.utils.StringHelper;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CommonUtils {
    /**
     * Doubles the value and rounds up to the next whole number, so 1.3 gives 2.6 and then 3, and 0
     * short-circuits to 0.
     */
    public static int ceilTimesTwo(float val) {
        return val == 0 ? 0 : (int) Math.ceil(val * 2);
    }

    /**
     * Picks the Arabic locale when the app runs in Arabic and English otherwise, then formats with
     * that locale's grouping, so 12345 gives "12,345" in English.
     */
    public static String formatInt(int value) {
        Locale locale;
        if (App.instance.isArabicLocale()) {
            locale = Locale.forLanguageTag("ar");
        } else {
            locale = Locale.ENGLISH;
        }
        return NumberFormat.getInstance(locale).format(value);
    }

    /**
     * Uses the same Arabic-or-English locale choice as formatInt and then delegates to
     * formatLongWithLocale.
     */
    public static String formatLong(long value) {
        Locale locale;
        if (App.instance.isArabicLocale()) {
            locale = Locale.forLanguageTag("ar");
        } else {
            locale = Locale.ENGLISH;
        }
        return formatLongWithLocale(value, locale);
    }

    /**
     * A null locale skips NumberFormat entirely, so 1234567 comes back as "1234567" with no
     * grouping separators.
     */
    public static String formatLongWithLocale(long value, Locale locale) {
        if (locale == null) {
            return String.valueOf(value);
        }
        return NumberFormat.getInstance(locale).format(value);
    }

    /**
     * Builds a preview map from raw HTML and returns null for null or empty input. The page's
     * <title> is read with Jsoup, while meta tags are found with a regex. Open Graph and plain
     * name variants fill the url, title, description and image keys.
     */
    public static HashMap<String, String> parseLinkPreview(String htmlCode) {
        if (htmlCode != null && !htmlCode.isEmpty()) {
            String title = "";
            HashMap<String, String> metaTagMap = new HashMap<>();
            // Every one of the four keys starts as an empty string, so callers can read any key
            // without a null check whenever the input is non-empty.
            metaTagMap.put("url", title);
            metaTagMap.put("title", title);
            metaTagMap.put("description", title);
            metaTagMap.put("image", title);

            String siteTitle = "";
            // The first <title> element's inner HTML is kept only as a fallback; the meta title
            // takes precedence further down.
            Elements titleElements = Jsoup.parse(htmlCode).select("title");
            if (titleElements != null && titleElements.size() > 0) {
                Element firstTitle = titleElements.first();
                if (firstTitle != null)
                    siteTitle = firstTitle.html();
            }
            // Group 1 of "<meta(.*?)>" is the attribute text of each tag, taken in document order.
            List<String> metaTags = RegexHelper.pregMatchAll(htmlCode, "<meta(.*?)>", 1);
            for(String tag: metaTags){
                // Only the lowercased copy is matched against the attribute names, while the
                // content is extracted from the original tag, so the value keeps its case.
                String tagLowercase = tag.toLowerCase();
                if(tagLowercase.contains("property=\"og:url\"")||tagLowercase.contains("property='og:url'") ||
                        tagLowercase.contains("name=\"url\"")||tagLowercase.contains("name='url'")){
                    // A later tag for the same key overwrites an earlier one whenever its content
                    // is non-empty, so og:url followed by name="url" keeps the second value.
                    putIfNotEmpty(metaTagMap, "url", extractMetaContent(tag));
                } else if(tagLowercase.contains("property=\"og:title\"")||tagLowercase.contains("property='og:title'") ||
                        tagLowercase.contains("name=\"title\"")||tagLowercase.contains("name='title'")){
                    putIfNotEmpty(metaTagMap, "title", extractMetaContent(tag));
                } else if(tagLowercase.contains("property=\"og:description\"")||tagLowercase.contains("property='og:description'") ||
                        tagLowercase.contains("name=\"description\"")||tagLowercase.contains("name='description'")){
                    putIfNotEmpty(metaTagMap, "description", extractMetaContent(tag));
                } else if(tagLowercase.contains("property=\"og:image\"")||tagLowercase.contains("property='og:image'") ||
                        tagLowercase.contains("name=\"image\"")||tagLowercase.contains("name='image'")){
                    putIfNotEmpty(metaTagMap, "image", extractMetaContent(tag));
                }
            }

            String metaTitle  = metaTagMap.get("title");
            String metaImage = metaTagMap.get("image");
            String finalTitle = htmlToText(siteTitle);
            // The <title> text, with HTML entities resolved, is used only when no meta tag
            // supplied a non-empty title.
            if (finalTitle != null && (metaTitle == null || metaTitle.isEmpty())) {
                putIfNotEmpty(metaTagMap, "title", finalTitle);
            }
            return metaTagMap;
        } else {
            return null;
        }
    }

    /**
     * Returns a readable name for phone-like contacts: the localized "you" when the number equals
     * the current profile's mobile number, then a cached contact name, then a name from the
     * directory. Any other input, or a phone-like one with no name found, comes back unchanged.
     */
    public static String getDisplayName(String slidingContact) {

    if (CommonUtils.isPhoneLike(slidingContact)) {
        String ownerPhoneNumber = stripPhoneSymbols(slidingContact);
        Profile profile = Core.INSTANCE.getCurrentProfile();
        if (profile != null) {
            String contactPhone = profile.getMobileNumber();
            String sender = stripPhoneSymbols(contactPhone);
            if (ownerPhoneNumber != null && ownerPhoneNumber.equals(sender)) {
                return ThemeHelper.getString("you");
            }
        }
        // The cache is probed with the raw contact but read with the normalized one. The directory
        // lookup runs only when that cache check fails.
        if(ContactUtils.hasNameCache() && ContactUtils.hasCachedName(slidingContact)){
            return ContactUtils.getCachedName(normalizeContact(slidingContact));
        }else{
            String dName = ChatContactManager.getInstance().getDisplayNameFromDirectory(normalizeContact(slidingContact));
            if (dName != null && !dName.isEmpty()){
                return dName;
            }
        }
    }
    return slidingContact;
    }

    /**
     * Returns the national part of a number as digits, or "" when there is no application context,
     * the input is empty, or parsing fails.
     */
    public static String getNationalNumber(String phoneNumberToParse) {
        if (App.instance.getApplicationContext() == null) return "";
        if (phoneNumberToParse == null || phoneNumberToParse.isEmpty()) return "";
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        String nationalNumber ="";
        try {
            // For example, "+44 20 7946 0958" becomes "442079460958", which parses as
            // "+442079460958" with country code 44 and national number 2079460958.
            phoneNumberToParse = phoneNumberToParse.replaceAll("^0+", "");
            phoneNumberToParse = phoneNumberToParse.replaceAll("[^0-9]", "");
            Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse("+"+phoneNumberToParse, "");
            nationalNumber = phoneNumber.getNationalNumber() + "";
        }
        catch (NumberParseException e){
            DebugLog.logError(e);
        }
        catch (Exception e){
            DebugLog.logError(e);
        }
        return nationalNumber;
    }

    /**
     * Returns the larger or smaller side of the screen in pixels, net of system bars. A context
     * that is not an Activity yields 0.
     */
    public static int getScreenDimension(Context context, boolean optionMax) {
        int width = 0;
        int height = 0;
        if(context == null){
            // A null context falls back to the activity held by ChatActionController.
            context = com.ixnenex.octochat.activites.ChatActionController.getInstance().getActivity();
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Use Window Insets API on Android 11 (API level 30) and above
                WindowMetrics windowMetrics = activity.getWindowManager().getCurrentWindowMetrics();
                WindowInsets windowInsets = windowMetrics.getWindowInsets();
                // Ignoring visibility means the bar sizes are subtracted even while the bars are
                // hidden, so the result stays steady when immersive mode toggles.
                Insets insets = windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                // For bounds of 1080x2400 with a top inset of 80 and a bottom inset of 48, height
                // is 2272 and width is 1080, so optionMax returns 2272.
                height = windowMetrics.getBounds().height() - insets.top - insets.bottom;
                width = windowMetrics.getBounds().width() - insets.left - insets.right;
            } else {
                // Use the DisplayMetrics class on previous versions
                DisplayMetrics dm = new DisplayMetrics();
                ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
                height = dm.heightPixels;
                width = dm.widthPixels;
            }
        }
        if (optionMax) {
            return Math.max(height, width);
        }
        return Math.min(width, height);
    }

    /**
     * Same measurement as getScreenDimension, except that on API 30 and above only the bottom and
     * right insets are removed.
     */
    public static int getUsableScreenDimension(Context context, boolean optionMax) {
        int width = 0;
        int height = 0;
        if(context == null){
            context = com.ixnenex.octochat.activites.ChatActionController.getInstance().getActivity();
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Use Window Insets API on Android 11 (API level 30) and above
                WindowMetrics windowMetrics = activity.getWindowManager().getCurrentWindowMetrics();
                WindowInsets windowInsets = windowMetrics.getWindowInsets();
                Insets insets = windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                // The top and left insets stay inside the result. With the 1080x2400 example and a
                // bottom inset of 48, height is 2352.
                height = windowMetrics.getBounds().height() - insets.bottom;
                width = windowMetrics.getBounds().width() - insets.right;
            } else {
                // Use the DisplayMetrics class on previous versions
                DisplayMetrics dm = new DisplayMetrics();
                ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
                height = dm.heightPixels;
                width = dm.widthPixels;
            }
        }
        if (optionMax) {
            return Math.max(height, width);
        }
        return Math.min(width, height);
    }

    /**
     * Returns the display metrics of the application resources.
     */
    public static DisplayMetrics getDisplayMetrics(){
        DisplayMetrics dm = App.instance.getApplicationContext().getResources().getDisplayMetrics();
        if (App.instance != null && App.instance.getApplicationContext() != null && App.instance.getApplicationContext().getResources() != null) {
            dm = App.instance.getApplicationContext().getResources().getDisplayMetrics();
        }
        else{
            dm = new DisplayMetrics();
        }
        return dm;
    }

    /**
     * Unlike the other two measurements, the flag here selects the minimum side when true.
     * Pre-API-30 devices use Display.getSize instead of DisplayMetrics.
     */
    public static int getWindowScreenDimension(Context context, boolean optionMin) {
        int width = 0;
        int height = 0;

        if (context == null) {
            context = com.ixnenex.octochat.activites.ChatActionController.getInstance().getActivity();
        }

        if (context instanceof Activity) {
            Activity activity = (Activity) context;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Use Window Insets API on Android 11 (API level 30) and above
                WindowMetrics windowMetrics = activity.getWindowManager().getCurrentWindowMetrics();
                WindowInsets windowInsets = windowMetrics.getWindowInsets();
                Insets insets = windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                height = windowMetrics.getBounds().height() - insets.top - insets.bottom;
                width = windowMetrics.getBounds().width() - insets.left - insets.right;
            } else {
                // Use the Display size on previous versions
                android.view.Display display = activity.getWindowManager().getDefaultDisplay();
                android.graphics.Point size = new android.graphics.Point();

                try {
                    display.getSize(size);
                } catch (NoSuchMethodError e) {
                    display.getSize(size);
                }

                width = size.x;
                height = size.y;
            }
        }

        if (optionMin) {
            width = Math.min(width, height);
        } else {
            width = Math.max(width, height);
        }
        return width;
    }

    /**
     * Ratio of the longer screen side to a base length in dp. At density 2.75, a base of 760 dp is
     * 2090 px, so a 2272 px side gives about 1.087.
     */
    public static float getScreenRatio(Context context, int baseDimension) {
        return (1.0f*getScreenDimension(context, true))/CommonUtils.dpIntToPx(baseDimension);
    }

    /**
     * Passes true to getWindowScreenDimension, which there means the shorter side. At density
     * 2.75, 1080 px against 360 dp (990 px) gives about 1.091.
     */
    public static float getWindowRatio(Context context, int baseDimension) {
        return (1.0f*getWindowScreenDimension(context, true))/CommonUtils.dpIntToPx(baseDimension);
    }

    /**
     * True when any character other than an ASCII letter or a space occurs, so digits and accented
     * letters both count.
     */
    public static boolean hasNonAlphaSpaceChars(String text) {
        Pattern pattern = Pattern.compile("[^a-z ]", Pattern.CASE_INSENSITIVE);
        try{
            Matcher matcher = pattern.matcher(text);
            return matcher.find();
        }catch (IllegalArgumentException e) {
            Logger2.error("android 14", "hasAnySpecialCharacters: ");
        }
        return false;
    }

    /**
     * Like hasNonAlphaSpaceChars, but digits are also allowed, so "abc 123" gives false and
     * "abc-123" gives true.
     */
    public static boolean hasSpecialCharacters(String text) {
        Pattern pattern = Pattern.compile("[^a-z0-9 ]", Pattern.CASE_INSENSITIVE);
        try{
            Matcher matcher = pattern.matcher(text);
            return matcher.find();
        }catch (IllegalArgumentException e) {
            Logger2.error("android 14", "hasSpecialCharacters: ");
        }
        return false;
    }

    /**
     * Parses the fragment with Jsoup and returns its visible text, resolving entities such as
     * "&amp;" to "&". Null or empty input gives "".
     */
    private static String htmlToText(String s) {
        if(s != null && !s.isEmpty()){
            Document document = Jsoup.parse(s);
            return document.text();
        }
        return "";
    }

    /**
     * Null or blank input gives false. Otherwise any character outside letters, digits and
     * underscore counts, a space included, so "a b" gives true.
     */
    public static boolean containsNonWordCharacters(String data){
        if(data == null || data.trim().isEmpty()){
            return false;
        }
        String pattern = "[^A-Za-z0-9_]";
        Pattern regex = Pattern.compile(pattern);
        try{
            Matcher matcher = regex.matcher(data);
            return matcher.find();
        }catch (IllegalArgumentException e) {
            Logger2.error("android 14", "isContainsSpecialCharacters: ");
        }
        return false;
    }

    /**
     * Both checks must pass: URLUtil.isValidUrl needs a scheme prefix, so "example.com" fails, and
     * Patterns.WEB_URL must then match the whole string.
     */
    public static boolean isLink(String link){
        if(link == null || link.isEmpty()){
            return false;
        }
        if(!URLUtil.isValidUrl(link)){
            return false;
        }
        try{
            return Patterns.WEB_URL.matcher(link).matches();
        }catch (IllegalArgumentException e) {
            Logger2.error("android 14", "isLink: ");
        }
        return false;
    }

    /**
     * Looks for the relative name first under the external storage root and then in the app's
     * internal files directory. Any exception is logged and reported as false.
     */
    public static boolean fileExistsInStorage(String filename) {
        Context context = App.instance.getApplicationContext();
        if(context == null){
            return false;
        }
        File dir = Environment.getExternalStorageDirectory();
        try{
            File file = new File(dir, filename);
            if (file.exists())
                return true;
            else
                return new File(context.getFilesDir(), filename).exists();
        }catch (Exception e){
            DebugLog.logError(e);
        }
        return false;
    }

    /**
     * Appends with "&", keeping at most three elements.
     */
    public static String appendWithAmpersand(String firstString, String secondString){
        return appendWithSeparator(firstString, secondString, null, 3);
    }

    /**
     * Joins secondString onto firstString with the separator, which defaults to "&". If
     * secondString is empty, or firstString already has numberOfElements parts, firstString is
     * returned unchanged. For example, "a&b" plus "c" with a limit of 3 gives "a&b&c", and adding
     * "d" then returns "a&b&c" as it is.
     */
    public static String appendWithSeparator(String firstString, String secondString, String separator, int numberOfElements){
        String mergedString;
        if(separator == null || separator.isEmpty()){
            separator = "&";
        }
        if(firstString == null){
            firstString = "";
        }
        mergedString = secondString;
        if(!mergedString.isEmpty()){
            if(!firstString.isEmpty()){
                // String.split treats the separator as a regular expression, so a separator that
                // is a regex metacharacter splits differently from its literal text.
                String[] split = firstString.split(separator);
                if(split.length >= numberOfElements){
                    return firstString;
                }
                mergedString =  firstString + (separator + mergedString);
            }
        }
        else{
            return firstString;
        }
        return mergedString;
    }

    /**
     * Uppercases only the first character and leaves the rest untouched, so "hello World" gives
     * "Hello World". Null or empty gives "".
     */
    public static String capitalize(String str) {
        if(str == null || str.isEmpty()){
            return "";
        }
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    /**
     * Splits on spaces and then on "/". Each piece longer than one character is lowercased with
     * its first letter raised, so "NEW york/LA" becomes "New York/La", while single-character
     * pieces stay as they are.
     */
    public static String capitalizeWords(String sentance){
        if(sentance == null || sentance.isEmpty()){
            return "";
        }
        String capSentance = sentance;
        String[] split = sentance.split(" ");
        for(String word:split){
            String[] chilldWord = word.split("/");

            for(String splittedWords : chilldWord){
                if(splittedWords.length() > 1) {
                    String lowerCaseWord = splittedWords.toLowerCase();
                    String newWord = lowerCaseWord.substring(0, 1).toUpperCase() + lowerCaseWord.substring(1);
                    // String.replace rewrites every occurrence of the piece across the whole
                    // sentence, including occurrences inside longer words.
                    capSentance = capSentance.replace(splittedWords, newWord);
                }
            }
        }
        return capSentance;
    }

    /**
     * When Core maps the input username to a phone number, that number is checked instead. Missing
     * context, empty input and any parse failure all give false.
     */
    public static boolean isValidPhoneNumber(String mobileNumber) {
        Core core = Core.INSTANCE;
        if (core.getPhoneNumberWithUsername(mobileNumber) != null){
            mobileNumber = core.getPhoneNumberWithUsername(mobileNumber);
        }
        if (App.instance.getApplicationContext() == null) return false;
        if (mobileNumber == null || mobileNumber.isEmpty()) return false;
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        try {
            mobileNumber = mobileNumber.replaceAll("^0+", "");
            mobileNumber = mobileNumber.replaceAll("[^0-9]", "");
            // Same normalisation as getNationalNumber. The national number is then reparsed
            // against its own region so that isValidNumber checks it by that region's rules.
            Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse("+"+mobileNumber, "");
            String regionCodeForCountryCode = phoneNumberUtil.getRegionCodeForCountryCode(phoneNumber.getCountryCode());
            Phonenumber.PhoneNumber phoneNumber2 = phoneNumberUtil.parse(String.valueOf(phoneNumber.getNationalNumber()), regionCodeForCountryCode);
            return phoneNumberUtil.isValidNumber(phoneNumber2);
        }
        catch (NumberParseException e){
            DebugLog.logError(e);
        }
        catch (Exception e){
            DebugLog.logError(e);
        }
        return false;
    }

    /**
     * Turns a two-letter region code into a flag emoji made of two regional indicator symbols.
     * Only the first two characters are used, and input shorter than two gives "".
     */
    public static String countryCodeToFlagEmoji(String countryIso2) {
        if (countryIso2 == null || countryIso2.length() < 2) return "";
        String upperIso = countryIso2.toUpperCase();
        // Shifts each letter from the "A" base to the regional indicator base, so "S" (0x53)
        // becomes 0x1F1E6 + 0x12 = 0x1F1F8.
        int firstLetter = Character.codePointAt(upperIso, 0) - 0x41 + 0x1F1E6;
        int secondLetter = Character.codePointAt(upperIso, 1) - 0x41 + 0x1F1E6;
        return new String(Character.toChars(firstLetter)) + new String(Character.toChars(secondLetter));
    }

    /**
     * Divides by densityDpi/160 and truncates, so 330 px at 440 dpi (factor 2.75) gives 120. A
     * missing App.instance gives 0.
     */
    public static int pixelsToDp(double pixels) {
        if (App.instance == null)
            return 0;
        Resources r = App.instance.getResources();
        return (int)(pixels / (r.getDisplayMetrics().densityDpi / 160f));
    }

    /**
     * Trims the value. Then, unless it is empty or starts with "http", which also covers https, it
     * is prefixed with the discover base URL. A "/" is inserted only when the path lacks one, so
     * "img/a.png" and "/img/a.png" give the same result. Null stays null.
     */
    public static String toAbsoluteDiscoverUrl(String imageUrl){
        if(imageUrl != null){
            imageUrl = imageUrl.trim();
        }
        if(imageUrl != null && !imageUrl.isEmpty() && !imageUrl.startsWith("http")){
            if(imageUrl.startsWith("/")){
                imageUrl = Core.INSTANCE.getDiscoverUrl()+imageUrl;
            }
            else{
                imageUrl = Core.INSTANCE.getDiscoverUrl()+"/"+imageUrl;
            }
        }
        return imageUrl;
    }

    /**
     * Removes only leading space characters. Tabs and other whitespace stay, and null or empty
     * input is returned as given.
     */
    public static String trimLeadingSpaces(String phoneNumber) {
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            return phoneNumber;
        }
        return phoneNumber.replaceAll("^ +", "");
    }

    /**
     * Removes every leading "0", so "000" becomes "" and "007" becomes "7".
     */
    public static String trimLeadingZeros(String str) {
        if (str == null || str.isEmpty()) {
            return str;
        }
        return str.replaceAll("^0+", "");
    }

    /**
     * Returns a new bitmap rotated by the given angle with filtering on.
     */
    public static Bitmap rotateBitmap(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap rotatedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);

        // The source is recycled here, so callers must only use the returned bitmap afterwards.
        source.recycle(); // Clean up original bitmap

        return rotatedBitmap;
    }

    /**
     * Reads the EXIF orientation and applies the matching rotation. When a rotation happens, the
     * input bitmap is recycled through rotateBitmap.
     */
    public static Bitmap fixBitmapOrientation(Bitmap bitmap, Uri uri) {
        try {
            // Read EXIF orientation
            ExifInterface exif = new ExifInterface(uri.getPath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            // Rotate if needed
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return rotateBitmap(bitmap, 90);
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return rotateBitmap(bitmap, 180);
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return rotateBitmap(bitmap, 270);
                // Mirrored and transposed orientations also fall through here and are left
                // unrotated.
                default:
                    return bitmap; // No rotation needed
            }

        } catch (IOException e) {
            DebugLog.logError(e);
            return bitmap;
        }
    }

    /**
     * Converts dp to px with the current display metrics and truncates, so 10.5 dp at density 2.75
     * gives 28.
     */
    public static int dpFloatToPx(float dip) {
        if (App.instance == null)
            return 0;
        Resources r = App.instance.getResources();
        return (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics()));
    }

    /**
     * Takes the double-quoted content attribute non-greedily and resolves entities through
     * htmlToText, so content="A &amp; B" yields "A & B".
     */
    private static String extractMetaContent(String tag) {
        String content = RegexHelper.pregMatch(tag, "content=\"(.*?)\"", 1);
        return htmlToText(content);
    }

    /**
     * Integer form of dpFloatToPx. The scaling helpers use it to turn both sizes and base lengths
     * into pixels.
     */
    public static int dpIntToPx(int dip) {
        if (App.instance == null)
            return 0;
        Resources r = App.instance.getResources();
        return (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics()));
    }

    /**
     * Skips null or empty values, so a blank meta tag never wipes a value found earlier.
     */
    private static void putIfNotEmpty(HashMap<String, String> metaTagMap, String key, String value) {
        if(value != null && value.length() > 0){
            metaTagMap.put(key, value);
        }
    }


    public static List<String> splitByLines(String stringWithNewLines){
        String [] listOfLines = stringWithNewLines.split("\n");
        String oneLineText = "";
        for(String line : listOfLines){
            oneLineText += (line +" ");
        }
        return parseStringList(oneLineText);
    }

    /**
     * Any exception from LinkManager is logged and yields an empty list, never null.
     */
    public static List<String> parseStringList( String input){
        List<String> links = new ArrayList<>();
        try{
            links = LinkManager.splitLinkCandidates(input);
        }
        catch (Exception e){
            DebugLog.logError(e);
        }
        return links;
    }

    /**
     * Returns the first candidate, or null when LinkManager found none.
     */
    public static String extractUrl(String text){
        List<String> links = parseStringList(text);
        return links.isEmpty() ? null : links.get(0);
    }

    /**
     * Takes the first candidate from splitByLines, trims it and strips control and format
     * characters. Returns null when there are no candidates.
     */
    public static String getFirstCleanLine(String multiStringText){
        List<String> list = splitByLines(multiStringText);
        String result = null;
        if(list != null && list.size() > 0){
            result = list.get(0);
            if(result != null){
                result = result.trim();
                result = CommonUtils.removeControlChars(result);
            }
        }
        return result;
    }

    /**
     * Reduces a chat address to a comparable contact key. It takes the bare JID, folds the
     * alternate XMPP domain into the main one and drops "@" plus the main domain. It then swaps in
     * Core's phone number for a known username and removes "+" and spaces. Null gives "".
     */
    public static String normalizeContact(String contact){
        if(contact == null){
            return "";
        }
        contact = JidUtils.toBareJid(contact);

        // The domain swap must come before the removal below, otherwise addresses on the alternate
        // domain would keep their domain suffix.
        contact =  contact.replace(ThemeHelper.alternateXmppDomainName, ThemeHelper.xmppDomainName);

        contact = contact.replace("@"+ThemeHelper.xmppDomainName, "");

        Core core = Core.INSTANCE;
        String phoneNumber = core.getPhoneNumberWithUsername(contact);
        if(phoneNumber != null){
            contact = phoneNumber;
        }
        contact = CommonUtils.stripPhoneSymbols(contact);

        return contact;
    }

    public static String identity(String text) {
        return text;
    }

    /**
     * The \p{C} class covers control, format, private-use and unassigned characters, so it also
     * removes the left-to-right mark that addLtrMark inserts.
     */
    public static String removeControlChars(String input) {
        if (input == null || input.length() == 0) {
            return input;
        }
        return input.replaceAll("[\\p{C}]", "");
    }

    /**
     * Prefixes a U+200E left-to-right mark so numbers and Latin text keep their direction inside
     * right-to-left text. Null and empty pass through.
     */
    public static String addLtrMark(String str){
        if(str != null && !str.isEmpty()){
            str = "\u200E"+ str;
        }
        return str;
    }

    /**
     * Formats a numeric string with US grouping, so "1234.5" gives "1,234.5". The input must parse
     * as a float, otherwise the parse exception propagates to the caller.
     */
    public static String formatDecimalString(String numberString) {
            // Parse the string to a float
            float number = Float.parseFloat(numberString);

            // Get the integer part as an int
            int integerPart = (int) number;

            // Calculate the decimal part
            float decimalPartFloat = number - integerPart;
            // String.valueOf(0.5f) is "0.5", and substring(1) keeps ".5" for appending to the
            // integer part.
            String decimalPartString = decimalPartFloat > 0 ?  String.valueOf(decimalPartFloat).substring(1) : "";

            String rawNumber = String.valueOf(integerPart) + decimalPartString;

            double db =  Double.parseDouble(rawNumber);

            // Format the number
            NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
           // The US NumberFormat keeps at most three fraction digits, so "2.12345" comes out as
           // "2.123".
           return nf.format(db);

    }

    /**
     * Returns the country calling code as a string, for example "44" for "+44 20 7946 0958". A
     * "0044" prefix gives the same answer once leading zeros are dropped. Failures give "".
     */
    public static String getCountryCodeFromPhone(String mobileNumber) {
        if (App.instance.getApplicationContext() == null) return "";
        if (mobileNumber == null || mobileNumber.isEmpty()) return "";
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        String areaCode = "";
        try {
            mobileNumber = mobileNumber.replaceAll("^0+", "");
            mobileNumber = mobileNumber.replaceAll("[^0-9]", "");
            Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse("+"+mobileNumber, "");
            areaCode = phoneNumber.getCountryCode() + "";
        }
        catch (NumberParseException e){
            DebugLog.logError(e);
        }
        catch (Exception e){
            DebugLog.logError(e);
        }
        return areaCode;
    }

    /**
     * NaN gives an empty string. Other values go to the shared location formatter held by
     * ServiceManager.
     */
    public static String formatLocationValue(double locValue) {
        if (!Double.isNaN(locValue)) {
            return ServiceManager.getInstance().locationFormatter.formatAmount(locValue);
        } else {
            return "";
        }
    }

    /**
     * Uses hours only when there is at least one, so 3725 s gives "01:02:05" and 125 s gives
     * "02:05".
     */
    public static String formatDuration(int durationInSeconds){
        int hours = durationInSeconds / 3600;
        int minutes =  (durationInSeconds % 3600) / 60;
        int seconds = durationInSeconds % 60;
        if(hours > 0){
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Recursively sums file lengths beneath a directory. For a plain file it returns that file's
     * length.
     */
    public static long getFolderSize(File folder) {
        long length = 0;
        if(folder.isDirectory()){
            for (File file : folder.listFiles()) {
                length += getFolderSize(file);
            }
        } else{
            length = folder.length();
        }
        return length;
    }

    /**
     * Truncating integer division throughout: 1,572,864 bytes is 1536 KB and shows as "1 Mb",
     * while 500 bytes shows as "0 Kb".
     */
    public static String getFileSizeText(File folder){
        String size;
        long byteSize = getFolderSize(folder) / 1024;

        if (byteSize >= 1024) {
            byteSize = (byteSize / 1024);
            size = byteSize + " Mb";
        } else {
            size = byteSize + " Kb";
        }
        return size;
    }

    /**
     * Formats a number in libphonenumber's INTERNATIONAL style when it validates for the region
     * found from its country code. Otherwise it returns the input, mapped from a username when
     * Core knows one and already reduced to digits once normalization has run.
     */
    public static String formatPhoneNumber(String mobileNumber) {
        Core core = Core.INSTANCE;
        if (core.getPhoneNumberWithUsername(mobileNumber) != null){
            mobileNumber = core.getPhoneNumberWithUsername(mobileNumber);
        }
         if (App.instance.getApplicationContext() == null) return mobileNumber;
         if (StringHelper.isNullOrEmptyString(mobileNumber)) return mobileNumber;
         PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
         try {
             mobileNumber = mobileNumber.replaceAll("^0+", "");
             mobileNumber = mobileNumber.replaceAll("[^0-9]", "");
             String regionCodeForCountryCode = phoneNumberUtil.getRegionCodeForCountryCode(phoneNumberUtil.parse("+"+mobileNumber, "").getCountryCode());
             Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(mobileNumber.replace(regionCodeForCountryCode,""), regionCodeForCountryCode);
             String internationalFormat = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
             // An unformatted or invalid parse falls through to return the digit-only string,
             // never the international form.
             if (phoneNumberUtil.isValidNumber(phoneNumber)) {
                 return internationalFormat;
             }

         }
         catch (NumberParseException e){
             DebugLog.logError(e);
         }
         catch (Exception e){
             DebugLog.logError(e);
         }
        return mobileNumber;
    }

    /**
     * Multiplies a raw pixel value by the window ratio against a 360 dp width. Unlike scaleWidth,
     * the base is not converted from dp first.
     */
    public static int scaleForScreen(Context context, int base){
        return Math.round(base*CommonUtils.getDefaultWindowRatio(context));
    }

    /**
     * Like scaleForScreen, but with a caller-supplied reference width in dp.
     */
    public static int scaleToWindow(Context context, int base, int maxWidth){
        return Math.round(base*CommonUtils.getWindowRatio(context, maxWidth));
    }

    /**
     * Scales a dp height against a 760 dp reference screen height.
     */
    public static int scaleHeight(Context context, int base){
        return scaleHeightWithRatio(context, base, 760);
    }

    /**
     * Converts the base from dp and then applies the long-side screen ratio. At density 2.75 with
     * a 2272 px side, 16 dp is 44 px and becomes 48.
     */
    public static int scaleHeightWithRatio(Context context, int base, int maxHeight){
        return Math.round(dpIntToPx(base)*CommonUtils.getScreenRatio(context, maxHeight));
    }

    /**
     * Returns the larger of the width-based and height-based scalings, so the result never falls
     * below either.
     */
    public static int getMaxScaledSize(Context context, int base, int maxWidth, int maxHeight){
        return Math.max(scaleWidthWithRatio(context, base, maxWidth), scaleHeightWithRatio(context, base, maxHeight));
    }

    /**
     * Passes a null context, so the measurement falls back to the ChatActionController activity.
     */
    public static int scaleSize(int base){
        return scaleWidth(null, base);
    }

    public static int scaleWidth(Context context, int base){
        return scaleWidthWithRatio(context, base, 360);
    }

    /**
     * Converts the base from dp and applies the short-side window ratio. At density 2.75 with a
     * 1080 px short side and a 360 dp reference, 16 dp is 44 px and becomes 48.
     */
    public static int scaleWidthWithRatio(Context context, int base, int maxWidth){
        return Math.round(dpIntToPx(base)*CommonUtils.getWindowRatio(context, maxWidth));
    }

    /**
     * Ratio against the 360 dp reference width that scaleForScreen uses.
     */
    public static float getDefaultWindowRatio(Context context){
         return CommonUtils.getWindowRatio(context, 360);
     }

    /**
     * Java's \d matches only ASCII 0-9 by default, so this accepts the same strings as isNumeric.
     * An empty string gives false.
     */
    public static boolean isDigitsOnly(String text) {
        return text != null  && text.matches("\\d+");
    }

    public static boolean isNumeric(String text) {
        return text != null  && text.matches("[0-9]+");
    }

    /**
     * The digit check runs on the text with "+" and spaces removed, while the length check runs on
     * the raw text. So "+1 " passes, "12" fails, and "555-1234" fails because of the dash.
     */
    public static boolean isPhoneLike(String senderNum) {
        return senderNum != null && CommonUtils.stripPhoneSymbols(senderNum).matches("[0-9]+") && senderNum.length() > 2;
    }

    /**
     * Removes only "+" and spaces. Dashes and parentheses remain, and null gives "".
     */
    public static String stripPhoneSymbols(String contact) {
        if (contact == null)
            return "";
        return contact.replace("+", "").replace(" ", "");
    }

    /**
     * True while a debugger is connected or while the process is waiting for one to attach.
     */
    public static boolean isDebuggerAttached() {
        return Debug.isDebuggerConnected() || Debug.waitingForDebugger();
    }

    /**
     * Both null and empty give "". Any other text is returned as it is.
     */
    public static String emptyIfNull(String text) {
        return text == null || text.isEmpty() ? "" : text;
    }

    /**
     * Collapses every whitespace run, newlines and tabs included, to a single space and trims the
     * ends, so "  a\n\tb " gives "a b".
     */
    public static String normalizeWhitespace(String cleanedText){
        String result = cleanedText.replaceAll("\\s+", " ");
        result = result.replace("\n", " ");
        result = result.replace("\r", " ");
        return result.trim();
    }
}
