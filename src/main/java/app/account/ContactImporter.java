/*
 * Imports the device address book into the app's contact stores. readPhoneContacts checks the
 * contact permission, clears local contacts and queries every phone row. parseContacts then
 * normalises each number with libphonenumber and passes it to ContactUtils.importContactNumber,
 * which fills the roster, vcard, user-info, number and name lists. Numbers that do not parse as
 * international get a second try with the default country code prefixed. The lists are saved in
 * bulk only when logged in. addContact and shareText just launch system screens.
 */
package app.account;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Pair;

import androidx.core.content.ContextCompat;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.ixnenex.core.ContextHost;
import com.ixnenex.core.Core;
import com.ixnenex.model.Roster;
import com.ixnenex.model.UserInfo;
import com.ixnenex.model.Vcard;
import com.ixnenex.utils.BlockManager;
import com.ixnenex.utils.ContactUtils;
import com.ixnenex.utils.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.callback.CompletionCallback;
import app.json.JsonUtils;

import org.json.JSONObject;

import app.contacts3.DatabaseHub;

import app.service.message.ResultCodes;

import app.error.DebugLog;

public class ContactImporter {

    /**
     * Must be set before readPhoneContacts; it is used only for the permission check, and a null
     * value makes the import return early.
     */
    public static Activity activity;

    private final static String TAG = "c";

    /**
     * The first number is required: an empty list throws and is reported as negOne. Up to three
     * numbers fill the primary, secondary and tertiary slots, and extra numbers are ignored.
     * Success means the insert screen was started, not that the user saved the contact.
     */
    public static void addContact(String name, List<String> numbers, final CompletionCallback callback) {
        try {
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, numbers.get(0));
            if (numbers.size() > 1) {
                intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, numbers.get(1));
            }
            if (numbers.size() > 2) {
                intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE, numbers.get(2));
            }
            intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
            ContextHost.INSTANCE.getContext().startActivity(intent);
            callback.onSuccess();
        } catch (Exception e) {
            Logger.logException("Octochat", e);
            callback.onError(ResultCodes.negOne);
        }
    }


    /**
     * Returns (false, "") when there is no activity or no permission. Otherwise it returns the
     * status and the imported numbers joined with commas. Local contacts are deleted before the
     * query, so a failed or empty query leaves none stored.
     */
    public static Pair<Boolean, String> readPhoneContacts() {
        if (activity != null) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                return new Pair<>(false, "");
            }
        } else {
            return new Pair<>(false, "");
        }

        Cursor phones = null;
        List<String> numbers = new ArrayList<>();
        boolean status = false;
        DatabaseHub.contactRepository.deleteLocalContacts();

        final String[] PROJECTION = new String[]{
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER
        };
        try {
            phones = ContextHost.INSTANCE.getContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        } catch (Exception e) {
            DebugLog.logError(e);
        }
        // A null or empty cursor gives status false and an empty number list.
        if (phones != null && phones.getCount() > 0) {
            Pair<Boolean, List<String>> pair = parseContacts(phones);
            status = pair.first;
            numbers = pair.second;
            phones.close();
        }
        return new Pair<>(status, TextUtils.join(",", numbers));
    }

    /**
     * Returns true in every path that completes, along with the numbers collected by
     * importContactNumber. Rows are read in display-name order.
     */
    private static Pair<Boolean, List<String>> parseContacts(Cursor phones) {
        ArrayList<String> numbers = new ArrayList<>();
        List<Roster> listRoster = new ArrayList<>();
        List<Vcard> listVcard = new ArrayList<>();
        List<UserInfo> listUserInfo = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        Map<String, List<String>> phoneToContactIDs = new HashMap<String, List<String>>();
        String mJid = Core.INSTANCE.getJID();

        Phonenumber.PhoneNumber pNumber;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String userCountry = "";
        // The fallback region is the stored countryCode when non-empty, else "AE".
        String defaultCountry = "AE";
        if (!BlockManager.instance.getJsonString("countryCode").isEmpty()) {
            userCountry = BlockManager.instance.getJsonString("countryCode");
        }
        if (!userCountry.isEmpty()) {
            defaultCountry = userCountry;
        }
        String phoneNumber = "";
        String userName, contactNumberType, contactNumberId;
        String hasPhoneNumber;
        long start = (new Date()).getTime();

        List<String> inValidNumbers = new ArrayList<>();
        List<String> inValidNames = new ArrayList<>();
        ContactUtils.clearNameCache();
        JSONObject numberToTypes = new JSONObject(), digitToIDs = new JSONObject();
        JSONObject keywords = new JSONObject();

        while (phones.moveToNext()) {
            phoneNumber = "";

            int colIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            if (colIndex >= 0) {
                try {
                    phoneNumber = phones.getString(colIndex);
                } catch (Exception ignored) {
                }
            }
            userName = "";
            colIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            if (colIndex >= 0) {
                try {
                    userName = phones.getString(colIndex);
                } catch (Exception ignored) {
                }
            }
            contactNumberId = ContactUtils.getCursorString(phones, ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
            contactNumberType = ContactUtils.getCursorString(phones, ContactsContract.CommonDataKinds.Phone.TYPE);
            hasPhoneNumber = ContactUtils.getCursorString(phones, ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER);
            Logger.debug(TAG, "hasPhoneNumber=" + hasPhoneNumber);
            // Rows lacking a HAS_PHONE_NUMBER value of "1" are skipped before any parsing.
            if (hasPhoneNumber == null || !hasPhoneNumber.equalsIgnoreCase("1")) {
                continue;
            }

            if (phoneNumber == null) {
                phoneNumber = "";
            }

            if (userName == null) {
                userName = "";
            }

            // Leading zeros and spaces are removed and a "+" is added, so the number is first
            // tried as international. For example, "00 44 20 7946 0000" becomes "+442079460000".
            phoneNumber = phoneNumber.replaceAll("^0+", "");
            phoneNumber = phoneNumber.replaceAll(" ", "");
            pNumber = null;

            try {
                String aNumber = "+" + phoneNumber;

                try {
                    // An empty region only works for numbers with a leading "+". Numbers that are
                    // invalid or fail to parse are recorded once, with the contact's name at the
                    // same index and their type and contact id kept by number, for the second
                    // pass.
                    pNumber = phoneUtil.parse(aNumber, "");
                    if (!phoneUtil.isValidNumber(pNumber)) {
                        if (!inValidNumbers.contains(phoneNumber)) {
                            inValidNumbers.add(phoneNumber);
                            inValidNames.add(userName);

                            JsonUtils.put(numberToTypes, phoneNumber, contactNumberType);
                            JsonUtils.put(digitToIDs, phoneNumber, contactNumberId);
                        }
                        continue;
                    }
                } catch (Exception ex) {
                    if (!inValidNumbers.contains(phoneNumber)) {
                        inValidNumbers.add(phoneNumber);
                        inValidNames.add(userName);
                        JsonUtils.put(numberToTypes, phoneNumber, contactNumberType);
                        JsonUtils.put(digitToIDs, phoneNumber, contactNumberId);
                    }
                }
                // Re-parse the national number in the region of its country code.
                if (pNumber != null) {
                    // The national part is parsed again in its own region, giving a number tied to
                    // that region.
                    String regionCode = phoneUtil.getRegionCodeForCountryCode(pNumber.getCountryCode());
                    pNumber = phoneUtil.parse(String.valueOf(pNumber.getNationalNumber()), regionCode);
                } else {
                    continue; // not a number, hence parseException
                }
            } catch (NumberParseException ne) {
                Logger.logException("Octochat", ne);
            } catch (Exception e) {
                Logger.logStackTrace(e);
            }
            // Reached with null only when that re-parse threw. The number is then parsed as a
            // local number in the fallback region, and the row is skipped if this also fails.
            if (pNumber == null) {
                try {
                    pNumber = phoneUtil.parse(phoneNumber, defaultCountry);
                    String regionCode = phoneUtil.getRegionCodeForCountryCode(pNumber.getCountryCode());
                    pNumber = phoneUtil.parse(String.valueOf(pNumber.getNationalNumber()), regionCode);
                } catch (Exception e) {
                    Logger.logStackTrace(e);
                    continue;
                }
            }

            boolean status = false;
            try {
                // importContactNumber appends to the shared lists; an exception from it drops just
                // this row.
                Pair<Boolean, String> pair = ContactUtils.importContactNumber(userName, phoneUtil, pNumber, mJid, listRoster, listVcard, listUserInfo, numbers, names, keywords);
                status = pair.first;
                if ("5550101234".equalsIgnoreCase(pair.second)) {
                    Logger.debug(TAG, "");
                }
            } catch (Exception e) {
                Logger.logStackTrace(e);
                continue;
            }
            Logger.debug(TAG, "number=" + phoneNumber);
        }

        // Second pass: each rejected number is retried with the default country code prefixed, and
        // skipped if still invalid or unparsable.
        boolean status = false;
        if (inValidNumbers.size() > 0) {
            String ccode = Core.INSTANCE.getDefaultCountryCode();
            if (ccode != null && !ccode.isEmpty()) {
                int total = inValidNumbers.size();
                for (int i = 0; i < total; i++) {
                    phoneNumber = inValidNumbers.get(i);
                    userName = inValidNames.get(i);

                    // For example, code "44" and stored "2079460000" give "442079460000", tried as
                    // "+442079460000". Leading zeros were already removed in the first pass.
                    phoneNumber = ccode + phoneNumber.replace("+", "").replace(" ", "");
                    if ("5550101234".equalsIgnoreCase(phoneNumber)) {
                        Logger.debug(TAG, "");
                    }
                    try {
                        String aNumber = "+" + phoneNumber;
                        pNumber = phoneUtil.parse(aNumber, "");
                        if (!phoneUtil.isValidNumber(pNumber)) {
                            Logger.logError(TAG, "Invalid Numbers =" + phoneNumber);
                            continue;
                        }
                        String regionCode = phoneUtil.getRegionCodeForCountryCode(pNumber.getCountryCode());
                        Phonenumber.PhoneNumber pNumber2 = phoneUtil.parse(String.valueOf(pNumber.getNationalNumber()), regionCode);
                        // pNumber2 takes precedence whenever set, and any parse failure skips this
                        // number.
                        Phonenumber.PhoneNumber bNumber = phoneUtil.parse(aNumber, defaultCountry);
                        regionCode = phoneUtil.getRegionCodeForCountryCode(bNumber.getCountryCode());
                        bNumber = phoneUtil.parse(String.valueOf(bNumber.getNationalNumber()), regionCode);
                        if (pNumber2 != null) {
                            bNumber = pNumber2;
                        }
                        pNumber = bNumber;
                    } catch (Exception ignored) {
                        continue;
                    }

                    try {
                        Pair<Boolean, String> pair = ContactUtils.importContactNumber(userName, phoneUtil, pNumber, mJid, listRoster, listVcard, listUserInfo, numbers, names, keywords);
                        status = pair.first;
                        String id = pair.second;
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        long end = (new Date()).getTime();

        Logger.debug("PROFILER", "time: " + (end - start));

        phones.close();
        // The collected names are saved as a comma-joined string unless this stored flag is set.
        if (!BlockManager.instance.getJsonBoolean("O_S_C")) {
            BlockManager.instance.putString("mobile_name", TextUtils.join(",", names));
        }

        // The lists are built either way, but they are saved only while logged in; the numbers are
        // returned in both cases.
        if (Core.INSTANCE.isLoggedIn()) {
            DatabaseHub.contactRepository.insertRosters(listRoster);
            DatabaseHub.vcardRepository.saveVcardList(listVcard);
            DatabaseHub.vcardRepository.saveUserInfoList(listUserInfo);
        } else {
            Logger.logError("FacadeExternal", "Not logged In!");
        }
        return new Pair<>(true, numbers);
    }

    /**
     * Opens the system chooser so the user can pick an app to send plain text, using title as its
     * heading.
     */
    public static void shareText(String title, String text) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, text);
        share.setType("text/plain");
        ContextHost.INSTANCE.getContext().startActivity(Intent.createChooser(share, title));
    }
}
