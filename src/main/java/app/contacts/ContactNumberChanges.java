/*
 * Turns a server notice that a user's phone number changed into local contact-table edits.
 * createNumberChange builds the new/previous number object that applyNumberChange reads.
 * applyNumberChange looks up the stored rows for both numbers in one query. Then, by the type
 * stored for the old number and the type found at the new one, it deletes, rewrites or inserts
 * rows through saveContactRow and saveContact. All writes go to
 * DatabaseHub.goChatContactRepository, and nothing is written when the old number has no stored
 * row.
 */
package app.contacts;

import app.contacts3.ContactRepository;
import app.contacts3.DatabaseHub;
import app.contacts3.RecentChatManager;
import app.json.JsonUtils;
import app.util.Logger2;

import com.ixnenex.model.GoChatContact;

import org.json.JSONObject;

public class ContactNumberChanges {
    private static final String TAG = "h";

    /**
     * Builds the change object in the shape applyNumberChange reads, keyed new_msisdn and
     * previous_msisdn. The vCard pass in ContactSyncManager2 uses it when a vCard carries a number
     * that differs from the stored one.
     */
    public static JSONObject createNumberChange(String newNumber, String previousNumber) {
        JSONObject change = new JSONObject();
        JsonUtils.putString(change, "new_msisdn", newNumber);
        JsonUtils.putString(change, "previous_msisdn", previousNumber);
        return change;
    }

    /**
     * Both numbers are read with optString, so missing keys give empty strings rather than null.
     * Only a stored type of "1" or "6" for the previous number leads to writes; any other type,
     * including a missing one, returns without change.
     */
    public static void applyNumberChange(String username, JSONObject change) {
        String newNumber = change.optString("new_msisdn");
        String previousNumber = change.optString("previous_msisdn");
        ContactRepository contactRepository = DatabaseHub.goChatContactRepository;
        // the numbers are quoted into a list, so embedded quotes are doubled
        StringBuilder sb = new StringBuilder();
        sb.append("'");
        sb.append(newNumber.replace("'", "''"));
        sb.append("','");
        sb.append(previousNumber.replace("'", "''"));
        sb.append("'");
        // For new number 555 and previous 444 the argument is '555','444'; the result is keyed by
        // each raw number, which the next two lines read back.
        JSONObject contactsByNumber = contactRepository.getContactJsonByNumber(sb.toString());
        JSONObject previousEntry = contactsByNumber.optJSONObject(previousNumber);
        JSONObject newEntry = contactsByNumber.optJSONObject(newNumber);
        // Without a row for the old number there is nothing to move, so the method stops before
        // any write.
        if (previousEntry == null) {
            Logger2.error(TAG, "number not found! could not proceed!");
            return;
        }
        String previousType = previousEntry.optString("type");
        RecentChatManager recentChatManager = DatabaseHub.recentChatManager;
        // hasChat is used only in the previous-type "1" branch where the new number has no usable
        // type: the user's row is rewritten to type "6" only when a chat exists.
        boolean hasChat = recentChatManager.getChat(username) != null;
        String newUsername;
        String newType;
        String newContactId;
        String displayName;
        boolean newHasRecent;
        if (newEntry != null) {
            newUsername = newEntry.optString("username");
            newType = newEntry.optString("type");
            newContactId = newEntry.optString("nativeContactID");
            displayName = newEntry.optString("displayName");
            // True only when the row at the new number has a non-empty username with a recent
            // entry; that other user's row is then kept and retyped "5" instead of being deleted.
            newHasRecent = !newUsername.isEmpty() ? recentChatManager.findRecent(newUsername) != null : false;
        } else {
            displayName = "";
            newType = null;
            newHasRecent = false;
            newUsername = null;
            newContactId = null;
        }
        switch (previousType) {
            case "1":
                // Types "0", "1" and "6" at the new number get their own handling; an empty or
                // missing type, or "2", falls to the else branch, and any other type does nothing.
                if (newType != null && !newType.isEmpty() && !newType.equalsIgnoreCase("2")) {
                    switch (newType) {
                        case "0":
                            // deleteFirst true clears the row keyed by the new number before the
                            // user's row takes over that number as type "1"; the old number is
                            // then kept as a type "0" row with no username.
                            saveContactRow(newNumber, previousNumber, displayName, "1", newContactId, null, true, username);
                            saveContact(previousEntry, null, "0");
                            break;
                        case "1":
                            if (newHasRecent) {
                                saveContactRow(newNumber, null, displayName, "5", null, null, false, newUsername);
                                saveContactRow(newNumber, previousNumber, displayName, "1", newContactId, null, false, username);
                            } else {
                                saveContactRow(newNumber, previousNumber, displayName, "1", newContactId, null, true, username);
                            }
                            saveContact(previousEntry, null, "0");
                            break;
                        case "6":
                            if (newHasRecent) {
                                saveContactRow(newNumber, null, displayName, "5", newContactId, null, false, newUsername);
                            } else {
                                contactRepository.deleteByUsername(newNumber);
                            }
                            // The user's row becomes type "6" with an empty name and null contact
                            // ID whether or not another user held the new number.
                            saveContactRow(newNumber, previousNumber, "", "6", null, null, false, username);
                            saveContact(previousEntry, null, "0");
                            break;
                        default:
                            break;
                    }
                } else {
                    if ("2".equalsIgnoreCase(newType)) {
                        contactRepository.deleteByUsername(newNumber);
                    }
                    if (hasChat) {
                        // Six columns and six values line up by index; the row becomes type "6"
                        // with the name, contact ID and number type cleared.
                        contactRepository.updateByUsername(new String[]{"MOBILE_NUMBER", "PREVIOUS_MOBILE_NUMBER", "TYPE", "LOCAL_PHONE_NAME", "CONTACT_ID", "NUMBER_TYPE"}, new String[]{newNumber, previousNumber, "6", "", "", ""}, username);
                    }
                    saveContact(previousEntry, null, "0");
                }
                return;
            // Unlike the "1" branch, a previous type of "6" never inserts a row for the old
            // number, and its else branch rewrites the user's row without checking hasChat.
            case "6":
                if (newType != null && !newType.isEmpty() && !newType.equalsIgnoreCase("2")) {
                    switch (newType) {
                        case "0":
                            saveContactRow(newNumber, previousNumber, displayName, "1", newContactId, null, true, username);
                            break;
                        case "1":
                            if (newHasRecent) {
                                saveContactRow(newNumber, null, displayName, "5", null, null, false, newUsername);
                            } else {
                                contactRepository.deleteByUsername(newNumber);
                            }
                            saveContactRow(newNumber, previousNumber, displayName, "1", newContactId, null, false, username);
                            break;
                        case "6":
                            if (newHasRecent) {
                                saveContactRow(newNumber, null, displayName, "5", null, null, false, newUsername);
                            } else {
                                contactRepository.deleteByUsername(newNumber);
                            }
                            saveContactRow(newNumber, previousNumber, "", "6", null, null, false, username);
                            break;
                        default:
                            break;
                    }
                } else {
                    if ("2".equalsIgnoreCase(newType)) {
                        contactRepository.deleteByUsername(newNumber);
                    }
                    saveContactRow(newNumber, previousNumber, "", "6", null, null, false, username);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Inserts a new contact built from entry's mobileNumber, nativeContactID and name. A type that
     * JsonUtils.isInt rejects is stored as 0. Every call in this class passes a null username, so
     * mute and block are always set to 0 here.
     */
    private static void saveContact(JSONObject entry, String username, String type) {
        if (entry != null) {
            String mobileNumber = entry.optString("mobileNumber");
            String contactId = entry.optString("nativeContactID");
            String name = entry.optString("name");
            GoChatContact goChatContact = new GoChatContact();
            goChatContact.username = username;
            goChatContact.mobileNumber = mobileNumber;
            goChatContact.localPhoneName = name;
            goChatContact.type = JsonUtils.isInt(type) ? Integer.parseInt(type) : 0;
            goChatContact.contactID = contactId;
            if (username == null || username.isEmpty()) {
                goChatContact.isMute = 0;
                goChatContact.isBlock = 0;
            }
            DatabaseHub.goChatContactRepository.insertContact(goChatContact);
        }
    }

    /**
     * Updates the row found by username. When deleteFirst is true, rows matched by
     * deleteByUsername with mobileNumber are removed first. With no previous number,
     * PREVIOUS_MOBILE_NUMBER is left out of both arrays, giving five columns instead of six, so
     * the stored previous number is not among the updated columns.
     */
    private static void saveContactRow(String mobileNumber, String previousNumber, String localPhoneName, String type, String contactId, String numberType, boolean deleteFirst, String username) {
        if (deleteFirst) {
            DatabaseHub.goChatContactRepository.deleteByUsername(mobileNumber);
        }
        String[] columns = (previousNumber == null || previousNumber.isEmpty()) ? new String[]{"MOBILE_NUMBER", "LOCAL_PHONE_NAME", "TYPE", "CONTACT_ID", "NUMBER_TYPE"} : new String[]{"MOBILE_NUMBER", "PREVIOUS_MOBILE_NUMBER", "LOCAL_PHONE_NAME", "TYPE", "CONTACT_ID", "NUMBER_TYPE"};
        String[] values = (previousNumber == null || previousNumber.isEmpty()) ? new String[]{mobileNumber, localPhoneName, type, contactId, numberType} : new String[]{mobileNumber, previousNumber, localPhoneName, type, contactId, numberType};
        DatabaseHub.goChatContactRepository.updateByUsername(columns, values, username);
    }
}
