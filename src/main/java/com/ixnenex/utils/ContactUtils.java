/*
 * Turns device contacts into chat records and keeps a static number-to-name cache.
 * importContactNumber validates one phone number and normalizes it to E.164. It skips numbers
 * already recorded in the caller's JSON object, then appends a Roster, Vcard and UserInfo to the
 * caller's lists and caches the display name under the digits-only number. getCachedName,
 * hasCachedName and updateCachedName read that cache afterwards, so names resolve only after an
 * import has filled it, and clearNameCache empties it. getCursorString separately reads one column
 * from a cursor.
 */
package com.ixnenex.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.util.Pair;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.ixnenex.core.ContextHost;
import com.ixnenex.model.Roster;
import com.ixnenex.model.UserInfo;
import com.ixnenex.model.Vcard;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import app.contacts3.DatabaseHub;
import app.error.DebugLog;
import app.error.SecurityUtils;
import app.json.JsonUtils;

public class ContactUtils {
    private static final String TAG = "q";
    /**
     * Keyed by the number without its leading '+', e.g. "15550001111", and filled by
     * importContactNumber.
     */
    private static final HashMap<String, String> nameCache = new HashMap<>();
    /**
     * Only renames numbers that are already cached; unknown numbers and null or empty names are
     * ignored, so this never adds entries.
     */
    public static void updateCachedName(String number, String newName){
        if(newName != null && !newName.isEmpty()) {
            if (nameCache != null) {
                if (nameCache.containsKey(number)) {
                    nameCache.put(number, newName);
                }
            }
        }
    }
    /**
     * Returns (true, digits) when the number was added to the name lists, otherwise (false, "").
     * Invalid numbers, empty names, duplicates and any exception all give the false pair. The
     * caller's lists and JSON object are mutated in place and shared across calls.
     */
    public static Pair<Boolean, String> importContactNumber(
            String phoneName,
            PhoneNumberUtil phoneUtil,
            Phonenumber.PhoneNumber phoneNumber,
            String currentUserDomain,
            List<Roster> rosterList,
            List<Vcard> vcardList,
            List<UserInfo> userInfoList,
            List<String> nameTagList,
            List<String> nameList,
            JSONObject phoneNumberJson
    ) {
        try {
            if (phoneUtil.isValidNumber(phoneNumber) && !phoneName.isEmpty()) {
                String parsedPhoneNumber = null;
                try {
                    if (!phoneUtil.canBeInternationallyDialled(phoneNumber)) {
                        Logger.debug("AHA", "cannot be dialled internationally=" + parsedPhoneNumber);
                    }
                    parsedPhoneNumber = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                } catch (Exception e) {
                    DebugLog.logError(e);
                }
                // phoneNumberJson acts as the set of numbers seen so far: its keys are E.164
                // strings with empty values, so a second contact with the same number is skipped.
                if (parsedPhoneNumber != null && !parsedPhoneNumber.isEmpty() && !phoneNumberJson.has(parsedPhoneNumber)) {
                    JsonUtils.put(phoneNumberJson, parsedPhoneNumber, "");
                    // Example: "+15550001111" gives the digits "15550001111" and a JID of
                    // "15550001111@" followed by the XMPP domain.
                    String phoneNumberWithoutPlus = parsedPhoneNumber.replace("+", "");
                    // Commas and ampersands are percent-escaped in the name before it is encrypted
                    // for nameList; the Vcard keeps the raw name.
                    String phoneNameEncoded = phoneName.replace(",", "%2C").replace("&", "%26");
                    String phoneNumberJid = phoneNumberWithoutPlus + "@" + ApiUrls.getXmppDomainName();
                    // Skips the signed-in user's own number, comparing the digits with the current
                    // JID after its domain is removed.
                    if (!MessageHelper.stripDomain(currentUserDomain).equals(phoneNumberWithoutPlus)) {
                        // An existing roster row is reused so its mute and block state survive a
                        // re-import; only new rows get unmuted and block 0.
                        Roster roster = DatabaseHub.contactRepository.findRoster(phoneNumberJid);
                        if(roster==null){
                            roster = new Roster();
                            roster.setIsMute(false);
                            roster.setIsBlock(0);
                        }

                        roster.setJid(phoneNumberJid);
                        roster.setIsActiveType("local_contact");
                        roster.setRosterType("chat");
                        rosterList.add(roster);
                        Vcard vcard = new Vcard();
                        // Unless the JID contains "mix", the Vcard and the final own-number check
                        // use the bare digits rather than the full JID.
                        if (!phoneNumberJid.contains("mix")) {
                            phoneNumberJid = MessageHelper.stripDomain(phoneNumberJid);
                        }
                        vcard.setJid(phoneNumberJid);
                        vcard.setMobileNumber(phoneNumberWithoutPlus);
                        vcard.setNickName(phoneName);
                        vcard.setPhoneName(phoneName);

                        vcardList.add(vcard);
                        UserInfo userInfo = new UserInfo();
                        userInfo.setJid(MessageHelper.stripDomain(phoneNumberJid));
                        userInfo.setMobileNo(phoneNumberWithoutPlus);
                        userInfoList.add(userInfo);
                        nameCache.put(phoneNumberWithoutPlus, phoneName);
                    }


                    // If currentUserDomain ends with the bare digits, the number also counts as
                    // the user's own: the name lists are left alone and the false pair is
                    // returned.
                    if (!currentUserDomain.endsWith(phoneNumberJid)) {
                        nameTagList.add(phoneNumberWithoutPlus);
                        nameList.add(SecurityUtils.encryptWithDefaultIv(phoneNameEncoded, phoneNumberWithoutPlus));
                        return new Pair<>(true, phoneNumberWithoutPlus);
                    }
                }
            }
        } catch (Exception e) {
            Logger.logException("Octochat", e);
        }

        return new Pair<>(false, "");
    }
    /* retrieve field value from cursor*/
    public static String getCursorString(Cursor cursor, String key) {
        // Returns "" when the cursor or key is null, the column is missing, or reading throws; a
        // column holding SQL NULL makes getString return null.
        String value = "";
        try {
            if (cursor != null && key != null && cursor.getColumnIndex(key) >= 0)
                value = (cursor.getString(cursor.getColumnIndex(key)));
        } catch (Exception e) {
            DebugLog.logError(e);
            Logger.logError(TAG, "getFromCursor");
        }
        return value;
    }
    // requires nameCache filled first
    public static String getCachedName(String numberOrDisplayName) {
        // Falls back to returning its argument, so an uncached number is shown as itself.
        if(nameCache != null){
            if (nameCache.containsKey(numberOrDisplayName))
                return nameCache.get(numberOrDisplayName);
        }
        return numberOrDisplayName;
    }
    
    public static synchronized void clearNameCache() {
        try {
            if(nameCache !=null)
                nameCache.clear();
        } catch (Exception e) {
            DebugLog.logError(e);
        }
    }

    public static boolean hasCachedName(String numberOrDisplayName){
        return nameCache != null && nameCache.containsKey(numberOrDisplayName);
    }

    public static boolean hasNameCache(){
        return nameCache != null && nameCache.size() > 0;
    }

    public static boolean checkConnectivity() {
        ConnectivityManager cm = (ConnectivityManager) ContextHost.INSTANCE.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        return false;

    }
}
