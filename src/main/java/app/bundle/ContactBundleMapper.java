package app.bundle;

import android.os.Bundle;

import com.ixnenex.ui.models.ContactMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts ContactMessage to and from Bundles. The mobile number is written under two keys.
 */
public class ContactBundleMapper {

    private static final String CONTACT_ID = "contactId";
    private static final String CONTACT_NAME = "contactName";
    private static final String CONTACT_PICTURE_URL = "contactPictureUrl";
    private static final String CONTACT_PHONE_NUMBER = "contactPhoneNumber";
    private static final String CONTACT_PHONE_NUMBERS = "contactPhoneNumbers";
    private static final String CONTACT_NUMBERS_TYPES = "contactNumbersTypes";
    private static final String CONTACT_USERNAME = "contactUsername";
    private static final String CONTACT_USERNAMES = "contactUsernames";
    private static final String CONTACT_MOBILE_NUMBER = "contactMobileNumber";

    /**
     * A null message gives null, not an empty bundle.
     */
    public static Bundle toBundle(ContactMessage contactMessage) {
        if (contactMessage == null) {
            // Return null.
            return null;
        }
        // Create the new bundle.
        Bundle bundle = new Bundle();
        // Put the contact id.
        bundle.putString(CONTACT_ID, contactMessage.getId());
        // Put the contact name.
        bundle.putString(CONTACT_NAME, contactMessage.getName());
        // Put the contact picture url.
        bundle.putString(CONTACT_PICTURE_URL, contactMessage.getContactImage());
        // Put the contact phone number.
        bundle.putString(CONTACT_PHONE_NUMBER, contactMessage.getMobileNumber());
        // Get the contact phone number.
        List<String> phoneNumbers = contactMessage.getPhoneNumber();
        // Get the contact numbers types.
        List<String> numbersTypes = contactMessage.getNumberType();
        // Get the contact usernames.
        List<String> usernames = contactMessage.getUsernames();
        // Phone numbers and their types are stored only together. If either list is null, both are
        // left out, so the two lists should stay index-aligned.
        if (phoneNumbers != null && numbersTypes != null) {
            // Create an ArrayList as phone number as list.
            ArrayList<String> phoneNumbersList = new ArrayList<>(phoneNumbers);
            // Create an ArrayList as numbers types list.
            ArrayList<String> numbersTypesList = new ArrayList<>(numbersTypes);
            // Put the phone numbers into the bundle.
            bundle.putStringArrayList(CONTACT_PHONE_NUMBERS, phoneNumbersList);
            // Put the numbers types into the bundle.
            bundle.putStringArrayList(CONTACT_NUMBERS_TYPES, numbersTypesList);
        }
        if (usernames != null) {
            // Create an ArrayList as usernames list.
            ArrayList<String> usernamesList = new ArrayList<>(usernames);
            // Put the usernames into the bundle.
            bundle.putStringArrayList(CONTACT_USERNAMES, usernamesList);
        }
        // Put the contact username.
        bundle.putString(CONTACT_USERNAME, contactMessage.getUsername());
        // Put the contact mobile number.
        bundle.putString(CONTACT_MOBILE_NUMBER, contactMessage.getMobileNumber());
        // Return the bundle.
        return bundle;
    }

    /**
     * Null or empty input gives null. Null elements become null entries.
     */
    public static ArrayList<Bundle> toBundleList(List<ContactMessage> contactMessageList) {
        if (contactMessageList != null && contactMessageList.size() > 0) {
            // Create the bundle list with size.
            ArrayList<Bundle> bundleList = new ArrayList<>(contactMessageList.size());
            // Traverse the contact message list.
            for (ContactMessage contactMessage : contactMessageList) {
                // Get the bundle.
                Bundle bundle = toBundle(contactMessage);
                // Add the bundle to list.
                bundleList.add(bundle);
            }
            // Return ArrayList of Bundle.
            return bundleList;
        } else {
            // Return null instead.
            return null;
        }
    }

    /**
     * A null bundle gives null. Absent lists come back null.
     */
    public static ContactMessage fromBundle(Bundle bundle) {
        if (bundle == null) {
            // Return null.
            return null;
        }
        // Initialize new contact message.
        ContactMessage contactMessage = new ContactMessage();
        // Get contact id.
        String contactId = bundle.getString(CONTACT_ID);
        contactMessage.setId(contactId);
        // Get contact name.
        String contactName = bundle.getString(CONTACT_NAME);
        contactMessage.setName(contactName);
        // Get contact picture url.
        String contactPictureUrl = bundle.getString(CONTACT_PICTURE_URL);
        contactMessage.setContactImage(contactPictureUrl);
        // Get contact mobile number.
        String contactMobileNumber = bundle.getString(CONTACT_PHONE_NUMBER);
        contactMessage.setMobileNumber(contactMobileNumber);
        // Get contact phone numbers.
        ArrayList<String> phoneNumbersList = bundle.getStringArrayList(CONTACT_PHONE_NUMBERS);
        contactMessage.setPhoneNumber(phoneNumbersList);
        // Get contact numbers types.
        ArrayList<String> numbersTypesList = bundle.getStringArrayList(CONTACT_NUMBERS_TYPES);
        contactMessage.setNumberType(numbersTypesList);
        // Get contact username.
        String contactUsername = bundle.getString(CONTACT_USERNAME);
        if (contactUsername != null)
            contactMessage.setUsername(contactUsername);
        // Get contact phone number.
        String mobileNumber = bundle.getString(CONTACT_MOBILE_NUMBER);
        // This later read overwrites the value set from CONTACT_PHONE_NUMBER. Both keys are
        // written from getMobileNumber, so they match for bundles made by toBundle.
        contactMessage.setMobileNumber(mobileNumber);
        // Get contact usernames from Array List.
        ArrayList<String> contactUsernames = bundle.getStringArrayList(CONTACT_USERNAMES);
        // Populate the list of usernames.
        contactMessage.setUsernames(contactUsernames);
        // Return the contact message.
        return contactMessage;
    }

    /**
     * Null or empty input gives null, mirroring toBundleList.
     */
    public static List<ContactMessage> fromBundleList(List<Bundle> bundleList) {
        if (bundleList != null && bundleList.size() > 0) {
            // Create the contact message list with size.
            List<ContactMessage> contactMessageList = new ArrayList<>(bundleList.size());
            // Traverse the bundle list.
            for (Bundle bundle : bundleList) {
                // Get the contact message.
                ContactMessage contactMessage = fromBundle(bundle);
                // Add the contact message.
                contactMessageList.add(contactMessage);
            }
            // Return the contact message list.
            return contactMessageList;
        } else {
            // Return null instead.
            return null;
        }
    }

}
