/*
 * Holds a money transfer's details as a flat JSON map, plus Name/Value field arrays, and reads
 * display values out of them. addField writes to both the map and the fields array, and
 * addOrReplaceField keys fields by Name, ignoring case. getAllFields merges fields with a
 * whitelisted subset of extraFields and drops the save-receiver flag. Most detail getters return
 * an empty string when details is null or lacks the key. getSavedReceiverId and getTransactionId
 * instead return null when details is null.
 */
package app.payment;

import com.ixnenex.octochat.views.ewallet.PaymentViewsRouter;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.json.JsonUtils;

public class TransferDetails {

    /**
     * Each bank value is looked up under its dynamic- prefixed key first and then under the plain
     * key.
     */
    private static final String BANKNAME = "dynamic-BANKNAME";
    private static final String BANKNAME2 = "BANKNAME";

    private static final String WPBANKNAME = "dynamic-WPBANKNAME";
    private static final String WPBANKNAME2 = "WPBANKNAME";

    private static final String BIC = "dynamic-WPBIC";
    private static final String BIC2 = "WPBIC";

    private static final String ACCOUNT_NUMBER_KEY = "accountNumber";

    private String transactionType;
    private String bankName;
    private String bankCode;

    private JSONObject details;
    private JSONArray fields;
    private JSONArray extraFields;

    /**
     * A non-empty bankName set explicitly wins. Otherwise details is searched in the order
     * dynamic-BANKNAME, BANKNAME, dynamic-WPBANKNAME, WPBANKNAME. The first key present is
     * returned even if its value is empty.
     */
    public String getBankName() {
        if (bankName != null && !bankName.isEmpty()) {
            return this.bankName;
        }

        if (details != null) {
            if (details.has(BANKNAME)) {
                return details.optString(BANKNAME);
            }else if (details.has(BANKNAME2)) {
                return details.optString(BANKNAME2);
            }else if(details.has(WPBANKNAME)) {
                return details.optString(WPBANKNAME);
            }else if(details.has(WPBANKNAME2)) {
                return details.optString(WPBANKNAME2);
            }
        }
        return "";
    }

    public String getAccountNumber() {
        String result = "";
        if (details != null && details.has(ACCOUNT_NUMBER_KEY)) {
            result = details.optString(ACCOUNT_NUMBER_KEY);
        }
        return result;
    }

    /**
     * Fields are copied in order with duplicates kept, and uniqNames records their names. With
     * includeExternalFields, only externalTransactionID and receiveAmounts_totalReceiveAmount are
     * taken from extraFields, each only if no field of that name exists yet, and the first one
     * wins. The result holds the same JSONObject instances, so edits to them show in fields.
     */
    public JSONArray getAllFields(boolean includeExternalFields) {
        JSONArray result = new JSONArray();
        JSONObject uniqNames = new JSONObject();
        if (fields != null && fields.length() > 0)
        {
            int size = fields.length();
            for (int i = 0; i < size; i++) {
                JSONObject nextObj = fields.optJSONObject(i);
                if (nextObj != null) {
                    String name = nextObj.optString("Name");
                    String value = nextObj.optString("Value");
                    // The save-receiver flag is never part of the result
                    if (name != null && name.equalsIgnoreCase("saveReceiverFlag")) {
                        continue;
                    }
                    // Names are recorded case-sensitively, while the skipped flag is matched
                    // ignoring case.
                    JsonUtils.putJsonObject(uniqNames, name, nextObj);
                    result.put(nextObj);
                }
            }
        }


        if (includeExternalFields && extraFields != null && extraFields.length() > 0) {
            // Only the external transaction and total amount are taken from the extra fields
            int size = extraFields.length();
            List<String> fieldsNames = Arrays.asList("externalTransactionID", "receiveAmounts_totalReceiveAmount");
            for (int i = 0; i < size; i++) {
                JSONObject nextObj = extraFields.optJSONObject(i);
                if (nextObj != null) {
                    String name = nextObj.optString("Name");
                    String value = nextObj.optString("Value");
                    // The save-receiver flag is never part of the result
                    if (name != null && name.equalsIgnoreCase("saveReceiverFlag")) {
                        continue;
                    }
                    if (fieldsNames.contains(name) && !uniqNames.has(name)) {
                        JsonUtils.putJsonObject(uniqNames, name, nextObj);
                        result.put(nextObj);

                    }
                }
            }
        }

        return result;
    }

    public String getReceiveCurrency() {
        String result = "";
        if (details != null) {
            result = details.optString("receiveCurrency");
        }
        return result;
    }

    public String getCountryName() {
        String result = "";
        if (details != null) {
            result = details.optString("countryNameDesc");
        }
        return result;
    }

    /**
     * Parts are joined with one space, so when only the last name is present the result starts
     * with a space.
     */
    public String getReceiverFullName() {
        String result = "";
        if (details != null) {
            String firstName = details.optString("receiverFirstName");
            String lastName = details.optString("receiverLastName");
            if (!firstName.isEmpty()) {
                result += firstName;
            }
            if (!lastName.isEmpty()) {
                result += " " + lastName;
            }
        }
        return result;
    }

    /**
     * optString gives an empty string for a missing key, so null here only means details was never
     * set.
     */
    public String getSavedReceiverId() {
        String result = null;
        if (details != null) {
            result = details.optString("savedReceiverID");
        }
        return result;
    }

    /**
     * The raw deliveryOption code is turned into a label by PaymentViewsRouter, with true passed
     * as its second argument.
     */
    public String getDeliveryOptionDescription() {
        String result = "";
        if (details != null) {
            String deliveryOption = details.optString("deliveryOption");
            result = PaymentViewsRouter.getInstance().paymentMethodLabel(deliveryOption, true);
        }

        return result;
    }

    /**
     * dynamic-WPBIC takes precedence over WPBIC.
     */
    public String getBic() {
        String result = "";
        if (details != null) {
            if (details.has(BIC)) {
                result =  details.optString(BIC);
            }else if (details.has(BIC2)) {
                result =  details.optString(BIC2);
            }
        }
        return result;
    }

    /**
     * Same null versus empty split as getSavedReceiverId.
     */
    public String getTransactionId() {
        String result = null;
        if (details != null) {
            result = details.optString("transactionID");
        }
        return result;
    }

    /**
     * A null or empty name or value is ignored. A valid pair is written into details, which is
     * created on first use so the getters can read it. The pair is also merged into fields by
     * name.
     */
    public void addField(String name, String value) {
        if (name != null && !name.isEmpty() && value != null && !value.isEmpty()) {
            JSONObject newField = new JSONObject();
            JsonUtils.putString(newField, "Name", name);
            JsonUtils.putString(newField, "Value", value);
            if (details == null) {
                details = new JSONObject();
            }
            JsonUtils.putString(details,name,value);
            addOrReplaceField(newField);
        }
    }

    /**
     * Objects lacking Name or Value are ignored. The first field whose Name matches, ignoring
     * case, is updated in place, so it takes the new casing and value. Otherwise the given object
     * itself is appended, and the array is created on first use.
     */
    public void addOrReplaceField(JSONObject jsonTransactionFields) {
        if (jsonTransactionFields != null
                && jsonTransactionFields.has("Name")
                && jsonTransactionFields.has("Value")) {
            if (fields != null) {
                int size = fields.length();
                JSONObject toUpdate = null;
                for (int i = 0; i < size; i++) {
                    JSONObject nextObj = fields.optJSONObject(i);
                    if (nextObj != null) {
                        String name = nextObj.optString("Name");
                        if (name.equalsIgnoreCase(jsonTransactionFields.optString("Name"))) {
                            toUpdate = fields.optJSONObject(i);
                            break;
                        }
                    }
                }
                if (toUpdate != null) {
                    JsonUtils.putString(toUpdate, "Name", jsonTransactionFields.optString("Name"));
                    JsonUtils.putString(toUpdate, "Value", jsonTransactionFields.optString("Value"));
                } else {
                    fields.put(jsonTransactionFields);
                }
            } else {
                fields = new JSONArray();
                fields.put(jsonTransactionFields);
            }
        }
    }

    public String getBankCode() {
        return bankCode;
    }

    public JSONArray getFields() {
        return fields;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    /**
     * extraFields is read only by getAllFields, and only when includeExternalFields is true.
     */
    public void setExtraFields(JSONArray extraFields) {
        this.extraFields = extraFields;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }
}
