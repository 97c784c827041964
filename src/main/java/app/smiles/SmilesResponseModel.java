/*
 * Reads fields out of a parsed server reply held in the public response field and turns them into
 * flags, codes and localized messages for the UI. Nothing is cached, so each getter walks the JSON
 * again from response. Most lookups go through a few navigation helpers: getResponseData and
 * getTransaction read response.response.data, getApiStatus and getResult also accept a top-level
 * data object, and getActiveAccount picks the account for the current normalized number out of the
 * member response. Messages are ThemeHelper string keys chosen by error or response code, and
 * missing data yields fallback values such as empty strings, null, 0, -100 or -10452 rather than
 * an exception.
 */
package app.smiles;

import android.util.Pair;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.views.smiles.SmilesCore;
import com.ixnenex.utils.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.ThemeHelper;

import app.json.JsonUtils;

/**
 * Model wrapping a Smiles API JSON response.
 */
public class SmilesResponseModel {
    /**
     * Parsed reply that the getters read; when it is null most getters return their fallback value
     * and isResponseError returns true.
     */
    public JSONObject response;
    public JSONObject fallbackResponse;

    /**
     * Reads Payer.CardToken from the given transaction, or from getTransaction() when null is
     * passed; returns an empty string, never null, when the transaction, Payer or CardToken is
     * missing.
     */
    public String getPayerCardTokenFrom(JSONObject transaction) {
        if(transaction==null) transaction = getTransaction();
        if (transaction != null && transaction.has("Payer")) {
            JSONObject payerObj = transaction.optJSONObject("Payer");
            if (payerObj != null && payerObj.has("CardToken")) {
                return payerObj.optString("CardToken");
            }
        }
        return "";
    }

    public String getPayerCardToken() {
        return getPayerCardTokenFrom(null);
    }

    /**
     * Unlike getPayerCardToken this reads CardToken directly on the transaction; it returns null
     * when there is no transaction, but optString's empty string when the transaction lacks the
     * key.
     */
    public String getCardToken() {
        JSONObject transaction = getTransaction();
        String cardToken = null;
        if (transaction != null) {
            cardToken = transaction.optString("CardToken");
        }
        return cardToken;
    }

    /**
     * Checks in order: no response, a true top-level "error" flag, a missing
     * response.response.data or data.apiStatus, then a non-empty apiStatus.errors array. Any
     * missing level counts as an error, so a reply is only treated as successful when apiStatus
     * exists and its errors array is absent or empty. Only response.response.data is read here,
     * whereas getApiStatus also accepts response.data.
     */
    public boolean isResponseError() {
        if (response == null) return true;
        // Check for top-level error flag first
        if (response.optBoolean("error")) return true;
        // Fallback to checking apiStatus for errors
        JSONObject jsonResponse = response.optJSONObject("response");
        JSONObject data = null;

        if (jsonResponse != null) {
            data = jsonResponse.optJSONObject("data");
        }

        if (data == null) return true;
        JSONObject apiStatus = data.optJSONObject("apiStatus");
        JSONObject result = data.optJSONObject("result");
        if (apiStatus == null) return true;
        return apiStatus.has("errors") && apiStatus.optJSONArray("errors") != null && apiStatus.optJSONArray("errors").length() > 0;
    }

    /**
     * Check if the account is active.
     * @return true if account status is "active" or "act" (case-insensitive), false otherwise
     */
    public boolean isAccountActive() {
        // The status comes from getActiveAccount, so it reflects the account chosen for the
        // current number; null or empty means not active.
        String status = getAccountStatus();
        return status != null && !status.isEmpty() && (
                status.equalsIgnoreCase("active") || status.equalsIgnoreCase("act")
        );
    }

    /**
     * Check if the API response contains an error with code 4502.
     * @return true if an error with code 4502 is found, false otherwise
     */
    public boolean hasCeasedPurchaseError() {
        // Every entry of apiStatus.errors is scanned, not only the first, so code 4502 anywhere in
        // the list returns true; entries that are not objects are skipped.
        JSONArray errors = getErrors();
        if (errors != null && errors.length() > 0) {
            for (int i = 0, size = errors.length(); i < size; i++) {
                JSONObject error = errors.optJSONObject(i);
                if (error != null && error.has("code") && error.optInt("code") == 4502) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check if the account is a POS account.
     * @return true if account numberType is "POS" (case-insensitive), false otherwise
     */
    public boolean isPosAccount() {
        JSONObject activeAccount = getActiveAccount();
        if (activeAccount != null) {
            // A missing numberType gives optString's empty string, which does not match, so the
            // result is false.
            String accountType = activeAccount.optString("numberType");
            return accountType.toLowerCase().equalsIgnoreCase("pos");
        }
        return false;
    }

    /**
     * Check if the account is a PREPAID account.
     * @return true if account numberType is "PRE" (case-insensitive), false otherwise
     */
    public boolean isPrepaidAccount() {
        JSONObject activeAccount = getActiveAccount();
        if (activeAccount != null) {
            String accountType = activeAccount.optString("numberType");
            return accountType.equalsIgnoreCase("pre");
        }
        return false;
    }

    /**
     * Check whether the api status code is 0 and the result contains a member response.
     * @return true if both conditions hold, false otherwise
     */
    public boolean isMemberSuccess() {
        JSONObject api = getApiStatus();
        // optInt returns 0 when statusCode is absent, so for a reply without statusCode the
        // memberResponse check alone decides the result.
        if (api != null && api.optInt("statusCode") == 0) {
            JSONObject res = getResult();
            if (res != null && res.optJSONObject("memberResponse") != null) {
                return true;
            }
        }
        return false;
    }

    public boolean isOverallSuccess() {
        JSONObject api = getApiStatus();
        // A missing overallStatus gives an empty string and therefore false.
        return api != null && api.optString("overallStatus").equalsIgnoreCase("success");
    }

    public boolean isCanceled() {
        // Returns true as soon as any Transaction.Details.Detail entry has Status.Name equal to
        // "Canceled" ignoring case; entries without a Status object are skipped.
        JSONObject trans = getTransaction();
        if (trans != null) {
            JSONObject details = trans.optJSONObject("Details");
            JSONArray detail = details != null ? details.optJSONArray("Detail") : null;
            if (detail != null && detail.length() > 0) {
                for (int i = 0, size = detail.length(); i < size; i++) {
                    JSONObject detailObject = detail.optJSONObject(i);
                    if (detailObject != null && detailObject.has("Status")) {
                        JSONObject status = detailObject.optJSONObject("Status");
                        if (status != null && status.optString("Name").equalsIgnoreCase(
                                "Canceled")) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same lookup path as getPayerCardTokenFrom, but the fallback is the literal "Unavailable"
     * instead of an empty string.
     */
    public String getIssuerCountryFrom(JSONObject transaction) {
        String issuerCountry = "Unavailable";
        if(transaction==null) transaction = getTransaction();
        if (transaction != null && transaction.has("Payer")) {
            JSONObject payerObj = transaction.optJSONObject("Payer");
            if (payerObj != null && payerObj.has("IssuerCountry")) {
                issuerCountry = payerObj.optString("IssuerCountry");
            }
        }
        return issuerCountry;
    }

    public String getIssuerCountry() {
        return getIssuerCountryFrom(null);
    }

    /**
     * -10452 is returned when there is no transaction or no ResponseCode, which sends
     * getPaymentFailureMessages to its default branch; a ResponseCode that cannot be read as a
     * number yields optInt's 0, which that method treats as no failure.
     */
    public int getResponseCode() {
        JSONObject transaction = getTransaction();
        if (transaction != null && transaction.has("ResponseCode")) {
            return transaction.optInt("ResponseCode");
        }
        return -10452;
    }

    /**
     * Returns null without a transaction or Status object, but an empty string when Status lacks
     * TransactionLastState.
     */
    public String getTransactionLastState() {
        JSONObject transaction = getTransaction();
        if (transaction != null) {
            JSONObject statusObj = transaction.optJSONObject("Status");
            if(statusObj!=null)return statusObj.optString("TransactionLastState");
        }
        return null;
    }

    /**
     * Only the first entry of apiStatus.errors is inspected; -100 means no errors, or a first
     * entry that is not an object or has no code.
     */
    public int getFirstErrorCode() {
        JSONArray errorArray = getErrors();
        if (errorArray != null && errorArray.length() > 0) {
            JSONObject errorJson = errorArray.optJSONObject(0);
            if (errorJson != null && errorJson.has("code")) {
                return errorJson.optInt("code");
            }
        }
        return -100;
    }

    /**
     * Get error message based on error code.
     *
     * @param errorJson JSONObject containing error details
     * @return pair of the error message and whether it is the generic technical failure
     */
    public Pair<String, Boolean> getErrorMessage(JSONObject errorJson) {
        // Unlike the other error readers this expects the key "errorCode" on the passed object
        // rather than "code".
        if(errorJson != null && errorJson.has("errorCode")) {
            int errorCode = errorJson.optInt("errorCode");
            String msisdn = Core.INSTANCE.getCurrentMSIDN();
            // isLocalUser needs a non-empty current number for which isUAENumber together with a
            // false isDuUser does not hold; it only affects code -12.
            boolean isLocalUser = msisdn != null && !msisdn.isEmpty() && !(Core.INSTANCE.isUAENumber(msisdn) && !SmilesCore.INSTANCE.isDuUser());
            switch (errorCode) {
                case -9:
                    return new Pair<>(ThemeHelper.getString(
                            "technical_payment_failed"), false);

                case -18:
                    return new Pair<>(ThemeHelper.getString("local_card_not_allowed"), false);

                case -15:
                    return new Pair<>(ThemeHelper.getString("int_card_not_allowed"), false);

                case -12:
                    // Example: for -12 a local user gets local_card_not_allowed and any other user
                    // gets card_limit_reached.
                    return new Pair<>(isLocalUser ? ThemeHelper.getString("local_card_not_allowed") : ThemeHelper.getString("card_limit_reached"), false);

                // Any unlisted code is flagged true as the generic technical failure, while -9
                // returns the same text flagged false.
                default:
                    return new Pair<>(ThemeHelper.getString(
                            "technical_payment_failed"), true);
            }
        }else {
            return new Pair<>(ThemeHelper.getString("technical_payment_failed"), true);
        }
    }

    /**
     * Map the transaction response code to a title and message pair.
     * @return pair of title and message, both empty for response code 0
     */
    public Pair<String, String> getPaymentFailureMessages() {
        // Determine helper messages
        final String title_technical_failure = ThemeHelper.getString("payment_unsuccessful");
        final String title_declined = ThemeHelper.getString("payment_declined");
        // Response code 0 yields two empty strings; the -10452 fallback from getResponseCode lands
        // in the default branch with the purchase_declined title.
        final int responseCode = getResponseCode();

        switch(responseCode) {
            case 0:
                return new Pair<>("", "");

            case 1: {
                // Code 1 depends on the current number: isUAENumber with isDuUser false gives
                // epg_limit_reached, any other case gives local_card_not_allowed.
                if (Core.INSTANCE.isUAENumber(Core.INSTANCE.getCurrentMSIDN()) && !SmilesCore.INSTANCE.isDuUser()) {
                    return new Pair<>(title_declined, ThemeHelper.getString("epg_limit_reached"));
                } else {
                    return new Pair<>(title_declined, ThemeHelper.getString("local_card_not_allowed"));
                }
            }
            case 2:
                return new Pair<>(title_declined, ThemeHelper.getString("epg_account_not_found"));
            case 3:
                return new Pair<>(title_declined, ThemeHelper.getString("epg_account_inactive"));
            case 4:
                return new Pair<>(title_declined, ThemeHelper.getString("smiles_insufficient_balance"));

            // Codes 58, 62, 63, 199 and 999 use the technical-failure title; every other listed
            // code uses the declined title, and unlisted codes use a third title.
            case 58:
                return new Pair<>(title_technical_failure, ThemeHelper.getString("transaction_timeout"));
            case 62:
            case 63:
                return new Pair<>(title_technical_failure, ThemeHelper.getString("technical_payment_failed"));
            case 66:
                return new Pair<>(title_declined, ThemeHelper.getString("epg_transaction_not_allowed"));
            case 59:
            case 67:
            case 95:
                return new Pair<>(title_declined, ThemeHelper.getString("epg_transaction_rejected"));
            case 114:
                return new Pair<>(title_declined, ThemeHelper.getString("epg_security_issue"));

            case 102:
                return new Pair<>(title_declined, ThemeHelper.getString("card_blocked"));
            case 104:
            case 111:
                return new Pair<>(title_declined, ThemeHelper.getString("epg_transaction_not_allowed"));
            case 101:
            case 103:
                return new Pair<>(title_declined, ThemeHelper.getString("epg_transaction_rejected"));
            case 105:
            case 106:
                return new Pair<>(title_declined, ThemeHelper.getString("epg_limit_reached"));
            case 107:
                return new Pair<>(title_declined, ThemeHelper.getString("card_limit_reached"));
            case 108:
                return new Pair<>(title_declined, ThemeHelper.getString("epg_customer_authorization"));
            case 116:
                return new Pair<>(title_declined, ThemeHelper.getString("epg_transaction_expired"));

            // -------- CANCELLED (user action) --------
            case 112:
                return new Pair<>(title_declined, ThemeHelper.getString("transaction_cancelled_by_user"));

            case 5141:
                // International card not allowed
                return new Pair<>(title_declined, ThemeHelper.getString("int_card_not_allowed"));
            case 5700:
                // Card limit reached
                return new Pair<>(title_declined, ThemeHelper.getString("card_limit_reached"));

            case 999:
            case 199:
                return new Pair<>(title_technical_failure, ThemeHelper.getString("technical_payment_failed"));
            case 117:
            case 118:
                return new Pair<>(title_declined, ThemeHelper.getString("epg_transaction_not_allowed"));

            // -------- Default/Unknown Error --------
            default:
                return new Pair<>(ThemeHelper.getString("purchase_declined"), ThemeHelper.getString("technical_payment_declined"));
        }
    }

    /**
     * Only follows response.response.data.Transaction and returns null when any level is missing;
     * the transaction getters above all start from here.
     */
    public JSONObject getTransaction() {
        JSONObject result = null;
        if (response != null) {
            JSONObject jsonResponse = response.optJSONObject("response");
            if (jsonResponse != null) {
                JSONObject data = jsonResponse.optJSONObject("data");
                if (data != null) {
                    return data.optJSONObject("Transaction");
                }
            }
        }
        return result;
    }

    public JSONArray getVouchers() {
        // Read through getResult, so vouchers are found under either result location that
        // getResult accepts.
        JSONObject result = getResult();
        if (result != null) {
            return result.optJSONArray("vouchers");
        }
        return null;
    }

    /**
     * Returns the transactionList of the first transactions entry whose accountNumber equals the
     * current normalized number, or null when no entry matches, so only the list of the current
     * account is ever returned.
     */
    public JSONArray getTransactionList() {
        JSONObject result = getResult();
        if (result != null) {
            if(result.has("transactions")) {
                JSONArray allTransactions = result.optJSONArray("transactions");
                if(allTransactions!=null&&allTransactions.length()>0){
                    final String currentNum = com.ixnenex.octochat.model.ChatContactManager.getInstance().getCurrentMsisdnNormalized();
                    // we get the list of transaction for current selected account number
                    for(int i=0, count=allTransactions.length();i<count;i++){
                        JSONObject accountDetails = allTransactions.optJSONObject(i);
                        if(accountDetails!=null&&accountDetails.has("accountNumber")){
                            String accountNumber = accountDetails.optString("accountNumber");
                            if(currentNum!=null&&currentNum.equals(accountNumber)){
                                return accountDetails.optJSONArray("transactionList");
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Works in two passes: first keep the accountsInfo entries whose accountNumber equals the
     * current normalized number, then prefer the first kept entry whose status is active or
     * suspended, else the first kept entry. Example: kept statuses "closed" then "Suspended"
     * return the second; only "closed" returns that one; no entry for this number returns null. A
     * suspended account can be returned, so isAccountActive may still be false.
     */
    public JSONObject getActiveAccount() {
        // Validate member response and get accounts array safely
        JSONObject memberResponse = getMemberResponse();
        JSONObject activeAccount = null;

        if (memberResponse != null) {
            JSONArray accountsInfo = new JSONArray();
            JSONArray accounts = memberResponse.optJSONArray("accountsInfo");
            if(accounts!=null&&accounts.length()>0){
                // we get the list of accounts for current registered user
                String accNum = com.ixnenex.octochat.model.ChatContactManager.getInstance().getCurrentMsisdnNormalized();
                for(int i=0,count=accounts.length();i<count;i++){
                    JSONObject accJso = accounts.optJSONObject(i);
                    if(accJso!=null){
                        String accountNumber = accJso.optString("accountNumber");
                        if(!accountNumber.isEmpty()&&accountNumber.equals(accNum)){
                            accountsInfo.put(accJso);
                        }
                    }
                }
            }
            // Iterate over account details to find an active or suspended account if available
            for (int i = 0; i < accountsInfo.length(); i++) {
                JSONObject accountDetails = accountsInfo.optJSONObject(i);
                if (accountDetails != null) {
                    String accountStatus = accountDetails.optString("accountStatus").toLowerCase();
                    if (!accountStatus.isEmpty()&&(accountStatus.equalsIgnoreCase("active")||accountStatus.equalsIgnoreCase("suspended"))) {
                        activeAccount = accountDetails;
                        break;
                    }
                }
            }
            if(activeAccount==null && accountsInfo.length()>0){
                activeAccount = accountsInfo.optJSONObject(0);
            }
        }
        return activeAccount;
    }

    public String getAccountStatus() {
        // Get the active account object
        JSONObject activeAccount = getActiveAccount();
        if (activeAccount != null) {
            // The status keeps its original case, and an account without accountStatus yields an
            // empty string rather than null.
            String accountStatus = activeAccount.optString("accountStatus");
            // Return only the account status
            return accountStatus;
        }
        // Return null if no active account or no account details is found
        return null;
    }

    /**
     * Looks in response.data first and falls back to response.response, then reads data.apiStatus
     * inside it. If response.data exists but has no data.apiStatus, the response.response branch
     * is not tried and null is returned.
     */
    public JSONObject getApiStatus() {
        JSONObject apiStatus = null;
        if (response != null) {
            JSONObject data = response.optJSONObject("data");
            if (data == null) data = response.optJSONObject("response");
            if (data != null) {
                JSONObject dataObj = data.optJSONObject("data");
                if (dataObj != null) apiStatus = dataObj.optJSONObject("apiStatus");
            }
        }
        return apiStatus;
    }

    /**
     * Null when apiStatus or its errors array is absent; hasCeasedPurchaseError and
     * getFirstErrorCode treat null and empty alike.
     */
    public JSONArray getErrors() {
        JSONArray errors = null;
        JSONObject apiStatus = getApiStatus();
        if (apiStatus != null) errors = apiStatus.optJSONArray("errors");
        return errors;
    }
    /**
     * Starts from internal_server_error and returns it unchanged unless a specific case matches; a
     * top-level error flag, a missing response.response.data, a missing apiStatus or an unknown
     * endpoint all keep it.
     */
    public String getResponseErrorMessage(String endPoint) {
        String message = ThemeHelper.getString("internal_server_error");
        if (response != null) {
            // Check for top-level error flag first
            if (response.optBoolean("error")) return message;
            // Fallback to checking apiStatus for errors
            JSONObject jsonResponse = response.optJSONObject("response");
            JSONObject data = null;

            if (jsonResponse != null) {
                data = jsonResponse.optJSONObject("data");
                if (data != null) {

                   // The cap-limit endpoint is checked on AckMessage.ErrorDescription instead of
                   // apiStatus; only text containing the no-capping-limit sentence maps to
                   // technical_payment_failed.
                   if(endPoint!=null && endPoint.equalsIgnoreCase("ewallet/capLimitInquiry")) {
                       JSONObject ackMessageObj = data.optJSONObject("AckMessage");
                       if (ackMessageObj != null) {
                           final String errDes = ackMessageObj.optString("ErrorDescription");
                           if (!errDes.isEmpty() && errDes.contains("No Capping Limit found for this Account.")) {
                               return ThemeHelper.getString("technical_payment_failed");
                           }
                       }
                   }else {
                       JSONObject apiStatus = data.optJSONObject("apiStatus");
                       JSONObject result = data.optJSONObject("result");
                       if (apiStatus != null) {
                           JSONArray apiErrors = apiStatus.optJSONArray("errors");
                           JSONObject firstApiError = null;
                           if (apiErrors != null && apiErrors.length() > 0) {
                               firstApiError = apiErrors.optJSONObject(0);
                           }
                           int apiCode = 0;
                           if (endPoint != null && !endPoint.isEmpty()) {
                               // Maps the endpoint to a small code for the second switch; this
                               // match is case-sensitive, unlike the cap-limit check, and any
                               // other endpoint becomes -1 and keeps the default message.
                               switch (endPoint) {
                                   case "smiles/payment":
                                       apiCode = 1;
                                       break;
                                   case "smiles/listVouchers":
                                       apiCode = 2;
                                       break;
                                   case "smiles/listTransaction":
                                       apiCode = 0;
                                       break;
                                   default:
                                       apiCode = -1;
                               }

                               switch (apiCode) {
                                   case 1:
                                       if (firstApiError != null) {
                                           String errorMessage = firstApiError.optString("message");
                                           int code = firstApiError.optInt("code");

                                           // An "Offer has expired" message takes priority over
                                           // code 4502; any other first error keeps the default
                                           // message.
                                           if (errorMessage.equalsIgnoreCase("Offer has expired"))
                                               return ThemeHelper.getString("offer_has_expired");
                                           else if (code == 4502)
                                               return ThemeHelper.getString("smiles_ceased_purchase");

                                       }
                                       break;

                                   case 2:
                                       if (firstApiError != null) {
                                           // The server's own text is shown, which is empty when
                                           // the first error has no "message".
                                           message = firstApiError.optString("message");
                                       }
                                       break;
                                   case 0:
                                       if (result != null) {
                                           JSONArray transactions = result.optJSONArray("transactions");
                                           if (transactions == null || transactions.length() == 0) {
                                               // An absent or empty transactions array yields the
                                               // literal marker "NO_TRANSACTION" rather than a
                                               // localized string, so a caller can test for that
                                               // value.
                                               message = "NO_TRANSACTION";
                                           }
                                       }
                                       break;
                               }
                           } else if (firstApiError != null) {
                               // Reached only for a null or empty endpoint: the first error's
                               // message is logged and technical_payment_failed is returned.
                               final int code = firstApiError.optInt("code");
                               Logger.debug("SmilesResponseModel", "api response message:\n" + firstApiError.optString(
                                       "message"));
                               return ThemeHelper.getString(
                                       "technical_payment_failed");
                           }
                       }
                   }
                }
            }
        }
        return message;
    }

    /**
     * Only the first non-null entry of errors decides the result, because the loop returns right
     * after the switch; no errors gives a pair of empty strings. Example: code 2751 gives
     * invalid_pin_code with please_try_again, 2754 an empty title with
     * redeem_voucher_failed_status, any other code an empty title with redeem_voucher_failed.
     */
    public Pair<String, String> getRedeemVoucherError() {
        Pair<String, String> message = new Pair<>("", "");
        JSONObject apiStatus = getApiStatus();
        if (apiStatus != null) {
            JSONArray errors = apiStatus.optJSONArray("errors");
            if (errors != null && errors.length() > 0) {
                for (int i = 0, size = errors.length(); i < size; i++) {
                    JSONObject errorJson = errors.optJSONObject(i);
                    if (errorJson != null) {
                        final int errorCode = errorJson.optInt("code");
                        switch (errorCode) {
                            case 2751:
                                message = new Pair<>(
                                        ThemeHelper.getString("invalid_pin_code"),
                                        ThemeHelper.getString("please_try_again"));
                                break;
                            case 2754:
                                message = new Pair<>(
                                        "",
                                        ThemeHelper.getString(
                                                "redeem_voucher_failed_status"));
                                break;
                            default:
                                message = new Pair<>(
                                        "", ThemeHelper.getString(
                                        "redeem_voucher_failed"));
                        }
                        return message;
                    }
                }
            }
        }
        return message;
    }

    /**
     * Extract the account value from the Smiles API response.
     *
     * @return double account value divided by 100, or 0 if not available
     */
    public double getAccountValue() {
        // Reads ResponseHeader.BalanceAndDate.accountValue1 from response.response.data; for
        // example 12345 becomes 123.45.
        JSONObject responseData = getResponseData();
        if (responseData != null) {
            final JSONObject responseHeader = responseData.optJSONObject("ResponseHeader");
            if (responseHeader != null) {
                JSONObject balanceDateObj = responseHeader.optJSONObject("BalanceAndDate");
                if (balanceDateObj != null && balanceDateObj.has("accountValue1")) {
                    final double value = balanceDateObj.optDouble("accountValue1");
                    // optDouble returns NaN for a value that is not numeric, so this check makes
                    // such a value fall through to 0.0.
                    if (!Double.isNaN(value)) return value / 100.0;
                }
            }
        }
        return 0.0;
    }

    /**
     * Returns null when response.response.data or ResponseHeader is missing, but an empty string
     * when only RemainingCapLimit is missing.
     */
    public String getRemainingCapLimit() {
        JSONObject responseData = getResponseData();
        if (responseData != null) {
            final JSONObject responseHeader = responseData.optJSONObject("ResponseHeader");
            if (responseHeader != null) {
                return responseHeader.optString("RemainingCapLimit");
            }
        }
        return null;
    }

    /**
     * Get the result object of the response.
     *
     * @return JSONObject result of the Smiles API response
     */
    public JSONObject getResult() {
        // Tries response.data, then response.response; inside it a direct result object wins over
        // data.result. Example: {"data":{"result":{}}} resolves through the first branch and
        // {"response":{"data":{"result":{}}}} through the second. As in getApiStatus, a present
        // response.data stops the fallback.
        JSONObject result = null;
        if (response != null) {
            JSONObject jsonData = response.optJSONObject("data");
            if (jsonData == null) jsonData = response.optJSONObject("response");
            if (jsonData != null) {
                if (jsonData.optJSONObject("result") != null) {
                    result = jsonData.optJSONObject("result");
                }else if (jsonData.optJSONObject("data") != null) {
                    JSONObject dataObj = jsonData.optJSONObject("data");
                    if(dataObj!=null) result = dataObj.optJSONObject("result");
                }
            }
        }
        return result;
    }

    public JSONObject getMemberResponse() {
        // getMemberInfo walks the same path one level further, down to memberResponse.memberInfo.
        return JsonUtils.getJsonObject(getResult(), "memberResponse");
    }

    public JSONObject getMemberInfo() {
        JSONObject result = getResult();
        if (result != null) {
            JSONObject memberResponse = result.optJSONObject("memberResponse");
            if (memberResponse != null) {
                return memberResponse.optJSONObject("memberInfo");
            }
        }
        return null;
    }

    /**
     * Extract purchase response details from Smiles API response.
     *
     * @return JSONObject containing purchase response details.
     */
    public JSONObject getPurchaseResponse() {
        // purchaseResponseDto is looked for in getResult() first, then in a data object:
        // response.response.data when that exists, otherwise response.data.
        JSONObject responseObj = null;
        // check if the response contains the result object first
        final JSONObject result = getResult();
        if (result != null && result.has("purchaseResponseDto"))
            responseObj = result.optJSONObject("purchaseResponseDto");
        else {
            // Get the top-level response object, if it might be in a 'data' sub-object
            JSONObject topLevel = response;
            if (response != null && response.has("response")) {
                final JSONObject responseData = response.optJSONObject("response");
                if (responseData != null && responseData.optJSONObject("data") != null)
                    topLevel = responseData;
            }

            if (topLevel != null) {
                final JSONObject data = topLevel.optJSONObject("data");
                if (data != null) {
                    responseObj = data.optJSONObject("purchaseResponseDto");
                }
            }
        }
        return responseObj;
    }

    public String getTransactionNo(JSONObject purchaseObj) {
        // With null it reads from getPurchaseResponse(); it returns null without a purchase object
        // and an empty string when transactionNo is missing.
        if(purchaseObj==null) purchaseObj = getPurchaseResponse();
        if (purchaseObj != null) {
            return purchaseObj.optString("transactionNo");
        }
        return null;
    }

    public String localizeKeyFor(String key, JSONObject object) {
        // Appends "Ar" in right-to-left mode or "En" otherwise, so "title" becomes "titleAr" or
        // "titleEn"; when an object is given and lacks that suffixed key, the bare key is
        // returned. localizeKey passes no object and so always returns the suffixed key.
        String finalKey = key + (App.instance.isRtl() ? "Ar":"En");
        if(object!=null) {
            final boolean hasKey = object.has(finalKey);
            if(!hasKey)finalKey = key;
        }
        return finalKey;
    }
    public String localizeKey(String key){
        return localizeKeyFor(key, null);
    }

    /**
     * Only follows response.response.data, unlike getResult and getApiStatus which also accept a
     * top-level data object; getAccountValue and getRemainingCapLimit read from here.
     */
    public JSONObject getResponseData() {
        JSONObject responseData = null;
        if (response != null) {
            JSONObject jsonResponse = response.optJSONObject("response");
            if (jsonResponse != null) {
                responseData = jsonResponse.optJSONObject("data");
            }
        }
        return responseData;
    }
}
