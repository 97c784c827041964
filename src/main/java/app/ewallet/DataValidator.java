/*
 * Turns e-wallet server replies and transaction fields into display text and listener callbacks.
 * handleResponse is the central path: it walks a JSON reply from response to data to AckMessage
 * and ResponseData, and maps each failure shape to a numeric code for an ErrorListener, with an
 * optional toast, while a clean ResponseData goes to a JsonObjectListener. The processResponse
 * overloads only fill in default flags before calling it. The static charityNames and billerNames
 * maps drive transaction labels and charity and biller lookups, and the other methods format
 * amounts, points, phone references and contact names with ThemeHelper strings.
 */
package app.ewallet;

import android.util.Pair;

import app.config.ThemeHelper;
import app.json.JsonUtils;
import app.listener.JsonObjectListener;
import app.util.AppLogger;
import app.util.CommonUtils;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.ewallet.VerifyEWalletPinView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance fields; getInstance exists so callers, including the static
 * describeTransaction, can reach instance helpers such as findBillerPrefix.
 */
public class DataValidator
{
    /**
     * Stays null until the first getInstance call creates the single shared instance.
     */
    private static DataValidator instance = null;
    /**
     * Maps a provider account username to the display name used for donations. describeTransaction
     * looks up exact keys only, while isCharityPayment also accepts any account or biller string
     * that contains a key.
     */
    public static final HashMap<String,String> charityNames;
    static {
        charityNames = new HashMap<String,String>();
        charityNames.put("awqaf.sp","AWQAF Sharjah");
        charityNames.put("beitalkhair.sp","Beit Al Khair");
        charityNames.put("sharjah.charity.sp","Sharjah Int Charity");
        charityNames.put("zakat.fund.sp","Zakat Fund");
    }
    /**
     * Maps biller usernames to display names, and several keys share one name. findBillerPrefix
     * walks these keys in HashMap order, which is unspecified, so no key should be a prefix of
     * another if matches are to stay predictable.
     */
    public static final HashMap<String,String> billerNames;
    static {
        billerNames = new HashMap<String,String>();
        billerNames.put("airtime.telecom.sp","Etisalat");
        billerNames.put("du.prepaid.sp","Du");
        billerNames.put("etisalat.telecom.sp","Etisalat");
        billerNames.put("du.bill.sp","Du");
        billerNames.put("fewa.sp","FEWA");
        billerNames.put("ajman.sew.sp","Ajman Sewerage");
        billerNames.put("itunes.sp","iTunes");
        billerNames.put("xbox.sp","xBox");
        billerNames.put("nol.sp","Nol");
        billerNames.put("salik.sp","Salik");
        billerNames.put("bonds.sp","National Bonds");
    }

    /**
     * The first call creates the instance and every later call returns that same object.
     */
    public static DataValidator getInstance() {
        if(instance == null) {
            instance = new DataValidator();
        }
        return instance;
    }
    /**
     * Builds a one-line label from a case-insensitive transaction type: a localized prefix, then
     * ": " and a counterpart name or reference where one applies. A null or empty type returns ""
     * and never null. An unknown type returns the raw type, with ": refFirst" added when refFirst
     * is non-empty. For example, type "PAYMENT" with refFirst "Shop" gives the merchant_payment
     * string followed by ": Shop".
     */
    public static String describeTransaction(final String type, final String refFirst, final String accountId,
                                             final boolean isIncoming, final String refSecond, final String source) {
        // A null type becomes the empty key, so the early return below gives "" instead of failing
        // on toLowerCase.
        String key = "";
        if (type != null)
            key = type;
        if(key.isEmpty())
            return key;
        String phone = "";
        String desc = null;
        switch (key.toLowerCase()) {
            case "interop_transfer":
            case "transfer":
                // Direction only chooses the base word, received or transfer. The suffix is
                // decided next.
                if(isIncoming)
                    desc = ThemeHelper.getString("transaction_received");
                else
                    desc = ThemeHelper.getString("transfer");
                // An international transfer always gets the "international" suffix, and refFirst
                // is ignored in that case. Other transfers add refFirst only when it is non-empty.
                if(type.equalsIgnoreCase("interop_transfer"))
                    desc += ": " +ThemeHelper.getString("international");
                else if(refFirst!=null && !refFirst.isEmpty())
                    desc += ": " + refFirst;
                return desc;
            case "transfer_to_invitation":
                // Invitations get a fixed label, and all reference arguments are ignored.
                return ThemeHelper.getString("invited");
            case "payment":
                desc = ThemeHelper.getString("merchant_payment");
                if(refFirst!=null && !refFirst.isEmpty())
                    desc += ": " + refFirst;
                return desc;
            case "external_payment":
                // Both ids are lowercased and lose a "/user" suffix so they can match the map
                // keys, e.g. "abc.sp/user" becomes "abc.sp". accountId is dereferenced here
                // without a null check, so this branch needs it non-null. A null refSecond becomes
                // "".
                final String account = accountId.toLowerCase().replace("/user","");
                final String biller = (refSecond != null) ? refSecond.toLowerCase().replace("/user","") : "";
                String name = null;
                // source is read as "phone@billerUsername": the part before "@" is the phone, and
                // the part after is matched by prefix against billerNames for a display name. For
                // example, "12345@abc" gives phone "12345", and name stays null because no key is
                // a prefix of "abc".
                if(source != null && !source.isEmpty()) {
                    String[] parts = source.split("@");
                    if (parts.length > 0) {
                        phone = parts[0];
                        if(parts.length > 1) {
                            String billerUsername = parts[1];
                            String billerId = getInstance().findBillerPrefix(billerUsername);
                            if (billerId != null && !billerId.isEmpty())
                                name = billerNames.get(billerId);
                        }
                        // For a source that contains either telecom substring, a leading zero is
                        // dropped and 971 is prefixed before formatting, so "0501234567" becomes
                        // "971501234567". The startsWith guard means replaceFirst only removes
                        // that leading zero.
                        if (source.toLowerCase().contains("du") || source.toLowerCase().contains("etisalat")) {
                            if (phone.startsWith("0"))
                                phone = phone.replaceFirst("0","");
                            phone = CommonUtils.formatPhoneNumber("971" + phone);
                        }
                        String lowerPhone = phone.toLowerCase();
                        // The "fri:" prefix is found case-insensitively, but only the all-upper
                        // and all-lower spellings are removed by the two replaceFirst calls.
                        if(lowerPhone.startsWith("fri:"))
                            phone = phone.replaceFirst("FRI:","").replaceFirst("fri:","");
                        if (CommonUtils.isValidPhoneNumber(phone))
                            CommonUtils.formatPhoneNumber(phone);
                    }
                }
                // The two telecom account ids go straight to the payment label with a fixed biller
                // name. The maps, the name from source and refFirst are not consulted.
                if(accountId.contains("airtime.telecom.sp")) {
                    desc = ThemeHelper.getString("transaction_payment");
                    desc += ": " + "Etisalat";
                }
                else if (accountId.contains("Etisalat.telecom.sp") || accountId.contains("Etisalat.telecom.sp".toLowerCase())) {
                    desc = ThemeHelper.getString("transaction_payment");
                    desc += ": " + "Etisalat";
                }
                else {
                    // The label starts as external_payment and the first match wins. Account as a
                    // charity, then biller as a charity, both switch to the donation label. Then
                    // account as a known biller, then a name already found from source, both
                    // switch to the payment label. Otherwise refFirst becomes the name.
                    desc = ThemeHelper.getString("external_payment");
                    if (charityNames.containsKey(account)) {
                        desc = ThemeHelper.getString("donation");
                        name = charityNames.get(account);
                    } else if (charityNames.containsKey(biller)) {
                        desc = ThemeHelper.getString("donation");
                        name = charityNames.get(biller);
                    } else if (billerNames.containsKey(account)) {
                        desc = ThemeHelper.getString("transaction_payment");
                        name = billerNames.get(account);
                    } else if (name != null && !name.isEmpty()) {
                        desc = ThemeHelper.getString("transaction_payment");
                    } else {
                        name = refFirst;
                    }
                    // The name is added only when refFirst is non-empty, even if the name came
                    // from a map, so an empty refFirst leaves just the prefix.
                    if (refFirst != null && !refFirst.isEmpty())
                        desc += ": " + name;
                }
                return desc;
            // Unlisted types keep their original casing, because type is used here and not the
            // lowercased key.
            default:
                if(refFirst!=null && !refFirst.isEmpty())
                    desc = type.concat(": " + refFirst);
                else
                    desc = type;
        }
        return desc;
    }
    /**
     * True when accountId or biller names a charity, first by exact key and then by substring, so
     * a key followed by "/user" still matches. A null or empty accountId always returns false,
     * even when biller alone would match.
     */
    public static boolean isCharityPayment(final String accountId, final String biller) {
        if(accountId != null) {
            if(accountId.isEmpty())
                return false;
            // containsKey on a null biller returns false here, so only the substring loop needs an
            // explicit null check.
            if (charityNames.containsKey(accountId) || charityNames.containsKey(biller)) {
                return true;
            }
            for(String k : charityNames.keySet()) {
                if(accountId.contains(k) || (biller != null && biller.contains(k)))
                    return true;
            }
        }
        return false;
    }
    /**
     * True only when response.data.AckMessage.Status equals "success" in any case. A null
     * serverData or any missing level gives false. The response.error flag is never read, and only
     * the status decides.
     */
    public static boolean isSuccessResponse(JSONObject serverData) {
        if(serverData != null) {

            //check for gochat server response object
            JSONObject response = serverData.optJSONObject("response");
            if (response != null) {
                JSONObject data = response.optJSONObject("data");
                if (data != null) {
                    JSONObject ackMessage = data.optJSONObject("AckMessage");
                    if (ackMessage != null) {
                        return ackMessage.optString("Status").equalsIgnoreCase("success");
                    }
                }
            }
        }
        return false;
    }
    /**
     * Reports one code to walletListener per call, and nothing when walletListener is null. The
     * codes are: -104 for null serverData, -100 for a missing response or a set error flag, -101
     * for a failed status or missing data or ResponseData, -102 for not registered, -103 for
     * registered with one of the two KYC profile names, and -105 for registered with any other
     * profile.
     */
    public void parseWalletRegistration(JSONObject serverData, final WalletCheckListener walletListener)
    {
        if(serverData != null) {
            JSONObject response = serverData.optJSONObject("response");
            if (response != null) {
                boolean error = response.optBoolean("error");
                if (error) {
                    if (walletListener != null)
                        walletListener.onResult(-100);
                    return;
                }
                JSONObject data = response.optJSONObject("data");
                if (data != null) {
                    JSONObject responseData = data.optJSONObject("ResponseData");
                    // A missing AckMessage does not count as failure; the result then rests on
                    // ResponseData alone.
                    JSONObject ackMessage = data.optJSONObject("AckMessage");
                    if (ackMessage != null) {
                        String status = ackMessage.optString("Status");
                        if (!status.equalsIgnoreCase("SUCCESS")) {
                            if (walletListener != null)
                                walletListener.onResult(-101);
                            return;
                        }
                    }
                    if(responseData != null) {
                        // optString returns "" for a missing key, so an absent registration flag
                        // is reported as not registered (-102).
                        String value = responseData.optString("IsWalleteRegistered");
                        if (value.equalsIgnoreCase("YES")) {
                            String fullName = responseData.optString("profileName");
                            fullName = fullName.toLowerCase();
                            // The profile name is compared case-insensitively, so a server value
                            // in any casing selects -103.
                            if (fullName.equalsIgnoreCase("Consumer Physical KYC Profile") ||
                                    fullName.equalsIgnoreCase("Consumer Digital KYC Profile")) {
                                if (walletListener != null)
                                    walletListener.onResult(-103);
                            } else {
                                if (walletListener != null)
                                    walletListener.onResult(-105);
                            }
                        } else {
                            if (walletListener != null)
                                walletListener.onResult(-102);
                        }
                    } else {
                        if (walletListener != null)
                            walletListener.onResult(-101);
                    }
                } else {
                    if (walletListener != null)
                        walletListener.onResult(-101);
                }
            } else {
                if (walletListener != null)
                    walletListener.onResult(-100);
            }
        } else {
            if (walletListener != null)
                walletListener.onResult(-104);
        }
    }
    /**
     * Fills the amount_restriction_min_max template by putting each bound, formatted through
     * aed_amount, in place of $minimum and $maximum. Locale.ENGLISH with "%.2f" keeps "." as the
     * separator and adds no grouping, so 5 and 1000 become "5.00" and "1000.00".
     */
    public String formatAmountRange(final double minimum, final double maximum) {
        String formattedMinimum = ThemeHelper.getString("aed_amount").replace("$amount",
                String.format(Locale.ENGLISH, "%.2f", minimum));
        String formattedMaximum = ThemeHelper.getString("aed_amount").replace("$amount",
                String.format(Locale.ENGLISH, "%.2f", maximum));
        return ThemeHelper.getString("amount_restriction_min_max").replace("$minimum", formattedMinimum)
                .replace("$maximum", formattedMaximum);
    }
    /**
     * Returns the customer reference for display. The name part of customerreference from
     * parseContactName is used. For the five listed billers, a local number starting with "0" gets
     * 971 in place of the zero, e.g. "0501234567" becomes "971501234567". A non-empty national
     * number then gives either that bare number (isSingleValue) or the formatted full number.
     * Other billers, and numbers with no national part, return the name part unchanged. A null
     * serverData or empty reference returns "".
     */
    public String getBillCustomerReference(final JSONObject serverData, boolean isSingleValue) {
        String ref = "";
        if(serverData != null) {
            ref = serverData.optString("customerreference");
            if (!ref.isEmpty()) {
                Pair<String, String> result = parseContactName(ref);
                String val = result.first;
                String billerId = serverData.optString("billproviderusername");
                if (billerId.equalsIgnoreCase("airtime.telecom.sp") ||
                        billerId.equalsIgnoreCase("etisalat.telecom.sp") ||
                        billerId.equalsIgnoreCase("du.prepaid.sp") ||
                        billerId.equalsIgnoreCase("du.bill.sp") ||
                        billerId.equalsIgnoreCase("itunes.sp")    ) {
                    String nationalNumber;
                    if(val.startsWith("0") && !val.startsWith("971")) {
                        val = "971" + val.replaceFirst("0", "");
                    }
                    nationalNumber = CommonUtils.getNationalNumber(val);
                    if(nationalNumber != null && !nationalNumber.isEmpty()) {
                        if (isSingleValue)
                            return nationalNumber;
                        else
                            return CommonUtils.formatPhoneNumber(val);
                    } else {
                        return val;
                    }
                } else {
                    return val;
                }
            } else {
                return ref;
            }
        }
        return ref;
    }

    /**
     * Parses amount as a double and formats it with US rules and comma grouping, so "1234567.891"
     * becomes "1,234,567.891", since the default instance keeps up to three fraction digits. Any
     * exception, including a null or non-numeric string, falls back to String.valueOf(val). val is
     * still 0.0 when parsing failed, so that input gives "0.0".
     */
    public String formatAmountWithGrouping(final String amount) {
        Double val = 0.0;
        String formattedNumber;
        try {
            val = Double.parseDouble(amount);

            DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
            // The symbols come back as a copy, so the changed separator only takes effect after
            // setDecimalFormatSymbols puts them back on the formatter.
            DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();

            symbols.setGroupingSeparator(' ');
            formatter.setDecimalFormatSymbols(symbols);
            formattedNumber = formatter.format(val);
            // Every space in the output becomes a comma, so a comma is always the visible grouping
            // separator.
            formattedNumber = formattedNumber.replace(" ",",");
        } catch (Exception e) {
            formattedNumber = String.valueOf(val);
        }
        return formattedNumber;
    }
    /**
     * Builds a menu array whose entries follow the order of the keys array. Each entry carries its
     * key, used as both key and id, a localized title, a text color id and a separator color id.
     */
    public JSONArray buildOptionsArray()
    {
        JSONArray options = new JSONArray();
        final String[] keys = new String[] {"topup_data","topup_minutes","cancel_small"};
        for(int i=0; i<keys.length; i++)
        {
            String key = keys[i];
            String title = ThemeHelper.getString(key);
            int color = ThemeHelper.getColorId("navigation_title");
            int sepColor = ThemeHelper.getColorId("separator_bottom");
            // The cancel entry gets the secondary button color and separator color 0, instead of
            // the title and bottom separator colors the other entries use.
            if(key.equalsIgnoreCase("cancel_small"))
            {
                color = ThemeHelper.getColorId("secondary_button");
                sepColor = 0;
            }
            JSONObject object = new JSONObject();
            JsonUtils.putString(object, "key",key);
            JsonUtils.putString(object, "id",key);
            JsonUtils.putString(object, "title",title);
            JsonUtils.putInt(object, "color", color);
            JsonUtils.putInt(object, "separator_color", sepColor);
            options.put(object);
        }
        return options;
    }
    /**
     * Joins the two strings with one space only when both are non-empty. A null input counts as
     * "", and a null or empty append returns the input unchanged. For example, ("A","B") gives "A
     * B", ("","B") gives "B" and (null,null) gives "".
     */
    public String concatWithSpace(String input, final String append)
    {
        if(input == null)
            input = "";
        if(append != null && !append.isEmpty()) {
            if (!input.isEmpty())
                input = input + " " + append;
            else
                input = input + append;
        }
        return input;
    }
    /**
     * Returns the first billerNames key that username starts with, matched case-sensitively, or
     * null when none matches. username is dereferenced directly, so it must be non-null.
     */
    public String findBillerPrefix(final String username) {
        for(String key : billerNames.keySet()) {
            if(username.startsWith(key))
                return key;
        }
        return null;
    }
    /**
     * The "#.##" pattern keeps at most two decimals, drops trailing zeros and has no grouping.
     * Under DecimalFormat's default half-even rounding, 12.5 gives "12.5", 12.0 gives "12" and
     * 3.456 gives "3.46"; the result then goes into aed_amount.
     */
    public String formatAedFlexible(final double amount) {
        DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        df.applyPattern("#.##");
        String formatted = df.format(amount);
        return ThemeHelper.getString("aed_amount").replace("$amount", formatted);
    }
    public String formatPoints(final double amount) {
        // "0.#" keeps one optional decimal and uses the device's default locale symbols, so 10.0
        // gives "10" and 7.26 gives "7.3".
        DecimalFormat formatter = new DecimalFormat("0.#");
        String formattedNumber = formatter.format(amount);
        return formattedNumber + " " + ThemeHelper.getString("point_abbreviation");
    }
    /**
     * Builds "<+ or -><sign> <amount>": debit takes "-" and credit "+", placed before the optional
     * sign text. A numeric amount goes through messageManager.formatAmount, and any other text is
     * added as it is. A null or empty amount returns only the sign, so a credit with a null sign
     * and no amount gives "+".
     */
    public String formatSignedAmount(final String amount, final String sign, boolean isDebit)
    {
        String amountPart = "";
        String amountSign = "";
        if(sign == null)
            amountSign = new String("");
        else
            amountSign = sign;
        if(isDebit)
            amountSign = "-" + amountSign;
        else
            amountSign = "+" + amountSign;
        if(amount != null && !amount.isEmpty()) {
            amountPart = amountSign + " ";
            if (JsonUtils.isDouble(amount)) {
                String formatted = ServiceManager.getInstance().messageManager.formatAmount(Double.parseDouble(amount));
                amountPart += formatted;
            } else
                amountPart += amount;
        } else {
            amountPart = amountSign;
        }
        return amountPart;
    }
    /**
     * Returns true when the network is available. Otherwise it shows a toast chosen by action and
     * returns false. LINK, UNLINK, EWALLET_BALANCE and STATUS_INQUIRY have their own messages.
     * Every other action, and a null one, gets the transfer message.
     */
    public boolean checkNetworkForAction(final VerifyEWalletPinView.ActionType action) {
        boolean networkOn = ChatActionController.getInstance().isNetworkAvailable();
        if(!networkOn) {
            // The null check comes before the switch, because switching on a null enum value
            // throws NullPointerException.
            if(action != null) {
                switch (action) {
                    default:
                        ChatActionController.getInstance().showToast(ThemeHelper.getString("transfer_failed_due_network_issue"));
                        break;
                    case LINK:
                        ChatActionController.getInstance().showToast(ThemeHelper.getString("link_failed_due_network_issue"));
                        break;
                    case UNLINK:
                        ChatActionController.getInstance().showToast(ThemeHelper.getString("unlink_failed_due_network_issue"));
                        break;
                    case EWALLET_BALANCE:
                        ChatActionController.getInstance().showToast(ThemeHelper.getString("balance_failed_due_network_issue"));
                        break;
                    case STATUS_INQUIRY:
                        ChatActionController.getInstance().showToast(ThemeHelper.getString("status_inquiry_failed_due_network_issue"));
                        break;
                }
            } else
                ChatActionController.getInstance().showToast(ThemeHelper.getString("transfer_failed_due_network_issue"));
            return false;
        }
        return true;
    }
    /**
     * Case-insensitive membership in four fixed codes, and null or empty input is false.
     * handleResponse uses it to decide whether an unmatched failure is reported as-is instead of
     * as 107.
     */
    public boolean isTibErrorCode(String input) {
        final List<String> errorCodes = Arrays.asList("TIB-001","TIB-002", "TIB-003","TIB-004");
        return (input != null && !input.isEmpty() && errorCodes.contains(input.toUpperCase()));
    }
    /**
     * Splits input into a (name, phone) pair. ":::" is tried first: the first part is the name,
     * and when there are at least two parts the last numeric part, which may be the first part
     * itself, is the phone. For example, "Sam:::0501" gives ("Sam","0501"), "Sam" gives ("Sam","")
     * and null or empty gives ("","").
     */
    public Pair<String,String> parseContactName(String input)
    {
        String name = "";
        String phone = "";
        if(input != null && !input.isEmpty()) {
            // String.split drops trailing empty strings, so "Sam:::" yields one part and no phone.
            String[] parts = input.split(":::");
            if (parts.length > 0) {
                name = parts[0];
                if (parts.length > 1) {
                    for (String item : parts) {
                        if (CommonUtils.isNumeric(item)) {
                            phone = item;
                        }
                    }
                }
            }
            // The fallback runs only when no phone was found. It splits the whole input again on
            // "A111A" and overwrites the name taken from the ":::" split.
            if (phone.isEmpty() && input.contains("A111A")) {
                parts = input.split("A111A");
                if (parts.length > 0) {
                    name = parts[0];
                    if (parts.length > 1) {
                        for (String item : parts) {
                            if (CommonUtils.isNumeric(item)) {
                                phone = item;
                            }
                        }
                    }
                }
            }
        }
        return new Pair<String, String>(name, phone);
    }
    /**
     * Reads contactname and splits it with parseContactName. A missing key gives "" through
     * optString, so both a missing field and a null serverData end as ("","").
     */
    public Pair<String,String> getContactName(final JSONObject serverData) {
        if(serverData != null) {
            return parseContactName(serverData.optString("contactname"));
        }
        return new Pair<String, String>("", "");
    }

    /**
     * Sends one server reply to one outcome: on success jsonObjListener receives ResponseData,
     * otherwise errorListener gets a code and an optional message, with toasts unless hidePopup.
     * The checks run in this order: null reply, missing response wrapper, response.error, keyed
     * AdditionalInfo entries, failed AckMessage, missing ResponseData, then a last AdditionalInfo
     * scan. hidePin only hides wrong-PIN toasts. hibernateOnUndefinedError turns unmatched
     * failures into 107 unless isTibErrorCode accepts the ErrorCode.
     */
    public void handleResponse(final JSONObject serverData, final String networkError, final String serverError,
                                final JsonObjectListener jsonObjListener,
                                final ErrorListener errorListener,
                                final boolean hidePopup, final boolean hidePin, final boolean hibernateOnUndefinedError) {
        // Carries the server's text for code 112 from the last AdditionalInfo scan to the toast
        // and the listener.
        String additionalErrorMessage = "";
        if(serverData != null) {
            String error = null;
            int errorCode = 0;
            //check for gochat server response object
            JSONObject response = serverData.optJSONObject("response");
            if (response != null) {
                boolean isError = response.optBoolean("error");
                // An error flag on the wrapper reports 104, with the networkError toast unless
                // hidePopup, and no inner fields are read.
                if (isError) {
                    AppLogger.info("DataValidator", "error from gochat server!");
                    if(!hidePopup)
                        ChatActionController.getInstance().showToast(networkError);
                    if(errorListener != null)
                        errorListener.onError(104, null);
                } else {
                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        JSONObject responseData = data.optJSONObject("ResponseData");

                        if(responseData != null) {
                            // AdditionalInfo is scanned before AckMessage, so these keyed entries
                            // win even when the status says success. The first matching entry in
                            // array order decides and returns: 9653 gives 112, 4013 gives 113, 322
                            // gives 116, 3022 gives 117, "301" gives 114 with a localized limit
                            // text, and 673 gives 115 with no toast.
                            JSONArray additionalData = responseData.optJSONArray("AdditionalInfo");
                            if (additionalData!=null) {
                                if (additionalData.length() > 0) {
                                    for (int i=0; i< additionalData.length(); i++) {
                                        JSONObject object = additionalData.optJSONObject(i);
                                            if(object != null) {
                                                String key = object.optString("Name");
                                                String value = object.optString("Value");
                                                AppLogger.info("DataValidator", "errorValue: " + value);
                                                if(key.equalsIgnoreCase("additional-9653")) {
                                                    if (errorListener != null)
                                                        errorListener.onError(112, value);
                                                    // The server's Value is shown as sent, and only when
                                                    // it is non-empty and popups are allowed.
                                                    if(!value.isEmpty() && !hidePopup)
                                                        ChatActionController.getInstance().showToast(value);
                                                    return;
                                                } else if(key.equalsIgnoreCase("additional-4013")) {
                                                    if (errorListener != null)
                                                        errorListener.onError(113, value);
                                                    if(!value.isEmpty() && !hidePopup)
                                                        ChatActionController.getInstance().showToast(value);
                                                    return;
                                                } else if(key.equalsIgnoreCase("additional-322")) {
                                                    if (errorListener != null)
                                                        errorListener.onError(116, value);
                                                    if(!value.isEmpty() && !hidePopup)
                                                        ChatActionController.getInstance().showToast(value);
                                                    return;
                                                } else if(key.equalsIgnoreCase("additional-3022")) {
                                                    if (errorListener != null)
                                                        errorListener.onError(117, value);
                                                    if(!value.isEmpty() && !hidePopup)
                                                        ChatActionController.getInstance().showToast(value);
                                                    return;
                                                } else if(key.equalsIgnoreCase("301"))
                                                {
                                                    if (errorListener != null)
                                                        errorListener.onError(114, ThemeHelper.getString("amount_exceeded_max"));
                                                    if(!hidePopup)
                                                        ChatActionController.getInstance().showToast(ThemeHelper.getString("amount_exceeded_max"));
                                                    return;
                                                }
                                                else if(key.equalsIgnoreCase("additional-673")) {
                                                    if (errorListener != null)
                                                        errorListener.onError(115, null);
                                                    return;
                                                }
                                          }
                                    }
                                }
                            }
                        }
                        JSONObject ackMessage = data.optJSONObject("AckMessage");
                        if (ackMessage != null) {
                            String status = ackMessage.optString("Status");
                            if (!status.equalsIgnoreCase("SUCCESS")) {
                                String errorDescription = ackMessage.optString("ErrorDescription");
                                String errorValue = ackMessage.optString("ErrorCode");
                                if(!errorValue.isEmpty()) {
                                    // This ErrorCode wins over any description and reports 106.
                                    // Its wrong-PIN toast depends on hidePin, not hidePopup.
                                    if(errorValue.equalsIgnoreCase("TIB-EWP-401")) {
                                        if(!hidePin) {
                                            error = ThemeHelper.getString("wrong_ewallet_pin");
                                            ChatActionController.getInstance().showToast(error);
                                        }
                                        if(errorListener != null)
                                            errorListener.onError(106, null);
                                        return;
                                    }
                                }
                                // Four descriptions are matched by substring and return at once:
                                // 102, 107, 119 with a system_error toast, and 120.
                                // "USER_ALREADY_INVITED_BY_AH" contains the first substring, so it
                                // is handled here with the same code 102 that errorId 0 maps to.
                                if (!errorDescription.isEmpty()) {
                                    if (errorDescription.contains("USER_ALREADY_INVITED")) {
                                        errorCode = 102;
                                        if (errorListener != null)
                                            errorListener.onError(errorCode, null);
                                        return;
                                    } else if(errorDescription.contains("EWP Call Failure invalid account id")) {
                                        errorCode = 107;
                                        if(errorListener != null)
                                            errorListener.onError(errorCode,null);
                                        return;
                                    } else if(errorDescription.contains("EWP Call Failure INTERNAL SYSTEM ERROR")) {
                                        errorCode = 119;
                                        if(errorListener != null)
                                            errorListener.onError(errorCode,null);
                                        if(!hidePopup) ChatActionController.getInstance().showToast(ThemeHelper.getString("system_error"));
                                        return;
                                    }
                                    else if(errorDescription.contains("EWP Call Failure Account number is already used")) {
                                        errorCode = 120;
                                        if(errorListener != null)
                                            errorListener.onError(errorCode,null);
                                        return;
                                    }
                                    // The remaining descriptions must match exactly to get an
                                    // index. -1 means no match and falls to the default arm. For
                                    // example, "EWP Call Failure details not found" gives errorId
                                    // 8, which reports 107.
                                    int errorId = -1;
                                    if(errorDescription.equals("EWP Call Failure USER_ALREADY_INVITED_BY_AH"))
                                        errorId = 0;
                                    else if(errorDescription.equals("EWP Call Failure COULD_NOT_PERFORM_OPERATION"))
                                        errorId = 1;
                                    else if(errorDescription.equals("EWP Call Failure Ceased Account"))
                                        errorId = 2;
                                    else if(errorDescription.equals("EWP Call Failure ALIAS_NOT_FOUND"))
                                        errorId = 3;
                                    else if(errorDescription.equals("EWP Call Failure Forbidden"))
                                        errorId = 4;
                                    else if(errorDescription.equals("EWP Call Failure AUTHORIZATION_MAX_TRANSFER_AMOUNT"))
                                        errorId = 5;
                                    else if(errorDescription.equals("EWP Call Failure TRANSACTION_NOT_ALLOWED"))
                                        errorId = 6;
                                    else if(errorDescription.equals("EWP Call Failure AUTHORIZATION_MAXIMUM_AMOUNT_ALLOWED_TO_SEND"))
                                        errorId = 7;
                                    else if(errorDescription.equals("EWP Call Failure details not found")) {
                                        errorId = 8;
                                    }else if(errorDescription.equals("EWP Call Failure account details doesn't exist in the system"))
                                        errorId = 9;
                                    else if(errorDescription.equals("EWP Call Failure check the request and try again")) {
                                        errorId = 10;
                                    }else if(errorDescription.equals("EWP Call Failure Invalid Account"))
                                        errorId = 11;
                                    else if(errorDescription.equals("EWP Call Failure QUOTE_NOT_FOUND")) {
                                        errorId = 12;
                                    }else if(errorDescription.equals("EWP Call Failure REFERENCE_ID_ALREADY_IN_USE"))
                                        errorId = 13;
                                    else if(errorDescription.equals("EWP Call Failure AUTHORIZATION_MAX_TRANSFER_TIMES"))
                                        errorId = 14;
                                    else if(errorDescription.equals("EWP Call Failure ERROR IN ANY FIELD FORMAT WILL BE SET BY PARSER"))
                                        errorId = 15;
                                    else if(errorDescription.equals("EWP Call Failure System Error"))
                                        errorId = 16;
                                    else if(errorDescription.equals("Unauthorized Device"))
                                        errorId = 17;
                                    else if(errorDescription.equals("EWP Call Failure NOT_ENOUGH_FUNDS"))
                                        errorId = 18;

                                    // Several indexes share a code, e.g. 4 and 6 both give 111 and
                                    // 5 and 7 both give 108. Only the default arm shows a toast.
                                    switch (errorId) {
                                        case 0:
                                            errorCode = 102;
                                            if(errorListener != null)
                                                errorListener.onError(errorCode,null);
                                            break;
                                        case 1:
                                        case 8:
                                        case 9:
                                        case 10:
                                        case 11:
                                        case 16:
                                            errorCode = 107;
                                            if(errorListener != null)
                                                errorListener.onError(errorCode,null);
                                            break;
                                        case 2:
                                            errorCode = 110;
                                            if(errorListener != null)
                                                errorListener.onError(errorCode,null);
                                            break;
                                        case 3:
                                            errorCode = 105;
                                            if(errorListener != null)
                                                errorListener.onError(errorCode,null);
                                            break;
                                        case 4:
                                        case 6:
                                            errorCode = 111;
                                            if(errorListener != null)
                                                errorListener.onError(errorCode,null);
                                            break;
                                        case 5:
                                        case 7:
                                            errorCode = 108;
                                            if(errorListener != null)
                                                errorListener.onError(errorCode,null);
                                            break;
                                        case 12:
                                            errorCode = 118;
                                            if(errorListener != null)
                                                errorListener.onError(errorCode,null);
                                            break;
                                        case 13:
                                            errorCode = 103;
                                            if(errorListener != null)
                                                errorListener.onError(errorCode,null);
                                            break;
                                        case 14:
                                            errorCode = 109;
                                            if(errorListener != null)
                                                errorListener.onError(errorCode,null);
                                            break;
                                        case 15:
                                            // A field-format failure reports 116 when
                                            // isTibErrorCode accepts the ErrorCode or
                                            // hibernateOnUndefinedError is false, and 107
                                            // otherwise.
                                            if(isTibErrorCode(errorValue) || !hibernateOnUndefinedError) {
                                                errorCode = 116;
                                                if(errorListener != null)
                                                    errorListener.onError(errorCode, null);
                                            } else {
                                                errorCode = 107;
                                                if(errorListener != null)
                                                    errorListener.onError(errorCode,null);
                                            }
                                            break;
                                        case 17:
                                            errorCode = 101;
                                            if(errorListener != null)
                                                errorListener.onError(errorCode,null);
                                            break;
                                        case 18:
                                            errorCode = 100;
                                            if(errorListener != null)
                                                errorListener.onError(errorCode,null);
                                            break;
                                        default:
                                            // Uses the same test as case 15, but the first outcome
                                            // is 104 with the serverError toast. For example, with
                                            // hibernateOnUndefinedError true and ErrorCode "X",
                                            // the caller gets 107 and no toast.
                                            if(isTibErrorCode(errorValue) || !hibernateOnUndefinedError) {
                                                if(!hidePopup)
                                                    ChatActionController.getInstance().showToast(serverError);
                                                errorCode = 104;
                                                if(errorListener != null)
                                                    errorListener.onError(errorCode, null);
                                            } else {
                                                errorCode = 107;
                                                if(errorListener != null)
                                                    errorListener.onError(errorCode,null);
                                            }
                                            break;
                                    }
                                    // Every failed status with a description returns here, so
                                    // ResponseData is never delivered for it.
                                    return;
                                }
                                // A failed status with an empty description reports 104 without a
                                // toast.
                                if(errorListener != null)
                                    errorListener.onError(104, null);
                                return;
                            }
                        } else {
                            // A missing AckMessage is only logged, and processing goes on to
                            // ResponseData as if the status were good.
                            AppLogger.info("DataValidator","AckMessage in TIBCO data is null!");
                        }
                        JSONObject tibcoReponseData = data.optJSONObject("ResponseData");
                        // Without ResponseData there is nothing to deliver, so even a success
                        // status reports 104 with the serverError toast.
                        if (tibcoReponseData == null) {
                            AppLogger.info("DataValidator", "tibcoReponseData is null!");
                            if(!hidePopup)
                                ChatActionController.getInstance().showToast(serverError);
                            if(errorListener != null)
                                errorListener.onError(104, null);
                        } else {
                            // Only the 9653 key is looked for here. errorCode stays 0 unless it is
                            // found, and 0 is what lets the payload through.
                            JSONArray additionalInfo = tibcoReponseData.optJSONArray("AdditionalInfo");
                            if (additionalInfo != null && additionalInfo.length() > 0) {
                                for (int i = 0; i < additionalInfo.length(); i++) {
                                    JSONObject object = additionalInfo.optJSONObject(i);
                                    if (object != null) {
                                        String key = object.optString("Name");
                                        String value = object.optString("Value");
                                        if (key.equalsIgnoreCase("additional-9653")) {
                                            errorCode = 112;
                                            additionalErrorMessage = value;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (errorCode == 0) {
                                // The listener receives the ResponseData object, not the full
                                // reply.
                                if (jsonObjListener != null)
                                    jsonObjListener.onJsonObject(tibcoReponseData);
                            } else {
                                if(!additionalErrorMessage.isEmpty())
                                    if(!hidePopup)
                                        ChatActionController.getInstance().showToast(additionalErrorMessage);
                                if (errorListener != null)
                                    errorListener.onError(errorCode, additionalErrorMessage);
                                return;
                            }
                        }
                    } else {
                        // A wrapper without data reports 104 with the networkError toast.
                        AppLogger.info("DataValidator", "TIBCO data is null!");
                        if(!hidePopup)
                            ChatActionController.getInstance().showToast(networkError);
                        if(errorListener != null)
                            errorListener.onError(104, null);
                    }
                }
            } else {
                AppLogger.info("DataValidator","No response in gochat server data!");
                // A reply without the wrapper is read as a flat error: error and errorCode go to
                // errorListener unchanged, and optInt gives 0 when errorCode is absent.
                error = serverData.optString("error");
                errorCode = serverData.optInt("errorCode");
                // errorCode -4 shows a fixed localized message and returns before errorListener is
                // called.
                if(errorCode == -4)
                {
                    if(!hidePopup)
                        ChatActionController.getInstance().showToast(ThemeHelper.getString("not_gochat_user"));
                    return;
                }
                if (errorListener != null)
                    errorListener.onError(errorCode, error);
                if(!hidePopup) {
                    // Both "already linked" texts and the "already linked to another mobile
                    // number" substring map to one localized message. The unauthorized text shows
                    // the wrong-PIN message unless hidePin. Anything else, including an empty
                    // error, shows networkError.
                    if (!error.isEmpty()) {
                        if (error.equalsIgnoreCase("accountNumber is already linked to another account!")) {
                            ChatActionController.getInstance().showToast(ThemeHelper.getString("number_linked_to_another_account"));
                        }
                        else if (error.equalsIgnoreCase("accountNumber is already linked to another device!")) {
                            ChatActionController.getInstance().showToast(ThemeHelper.getString("number_linked_to_another_account"));
                        }
                        else if (error.equalsIgnoreCase("EWP Call Failure Unauthorized")) {
                            if(!hidePin) {
                                ChatActionController.getInstance().showToast(ThemeHelper.getString("wrong_ewallet_pin"));
                            }
                        } else if(error.contains("is already linked to another mobile number")) {
                            ChatActionController.getInstance().showToast(ThemeHelper.getString("number_linked_to_another_account"));
                        } else
                            ChatActionController.getInstance().showToast(networkError);
                    } else
                        ChatActionController.getInstance().showToast(networkError);
                }
            }
        } else {
            AppLogger.info("DataValidator", "serverData is null!!");
            // The loader popup is hidden only on this null-reply path, before the toast and the
            // 104 callback.
            LoaderPopupView.getInstance().hide();
            if(!hidePopup)
                ChatActionController.getInstance().showToast(networkError);
            if(errorListener != null)
                errorListener.onError(104, null);
        }
    }

    /**
     * Always two decimals with "." as the separator, so 3.5 gives "3.50" inside the aed_amount
     * string.
     */
    public String formatAedTwoDecimals(final double amount) {
        return ThemeHelper.getString("aed_amount").replace("$amount",
                String.format(Locale.ENGLISH, "%.2f", amount));
    }

    /**
     * The overloads each fix one more default: no errorListener, then popups shown, then PIN
     * toasts shown. The last one calls handleResponse with hibernateOnUndefinedError false.
     */
    public void processResponse(final JSONObject serverData, final String networkError, final String serverError,
                                final JsonObjectListener jsonObjListener) {
        processResponseWithError(serverData, networkError, serverError, jsonObjListener, null);
    }
    public void processResponseWithError(final JSONObject serverData, final String networkError, final String serverError,
                                final JsonObjectListener jsonObjListener, final ErrorListener errorListener) {
        processResponseWithErrorAndSilent(serverData, networkError, serverError, jsonObjListener, errorListener, false);
    }
    /**
     * silentMode is passed on as hidePopup, so it hides every toast except the wrong-PIN ones,
     * which hidePin controls.
     */
    public void processResponseWithErrorAndSilent(final JSONObject serverData, final String networkError, final String serverError,
                                                  final JsonObjectListener jsonObjListener, final ErrorListener errorListener, final boolean silentMode) {
        processResponseWithPinFlags(serverData, networkError, serverError, jsonObjListener, errorListener, silentMode, false);
    }
    /**
     * Because hibernateOnUndefinedError is false here, unmatched descriptions always report 104,
     * and the field-format case always reports 116.
     */
    public void processResponseWithPinFlags(final JSONObject serverData, final String networkError, final String serverError,
                                                  final JsonObjectListener jsonObjListener, final ErrorListener errorListener,
                                                  final boolean hidePopup, final boolean hidePin) {
        handleResponse(serverData, networkError, serverError, jsonObjListener, errorListener,
                hidePopup, hidePin, false);
    }

    /**
     * Receives the code chosen by handleResponse. errorMessage is null for most codes and carries
     * server or localized text only for the AdditionalInfo cases and flat errors.
     */
    public interface ErrorListener
    {
        public void onError(int errorCode, String errorMessage);
    }
    /**
     * Receives the single negative code that parseWalletRegistration chooses for each call.
     */
    public interface WalletCheckListener {
        public void onResult(int errorCode);
    }
}
