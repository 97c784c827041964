package app.contacts;

import app.util.CommonUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.sample.model.ContactResult;
import com.ixnenex.model.GoChatContact;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.MessageHelper;
import com.ixnenex.utils.StringHelper;

import app.contacts3.DatabaseHub;
import app.json.JsonUtils;
import app.config.ThemeHelper;

import java.util.List;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ContactDisplay {

    private static ContactDisplay instance;

    // Retries validation with the default country code put in front of the number.
    private void validateAndFormat(SyncParams localResult) {
        if (localResult == null) return;

        Core observation = Core.INSTANCE;
        String region = observation.getDefaultCountryCode();
        String original = localResult.number;

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        if (region != null && !region.isEmpty()) {
            try {
                String cleaned = region + original;
                String mRecipientAddress = "+"+cleaned;
                Phonenumber.PhoneNumber mRecipientPhoneNumber = phoneUtil.parse(mRecipientAddress, "");
                boolean isValid = phoneUtil.isValidNumber(mRecipientPhoneNumber);
                if (isValid) {
                    localResult.valid = true;
                    localResult.formattedNumber = phoneUtil.format(mRecipientPhoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                    localResult.number = cleaned;

                    if (!CommonUtils.isDigitsOnly(cleaned)) {
                        localResult.number = StringHelper.keepDigits(mRecipientAddress);
                    }
                } else {
                    localResult.valid = false;
                }
            } catch (Exception e) {
                localResult.valid = false;
            }
        }
    }



    public static String getDisplayName(Contact contact) {
        if (ChatContactManager.getInstance().isCurrentUser(contact)) {
            return ThemeHelper.getString("you");
        }
        String displayName;
        if (contact != null) {
            final String phoneNumberValue = contact.getPhoneNumberValue();
            displayName = contact.getName();
            final String userId = MessageHelper.stripDomain(contact.getId());
            final String formatPhoneNumber = CommonUtils.formatPhoneNumber(phoneNumberValue);
            if (PermissionsManager.getInstance().hasContactsPermission()) {
                if (isBlankName(displayName, userId, phoneNumberValue, formatPhoneNumber)) {
                    final Contact contactFromId = ContactManager.INSTANCE.getContactFromId(userId);
                    if (contactFromId == null || isBlankName(contactFromId.getName(), userId, phoneNumberValue, formatPhoneNumber)) {
                        final String nameByPhoneNumber = DatabaseHub.goChatContactRepository.getLocalPhoneName(phoneNumberValue);
                        if (!StringUtils.isNullOrEmpty(nameByPhoneNumber)) {
                            return nameByPhoneNumber;
                        }
                        final String contactName = ChatActionController.getInstance().getContactName(null, phoneNumberValue);

                        if (!StringUtils.isNullOrEmpty(contactName)) {
                            return contactName;
                        }
                    }
                    else {
                        return contactFromId.getName();
                    }
                }
                else {
                    return displayName;
                }
            }
            if (phoneNumberValue == null || phoneNumberValue.isEmpty()) {
                displayName = "";
            } else {
                displayName = formatPhoneNumber;
            }
        }
        else {
            displayName = "";
        }
        return displayName;
    }


    public static String getDisplayNameFromJson(JSONObject contact) {
        if(contact == null) return "";

        String name = contact.optString("displayName");
        String phoneNumber = contact.optString("phoneNumber");
        contact.optString("type");

        if (PermissionsManager.getInstance().hasContactsPermission() && !name.isEmpty()) {
            return name;
        }
        return !phoneNumber.isEmpty() ? CommonUtils.formatPhoneNumber(phoneNumber) : "";

    }


    public static boolean isBlankName(String displayName, String userId, String plainPhoneNumber, String formattedPhoneNumber){
        boolean displayNameNullEmptyOrNull  = displayName == null  ||  displayName.equals("null") || displayName.isEmpty();
        return displayNameNullEmptyOrNull ||  displayName.equals(userId) || displayName.equals(plainPhoneNumber) || displayName.equals(formattedPhoneNumber);
    }


    public static ContactDisplay getInstance(){
        if(instance == null){
            instance = new ContactDisplay();
        }
        return instance;
    }


    public static JSONObject emptyListResponse(boolean isEmptyList){
        JSONObject response = new JSONObject();
        JsonUtils.putObject(response, "isEmptyList", isEmptyList);
        return response;
    }


    public static JSONObject stopFetchingResponse(){
        JSONObject response = new JSONObject();
        JsonUtils.putObject(response, "shouldStopFetching", true);
        return response;
    }


    public SyncParams buildPhoneNumberInfo(String plainPhoneNumber, String regionCode) {

        final SyncParams info = new SyncParams();

        String mRecipientAddress = plainPhoneNumber.replaceAll("^0+", "").replaceAll(" ", "");
        info.number = mRecipientAddress;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();



        mRecipientAddress = "+"+mRecipientAddress;
        try {
            Phonenumber.PhoneNumber  mRecipientPhoneNumber = phoneUtil.parse(mRecipientAddress, "");
            boolean isValid = phoneUtil.isValidNumber(mRecipientPhoneNumber);
            if(!isValid) {
                validateAndFormat(info);
            }else {
                info.valid = true;
                mRecipientAddress = CommonUtils.stripPhoneSymbols((info.number));
                String newPhoneNumber = CommonUtils.getCountryCodeFromPhone(mRecipientAddress)+
                        CommonUtils.getNationalNumber(mRecipientAddress);
                info.number = newPhoneNumber;
                info.formattedNumber = phoneUtil.format(mRecipientPhoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);

            }
        }catch (Exception ex){
            validateAndFormat(info);
        }

        return info;
    }

    public static   void reset() {
        instance = null;
    }

    public static boolean isEmptyListResponse(JSONObject contact) {
        if(contact == null) {
            return false;
        }
        return contact.optBoolean("isEmptyList");
    }

    static public ContactResult resultWithCode(int code) {
        return new ContactResult(code, null);
    }

    static public ContactResult resultWithContacts(int code, List<GoChatContact> contacts) {
        return new ContactResult(code, null, contacts);
    }

    static public ContactResult resultWithArray(int code, JSONArray response) {
        return new ContactResult(code, null, response);
    }

    static public ContactResult resultWithObject(int code, JSONObject object) {
        return new ContactResult(code, null, object);
    }
}
