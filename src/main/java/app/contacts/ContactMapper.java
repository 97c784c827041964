/*
 * Converts contacts between the Contact model and JSON maps whose key names vary by source.
 * contactFromJson reads whichever key of each alias pair is present. contactToJson writes a fixed
 * key set for the server, and copyContactFields writes each value under both of its aliases.
 * contactsToJson builds a phone-number-to-name map from address-book entries, falling back to the
 * signed-in user's own number. Only contactsToJson needs an instance, which comes from a lazily
 * created singleton that resetInstance discards.
 */
package app.contacts;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.model.GoChatContact;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.MessageHelper;
import com.ixnenex.utils.StringHelper;

import java.util.List;

import app.call2.MediaTransfer;

import org.json.JSONObject;

import app.json.JsonUtils;

public class ContactMapper {
    private static ContactMapper instance;

    /**
     * Returns null for a null input. Otherwise every field is filled: missing string keys are read
     * by optString as empty strings, and a missing isVip is read as false.
     */
    public static Contact contactFromJson(JSONObject jContact) {
        if (jContact == null) return null;
        Contact contact = new Contact();
        String image = "";
        // The presence check chooses the key, not its value. If "image" exists but is empty,
        // "picture" is never consulted and no picture URL is set.
        if (jContact.has("image")) {
            image = jContact.optString("image");
        } else if (jContact.has("picture")) {
            image = jContact.optString("picture");
        }
        if (!StringHelper.isNullOrEmptyString(image)) contact.setPictureUrl(MediaTransfer.buildUrl(image));
        String jId = "";
        // The same value becomes both username and id, so a record that carries only "id" still
        // gets a username.
        if (jContact.has("username")) {
            jId = jContact.optString("username");
        } else if (jContact.has("id")) {
            jId = jContact.optString("id");
        }
        contact.setContactUsername(jId);
        contact.setId(jId);
        contact.setIsVip(jContact.optBoolean("isVip"));

        String status = "";
        if (jContact.has("description")) {
            status = jContact.optString("description");
        } else if (jContact.has("status")) {
            status = jContact.optString("status");
        }
        contact.setPresentationSentence(status);
        // One source key, "phoneNumber", fills both the phone and the mobile field.
        contact.setPhoneNumber(jContact.optString("phoneNumber"));
        contact.setMobileNumber(jContact.optString("phoneNumber"));
        contact.setName(jContact.optString("displayName"));
        return contact;
    }

    /**
     * Created on the first call and kept until resetInstance clears it; the next call after that
     * builds a new one.
     */
    public static ContactMapper getInstance() {
        if (instance == null) instance = new ContactMapper();
        return instance;
    }

    /**
     * Never returns null: a null contact yields an empty object. The keys written here are not all
     * the ones contactFromJson reads, so a round trip loses the name (nickName versus
     * displayName), the number (mobileNumber versus phoneNumber) and VIP status (level versus
     * isVip).
     */
    public static JSONObject contactToJson(Contact contact) {
        JSONObject jContact = new JSONObject();
        if (contact != null) {
            String jId = contact.getId();
            String mobileNumber = contact.getMobileNumber();
            String name = contact.getName();
            boolean isVip = contact.isVip();
            String picturePath = contact.getPicturePath();
            String status = contact.getPresentationSentence();
            // The domain part of the id is stripped before it is written as the username.
            JsonUtils.putString(jContact, "username", MessageHelper.stripDomain(jId));
            JsonUtils.putString(jContact, "mobileNumber", mobileNumber);
            JsonUtils.putString(jContact, "nickName", name);
            // VIP status is sent as the string "1" or "0", not as a boolean.
            JsonUtils.putString(jContact, "level", isVip ? "1" : "0");
            // The local picture path is written here, not the URL that contactFromJson builds from
            // "image".
            JsonUtils.putString(jContact, "image", picturePath);
            JsonUtils.putString(jContact, "status", status);
        }
        return jContact;
    }

    /**
     * Does nothing if either object is null. Each value is read from one source key and written
     * under both of its alias keys, so readers that expect either name find it. Source keys that
     * are absent still reach the put calls, as empty strings or false.
     */
    public static void copyContactFields(JSONObject jContactToCopy, JSONObject jContact) {
        if (jContact == null || jContactToCopy == null) return;
        boolean isGoChatContact = jContactToCopy.optBoolean("isGoChatContact");
        String displayName = jContactToCopy.optString("displayName");
        String mobileNumber = jContactToCopy.optString("phoneNumber");
        String username = jContactToCopy.optString("username");
        String picture = jContactToCopy.optString("image");
        // Only "description" is read for the status, although the value is then written to both
        // "status" and "description".
        String status = jContactToCopy.optString("description");

        JsonUtils.putValue(jContact, "isGoChatContact", isGoChatContact);
        JsonUtils.putString(jContact, "displayName", displayName);
        JsonUtils.putString(jContact, "name", displayName);
        JsonUtils.putString(jContact, "phoneNumber", mobileNumber);
        JsonUtils.putString(jContact, "mobileNumber", mobileNumber);
        JsonUtils.putValue(jContact, "isVip", jContactToCopy.optBoolean("isVip"));
        JsonUtils.putString(jContact, "id", username);
        JsonUtils.putString(jContact, "username", username);
        JsonUtils.putString(jContact, "image", picture);
        JsonUtils.putString(jContact, "picture", picture);
        JsonUtils.putValue(jContact, "isMute", jContactToCopy.optBoolean("isMute"));
        JsonUtils.putValue(jContact, "isBlock", jContactToCopy.optBoolean("isBlock"));
        JsonUtils.putString(jContact, "status", status);
        JsonUtils.putString(jContact, "description", status);
    }

    /**
     * Maps each mobile number to its local name, cut to ApiUrls.getPageSize() characters. For
     * example, with a limit of 3 the name "Alice" becomes "Ali". Entries with no name or no number
     * are skipped. A null or empty list gives a single entry for the current user's own number
     * instead.
     */
    public JSONObject contactsToJson(List<GoChatContact> contacts) {
        JSONObject names = new JSONObject();
        if (contacts != null && contacts.size() > 0) {
            for (GoChatContact contact: contacts) {
                String mobileNumber = contact.mobileNumber;
                String localPhoneName = contact.localPhoneName;
                if (StringHelper.isNullOrEmptyString(localPhoneName)) continue;
                if (!localPhoneName.isEmpty()) {
                    // The limit is read again for each entry. Math.min keeps substring in range
                    // when a name is shorter than the limit: with a limit of 3, "Al" stays "Al".
                    int length = ApiUrls.getPageSize();
                    localPhoneName = localPhoneName.substring(0, Math.min(length, localPhoneName.length()));
                }
                if (mobileNumber == null || mobileNumber.isEmpty()) continue;
                JsonUtils.putString(names, mobileNumber, localPhoneName);
            }
        } else {
            // In the fallback the display name is stored as it is, even when empty. If the current
            // MSIDN is null or empty, the result stays empty.
            Core core = Core.INSTANCE;
            String phoneNumber = core.getCurrentMSIDN();
            String name = core.getDisplayName();
            if (phoneNumber != null && !phoneNumber.isEmpty()) {
                JsonUtils.putString(names, phoneNumber, name);
            }
        }
        return names;
    }

    public static void resetInstance() {
        instance = null;
    }
}
