/*
 * Acts as the client for a wallet REST backend. Most request methods build a JSON body, or a GET
 * URL carrying the username, resolve the path with buildUrl against Core's discover URL, send it
 * through HttpClient, and give the listener the parsed JSONObject or null for an empty reply. Some
 * replies also feed in-memory caches: the blocked-users list from getPaymentBlockedUsers and
 * unblockPaymentRequest, providers from queryDonations and queryPayServices, and the registration
 * flag from checkWalletRegistration. Countries and products come from loadConfig. Frequently
 * contacted bill and top-up lists are read from AppPreferences at construction, and reset clears
 * part of this state and cancels a pending registration check.
 */
package app.ewallet;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.MessageHelper;

import app.image.HttpClient;
import app.image.RequestHandle;

import app.listener.JsonObjectListener;

import app.payment.PaymentRequest;

import app.device.DeviceIdProvider;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import app.json.DateUtils2;
import app.json.JsonUtils;

/**
 * Handles EWallet REST API communication and caching of
 * wallet-related state (registration status, providers, blocked users, etc.).
 */
public class EWalletService {

    /** Cached blocked-users list from the server (nullable). */
    private JSONArray blockedUsers;
    /** Cached local help content (nullable). */
    private JSONObject cachedHelp;
    /** Raw ewallet configuration response (nullable). */
    private JSONObject rawConfig;
    /** Map of countryCode -> deliveryOption -> array of products (nullable). */
    private JSONObject productsByCountry;
    /** Map of countryCode -> country JSON object (nullable). */
    private JSONObject countriesByCode;
    /** Map of providerId -> provider JSON object (nullable). */
    private JSONObject providersById;
    /** Whether the current user has a registered EWallet account. */
    private boolean walletRegistered = false;
    /** Pending async call to check wallet registration (null when idle). */
    private RequestHandle walletRegCall;
    /** Cached frequently contacted bill-provider accounts. */
    private JSONArray billContacts;
    /** Cached frequently contacted topup-provider accounts. */
    private JSONArray topupContacts;
    /** Pending async req to fetch user's beneficiary list (null when idle). */
    private RequestHandle beneficiaryCall;

    /**
     * Loads the cached bill and top-up contact arrays from AppPreferences so they are usable right
     * after construction; a missing or empty preference leaves an empty JSONArray rather than
     * null.
     */
    public EWalletService() {
        AppPreferences prefs = AppPreferences.instance;
        String json = prefs.getJsonString("BILL_FREQUENTLY_CONTACTED");
        if (json != null && !json.isEmpty()) {
            billContacts = JsonUtils.parseJsonArray(json);
        } else {
            billContacts = null;
        }
        // This second null check also catches JsonUtils.parseJsonArray returning null for text it
        // cannot parse, so the field always starts non-null here.
        if (billContacts == null) {
            billContacts = new JSONArray();
        }
        // Same pattern for the top-up list, reusing the json variable.
        json = prefs.getJsonString("TOPUP_FREQUENTLY_CONTACTED");
        if (json != null && !json.isEmpty()) {
            topupContacts = JsonUtils.parseJsonArray(json);
        } else {
            topupContacts = null;
        }
        if (topupContacts == null) {
            topupContacts = new JSONArray();
        }
    }

    /**
     * Registers the given account number as an alias by posting to the addAlias endpoint; the
     * listener receives the parsed reply, or null when the body is null or empty.
     */
    public RequestHandle addAlias(final String accountNumber, final String pin, final String deviceId,
            final JsonObjectListener listener) {
        String url = buildUrl("ewallet/addAlias");

        JSONObject params = new JSONObject();
        // The "/MSISDN" suffix is appended without checking, unlike removeAlias, so callers pass
        // the bare number; accountNumber must be non-null because concat is called on it.
        JsonUtils.putString(params, "accountNumber", accountNumber.concat("/MSISDN"));
        JsonUtils.putString(params, "username", Core.INSTANCE.getUsername());
        JsonUtils.putString(params, "authenticationPIN", pin);
        JsonUtils.putString(params, "deviceId", deviceId);

        return HttpClient.post(url, params, ServiceManager.getActive(), new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                if (response == null || response.isEmpty()) {
                    if (listener != null) {
                        listener.onJsonObject(null);
                    }
                } else {
                    JSONObject json = JsonUtils.parseJsonObject(response);
                    if (listener != null) {
                        listener.onJsonObject(json);
                    }
                }
            }
        });
    }

    /**
     * Removes a user from the locally cached blocked-users list.
     *
     * @param sender sender phone number (stripped of domain before comparison).
     */
    public void removeBlockedUser(String sender) {
        // An absent or empty cache needs no rebuild, so the method returns and leaves blockedUsers
        // as it is, with null staying null.
        if (blockedUsers == null || blockedUsers.length() <= 0)
            return;
        int len = blockedUsers.length();
        // A new array is built and swapped in instead of removing in place, so an array obtained
        // earlier from getBlockedUsers keeps its old entries.
        JSONArray updated = new JSONArray();
        for (int i = 0; i < len; i++) {
            JSONObject user = blockedUsers.optJSONObject(i);
            // Entries that are not JSON objects are not copied, so they drop out of the rebuilt
            // list along with the matching user.
            if (user != null) {
                String number = user.optString("mobile_number");
                String cleanSender = MessageHelper.stripDomain(sender);
                // Comparison ignores case, and every matching entry is dropped, so duplicates go
                // together; a user without mobile_number yields "" from optString and is kept
                // unless the stripped sender is also empty.
                if (!number.equalsIgnoreCase(cleanSender)) {
                    updated.put(user);
                }
            }
        }
        blockedUsers = updated;
    }

    /**
     * Clears the cached wallet state and cancels a pending registration check.
     */
    public void reset() {
        // Only these four values are cleared; countries, products, providers, raw config and help
        // stay as loaded. After reset the two contact arrays are null, not the empty arrays the
        // constructor sets, so readers must handle both.
        blockedUsers = null;
        walletRegistered = false;
        billContacts = null;
        topupContacts = null;
        // The handle is read into a local before cancelling, and the field is nulled afterwards so
        // a later refresh starts from idle; nothing happens when no check is pending.
        RequestHandle pending = walletRegCall;
        if (pending != null) {
            pending.cancel();
            walletRegCall = null;
        }
    }

    /**
     * Adds a bill-provider contact to EWallet service, or updates it when the
     * contact already carries a contact id.
     *
     * @param contact  contact JSON (may include provider id, username, phone,
     *                 nickname).
     * @param pin      authentication PIN.
     * @param listener callback invoked with the response JSON.
     * @return the async request handle.
     */
    public RequestHandle addBillProviderContact(JSONObject contact, final String pin, final JsonObjectListener listener) {
        // A null contact is answered synchronously with a null result and no request is sent, so
        // the caller gets both a listener call and a null handle.
        if (contact == null) {
            if (listener != null) {
                listener.onJsonObject(null);
            }
            return null;
        }
        JSONObject params = new JSONObject();
        String url = buildUrl("ewallet/addbillprovidercontact");
        // A non-empty billprovidercontactid later switches the call from add to update; optString
        // yields "" for an absent key, which keeps it an add.
        String contactId = contact.optString("billprovidercontactid");
        String deviceId = DeviceIdProvider.getInstance().getPlainDeviceId();
        String refNo = contact.optString("customerreference");
        String senderNumber = ChatContactManager.getInstance().getLinkedAccountNumber();
        // providerFri and billProvider read the same key; the first only drives the top-up default
        // below, the second fills both billproviderfri and serviceProvider.
        String providerFri = contact.optString("billproviderusername");
        String billProvider = contact.optString("billproviderusername");
        String contactName = contact.optString("contactname");
        String beneficiaryName = contact.optString("beneficiaryName");
        String displayName = contact.optString("billerDisplayName");
        String billerPin = contact.optString("pin");
        // When the contact carries a pin it is appended to the name with a ":::" separator and
        // also sent as accountPin; for example contactname "Home" with pin "1234" is sent as
        // "Home:::1234".
        if (!billerPin.isEmpty()) {
            contactName += ":::" + billerPin;
        }
        String consumerNumber = contact.optString("customerreference");
        String billNotification = contact.optString("billNotificationEnable");
        String serviceId = contact.optString("serviceId");
        String commandId = contact.optString("commandId");
        String commandActionId = contact.optString("commandActionId");
        // An absent notification flag is sent as the string "FALSE", so the key is always present
        // in the body.
        if (billNotification.isEmpty()) {
            billNotification = "FALSE";
        }
        JsonUtils.putString(params, "accountNumber", senderNumber);
        JsonUtils.putString(params, "username", Core.INSTANCE.getUsername());
        JsonUtils.putString(params, "authenticationPIN", pin);
        JsonUtils.putString(params, "billproviderfri", billProvider);
        JsonUtils.putString(params, "customerreference", refNo);
        JsonUtils.putString(params, "contactname", contactName);
        JsonUtils.putString(params, "beneficiaryName", beneficiaryName);
        JsonUtils.putString(params, "serviceId", serviceId);
        JsonUtils.putString(params, "commandId", commandId);
        JsonUtils.putString(params, "commandActionId", commandActionId);
        JsonUtils.putString(params, "billNotificationEnable", billNotification);
        // providerPin is always sent empty; the contact's pin travels in accountPin and inside
        // contactname instead.
        JsonUtils.putString(params, "providerPin", "");
        JsonUtils.putString(params, "accountPin", billerPin);
        JsonUtils.putString(params, "billerDisplayName", displayName);
        JsonUtils.putString(params, "serviceProvider", billProvider);
        JsonUtils.putString(params, "deviceId", deviceId);
        JsonUtils.putString(params, "consumerNumber", consumerNumber);
        // topupAmount is chosen in order: the contact's own value, else "10" for one specific
        // provider username compared case-insensitively, else the key is omitted.
        String topupAmount = contact.optString("topupAmount");
        if (!topupAmount.isEmpty()) {
            JsonUtils.putString(params, "topupAmount", topupAmount);
        } else if (providerFri.equalsIgnoreCase("nol.sp")) {
            JsonUtils.putString(params, "topupAmount", "10");
        }
        // On the update path the URL is replaced, the contact id is added and additionalInfo
        // carries a one-element array holding only consumerNumber; the add path sends none of
        // these.
        if (!contactId.isEmpty()) {
            url = buildUrl("ewallet/updatebillprovidercontact");
            JsonUtils.putString(params, "billprovidercontactid", contactId);
            JSONArray additionalInfo = new JSONArray();
            JSONObject item = new JSONObject();
            JsonUtils.putString(item, "consumerNumber", consumerNumber);
            additionalInfo.put(item);
            JsonUtils.putObject(params, "additionalInfo", additionalInfo);
        }
        return HttpClient.post(url, params, ServiceManager.getActive(), new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                // respJson stays null for a null or empty body, and that null is what the listener
                // receives.
                JSONObject respJson = null;
                if (response != null && !response.isEmpty()) {
                    respJson = JsonUtils.parseJsonObject(response);
                    // After a success reply the stored PIN is replaced by the one just used, but
                    // only when a non-empty stored PIN exists and differs, so a user who never
                    // stored a PIN still has none afterwards.
                    if (DataValidator.isSuccessResponse(respJson)) {
                        Core core = Core.INSTANCE;
                        String storedPin = core.getPIN();
                        if (storedPin != null && !storedPin.isEmpty() && !storedPin.equals(pin)) {
                            core.storePIN(pin);
                        }
                    }
                }
                if (listener != null) {
                    listener.onJsonObject(respJson);
                }
            }
        });
    }

    /**
     * Builds a JSON amount object {amount, currency} with a 2-decimal US-locale
     * format. Defaults currency to "AED" when absent.
     */
    private JSONObject buildAmount(final double amount, final String currency) {
        // The formatter is pinned to Locale.US so the decimal separator is a dot on any device
        // locale; "#.##" gives at most two decimals and no grouping, so 1234.5 becomes "1234.5",
        // 7.0 becomes "7" and 10.456 becomes "10.46".
        JSONObject money = new JSONObject();
        DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        df.applyPattern("#.##");
        String amountStr = df.format(amount);
        JsonUtils.putString(money, "amount", amountStr);
        String cur = (currency == null || currency.isEmpty()) ? "AED" : currency;
        JsonUtils.putString(money, "currency", cur);
        return money;
    }

    /**
     * Appends restParams to baseUrl, inserting a "/" only when neither side
     * provides it so the REST URL is always well-formed.
     */
    private String buildUrl(String restParams) {
        // Null input gives a null URL; every caller in this class passes a literal path.
        if (restParams == null) {
            return null;
        }
        String base = Core.INSTANCE.getDiscoverUrl();
        // Only a missing slash is added; when both sides already carry one, both are kept. For
        // example a base "B" with "ewallet/getBalance" gives "B/ewallet/getBalance". The discover
        // URL must be non-null since endsWith is called on it.
        if (!base.endsWith("/") && !restParams.startsWith("/")) {
            base = base + "/";
        }
        return base + restParams;
    }

    /**
     * Performs a GET to buildUrl(restParams)?username=..:
     * builds URL + ?username,
     * fetches, parses, delivers to listener.
     */
    private RequestHandle fetchWithUsername(String restParams, final JsonObjectListener listener) {
        // The username is appended as the single query parameter exactly as Core returns it; the
        // GET sends no body, so null is passed as the parameter object.
        String url = buildUrl(restParams);
        url += "?username=" + Core.INSTANCE.getUsername();

        return HttpClient.get(url, null, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                // json stays null for a null or empty body, and the listener is told null in that
                // case.
                JSONObject json = null;
                if (response != null && !response.isEmpty()) {
                    json = JsonUtils.parseJsonObject(response);
                }
                if (listener != null) {
                    listener.onJsonObject(json);
                }
            }
        });
    }

    /**
     * Asynchronously fetches the bill-provider list from the server.
     */
    public RequestHandle queryBillProviders(JsonObjectListener listener) {
        // Shares fetchWithUsername with queryTopupProviders; unlike queryDonations and
        // queryPayServices, the reply is not fed into the provider cache.
        return fetchWithUsername("ewallet/queryBillProviders", listener);
    }

    /**
     * Posts the final quotation for a remittance. The sender comes from the linked account, the
     * senderFRI argument is sent as defaultFRI, and the receiving FRI is a fixed constant shared
     * with quotation.
     */
    public RequestHandle finalQuotation(String transactionId, String quoteId, String pin, double amount,
            JSONArray additionalDetails, String referenceId, String senderFRI, final JsonObjectListener listener) {
        String url = buildUrl("ewallet/finalQuotation");
        JSONObject params = new JSONObject();
        String senderAccount = ChatContactManager.getInstance().getLinkedAccountNumber();
        String receivingFri = "920000000000";

        JsonUtils.putString(params, "username", Core.INSTANCE.getUsername());
        JsonUtils.putString(params, "authenticationPIN", pin);
        JsonUtils.putString(params, "senderfri", senderAccount);
        JsonUtils.putString(params, "referenceid", quoteId);
        JsonUtils.putString(params, "receivingFri", receivingFri);
        JsonUtils.putString(params, "defaultFRI", senderFRI);

        // The amount is put as a raw double rather than through buildAmount, so it skips the
        // "#.##" string form used by the transfer calls; the currency is fixed to AED.
        JSONObject moneyDetails = new JSONObject();
        JsonUtils.putObject(moneyDetails, "amount", amount);
        JsonUtils.putString(moneyDetails, "currency", "AED");
        JsonUtils.putJsonObject(params, "moneydetails", moneyDetails);

        JsonUtils.putString(params, "sendernote", "");
        JsonUtils.putString(params, "receivermessage", "");
        // additionalDetails is forwarded as given under the additionalInfo key.
        JsonUtils.putObject(params, "additionalInfo", additionalDetails);

        return HttpClient.post(url, params, ServiceManager.getActive(), new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject json = null;
                if (response != null && !response.isEmpty()) {
                    json = JsonUtils.parseJsonObject(response);
                }
                if (listener != null) {
                    listener.onJsonObject(json);
                }
            }
        });
    }

    /**
     * Fetches the remittance product details.
     *
     * @param listener callback.
     * @return the async request handle.
     */
    public RequestHandle getProductDetails(final JsonObjectListener listener) {
        // The provider and sender identifiers are fixed constants, also sent by getCustomerSummary
        // and getFieldsForProducts; only the username varies per call.
        String url = buildUrl("ewallet/getProductDetails");
        JSONObject params = new JSONObject();
        JsonUtils.putString(params, "providerId", "MoneyGramfsp");
        JsonUtils.putString(params, "username", Core.INSTANCE.getUsername());
        JsonUtils.putString(params, "senderId", "eWalletApp");

        return HttpClient.post(url, params, ServiceManager.getActive(), new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject json = null;
                if (response != null && !response.isEmpty()) {
                    json = JsonUtils.parseJsonObject(response);
                }
                if (listener != null) {
                    listener.onJsonObject(json);
                }
            }
        });
    }

    /**
     * Returns the cached products of a country grouped by delivery option, or null.
     *
     * @param countryCode ISO country code.
     * @return deliveryOption -> products JSON, or null.
     */
    public JSONObject getProducts(String countryCode) {
        // productsByCountry is filled only by loadConfig, so this returns null until a config with
        // a ProductList has been loaded, or for a code with no products. The result is the live
        // cached object.
        if (productsByCountry != null) {
            return productsByCountry.optJSONObject(countryCode);
        }
        return null;
    }

    /**
     * Returns whatever loadConfig last stored, which is null after a call with null.
     */
    public JSONObject getRawConfig() {
        return rawConfig;
    }

    /**
     * Fixes the communication channel to "http-gochat"; every other argument passes through
     * unchanged to getTransactionHistory.
     */
    public RequestHandle getGoChatTransactionHistory(String accountNumber, String pin, int startIndex,
            int numTransactions, final JsonObjectListener listener) {
        return getTransactionHistory(accountNumber, pin, startIndex, numTransactions, "http-gochat", listener);
    }

    /**
     * Posts a paged history request; startIndex and numTransactions are sent as decimal strings,
     * so startIndex 20 with numTransactions 10 sends offset "20" and numberOfTransactions "10".
     */
    public RequestHandle getTransactionHistory(String accountNumber, String pin, int startIndex,
            int numTransactions, String commChannel, final JsonObjectListener listener) {
        String url = buildUrl("ewallet/getTransactionHistory");
        JSONObject params = new JSONObject();
        JsonUtils.putString(params, "accountNumber", accountNumber);
        JsonUtils.putString(params, "username", Core.INSTANCE.getUsername());
        JsonUtils.putString(params, "authenticationPIN", pin);
        JsonUtils.putString(params, "offset", String.valueOf(startIndex));
        JsonUtils.putString(params, "numberOfTransactions", String.valueOf(numTransactions));
        JsonUtils.putString(params, "communicationChannel", commChannel);

        return HttpClient.post(url, params, ServiceManager.getActive(), new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject json = null;
                if (response != null && !response.isEmpty()) {
                    json = JsonUtils.parseJsonObject(response);
                }
                if (listener != null) {
                    listener.onJsonObject(json);
                }
            }
        });
    }

    /**
     * Performs an international money transfer for a previously obtained quote.
     *
     * @param quoteId        quote id.
     * @param pin            authentication PIN.
     * @param defaultFri     default FRI.
     * @param amount         amount in AED.
     * @param additionalInfo additional info array.
     * @param listener       callback.
     * @return the async request handle, or null when a required value is missing.
     */
    public RequestHandle imtTransfer(String quoteId, String pin, String defaultFri, double amount,
            JSONArray additionalInfo, final JsonObjectListener listener) {
        // Every string input must be non-empty and additionalInfo non-null. Otherwise no request
        // is made, the listener is told null synchronously and the method returns null.
        if (quoteId != null && !quoteId.isEmpty() && pin != null && !pin.isEmpty() && defaultFri != null
                && !defaultFri.isEmpty() && additionalInfo != null) {
            String url = buildUrl("ewallet/imtTransfer");
            JSONObject params = new JSONObject();
            String senderNumber = ChatContactManager.getInstance().getLinkedAccountNumber();
            JsonUtils.putString(params, "username", Core.INSTANCE.getUsername());
            JsonUtils.putString(params, "senderfri", senderNumber);
            JsonUtils.putString(params, "authenticationPIN", pin);
            // The amount goes through buildAmount with AED, so 150.0 is sent as "150".
            JsonUtils.putJsonObject(params, "moneydetails", buildAmount(amount, "AED"));
            JsonUtils.putString(params, "quoteid", quoteId);
            JsonUtils.putString(params, "defaultFRI", defaultFri);
            JsonUtils.putObject(params, "additionalInfo", additionalInfo);

            return HttpClient.post(url, params, ServiceManager.getActive(), new RequestHandle.ResponseListener() {
                @Override
                public void onResponse(String response) {
                    JSONObject json = null;
                    if (response != null && !response.isEmpty()) {
                        json = JsonUtils.parseJsonObject(response);
                    }
                    if (listener != null) {
                        listener.onJsonObject(json);
                    }
                }
            });
        }
        // Reached only when validation failed, because the valid path returns from inside the if.
        if (listener != null) {
            listener.onJsonObject(null);
        }
        return null;
    }

    /**
     * Sends money to a user who is not yet a wallet subscriber.
     *
     * @param senderFri        sender FRI.
     * @param receiverFri      receiving account FRI.
     * @param amount           amount.
     * @param currency         currency.
     * @param receiverMessage  message for the receiver.
     * @param pin              authentication PIN.
     * @param receiverUsername receiver username.
     * @param listener         callback.
     * @return the async request handle.
     */
    public RequestHandle inviteSubscriber(String senderFri, String receiverFri, double amount, String currency,
            String receiverMessage, String pin, String receiverUsername, final JsonObjectListener listener) {
        // The device id and formatted money are prepared first; buildAmount turns an empty
        // currency into AED and an amount like 25.5 into "25.5".
        String url = buildUrl("ewallet/inviteSubscriber");
        JSONObject params = new JSONObject();
        String deviceId = DeviceIdProvider.getInstance().getPlainDeviceId();
        JSONObject money = buildAmount(amount, currency);
        JsonUtils.putString(params, "username", Core.INSTANCE.getUsername());
        JsonUtils.putString(params, "senderfri", senderFri);
        JsonUtils.putString(params, "receivingaccountNofri", receiverFri);
        JsonUtils.putString(params, "receivermessage", receiverMessage);
        JsonUtils.putJsonObject(params, "moneydetails", money);
        JsonUtils.putString(params, "deviceId", deviceId);
        JsonUtils.putString(params, "authenticationPIN", pin);
        JsonUtils.putString(params, "receiverUsername", receiverUsername);

        return HttpClient.post(url, params, ServiceManager.getActive(), new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject json = null;
                if (response != null && !response.isEmpty()) {
                    json = JsonUtils.parseJsonObject(response);
                }
                if (listener != null) {
                    listener.onJsonObject(json);
                }
            }
        });
    }

    /**
     * Pays a merchant.
     *
     * @param senderFri       sender FRI.
     * @param merchantFri     merchant account FRI.
     * @param amount          amount.
     * @param currency        currency.
     * @param receiverMessage message for the merchant.
     * @param pin             authentication PIN.
     * @param listener        callback.
     * @return the async request handle.
     */
    public RequestHandle merchantPayment(String senderFri, String merchantFri, double amount, String currency,
            String receiverMessage, String pin, final JsonObjectListener listener) {
        // Same body shape as p2pTransfer without the sender name or receiver username; sendernote
        // is always empty, while the caller's message is forwarded as receivermessage.
        String url = buildUrl("ewallet/merchantPayment");
        String deviceId = DeviceIdProvider.getInstance().getPlainDeviceId();
        JSONObject params = new JSONObject();
        JsonUtils.putString(params, "senderfri", senderFri);
        JsonUtils.putString(params, "receivingaccountNofri", merchantFri);
        JsonUtils.putJsonObject(params, "moneydetails", buildAmount(amount, currency));
        JsonUtils.putString(params, "sendernote", "");
        JsonUtils.putString(params, "receivermessage", receiverMessage);
        JsonUtils.putString(params, "username", Core.INSTANCE.getUsername());
        JsonUtils.putString(params, "authenticationPIN", pin);
        JsonUtils.putString(params, "deviceId", deviceId);

        return HttpClient.post(url, params, ServiceManager.getActive(), new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject json = null;
                if (response != null && !response.isEmpty()) {
                    json = JsonUtils.parseJsonObject(response);
                }
                if (listener != null) {
                    listener.onJsonObject(json);
                }
            }
        });
    }

    /**
     * Transfers money to another wallet subscriber.
     *
     * @param senderFri        sender FRI.
     * @param receiverFri      receiving account FRI.
     * @param amount           amount.
     * @param currency         currency.
     * @param message          not sent to the server.
     * @param pin              authentication PIN.
     * @param receiverUsername receiver username.
     * @param listener         callback.
     * @return the async request handle.
     */
    public RequestHandle p2pTransfer(String senderFri, String receiverFri, double amount, String currency,
            String message, String pin, String receiverUsername, final JsonObjectListener listener) {
        // Both note fields are sent empty, so the message parameter does not reach the server; the
        // display name from Core is sent as nameOfSender.
        String url = buildUrl("ewallet/p2pTransfer");
        String deviceId = DeviceIdProvider.getInstance().getPlainDeviceId();
        Core core = Core.INSTANCE;
        String displayName = core.getDisplayName();
        JSONObject money = buildAmount(amount, currency);
        JSONObject params = new JSONObject();
        JsonUtils.putString(params, "senderfri", senderFri);
        JsonUtils.putString(params, "receivingaccountNofri", receiverFri);
        JsonUtils.putJsonObject(params, "moneydetails", money);
        JsonUtils.putString(params, "sendernote", "");
        JsonUtils.putString(params, "receivermessage", "");
        JsonUtils.putString(params, "nameOfSender", displayName);
        JsonUtils.putString(params, "deviceId", deviceId);
        JsonUtils.putString(params, "authenticationPIN", pin);
        JsonUtils.putString(params, "username", core.getUsername());
        JsonUtils.putString(params, "receiverUsername", receiverUsername);

        return HttpClient.post(url, params, ServiceManager.getActive(), new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject json = null;
                if (response != null && !response.isEmpty()) {
                    json = JsonUtils.parseJsonObject(response);
                }
                if (listener != null) {
                    listener.onJsonObject(json);
                }
            }
        });
    }

    /**
     * Starts a registration check with no listener and keeps its handle in walletRegCall, which
     * reset uses to cancel it; the check's own callback clears the field when the reply arrives.
     */
    public void refreshWalletRegistration() {
        walletRegCall = checkWalletRegistration(null);
    }

    /**
     * Asynchronously initiates the wallet registration check.
     */
    public RequestHandle checkWalletRegistration(JsonObjectListener listener) {
        Core core = Core.INSTANCE;
        String msisdn = core.getCurrentMSIDN();
        // Without a current MSISDN no check is made and null is returned without calling the
        // listener, so a caller waiting on it gets no callback and walletRegistered keeps its
        // value.
        if (msisdn == null || msisdn.isEmpty()) {
            return null;
        }
        core.getUsername();
        // Uses verifyNumber in its account-number form with a fixed filter string; the handle is
        // stored so reset can cancel the check.
        walletRegCall = verifyNumber(msisdn, "CheckWalletRegStatus", false, new JsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject object) {
                // Cleared first so a finished check no longer counts as pending, whatever the
                // reply.
                walletRegCall = null;
                // The flag changes only when response.data.ResponseData exists. Then
                // IsWalleteRegistered "YES" in any case makes it true, and any other value or an
                // absent key makes it false. If any level is missing, the previous value is kept.
                if (object != null) {
                    JSONObject resoponse = object.optJSONObject("response");
                    if (resoponse != null) {
                        JSONObject data = resoponse.optJSONObject("data");
                        if (data != null) {
                            JSONObject ResponseData = data.optJSONObject("ResponseData");
                            if (ResponseData != null) {
                                walletRegistered = ResponseData.optString("IsWalleteRegistered")
                                        .equalsIgnoreCase("YES");
                            }
                        }
                    }
                }
                // The listener receives the raw reply, or null, after the flag has been updated,
                // so it can read isWalletRegistered directly.
                if (listener != null) {
                    listener.onJsonObject(object);
                }
            }
        });
        return walletRegCall;
    }

    /**
     * Fetches the wallet linked to a contact.
     *
     * @param contactUsername contact username.
     * @param listener        callback.
     * @return the async request handle.
     */
    public RequestHandle getLinkedWallet(String contactUsername, final JsonObjectListener listener) {
        // Looks up the wallet of a contact by their username; the listener gets parsed JSON, or
        // null for an empty body.
        String url = buildUrl("ewallet/getLinkedWallet");
        JSONObject params = new JSONObject();
        JsonUtils.putString(params, "contactUsername", contactUsername);
        JsonUtils.putString(params, "username", Core.INSTANCE.getUsername());

        return HttpClient.post(url, params, ServiceManager.getActive(), new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                if (response == null || response.isEmpty()) {
                    if (listener != null) {
                        listener.onJsonObject(null);
                    }
                } else {
                    JSONObject json = JsonUtils.parseJsonObject(response);
                    if (listener != null) {
                        listener.onJsonObject(json);
                    }
                }
            }
        });
    }

    /**
     * Checks which of the given contacts have payments blocked for a sender.
     *
     * @param senderNumber    sender phone number.
     * @param contactsNumbers JSONArray of contact numbers.
     * @param listener        callback.
     * @return the async request handle.
     */
    public RequestHandle checkPaymentBlock(String senderNumber, JSONArray contactsNumbers,
            final JsonObjectListener listener) {
        // The whole contactsNumbers array is sent as one JSON value, so the server answers for
        // every contact in a single call; the blockedUsers cache is not touched.
        String url = buildUrl("ewallet/checkPaymentBlock");
        JSONObject params = new JSONObject();
        JsonUtils.putString(params, "senderNumber", senderNumber);
        JsonUtils.putObject(params, "contactsNumbers", contactsNumbers);
        JsonUtils.putString(params, "username", Core.INSTANCE.getUsername());

        return HttpClient.post(url, params, ServiceManager.getActive(), new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject json = null;
                if (response != null && !response.isEmpty()) {
                    json = JsonUtils.parseJsonObject(response);
                }
                if (listener != null) {
                    listener.onJsonObject(json);
                }
            }
        });
    }

    /**
     * Deletes a saved beneficiary of the linked account; a null or empty pin falls back to the PIN
     * stored in Core.
     */
    public RequestHandle deleteBeneficiary(final String pin, final String receiverId, final JsonObjectListener listener) {
        String url = buildUrl("ewallet/deleteBeneficiary");
        String senderNumber = ChatContactManager.getInstance().getLinkedAccountNumber();

        JSONObject params = new JSONObject();

        Core core = Core.INSTANCE;
        JsonUtils.putString(params, "username", core.getUsername());
        JsonUtils.putString(params, "accountNumber", senderNumber);
        JsonUtils.putString(params, "receiverID", receiverId);

        if (pin != null && !pin.isEmpty()) {
            JsonUtils.putString(params, "authenticationPIN", pin);
        } else {
            JsonUtils.putString(params, "authenticationPIN", core.getPIN());
        }

        return HttpClient.post(url, params, ServiceManager.getActive(), new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject json = null;
                if (response != null && !response.isEmpty()) {
                    json = JsonUtils.parseJsonObject(response);
                }
                if (listener != null) {
                    listener.onJsonObject(json);
                }
            }
        });
    }

    /**
     * Deletes a bill-provider contact.
     *
     * @param accountNumber account number.
     * @param contactId     bill-provider contact id.
     * @param pin           authentication PIN.
     * @param listener      callback.
     * @return the async request handle.
     */
    public RequestHandle deleteBillProviderContact(String accountNumber, String contactId, final String pin,
            final JsonObjectListener listener) {
        // Unlike getBillProviderContactList, the account number comes from the caller and no PIN
        // fallback is applied.
        String url = buildUrl("ewallet/deletebillprovidercontact");
        JSONObject params = new JSONObject();
        JsonUtils.putString(params, "accountNumber", accountNumber);
        JsonUtils.putString(params, "username", Core.INSTANCE.getUsername());
        JsonUtils.putString(params, "authenticationPIN", pin);
        JsonUtils.putString(params, "billprovidercontactid", contactId);
        JsonUtils.putString(params, "deviceId", DeviceIdProvider.getInstance().getPlainDeviceId());

        return HttpClient.post(url, params, ServiceManager.getActive(), new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject json = null;
                if (response != null && !response.isEmpty()) {
                    json = JsonUtils.parseJsonObject(response);
                    // As in addBillProviderContact, a success reply replaces a non-empty stored
                    // PIN that differs from the one used.
                    if (DataValidator.isSuccessResponse(json)) {
                        Core core = Core.INSTANCE;
                        String storedPin = core.getPIN();
                        if (storedPin != null && !storedPin.isEmpty() && !storedPin.equals(pin)) {
                            core.storePIN(pin);
                        }
                    }
                }
                if (listener != null) {
                    listener.onJsonObject(json);
                }
            }
        });
    }

    /**
     * Fetches the English payment terms with a GET; the leading slash in the path means buildUrl
     * adds none.
     */
    public RequestHandle getPaymentTerms(final JsonObjectListener listener) {
        String url = buildUrl("/paymentsTerms/en");
        return HttpClient.get(url, null, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject json = null;
                // Only a null body is skipped here, so an empty body still goes to the parser,
                // unlike most calls in this class.
                if (response != null) {
                    json = JsonUtils.parseJsonObject(response);
                }
                if (listener != null) {
                    listener.onJsonObject(json);
                }
            }
        });
    }

    /**
     * Requests payment to be blocked for a specific user.
     *
     * @param senderNumber    sender phone number.
     * @param recipientNumber receiver phone number.
     * @param listener        callback.
     * @return the async request handle.
     */
    public RequestHandle blockPaymentRequest(String senderNumber, String recipientNumber, final JsonObjectListener listener) {
        // Only the server is told. The local blockedUsers cache is not updated, so a later
        // getPaymentBlockedUsers brings it in line, whereas unblockPaymentRequest edits the cache
        // itself.
        String url = buildUrl("ewallet/blockPaymentRequest");
        JSONObject params = new JSONObject();
        JsonUtils.putString(params, "username", Core.INSTANCE.getUsername());
        JsonUtils.putString(params, "senderNumber", senderNumber);
        JsonUtils.putString(params, "receiverNumber", recipientNumber);

        return HttpClient.post(url, params, ServiceManager.getActive(), new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject json = null;
                if (response != null && !response.isEmpty()) {
                    json = JsonUtils.parseJsonObject(response);
                }
                if (listener != null) {
                    listener.onJsonObject(json);
                }
            }
        });
    }

    /**
     * Requests an initial quotation for an amount of 1 AED, using the current
     * time as transaction id.
     */
    public RequestHandle initialQuotation(String receiveAgentId, String receiveCurrency, String deliveryOption, String receiveCountry, String savedReceiverId, String pin, JsonObjectListener listener) {
        // Delegates to quotation with amount 1.0, an empty note and phase "initialQuote". The
        // current local time formatted as "yyyyMMddhhmmss" becomes tranId, so it is sent as both
        // externalTransactionID and referenceid.
        return quotation(receiveAgentId, 1.0, receiveCurrency, "", DateUtils2.formatDateLocalized(new Date(), "yyyyMMddhhmmss"), deliveryOption, receiveCountry, "initialQuote", savedReceiverId, pin, listener);
    }

    /**
     * Requests a quotation.
     *
     * @param receiveAgentId  receive agent id (empty when none).
     * @param amount          send amount.
     * @param receiveCurrency receive currency.
     * @param note            sender note.
     * @param tranId          transaction id, also used as reference id.
     * @param deliveryOption  delivery option.
     * @param receiveCountry  receive country.
     * @param phase           quote phase.
     * @param savedReceiverId saved receiver id.
     * @param pin             authentication PIN; empty falls back to the stored PIN.
     * @param listener        callback.
     * @return the async request handle.
     */
    public RequestHandle quotation(String receiveAgentId, double amount, String receiveCurrency, String note, String tranId, String deliveryOption, String receiveCountry, String phase, String savedReceiverId, String pin, final JsonObjectListener listener) {
        // receiveAgentId must be non-null because isEmpty is called on it further down; pass ""
        // when there is no agent.
        String url = buildUrl("ewallet/quotation");
        JSONObject params = new JSONObject();
        // A null or empty pin falls back to the PIN stored in Core.
        String authPin = pin == null || pin.isEmpty() ? Core.INSTANCE.getPIN() : pin;

        String senderNumber = ChatContactManager.getInstance().getLinkedAccountNumber();

        JsonUtils.putString(params, "username", Core.INSTANCE.getUsername());
        JsonUtils.putString(params, "authenticationPIN", authPin);
        JsonUtils.putString(params, "senderfri", senderNumber);
        // The receiving FRI is the same fixed constant that finalQuotation sends.
        JsonUtils.putString(params, "receivingFri", "920000000000");

        JSONObject money = new JSONObject();
        // The amount appears twice: as a raw number in moneydetails, and as String.valueOf text in
        // amountExcludingFee. So 250.0 is sent as 250.0 and as "250.0", with AED as the send
        // currency.
        JsonUtils.putObject(money, "amount", amount);
        JsonUtils.putString(money, "currency", "AED");
        JsonUtils.putJsonObject(params, "moneydetails", money);

        JsonUtils.putString(params, "sendernote", note);
        JsonUtils.putString(params, "receivermessage", "");
        JsonUtils.putString(params, "senderID", "eWalletApp");
        JsonUtils.putString(params, "providerID", "MoneyGramfsp");
        JsonUtils.putString(params, "customerID", senderNumber);
        // transactionID is always empty; the caller's tranId goes to externalTransactionID and
        // referenceid instead.
        JsonUtils.putString(params, "transactionID", "");
        JsonUtils.putString(params, "savedReceiverID", savedReceiverId);
        JsonUtils.putString(params, "externalTransactionID", tranId);
        JsonUtils.putString(params, "referenceid", tranId);
        JsonUtils.putString(params, "quotePhase", phase);
        JsonUtils.putString(params, "sendCurrency", "AED");
        JsonUtils.putString(params, "receiveCurrency", receiveCurrency);
        JsonUtils.putString(params, "amountExcludingFee", String.valueOf(amount));
        JsonUtils.putString(params, "deliveryOption", deliveryOption);
        JsonUtils.putString(params, "receiveCurrency", receiveCurrency);
        // receiveAgentID is added only for a non-empty agent id, so an empty string leaves the key
        // absent.
        if (!receiveAgentId.isEmpty()) {
            JsonUtils.putString(params, "receiveAgentID", receiveAgentId);
        }
        JsonUtils.putString(params, "receiveCountry", receiveCountry);

        return HttpClient.post(url, params, ServiceManager.getActive(), new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject json = null;
                if (response != null && !response.isEmpty()) {
                    json = JsonUtils.parseJsonObject(response);
                }
                if (listener != null) {
                    listener.onJsonObject(json);
                }
            }
        });
    }

    /**
     * Caches the countries by code and the product list grouped by
     * countryCode -> deliveryOption -> products.
     *
     * @param config ewallet configuration response (may contain countryList ->
     *               country array and ProductList -> Product array).
     */
    public void loadConfig(JSONObject config) {
        // rawConfig is replaced even with null, but a null config returns before the country and
        // product maps are touched, so they keep the values from an earlier load.
        rawConfig = config;
        JSONObject countriesMap = new JSONObject();

        if (config == null) {
            return;
        }
        // Map countries
        JSONObject countryList = config.optJSONObject("countryList");
        // countriesByCode is replaced only when countryList holds a country array; otherwise the
        // previous map stays. A country without countryCode is keyed by the empty string, since
        // optString returns "" for a missing key.
        if (countryList != null && countryList.optJSONArray("country") != null) {
            JSONArray countries = countryList.optJSONArray("country");
            if (countries != null && countries.length() > 0) {
                int cLen = countries.length();
                for (int i = 0; i < cLen; i++) {
                    JSONObject country = countries.optJSONObject(i);
                    if (country != null) {
                        String countryCode = country.optString("countryCode");
                        JsonUtils.putJsonObject(countriesMap, countryCode, country);
                    }
                }
            }

            countriesByCode = countriesMap;
        }

        // Group products
        if (config.optJSONObject("ProductList") == null) {
            return;
        }

        JSONObject productList = config.optJSONObject("ProductList");
        if (productList == null || productList.optJSONArray("Product") == null) {
            return;
        }

        JSONArray products = productList.optJSONArray("Product");
        JSONObject grouped = new JSONObject();

        // Products are grouped two levels deep, creating the inner object and array on first use.
        // For example (AA, CASH), (AA, BANK), (AA, CASH) give {"AA":{"CASH":[first,
        // third],"BANK":[second]}}, keeping input order within each array.
        if (products != null && products.length() > 0) {
            int len = products.length();
            for (int i = 0; i < len; i++) {
                JSONObject product = products.optJSONObject(i);
                if (product != null) {
                    String countryCode = product.optString("countryCode");
                    String deliveryOption = product.optString("deliveryOption");
                    JSONObject countryProducts = grouped.optJSONObject(countryCode);
                    if (countryProducts == null) {
                        countryProducts = new JSONObject();
                        JsonUtils.putJsonObject(grouped, countryCode, countryProducts);
                    }
                    JSONArray productItems = countryProducts.optJSONArray(deliveryOption);
                    if (productItems == null) {
                        productItems = new JSONArray();
                        JsonUtils.putObject(countryProducts, deliveryOption, productItems);
                    }
                    productItems.put(product);
                    JsonUtils.putObject(countryProducts, deliveryOption, productItems);
                }
            }
        }
        // An empty Product array still installs an empty grouping, after which getProducts returns
        // null for every code.
        productsByCountry = grouped;
    }

    /**
     * Fetches account holder information.
     *
     * @param accountNumber account number.
     * @param pin           authentication PIN.
     * @param listener      callback.
     * @return the async request handle.
     */
    public RequestHandle getAccountHolderInfo(String accountNumber, String pin, final JsonObjectListener listener) {
        // Posts account, PIN and username to the accountInfoHolder endpoint; no PIN fallback is
        // applied, so the caller must supply one.
        String url = buildUrl("ewallet/accountInfoHolder");
        JSONObject params = new JSONObject();
        JsonUtils.putString(params, "accountNumber", accountNumber);
        JsonUtils.putString(params, "username", Core.INSTANCE.getUsername());
        JsonUtils.putString(params, "authenticationPIN", pin);

        return HttpClient.post(url, params, ServiceManager.getActive(), new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject json = null;
                if (response != null && !response.isEmpty()) {
                    json = JsonUtils.parseJsonObject(response);
                }
                if (listener != null) {
                    listener.onJsonObject(json);
                }
            }
        });
    }

    /**
     * Fetches the balance of an account.
     *
     * @param accountNumber account number.
     * @param pin           authentication PIN.
     * @param listener      callback.
     * @return the async request handle.
     */
    public RequestHandle getBalance(String accountNumber, String pin, final JsonObjectListener listener) {
        // Same request shape as getAccountHolderInfo with a different endpoint; the caller's
        // account number is used, not the linked one.
        String url = buildUrl("ewallet/getBalance");
        JSONObject params = new JSONObject();
        JsonUtils.putString(params, "accountNumber", accountNumber);
        JsonUtils.putString(params, "authenticationPIN", pin);
        JsonUtils.putString(params, "username", Core.INSTANCE.getUsername());

        return HttpClient.post(url, params, ServiceManager.getActive(), new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject json = null;
                if (response != null && !response.isEmpty()) {
                    json = JsonUtils.parseJsonObject(response);
                }
                if (listener != null) {
                    listener.onJsonObject(json);
                }
            }
        });
    }

    /**
     * Fetches the list of registered EWallet beneficiaries for the linked
     * account.
     *
     * @param defaultWalletPIN authentication PIN.
     * @param listener         callback.
     * @return the async request handle.
     */
    public RequestHandle getBeneficiaryList(String defaultWalletPIN, final JsonObjectListener listener) {
        // The account is always the linked one from ChatContactManager, and the PIN is sent as
        // given with no fallback to the stored PIN.
        String url = buildUrl("ewallet/getBeneficiaryList");
        String senderNumber = ChatContactManager.getInstance().getLinkedAccountNumber();
        JSONObject params = new JSONObject();
        JsonUtils.putString(params, "accountNumber", senderNumber);
        JsonUtils.putString(params, "username", Core.INSTANCE.getUsername());
        JsonUtils.putString(params, "authenticationPIN", defaultWalletPIN);

        return HttpClient.post(url, params, ServiceManager.getActive(), new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject json = null;
                if (response != null && !response.isEmpty()) {
                    json = JsonUtils.parseJsonObject(response);
                }
                if (listener != null) {
                    listener.onJsonObject(json);
                }
                // beneficiaryCall is cleared only after the listener returns, so during the
                // callback it still holds its earlier value.
                beneficiaryCall = null;
            }
        });
    }

    /**
     * Fetches the bill-provider contacts of the linked account.
     *
     * @param pin         authentication PIN; empty falls back to the stored PIN.
     * @param providerFri bill-provider FRI (nullable).
     * @param listener    callback.
     * @return the async request handle.
     */
    public RequestHandle getBillProviderContactList(String pin, String providerFri, final JsonObjectListener listener) {
        // providerFri may be null; the two-argument overload passes null, and the key is still
        // written through JsonUtils.putString.
        String url = buildUrl("ewallet/getBillProviderContactList");
        JSONObject params = new JSONObject();
        // A null or empty pin falls back to the PIN stored in Core.
        String authPin = pin == null || pin.isEmpty() ? Core.INSTANCE.getPIN() : pin;
        JsonUtils.putString(params, "accountNumber", ChatContactManager.getInstance().getLinkedAccountNumber());
        JsonUtils.putString(params, "username", Core.INSTANCE.getUsername());
        JsonUtils.putString(params, "authenticationPIN", authPin);
        JsonUtils.putString(params, "billproviderfri", providerFri);

        return HttpClient.post(url, params, ServiceManager.getActive(), new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject json = null;
                if (response != null && !response.isEmpty()) {
                    json = JsonUtils.parseJsonObject(response);
                }
                if (listener != null) {
                    listener.onJsonObject(json);
                }
            }
        });
    }

    /**
     * Fetches the bill-provider contacts of all providers.
     */
    public RequestHandle getBillProviderContactList(String pin, JsonObjectListener listener) {
        // Passes a null provider FRI to the three-argument form.
        return getBillProviderContactList(pin, null, listener);
    }

    /**
     * Performs a payment-inquiry for the given PaymentRequest and optional
     * topup/pin value.
     *
     * @param paymentRequest payment request model.
     * @param pin            authentication PIN.
     * @param topupValue     optional topup/pin value.
     * @param listener       callback.
     * @return the async request handle.
     */
    public RequestHandle utilityPaymentInquiry(PaymentRequest paymentRequest, String pin, final String topupValue, final JsonObjectListener listener) {
        // A null request is answered synchronously with null, and no request is sent.
        if (paymentRequest == null) {
            if (listener != null) {
                listener.onJsonObject(null);
            }
            return null;
        }
        String url = buildUrl("ewallet/utilityPaymentInquiry");
        // The body starts from the request's own toJson output; username and PIN are added on top
        // of it.
        JSONObject params = paymentRequest.toJson();
        JsonUtils.putString(params, "username", Core.INSTANCE.getUsername());
        JsonUtils.putString(params, "authenticationPIN", pin);
        // topupValue goes under "pin", a separate key from authenticationPIN, and only when
        // non-empty.
        if (topupValue != null && !topupValue.isEmpty()) {
            JsonUtils.putString(params, "pin", topupValue);
        }
        return HttpClient.post(url, params, ServiceManager.getActive(), new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject json = null;
                if (response != null && !response.isEmpty()) {
                    json = JsonUtils.parseJsonObject(response);
                }
                if (listener != null) {
                    listener.onJsonObject(json);
                }
            }
        });
    }

    /**
     * Executes a bill payment/top-up.
     *
     * @param paymentRequest payment details (must not be null).
     * @param amount         payment amount.
     * @param currency       payment currency.
     * @param pin            authentication PIN (must not be null or empty).
     * @param listener       callback.
     * @return the async request handle.
     */
    public RequestHandle utilityPayment(PaymentRequest paymentRequest, double amount, String currency, String pin, JsonObjectListener listener) {
        // Both the request and a non-empty PIN are required; otherwise the listener hears null at
        // once and null is returned.
        if (paymentRequest == null || pin == null || pin.isEmpty()) {
            if (listener != null) {
                listener.onJsonObject(null);
            }
            return null;
        }
        String url = buildUrl("ewallet/utilityPayment");
        String deviceId = DeviceIdProvider.getInstance().getPlainDeviceId();
        // The caller's PaymentRequest is modified: its amount becomes String.valueOf(amount). For
        // example 50.0 becomes "50.0" there, while moneydetails carries the buildAmount form "50".
        paymentRequest.setAmount(String.valueOf(amount));
        JSONObject body = paymentRequest.buildJson(true);
        JSONObject money = buildAmount(amount, currency);
        JsonUtils.putString(body, "username", Core.INSTANCE.getUsername());
        JsonUtils.putString(body, "authenticationPIN", pin);
        JsonUtils.putJsonObject(body, "moneydetails", money);
        JsonUtils.putString(body, "deviceId", deviceId);

        return HttpClient.post(url, body, ServiceManager.getActive(), new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject json = null;
                if (response != null && !response.isEmpty()) {
                    json = JsonUtils.parseJsonObject(response);
                }
                if (listener != null) {
                    listener.onJsonObject(json);
                }
            }
        });
    }

    /**
     * Fetches the payment-blocked users of a sender and caches them.
     *
     * @param senderNumber sender phone number.
     * @param listener     callback.
     * @return the async request handle.
     */
    public RequestHandle getPaymentBlockedUsers(String senderNumber, final JsonObjectListener listener) {
        // Posts sender and username; on reply the cached list is replaced wholesale rather than
        // merged.
        String baseUrl = buildUrl("ewallet/paymentBlockedUsers");
        JSONObject params = new JSONObject();
        JsonUtils.putString(params, "senderNumber", senderNumber);
        JsonUtils.putString(params, "username", Core.INSTANCE.getUsername());

        return HttpClient.post(baseUrl, params, ServiceManager.getActive(), new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject json = null;
                if (response != null && !response.isEmpty()) {
                    json = JsonUtils.parseJsonObject(response);
                    if (json != null) {
                        // The cache is replaced only when "response" is a JSON array; any other
                        // shape, or an empty body, leaves the previous list, and the listener
                        // still receives the parsed object.
                        JSONArray responseArray = json.optJSONArray("response");
                        if (responseArray != null) {
                            blockedUsers = responseArray;
                        }
                    }
                }
                if (listener != null) {
                    listener.onJsonObject(json);
                }
            }
        });
    }

    /**
     * Retrieves the customer summary for the current account.
     *
     * @param listener callback.
     * @return the async request handle.
     */
    public RequestHandle getCustomerSummary(final JsonObjectListener listener) {
        // Uses the linked account and the same fixed sender and provider identifiers as
        // getProductDetails.
        String url = buildUrl("ewallet/getCustomerSummary");
        String userName = Core.INSTANCE.getUsername();
        String senderNumber = ChatContactManager.getInstance().getLinkedAccountNumber();

        JSONObject params = new JSONObject();
        JsonUtils.putString(params, "username", userName);
        JsonUtils.putString(params, "accountNumber", senderNumber);
        JsonUtils.putString(params, "senderId", "eWalletApp");
        JsonUtils.putString(params, "providerId", "MoneyGramfsp");

        return HttpClient.post(url, params, ServiceManager.getActive(), new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject json = null;
                if (response != null && !response.isEmpty()) {
                    json = JsonUtils.parseJsonObject(response);
                }
                if (listener != null) {
                    listener.onJsonObject(json);
                }
            }
        });
    }

    /**
     * Removes a stored EWallet alias for the given phone number.
     *
     * @param phoneNumber phone number (MSISDN).
     * @param deviceId    device identifier.
     * @param pin         authentication PIN.
     * @param listener    callback.
     * @return the async request handle.
     */
    public RequestHandle removeAlias(String phoneNumber, String deviceId, String pin, final JsonObjectListener listener) {
        // phoneNumber must be non-null. The suffix is added only when missing, so both a bare
        // number N and N/MSISDN are sent as N/MSISDN.
        String url = buildUrl("ewallet/removeAlias");
        JSONObject params = new JSONObject();
        if (!phoneNumber.endsWith("/MSISDN")) {
            phoneNumber += "/MSISDN";
        }
        JsonUtils.putString(params, "accountNumber", phoneNumber);
        JsonUtils.putString(params, "deviceId", deviceId);
        JsonUtils.putString(params, "authenticationPIN", pin);
        JsonUtils.putString(params, "username", Core.INSTANCE.getUsername());

        return HttpClient.post(url, params, ServiceManager.getActive(), new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject json = null;
                if (response != null && !response.isEmpty()) {
                    json = JsonUtils.parseJsonObject(response);
                }
                if (listener != null) {
                    listener.onJsonObject(json);
                }
            }
        });
    }

    /**
     * Returns the live cached array; removeBlockedUser and getPaymentBlockedUsers replace the
     * field rather than edit this array, so a held reference does not see their changes.
     */
    public JSONArray getBlockedUsers() {
        return blockedUsers;
    }

    /**
     * Fetches the wallet ID from the stored account holder info preference.
     *
     * @return the walletId, or null if none stored.
     */
    public String getEWalletId() {
        // Reads the account holder info stored under ACCOUNT_HOLDER_INFO. The result is null when
        // no object is parsed or the eWalletID key is absent, while a present key returns its
        // string even if empty.
        AppPreferences prefs = AppPreferences.instance;
        JSONObject accountHolderInfo = JsonUtils
                .parseJsonObject(prefs.getJsonString("ACCOUNT_HOLDER_INFO"));
        if (accountHolderInfo != null && accountHolderInfo.has("eWalletID")) {
            return accountHolderInfo.optString("eWalletID");
        }
        return null;
    }

    /**
     * Returns the raw cached country-detail JSON, or null.
     *
     * @param countryCode ISO country code.
     * @return country JSON, or null if missing.
     */
    public JSONObject getCountry(String countryCode) {
        JSONObject details = null;
        // A null or empty code, an unloaded country map, or an unknown code all give null.
        if (countryCode != null && !countryCode.isEmpty()) {
            if (countriesByCode != null && countriesByCode.has(countryCode)) {
                details = countriesByCode.optJSONObject(countryCode);
            }
        }
        return details;
    }

    /**
     * Fetches the list of fields required for products matching the given quote
     * criteria.
     *
     * @param amount   send amount.
     * @param currency receive currency.
     * @param country  receive country.
     * @param option   delivery option.
     * @param agentId  receiving agent id.
     * @param beneId   beneficiary id.
     * @param listener callback.
     * @return the async request handle.
     */
    public RequestHandle getFieldsForProducts(String amount, String currency, String country, String option, String agentId, String beneId, final JsonObjectListener listener) {
        // The linked account is sent as both accountNumber and consumerId; the send currency is
        // fixed to AED and the amount is passed through as the caller's string.
        String url = buildUrl("ewallet/getFieldsForProducts");
        JSONObject params = new JSONObject();
        String senderFri = ChatContactManager.getInstance().getLinkedAccountNumber();
        JsonUtils.putString(params, "username", Core.INSTANCE.getUsername());
        JsonUtils.putString(params, "senderId", "eWalletApp");
        JsonUtils.putString(params, "providerId", "MoneyGramfsp");
        JsonUtils.putString(params, "accountNumber", senderFri);
        JsonUtils.putString(params, "sendCurrency", "AED");
        JsonUtils.putString(params, "receiveCountry", country);
        JsonUtils.putString(params, "sendAmount", amount);
        JsonUtils.putString(params, "deliveryOption", option);
        JsonUtils.putString(params, "receiveCurrency", currency);
        JsonUtils.putString(params, "consumerId", senderFri);
        // Beneficiary and agent ids are optional and added only when non-empty.
        if (beneId != null && !beneId.isEmpty()) {
            JsonUtils.putString(params, "savedReceiverID", beneId);
        }
        if (agentId != null && !agentId.isEmpty()) {
            JsonUtils.putString(params, "receiveAgentID", agentId);
        }
        return HttpClient.post(url, params, ServiceManager.getActive(), new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                // The raw reply goes to the parser without the null or empty check most calls
                // make, so the listener receives whatever JsonUtils.parseJsonObject returns for
                // it.
                JSONObject json = JsonUtils.parseJsonObject(response);
                if (listener != null) {
                    listener.onJsonObject(json);
                }
            }
        });
    }

    /**
     * Formats a money amount with the US-locale 2-decimal-place pattern, padding
     * numeric results to two decimals.
     *
     * @param amount amount to format.
     * @return formatted amount string.
     */
    public String formatAmount(double amount) {
        // Formats in two passes. First, "#.##" with Locale.US drops trailing zeros, so 12.5 gives
        // "12.5". Then, when JsonUtils.isDouble accepts that text, it is reparsed and rendered
        // with "%.2f" in Locale.ENGLISH, giving "12.50".
        String formattedNumber;
        DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        df.setDecimalSeparatorAlwaysShown(true);
        df.applyPattern("#.##");
        formattedNumber = df.format(amount);
        if (JsonUtils.isDouble(formattedNumber)) {
            double aDouble = Double.parseDouble(formattedNumber);
            formattedNumber = String.format(Locale.ENGLISH, "%.2f", aDouble);
        }
        return formattedNumber;
    }

    /**
     * Fetches the EWallet help content; the Arabic file falls back to the
     * default file when it is empty.
     *
     * @param listener       callback.
     * @param defaultLocalId when true use the "ar" locale file, else the default file.
     * @return the async request handle.
     */
    public RequestHandle getHelp(final JsonObjectListener listener, final boolean defaultLocalId) {
        // A non-empty cache is delivered at once and the network request still runs, so the
        // listener can be called twice: once with the cache and once with the fresh reply.
        if (cachedHelp != null && cachedHelp.length() > 0 && listener != null) {
            listener.onJsonObject(cachedHelp);
        }
        // The URL is built here rather than through buildUrl, with the same
        // add-a-slash-only-if-missing rule, and points at a static JSON file instead of an ewallet
        // endpoint.
        String url = Core.INSTANCE.getDiscoverUrl();
        if (!url.endsWith("/")) {
            url += "/";
        }
        if (defaultLocalId) {
            url += "ewallet_help_ar.json";
        } else {
            url += "ewallet_help.json";
        }

        // Posted with no body; the reply is passed on but not cached.
        return HttpClient.post(url, null, false, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                if (response != null && !response.isEmpty()) {
                    JSONObject json = JsonUtils.parseJsonObject(response);
                    if (listener != null) {
                        listener.onJsonObject(json);
                    }
                } else if (defaultLocalId) {
                    getHelp(listener, false);
                } else if (listener != null) {
                    listener.onJsonObject(null);
                }
            }
        });
    }

    /**
     * Fetches the remittance status inquiry for a given ref.
     *
     * @param m2MTransactionId    financial transaction id (nullable).
     * @param providerReferenceId provider reference number, used when no transaction id is given.
     * @param listener            callback.
     * @return the async request handle.
     */
    public RequestHandle getRemittanceStatus(String m2MTransactionId, String providerReferenceId, final JsonObjectListener listener) {
        // Exactly one identifier is sent: the transaction id when non-empty, otherwise the
        // provider reference number.
        String url = buildUrl("ewallet/getRemittanceStatusInquiry");
        JSONObject params = new JSONObject();
        String senderNumber = ChatContactManager.getInstance().getLinkedAccountNumber();
        if (m2MTransactionId != null && !m2MTransactionId.isEmpty()) {
            JsonUtils.putString(params, "financialTransactionId", m2MTransactionId);
        } else {
            JsonUtils.putString(params, "providerReferenceNumber", providerReferenceId);
        }
        JsonUtils.putString(params, "accountNumber", senderNumber);
        JsonUtils.putString(params, "username", Core.INSTANCE.getUsername());

        return HttpClient.post(url, params, ServiceManager.getActive(), new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject json = null;
                if (response != null && !response.isEmpty()) {
                    json = JsonUtils.parseJsonObject(response);
                }
                if (listener != null) {
                    listener.onJsonObject(json);
                }
            }
        });
    }

    /**
     * Checks an account number or user id against the server with the given filter; isUserId picks
     * whether the input is sent as userId or as accountNumber.
     */
    public RequestHandle verifyNumber(final String inputToVerify, String filterCriteria, final boolean isUserId, final JsonObjectListener listener) {
        // Input and filter must both be non-empty; otherwise the listener hears null synchronously
        // and null is returned.
        if (inputToVerify != null && !inputToVerify.isEmpty() && filterCriteria != null && !filterCriteria.isEmpty()) {
            String url = buildUrl("ewallet/verifyNumber");
            JSONObject params = new JSONObject();
            if (isUserId) {
                JsonUtils.putString(params, "userId", inputToVerify);
            } else {
                JsonUtils.putString(params, "accountNumber", inputToVerify);
            }
            JsonUtils.putString(params, "filterCriteria", filterCriteria);
            JsonUtils.putString(params, "username", Core.INSTANCE.getUsername());

            return HttpClient.post(url, params, ServiceManager.getActive(), new RequestHandle.ResponseListener() {
                @Override
                public void onResponse(String response) {
                    if (response == null || response.isEmpty()) {
                        if (listener != null) {
                            listener.onJsonObject(null);
                        }
                    } else {
                        JSONObject json = JsonUtils.parseJsonObject(response);
                        if (listener != null) {
                            listener.onJsonObject(json);
                        }
                    }
                }
            });
        }
        if (listener != null) {
            listener.onJsonObject(null);
        }
        return null;
    }

    /**
     * Asks the server to unblock unblockId for sender. On a reply not flagged as error, it also
     * drops that number from the local blocked-users cache.
     */
    public RequestHandle unblockPaymentRequest(String sender, String unblockId, final JsonObjectListener listener) {
        String url = buildUrl("ewallet/unblockPaymentRequest");
        JSONObject params = new JSONObject();
        JsonUtils.putString(params, "senderNumber", sender);
        JsonUtils.putString(params, "receiverNumber", unblockId);
        JsonUtils.putString(params, "username", Core.INSTANCE.getUsername());
        return HttpClient.post(url, params, ServiceManager.getActive(), new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject json = null;
                if (response != null && !response.isEmpty()) {
                    json = JsonUtils.parseJsonObject(response);
                    // A reply without an "error" key counts as success, because optBoolean returns
                    // false for a missing key. The cache edit happens before the listener runs, so
                    // the listener sees the updated getBlockedUsers list.
                    if (json != null && !json.optBoolean("error")) {
                        removeBlockedUser(unblockId);
                    }
                }
                if (listener != null) {
                    listener.onJsonObject(json);
                }
            }
        });
    }

    /**
     * Tests countriesByCode, not productsByCountry; true until a config with a country list has
     * been loaded.
     */
    public boolean isProductsEmpty() {
        return countriesByCode == null || countriesByCode.length() == 0;
    }

    // cache providers of a provider-list response by providerId
    protected void cacheProviders(JSONObject json) {
        // json must be non-null, since optJSONArray is called on it directly.
        JSONArray newProviders = json.optJSONArray("response");
        new JSONArray();

        // The map is created lazily and never cleared, so providers from queryDonations and
        // queryPayServices accumulate in one map.
        if (providersById == null) {
            providersById = new JSONObject();
        }

        if (newProviders != null && newProviders.length() > 0) {
            int len = newProviders.length();
            for (int i = 0; i < len; i++) {
                JSONObject providerObj = newProviders.optJSONObject(i);
                if (providerObj != null) {
                    String providerId = providerObj.optString("providerId");

                    // The first object seen for a providerId wins. Later entries with the same id,
                    // in this reply or later ones, are ignored, so changed provider data is not
                    // picked up. A provider without providerId is keyed by the empty string.
                    if (!providersById.has(providerId)) {
                        JsonUtils.putJsonObject(providersById, providerId, providerObj);
                    }
                }
            }
        }
    }

    /**
     * Reflects the last completed registration check; false after construction and after reset.
     */
    public boolean isWalletRegistered() {
        return walletRegistered;
    }

    /**
     * GET with the username as a query parameter; a non-empty reply is fed to cacheProviders
     * before the listener sees it.
     */
    public RequestHandle queryDonations(final JsonObjectListener listener) {
        String url = buildUrl("ewallet/queryDonations");
        url += "?username=" + Core.INSTANCE.getUsername();

        return HttpClient.get(url, null, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject json = null;
                if (response != null && !response.isEmpty()) {
                    json = JsonUtils.parseJsonObject(response);
                    cacheProviders(json);
                }
                if (listener != null) {
                    listener.onJsonObject(json);
                }
            }
        });
    }

    /**
     * Same flow as queryDonations, and both write into the same providersById map.
     */
    public RequestHandle queryPayServices(final JsonObjectListener listener) {
        // get provider info
        String url = buildUrl("ewallet/queryPayServices");
        url += "?username=" + Core.INSTANCE.getUsername();

        return HttpClient.get(url, null, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject json = null;
                if (response != null && !response.isEmpty()) {
                    json = JsonUtils.parseJsonObject(response);
                    cacheProviders(json);
                }
                if (listener != null) {
                    listener.onJsonObject(json);
                }
            }
        });
    }

    /**
     * Posts the provider id under providerId; only a null body is skipped, so an empty one still
     * goes to the parser.
     */
    public RequestHandle queryProviderFields(final String serviceProvider, final JsonObjectListener listener) {
        String url = buildUrl("ewallet/queryProviderFields");
        JSONObject params = new JSONObject();
        JsonUtils.putString(params, "username", Core.INSTANCE.getUsername());
        JsonUtils.putString(params, "providerId", serviceProvider);

        return HttpClient.post(url, params, ServiceManager.getActive(), new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject json = null;
                if (response != null) {
                    json = JsonUtils.parseJsonObject(response);
                }
                if (listener != null) {
                    listener.onJsonObject(json);
                }
            }
        });
    }

    // query top-up companies
    public RequestHandle queryTopupProviders(JsonObjectListener listener) {
        // Uses the shared GET helper, so the reply goes to the listener without being cached.
        return fetchWithUsername("ewallet/queryTopupProviders", listener);
    }

}
