/*
 * Builds JSON request bodies for loyalty offers, card payment transactions, vouchers, membership,
 * referrals, banners and campaigns, sends them through HttpClient, and passes each reply to a
 * caller-supplied listener. Nearly every network method follows one path: it resolves an endpoint
 * from ServiceManager or ApiUrls, fills in the username from Core and usually an account number
 * from ChatContactManager, sends the request, and in onResponse parses the body to JSON and calls
 * the listener when it is non-null. The only shared state is the offers field, which getUserOffers
 * writes from a network reply and hasOffers reads. A few methods return locally built sample data
 * and never touch the network.
 */
package app.smiles;

import app.campaign.CampaignManager;
import app.config.ThemeHelper;
import app.image.HttpClient;
import app.image.RequestHandle;
import app.json.JsonUtils;
import app.listener.JsonArrayListener;
import app.listener.JsonObjectListener;
import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.smiles.SmilesCore;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.Logger;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance keeps its own offers list, so hasOffers only sees replies that arrived through
 * getUserOffers on the same instance.
 */
public class SmilesApi {
    /**
     * The only use of this tag is the debug message registerTransaction logs when it rejects an
     * offer whose cost is not a number.
     */
    private static final String LOG_TAG = "d";
    /**
     * Stays null until a network reply to getUserOffers parses to a non-null object. From then on
     * it holds that reply's "offers" array, or null if the key is missing or is not an array. The
     * sample-data branch of getUserOffers leaves it unchanged.
     */
    protected JSONArray offers = null;

    /**
     * Returns true only when a stored list exists and has at least one entry. For example, after a
     * reply of {"offers": []} it returns false, the same as before any reply.
     */
    public boolean hasOffers() {
        if (offers == null) {
            return false;
        }
        return (offers != null && offers.length() > 0);
    }

    /**
     * Pays for an offer with the given payment type.
     */
    public RequestHandle submitPayment(JSONObject ccDetails, String epgTransactionId, String type, JSONObject offer,
                                       final JsonObjectListener callback) {
        // A null offer makes the method call the listener with null at once and return without
        // sending anything, so callers must accept a null handle.
        if (offer == null) {
            if (callback != null) callback.onJsonObject(null);
            return null;
        }

        // The comparison ignores case, so "FULLPOINTS" also counts as points-only. A null type
        // counts as not points-only, so the spentAmount branch below runs for it.
        boolean pointsOnly = type != null && type.equalsIgnoreCase("fullPoints");

        String cardSubType = null;
        String cardNumber = null;
        String cardExpiry = null;
        String cardToken = null;
        String approvalCode = null;
        String orderId = null;
        // If the key is present, optInt reads it and also parses numeric strings, so "3" gives 3,
        // while a non-numeric value gives 0. If the key is absent the quantity is 1.
        // registerTransaction differs: it turns any 0 into 1.
        int quantity = offer.has("numberOfItems") ? offer.optInt("numberOfItems") : 1;

        // The card fields are filled only when card details are passed. The addToBill, fullPoints
        // and deductFromBalance wrappers pass null, so all of these stay null for them.
        if (ccDetails != null) {
            approvalCode = ccDetails.optString("ApprovalCode");
            orderId = ccDetails.optString("OrderID");
            cardToken = ccDetails.optString("CardToken");
            cardSubType = ccDetails.optString("CardBrand");
            cardNumber = ccDetails.optString("CardNumber");
            // An expiry of the form "YYYY-MM" splits into two parts, and its two-character second
            // part makes it "MM/YYYY". A missing CardExpiry reads as "", which splits into one
            // part, so this branch is skipped.
            String[] arr = ccDetails.optString("CardExpiry").split("-");
            if (arr.length == 2 && arr[1].length() == 2) {
                cardExpiry = arr[1].concat("/").concat(arr[0]);
            }
            // otherwise use the raw expiry with dashes replaced by slashes
            if (cardExpiry == null || cardExpiry.isEmpty()) {
                cardExpiry = ccDetails.optString("CardExpiry").replace("-", "/");
            }
        }

        // The endpoint is looked up by key on each call, so a change to the ServiceManager
        // configuration takes effect on the next request.
        String url = ServiceManager.getUrl("smiles/payment");

        JSONObject request = new JSONObject();

        String username = Core.INSTANCE.getUsername();
        String accountNumber = ChatContactManager.getInstance().getCurrentMsisdnNormalized();
        // The interface language is sent as upper-case "EN" or "AR", whereas loadUserData sends
        // lower-case codes in its query string.
        String language = "EN";
        if (App.instance.isArabic()) {
            language = "AR";
        }
        String cost = offer.optString("cost");
        String offerId = offer.optString("offerId");

        JsonUtils.putString(request, "username", username);
        JsonUtils.putString(request, "uiLanguage", language);
        JsonUtils.putString(request, "authorizationCode", approvalCode);
        JsonUtils.putString(request, "orderId", orderId);
        // The external transaction id is the current time in epoch milliseconds. Two payments
        // built within the same millisecond therefore carry the same value.
        JsonUtils.put(request, "extTransactionId", new Date().getTime());
        JsonUtils.putInt(request, "couponQuantity", quantity);
        JsonUtils.putString(request, "selectedPaymentItem", "coupon");
        JsonUtils.putString(request, "cardToken", cardToken);
        JsonUtils.putString(request, "paymentType", type);
        JsonUtils.putString(request, "cardSubType", cardSubType);
        JsonUtils.putString(request, "promoCode", "");
        JsonUtils.putString(request, "cardExpirydate", cardExpiry);
        JsonUtils.putString(request, "epgTransactionId", epgTransactionId);

        // The money amount is sent only for payments that are not points-only, and it equals
        // quantity times cost. optDouble parses string costs, so a quantity of 2 and a cost of "5"
        // give 10.0. A missing or non-numeric cost gives NaN, and then the key is left out
        // completely.
        if (!pointsOnly) {
            double dcost = offer.optDouble("cost");
            if (!Double.isNaN(dcost)) {
                JsonUtils.put(request, "spentAmount", quantity * dcost);
            }
        }

        // cardType and cardSubType both carry the CardBrand value read above.
        JsonUtils.putString(request, "cardType", cardSubType);
        JsonUtils.putString(request, "accountNumber", accountNumber);
        JsonUtils.putString(request, "selectedOption", type);
        JsonUtils.putString(request, "offerId", offerId);


        // A points-only payment is charged quantity times the offer's pointsValue, so 2 items at
        // 250 points give 500. A missing pointsValue reads as 0. Every other payment type sends 0
        // points.
        if (pointsOnly) {
            JsonUtils.putInt(request, "spentPoints", quantity * offer.optInt("pointsValue"));
        } else{
            JsonUtils.putInt(request, "spentPoints", 0);
        }

        JsonUtils.putString(request, "cardNumber", cardNumber);
        // The catalog id sent is the same offerId placed in the request above.
        JsonUtils.putString(request, "subscriptionCatalogId", offerId);

        // The customer type is the first entry of the list held by SmilesCore, or null when that
        // list is null or empty. registerTransaction and checkCardRulesLimit repeat the same
        // lookup.
        String customerType = null;
        JSONArray values = SmilesCore.INSTANCE.getSmilesCustomerType();
        if (values != null && values.length() > 0) {
            customerType = values.optString(0);
        }

        // The customer type is attached only to full credit card payments, again matched without
        // regard to case. The other types never send the key.
        if (type != null && type.equalsIgnoreCase("fullCreditCard")) {
            JsonUtils.putString(request, "customerType", customerType);
        }
        RequestHandle handle = HttpClient.sendWithHeaders(url, request, ServiceManager.getHeaders(),
                new RequestHandle.ResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        // This listener parses the raw body directly with no empty check, unlike
                        // the listeners in the membership and voucher methods, which turn a null
                        // or empty body into a null result before parsing.
                        JSONObject json = JsonUtils.parseObject(response);
                        if (callback != null) callback.onJsonObject(json);
                    }
                });

        return handle;

    }

    /**
     * Looks up a payment gateway transaction by its id. The key is the capitalised
     * "TransactionID", and unlike finalize and reversal the request carries no account number.
     */
    public RequestHandle queryTransaction(String transactionId,
                                          final JsonObjectListener callback) {
        String url = ServiceManager.getUrl("epg/queryTransaction");

        JSONObject request = new JSONObject();
        String username = Core.INSTANCE.getUsername();
        JsonUtils.putString(request, "username", username);
        JsonUtils.putString(request, "TransactionID", transactionId);
        RequestHandle handle = HttpClient.sendWithHeaders(url, request,
                ServiceManager.getHeaders(), new RequestHandle.ResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject json = JsonUtils.parseObject(response);
                        if (callback != null)
                            callback.onJsonObject(json);
                    }
                });
        return handle;
    }

    /**
     * Requires a non-null offer, because it reads fields from the offer directly. The amount sent
     * is quantity times cost. saveCard is passed through as withCapture, and a recurrence id is
     * added only when one is given.
     */
    public RequestHandle registerTransaction(JSONObject offer, String recurrenceId, int saveCard,
                                             final JsonObjectListener callback) {
        String url = ServiceManager.getUrl("epg/register");
        JSONObject request = new JSONObject();
        String username = Core.INSTANCE.getUsername();
        String offerTitle = offer.optString("offerTitleEn");
        String offerDescription = offer.optString("offerTitleDescriptionEn");

        // Titles and descriptions longer than 25 characters are cut to their first 24. A
        // 30-character title becomes 24 characters, while a 25-character title is kept whole.
        if (offerTitle.length() > 25) {
            offerTitle = offerTitle.substring(0, 24);
        }
        if (offerDescription.length() > 25) {
            offerDescription = offerDescription.substring(0, 24);
        }

        // A missing or non-numeric cost stops the method here. It returns null without calling the
        // listener, so a caller waiting on the callback gets no reply in this case.
        double cost = offer.optDouble("cost");
        if (Double.isNaN(cost)) {
            Logger.debug(LOG_TAG,"NAN cost");
            return null;
        }

        // A quantity of 0, whether missing, non-numeric or actually 0, is treated as 1. A cost of
        // 5.0 with three items gives an Amount of 15.0.
        int quantity = offer.optInt("numberOfItems");
        if (quantity == 0) {
            quantity = 1;
        }

        double amount = quantity * cost;

        JsonUtils.putString(request, "username", username);
        // The return path and the currency are fixed values, not taken from the offer.
        JsonUtils.putString(request, "ReturnPath", "https://localhost/android/smiles");
        JsonUtils.put(request, "Amount", amount);
        JsonUtils.putString(request, "Currency", "AED");
        JsonUtils.putString(request, "OrderName", offerTitle);
        JsonUtils.putString(request, "OrderInfo", offerDescription);

        JsonUtils.putInt(request, "withCapture", saveCard);
        // RecurrenceID is sent only for a non-empty id, so a null or "" value leaves the key out
        // and does not send an empty field.
        if (recurrenceId != null && !recurrenceId.isEmpty()) {
            JsonUtils.putString(request, "RecurrenceID", recurrenceId);
        }
        String customerType = null;
        JSONArray values = SmilesCore.INSTANCE.getSmilesCustomerType();
        if (values != null && values.length() > 0) {
            customerType = values.optString(0);
        }
        // Unlike submitPayment, this method always attaches the customer type, even when the
        // lookup above left it null.
        JsonUtils.putString(request, "customerType", customerType);

        RequestHandle handle = HttpClient.sendWithHeaders(url, request, ServiceManager.getHeaders(),
                new RequestHandle.ResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject json = JsonUtils.parseObject(response);
                        if (callback != null)
                            callback.onJsonObject(json);
                    }
                });

        return handle;
    }

    /**
     * Builds a one-entry offer list in memory. Numeric fields such as cost and pointsValue are
     * stored as strings, which the optDouble and optInt readers in this class parse: submitPayment
     * would read cost "5" as 5.0. The isFake flag is a real Boolean.
     */
    public JSONArray getFakeOffers() {
        JSONArray items = new JSONArray();

        JSONObject item = null;

        item = new JSONObject();
        JsonUtils.putString(item, "merchantNameEn", "Mama\u2019esh");
        JsonUtils.putString(item, "offerTitleEn", "2 for 1 on Fatayers");
        JsonUtils.putString(item, "originalPointsValue", "250");
        JsonUtils.putString(item, "cost", "5");
        JsonUtils.putString(item, "brandDescription", "CUPAGAHWA is an international-class Caf\u00e9 chain with a local Arabian flavor. Our premium quality coffee, tea and coco beverages are complem\u2026");
        JsonUtils.putString(item, "pointsValue", "250");
        JsonUtils.putString(item, "originalCost", "5");
        JsonUtils.putString(item, "typeDescriptionEn", "Discount");
        JsonUtils.putString(item, "expires", "Expires in 7 days");
        JsonUtils.putString(item, "date", "04/01/2020, 10:40AM");
        JsonUtils.putString(item, "isGifted", "true");
        JsonUtils.putString(item, "number", "123456789");
        JsonUtils.putString(item, "source", "card");
        JsonUtils.putString(item, "offerEndDate", "2021-12-31T02:30:00.000+0000");
        JsonUtils.putString(item, "cardNumber", "123456");
        JsonUtils.putString(item, "categoryId", "4");
        JsonUtils.putString(item, "categoryNameEn", "Dining Offers");
        JsonUtils.putString(item, "bannerImage", "https://images-na.ssl-images-amazon.com/images/I/81zN7E4NA6L.png");
        JsonUtils.put(item, "isFake", Boolean.TRUE);

        JsonUtils.add(items, item);

        return items;
    }

    /**
     * Reverses a gateway transaction by its id. Here saveCard is always the string "1", while
     * finalizeTransaction sends the caller's integer.
     */
    public RequestHandle reverseTransaction(String transactionId,
                                            final JsonObjectListener callback) {
        String url = ServiceManager.getUrl("epg/reversal");

        JSONObject request = new JSONObject();
        JsonUtils.putString(request, "TransactionID", transactionId);

        String accountNumber = ChatContactManager.getInstance().getCurrentMsisdnNormalized();
        String username = Core.INSTANCE.getUsername();
        JsonUtils.putString(request, "accountNumber", accountNumber);
        JsonUtils.putString(request, "username", username);
        JsonUtils.putString(request, "saveCard", "1");

        RequestHandle handle = HttpClient.sendWithHeaders(url, request, ServiceManager.getHeaders(),
                new RequestHandle.ResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject json = JsonUtils.parseObject(response);
                        if (callback != null)
                            callback.onJsonObject(json);
                    }
                });

        return handle;
    }

    /**
     * Returns null and calls the listener with null when no member-activity URL is configured.
     * Otherwise it posts the referral code with HttpClient.send, which sends no ServiceManager
     * headers.
     */
    public RequestHandle claimReferral(String referralCode, final JsonObjectListener callback) {
        String url = ApiUrls.getSendMemberActivityUrl();
        if (url.isEmpty()) {
            if (callback != null) callback.onJsonObject(null);

            return null;
        }

        String username = Core.INSTANCE.getUsername();
        String accountNumber = ChatContactManager.getInstance().getCurrentMsisdnNormalized();
        JSONObject json = new JSONObject();
        JsonUtils.putString(json, "username", username);
        JsonUtils.putString(json, "accountNumber", accountNumber);
        JsonUtils.putString(json, "referralCode", referralCode);

        RequestHandle handle = HttpClient.send(url, json, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject json = JsonUtils.parseObject(response);
                if (callback != null) callback.onJsonObject(json);
            }
        });

        return handle;
    }

    /**
     * The campaign id goes out under the snake_case key "campaign_id" as an integer. Like the
     * referral methods, this call stops with a null reply when its URL is empty.
     */
    public RequestHandle joinCampaign(int campaignId, final JsonObjectListener callback) {
        String url = ApiUrls.getCampaignAckUrl();
        if (url.isEmpty()) {
            if (callback != null) callback.onJsonObject(null);

            return null;
        }

        JSONObject json = new JSONObject();
        String username = Core.INSTANCE.getUsername();
        JsonUtils.putString(json, "username", username);
        JsonUtils.putInt(json, "campaign_id", campaignId);

        RequestHandle handle = HttpClient.send(url, json, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject json = JsonUtils.parseObject(response);
                if (callback != null) callback.onJsonObject(json);
            }
        });

        return handle;
    }

    /**
     * The single membership id is wrapped in a one-element "accountNumbers" array. The reply
     * listener passes null for a null or empty body instead of parsing it.
     */
    public RequestHandle activateAccounts(String membershipId,
                                          final JsonObjectListener callback) {
        String url = ServiceManager.getUrl("smiles/activateAccounts");
        JSONObject request = new JSONObject();
        String username = Core.INSTANCE.getUsername();
        JsonUtils.putString(request, "username", username);
        JSONArray accountNumbers = new JSONArray();
        accountNumbers.put(membershipId);
        JsonUtils.put(request, "accountNumbers", accountNumbers);

        RequestHandle handle = HttpClient.sendWithHeaders(url, request, ServiceManager.getHeaders(),
                new RequestHandle.ResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject json = response != null && !response.isEmpty() ? JsonUtils.parseObject(response) : null;
                        if (callback != null) {
                            callback.onJsonObject(json);
                        }
                    }
                });
        return handle;
    }

    /**
     * A null voucher code, a null merchant, or a null or empty store PIN makes the method call the
     * listener with null and return null without sending anything.
     */
    public RequestHandle burnVoucher(String voucherCode, JSONObject merchant,
                                     String storePin,
                                     final JsonObjectListener callback) {
        if (voucherCode == null || merchant == null || storePin == null
                || storePin.isEmpty()) {
            if (callback != null)
                callback.onJsonObject(null);

            return null;
        }

        String url = ServiceManager.getUrl("smiles/burnVoucher");
        JSONObject request = new JSONObject();
        // The invoice id is the current epoch milliseconds as a string, so it is not unique within
        // one millisecond.
        String invoiceId = String.valueOf(new Date().getTime());
        JsonUtils.putString(request, "invoiceId", invoiceId);
        JsonUtils.putString(request, "remarks", "");
        JsonUtils.putString(request, "storePin", storePin);
        JSONArray codes = new JSONArray();
        codes.put(voucherCode);

        // A merchant object without these keys yields "" for each code, and the request is still
        // sent.
        String merchantCode = merchant.optString("merchantCode");
        String partnerCode = merchant.optString("partnerCode");

        JsonUtils.putString(request, "merchantCode", merchantCode);
        JsonUtils.putString(request, "partnerCode", partnerCode);
        JsonUtils.put(request, "voucherCodes", codes);
        String username = Core.INSTANCE.getUsername();
        JsonUtils.putString(request, "username", username);

        RequestHandle handle = HttpClient.sendWithHeaders(url, request, ServiceManager.getHeaders(),
                new RequestHandle.ResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject json = response != null && !response.isEmpty() ? JsonUtils.parseObject(response) : null;
                        if (callback != null)
                            callback.onJsonObject(json);
                    }
                });

        return handle;
    }

    /**
     * The account number comes from Core's current MSISDN, not from the normalized value in
     * ChatContactManager that most other methods send.
     */
    public RequestHandle getCapLimit(final JsonObjectListener callback) {
        String url = ServiceManager.getUrl("ewallet/capLimitInquiry");
        String membershipId = ChatContactManager.getInstance().getCurrentMsisdnNormalized();
        JSONObject json = new JSONObject();
        JsonUtils.putString(json, "accountNumber", Core.INSTANCE.getCurrentMSIDN());
        String username = Core.INSTANCE.getUsername();
        JsonUtils.putString(json, "username", username);

        RequestHandle handle = HttpClient.sendWithHeaders(url, json, ServiceManager.getHeaders(),
                new RequestHandle.ResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject json = JsonUtils.parseObject(response);
                        if (callback != null)
                            callback.onJsonObject(json);
                    }
                });

        return handle;
    }

    /**
     * Asks the gateway whether a card can be charged the given amount. The amount goes out as a
     * double, and the card token and issuer country use capitalised keys. The customer type is
     * looked up the same way as in submitPayment and is always sent.
     */
    public RequestHandle checkCardRulesLimit(double amount, String cardToken, String issuerCountry, final JsonObjectListener callback) {

        String url = ServiceManager.getUrl("epg/checkCardRulesLimit");

        JSONObject json = new JSONObject();

        String customerType = null;
        JSONArray values = SmilesCore.INSTANCE.getSmilesCustomerType();
        if (values != null && values.length() > 0) {
            customerType = values.optString(0);
        }

        String username = Core.INSTANCE.getUsername();
        String accountNumber = ChatContactManager.getInstance().getCurrentMsisdnNormalized();

        JsonUtils.putString(json, "username", username);
        JsonUtils.putString(json, "accountNumber", accountNumber);
        JsonUtils.putString(json, "customerType", customerType);
        JsonUtils.put(json, "amount", amount);
        JsonUtils.putString(json, "CardToken", cardToken);
        JsonUtils.putString(json, "IssuerCountry", issuerCountry);

        RequestHandle handle = HttpClient.sendWithHeaders(url, json, ServiceManager.getHeaders(),
                new RequestHandle.ResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject json = JsonUtils.parseObject(response);
                        if (callback != null) callback.onJsonObject(json);
                    }
                });

        return handle;
    }

    /**
     * The account number sent is the caller's membershipId, not the current MSISDN, so any account
     * can be checked. Null or empty replies reach the listener as null.
     */
    public RequestHandle checkEnrollment(String membershipId,
                                         final JsonObjectListener callback) {
        String url = ServiceManager.getUrl("smiles/checkEnrollment");

        JSONObject request = new JSONObject();
        JsonUtils.putString(request, "accountNumber", membershipId);
        String username = Core.INSTANCE.getUsername();
        JsonUtils.putString(request, "username", username);

        RequestHandle handle = HttpClient.sendWithHeaders(url, request, ServiceManager.getHeaders(),
                new RequestHandle.ResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject json = response != null && !response.isEmpty() ? JsonUtils.parseObject(response) : null;
                        if (callback != null) {
                            callback.onJsonObject(json);
                        }
                    }
                });
        return handle;
    }

    /**
     * Unlike its neighbours, this method returns the HttpClient handle directly. The only field in
     * the request is the username.
     */
    public RequestHandle fetchReferralCode(final JsonObjectListener callback) {
        String url = ApiUrls.getRegReferralCodeUrl();
        if (url.isEmpty()) {
            if (callback != null) callback.onJsonObject(null);

            return null;
        }

        JSONObject json = new JSONObject();
        JsonUtils.putString(json, "username", Core.INSTANCE.getUsername());

        return HttpClient.send(url, json, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject json = JsonUtils.parseObject(response);
                if (callback != null) callback.onJsonObject(json);
            }
        });
    }

    /**
     * Validates a referral code under the key "referral_code", whereas claimReferral sends the
     * camelCase "referralCode" to a different URL.
     */
    public RequestHandle applyReferralCode(String referralCode, final JsonObjectListener callback) {
        String url = ApiUrls.getCheckReferralCodeUrl();
        if (url.isEmpty()) {
            if (callback != null) callback.onJsonObject(null);

            return null;
        }

        String username = Core.INSTANCE.getUsername();
        JSONObject json = new JSONObject();
        JsonUtils.putString(json, "username", username);
        JsonUtils.putString(json, "referral_code", referralCode);

        RequestHandle handle = HttpClient.send(url, json, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject json = JsonUtils.parseObject(response);
                if (callback != null) callback.onJsonObject(json);
            }
        });

        return handle;
    }

    /**
     * When cacheAble is true, this method builds {"offers": sample list}, calls the listener at
     * once and returns null, so in that case the listener must be non-null. Otherwise it fetches
     * the user's offers and stores them in the offers field before calling the listener.
     */
    public RequestHandle getUserOffers(boolean cacheAble, final JsonObjectListener callback) {

        // answer with the bundled sample offers instead of calling the service
        if (cacheAble) {
            JSONObject response = new JSONObject();
            JSONObject obj = new JSONObject();

            // The sample list is placed under the same "offers" key that the network branch reads,
            // so one listener can handle both paths.
            JsonUtils.put(response, "offers", getSampleOffers());

            callback.onJsonObject(response);

            return null;
        }

        String url = ServiceManager.getUrl("smiles/getUserOffersEx");

        JSONObject request = new JSONObject();
        String username = Core.INSTANCE.getUsername();
        String accountNumber = getAccountNumber();
        JsonUtils.putString(request, "username", username);
        JsonUtils.putString(request, "accountNumber", accountNumber);

        RequestHandle handle = HttpClient.sendWithHeaders(url, request, ServiceManager.getHeaders(),
                new RequestHandle.ResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        // A null or empty body leaves the stored offers unchanged and reports
                        // null. A parsed reply replaces the stored list, with null if it has no
                        // "offers" array, and this happens before the listener runs, so hasOffers
                        // already reflects the reply inside the callback.
                        JSONObject json = response != null && !response.isEmpty() ? JsonUtils.parseObject(response) : null;
                        if (json != null) {
                            offers = json.optJSONArray("offers");
                        }
                        if (callback != null) {
                            callback.onJsonObject(json);
                        }
                    }
                });
        return handle;
    }

    /**
     * Enrolls the given membership id, which is sent as the accountNumber. A null or empty reply
     * reaches the listener as null.
     */
    public RequestHandle enrollMember(String membershipId,
                                      final JsonObjectListener callback) {
        String url = ServiceManager.getUrl("smiles/enrollMember");

        JSONObject request = new JSONObject();
        String username = Core.INSTANCE.getUsername();
        JsonUtils.putString(request, "username", username);
        JsonUtils.putString(request, "accountNumber", membershipId);

        RequestHandle handle = HttpClient.sendWithHeaders(url, request, ServiceManager.getHeaders(),
                new RequestHandle.ResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject json = response != null && !response.isEmpty() ? JsonUtils.parseObject(response) : null;
                        if (callback != null) {
                            callback.onJsonObject(json);
                        }
                    }
                });
        return handle;
    }

    /**
     * Completes a gateway transaction. saveCard is sent as the caller's integer, together with the
     * normalized account number.
     */
    public RequestHandle finalizeTransaction(String transactionId, int saveCard,
                                             final JsonObjectListener callback) {

        String url = ServiceManager.getUrl("epg/finalization");
        JSONObject request = new JSONObject();

        String username = Core.INSTANCE.getUsername();

        JsonUtils.putString(request, "username", username);
        JsonUtils.putString(request, "TransactionID", transactionId);

        String accountNumber = ChatContactManager.getInstance().getCurrentMsisdnNormalized();

        JsonUtils.putString(request, "accountNumber", accountNumber);
        JsonUtils.putInt(request, "saveCard", saveCard);

        RequestHandle handle = HttpClient.sendWithHeaders(url, request,
                ServiceManager.getHeaders(), new RequestHandle.ResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject json = JsonUtils.parseObject(response);
                        if (callback != null)
                            callback.onJsonObject(json);
                    }
                });
        return handle;
    }

    /**
     * Requests the details of exactly one account: NoOfAccount is fixed at 1 to match the single
     * accountNo, which is Core's current MSISDN.
     */
    public RequestHandle getAccountDetails(final JsonObjectListener callback) {
        String url = ServiceManager.getUrl("ewallet/getAccountDetails");

        JSONObject request = new JSONObject();
        String username = Core.INSTANCE.getUsername();
        String currentMSISDN = Core.INSTANCE.getCurrentMSIDN();
        JsonUtils.putString(request, "username", username);

        JsonUtils.putInt(request, "NoOfAccount", 1);
        JsonUtils.putString(request, "accountNo", currentMSISDN);

        RequestHandle handle = HttpClient.sendWithHeaders(url, request, ServiceManager.getHeaders(),
                new RequestHandle.ResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject json = response != null && !response.isEmpty() ? JsonUtils.parseObject(response) : null;
                        if (callback != null) {
                            callback.onJsonObject(json);
                        }
                    }
                });
        return handle;
    }

    /**
     * Calls the listener with null and returns null when the user is logged out or no campaigns
     * URL is configured. Otherwise it sends a GET-style request with no body and no ServiceManager
     * headers, and stores the returned actions in CampaignManager.
     */
    public RequestHandle loadUserData(final JsonArrayListener callback) {
        if (!Core.INSTANCE.isLoggedIn()) {
            if (callback != null) callback.onJsonArray(null);

            return null;
        }

        String url = ApiUrls.getCampaignsUrl();
        if (url.isEmpty()) {
            if (callback != null) callback.onJsonArray(null);

            return null;
        }

        String lang = "en";
        if (App.instance.isArabic()) {
            lang = "ar";
        }

        String username = Core.INSTANCE.getUsername();
        String device = "android";
        // A fixed version number is sent in the query string, not one read at runtime.
        String version = String.valueOf(632);

        // The parameters are appended to the URL in a fixed order, producing a URL of the form
        // base?username=u&device=android&version=n&lang=en.
        url = url
                .concat("?username=").concat(username)
                .concat("&device=").concat(device)
                .concat("&version=").concat(version)
                .concat("&lang=").concat(lang);


        RequestHandle handle = HttpClient.send(url, null, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject json = JsonUtils.parseObject(response);
                // If the body does not parse, the listener gets this empty array and
                // CampaignManager is not updated. If it parses, the "data" array replaces it, and
                // that array can be null when the key is missing. The same value goes to both
                // CampaignManager and the listener.
                JSONArray data = new JSONArray();
                if (json != null) {
                    data = json.optJSONArray("data");
                    CampaignManager.getInstance().setActions(data);
                }
                if (callback != null) callback.onJsonArray(data);
            }
        });

        return handle;
    }

    /**
     * Lists the cards stored for the current account. The listener parses any body directly.
     */
    public RequestHandle getCards(final JsonObjectListener callback) {
        String url = ServiceManager.getUrl("epg/getCards");
        String accountNumber = ChatContactManager.getInstance().getCurrentMsisdnNormalized();

        JSONObject request = new JSONObject();
        String username = Core.INSTANCE.getUsername();
        JsonUtils.putString(request, "username", username);
        JsonUtils.putString(request, "accountNumber", accountNumber);

        RequestHandle handle = HttpClient.sendWithHeaders(url, request, ServiceManager.getHeaders(),
                new RequestHandle.ResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject json = JsonUtils.parseObject(response);
                        if (callback != null)
                            callback.onJsonObject(json);
                    }
                });
        return handle;
    }

    /**
     * Builds three category entries whose titles come from ThemeHelper strings. Every entry has id
     * and order set to -1000. The loop bound of 3 must match the length of the titles array.
     */
    public JSONArray getDefaultCategories() {
        JSONArray cats = new JSONArray();

        JSONObject item = null;

        String titles[] = {
                ThemeHelper.getString("all_deals"),
                ThemeHelper.getString("dining"),
                ThemeHelper.getString("fine_dining")
        };

        for (int i = 0; i < 3; i++) {
            item = new JSONObject();
            JsonUtils.putString(item, "title", titles[i]);
            JsonUtils.putInt(item, "id", -1000);
            JsonUtils.putInt(item, "order", -1000);

            cats.put(item);
        }

        return cats;
    }

    /**
     * Sends a full-points payment with a smaller request than submitPayment. It has no
     * extTransactionId, card fields or customerType, and spentPoints is fixed at 0 instead of
     * being quantity times pointsValue. A null offer gives a null callback and a null return.
     */
    public RequestHandle payWithPoints(JSONObject offer,
                                       final JsonObjectListener callback) {
        if (offer == null) {
            if (callback != null)
                callback.onJsonObject(null);

            return null;
        }

        String url = ServiceManager.getUrl("smiles/payment");

        String username = Core.INSTANCE.getUsername();
        String accountNumber = ChatContactManager.getInstance().getCurrentMsisdnNormalized();
        String offerId = offer.optString("offerId");
        JSONObject request = new JSONObject();
        JsonUtils.putString(request, "username", username);

        String language = "EN";
        if (App.instance.isArabic()) {
            language = "AR";
        }
        String paymentType = "fullPoints";
        // Quantity defaults to 1 only when the key is absent. A present but non-numeric value
        // reads as 0.
        int quantity = 1;
        if (offer.has("numberOfItems")) {
            quantity = offer.optInt("numberOfItems");
        }

        JsonUtils.putString(request, "uiLanguage", language);
        JsonUtils.putString(request, "accountNumber", accountNumber);
        JsonUtils.putInt(request, "couponQuantity", quantity);
        JsonUtils.putString(request, "selectedPaymentItem", "coupon");
        JsonUtils.putString(request, "paymentType", paymentType);
        JsonUtils.putString(request, "promoCode", "");
        JsonUtils.putString(request, "selectedOption", paymentType);
        JsonUtils.putString(request, "offerId", offerId);
        JsonUtils.putInt(request, "spentPoints", 0);
        JsonUtils.putString(request, "subscriptionCatalogId", offerId);

        RequestHandle handle = HttpClient.sendWithHeaders(url, request, ServiceManager.getHeaders(),
                new RequestHandle.ResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject json = JsonUtils.parseObject(response);
                        if (callback != null)
                            callback.onJsonObject(json);
                    }
                });

        return handle;
    }

    /**
     * Fetches member details for the given id, which is sent as the accountNumber. A null or empty
     * reply reaches the listener as null.
     */
    public RequestHandle getMemberDetails(String membershipId,
                                          final JsonObjectListener callback) {
        String url = ServiceManager.getUrl("smiles/getMemberDetails");

        JSONObject request = new JSONObject();
        JsonUtils.putString(request, "accountNumber", membershipId);
        String username = Core.INSTANCE.getUsername();
        JsonUtils.putString(request, "username", username);

        RequestHandle handle = HttpClient.sendWithHeaders(url, request, ServiceManager.getHeaders(),
                new RequestHandle.ResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject json = response != null && !response.isEmpty() ? JsonUtils.parseObject(response) : null;
                        if (callback != null) {
                            callback.onJsonObject(json);
                        }
                    }
                });
        return handle;
    }

    /**
     * Appends "<offerId>.jpg" to the configured base URL and adds a slash first only when one is
     * missing, so "base" and "base/" both give "base/<offerId>.jpg". A null or empty base returns
     * "".
     */
    public String getOfferImageUrl(String offerId) {
        String url = ServiceManager.getUrl("smiles/offers");
        if (url != null && !url.isEmpty()) {
            if (!url.endsWith("/")) {
                url = url.concat("/");
            }
            return url + offerId + ".jpg";
        }

        return "";
    }

    /**
     * Works like getOfferImageUrl but uses the partners base URL, giving "base/<partnerId>.jpg",
     * or "" when no base is configured.
     */
    public String getPartnerImageUrl(String partnerId) {
        String url = ServiceManager.getUrl("smiles/partners");
        if (url != null && !url.isEmpty()) {
            if (!url.endsWith("/")) {
                url = url.concat("/");
            }
            return url + partnerId + ".jpg";
        }

        return "";
    }

    /**
     * Stops with a null callback when the banners URL is empty. Otherwise it adds username and
     * device to the query string and sends the request without a body or ServiceManager headers.
     */
    public RequestHandle getBanners(final JsonObjectListener callback) {
        String url = ApiUrls.getBannersUrl();
        if (url.isEmpty()) {
            if (callback != null) callback.onJsonObject(null);

            return null;
        }

        String username = Core.INSTANCE.getUsername();
        String device = "android";

        url = url.concat("?username=").concat(username)
                .concat("&device=").concat(device);


        RequestHandle handle = HttpClient.send(url, null, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                JSONObject json = JsonUtils.parseObject(response);
                if (callback != null) callback.onJsonObject(json);
            }
        });

        return handle;
    }

    /**
     * Builds two sample offers, because each loop runs exactly once. Both share the same id and
     * offerId and differ in titles, merchant names and localImageId. They carry isFake and a
     * localImageId key instead of an image URL.
     */
    public JSONArray getSampleOffers() {
        JSONArray offers = new JSONArray();
        JSONObject item = null;


        for (int i = 0; i < 1; i++) {
            item = new JSONObject();
            JsonUtils.putString(item, "id", "5ece125e107ba9ce0e4a353e");
            JsonUtils.putString(item, "offerId", "OF_11971_D_LIWN_1");
            JsonUtils.putInt(item, "offerTypeId", 1);
            JsonUtils.putInt(item, "categoryId", 4);
            JsonUtils.putString(item, "categoryNameEn", "Dining Offers");
            JsonUtils.putString(item, "offerTitleEn", "2 for 1 on Fatayers");
            JsonUtils.putString(item, "merchantNameEn", "Mama\u2019esh");
            JsonUtils.putString(item, "merchantNameAr", "\u0645\u0645\u0627\u0626\u064a\u0634");
            JsonUtils.putString(item, "offerTitleAr", "2 \u0628\u0633\u0639\u0631 1 \u0639\u0644\u0649 \u0627\u0644\u0641\u0637\u0627\u064a\u0631");
            JsonUtils.put(item, "isFake", Boolean.TRUE);
            JsonUtils.putString(item, "localImageId", "mamaesh");

            offers.put(item);
        }

        item = null;

        for (int i = 0; i < 1; i++) {
            item = new JSONObject();
            JsonUtils.putString(item, "id", "5ece125e107ba9ce0e4a353e");
            JsonUtils.putString(item, "offerId", "OF_11971_D_LIWN_1");
            JsonUtils.putInt(item, "offerTypeId", 1);
            JsonUtils.putInt(item, "categoryId", 4);
            JsonUtils.putString(item, "categoryNameEn", "Dining Offers");
            JsonUtils.putString(item, "offerTitleEn", "Buy 1 Get 1 Free on any large coffee");
            JsonUtils.putString(item, "offerTitleAr", "\u0627\u0634\u062a\u0631\u0650 1 \u0648\u0627\u062d\u0635\u0644 \u0639\u0644\u0649 1 \u0645\u062c\u0627\u0646\u064b\u0627 \u0639\u0644\u0649 \u0623\u064a \u0642\u0647\u0648\u0629 \u0643\u0628\u064a\u0631\u0629");
            JsonUtils.putString(item, "merchantNameEn", "Cupagahwa");
            JsonUtils.putString(item, "merchantNameAr", "\u0643\u0628\u0627\u0642\u0647\u0648\u0629");
            JsonUtils.put(item, "isFake", Boolean.TRUE);
            JsonUtils.putString(item, "localImageId", "cupagahwa");

            offers.put(item);
        }

        return offers;
    }

    /**
     * Lists every transaction type for the current account between the two dates. The dates are
     * passed through exactly as given.
     */
    public RequestHandle listTransactions(String fromDate, String toDate, final JsonObjectListener callback) {
        String url = ServiceManager.getUrl("smiles/listTransaction");

        JSONObject request = new JSONObject();
        String username = Core.INSTANCE.getUsername();
        JsonUtils.putString(request, "username", username);
        JsonUtils.putString(request, "accountNumber", getAccountNumber());
        JsonUtils.putString(request, "fromDate", fromDate);
        JsonUtils.putString(request, "toDate", toDate);
        JsonUtils.putString(request, "transactionType", "all");

        RequestHandle handle = HttpClient.sendWithHeaders(url, request, ServiceManager.getHeaders(),
                new RequestHandle.ResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject json = response != null && !response.isEmpty() ? JsonUtils.parseObject(response) : null;
                        if (callback != null) {
                            callback.onJsonObject(json);
                        }
                    }
                });
        return handle;
    }

    /**
     * Looks up one voucher by its code for the current normalized account number.
     */
    public RequestHandle getVoucherByCode(String voucherCode, final JsonObjectListener callback) {
        String url = ServiceManager.getUrl("smiles/listVoucherByCode");

        JSONObject request = new JSONObject();
        String username = Core.INSTANCE.getUsername();
        String accountNumber = ChatContactManager.getInstance().getCurrentMsisdnNormalized();
        JsonUtils.putString(request, "username", username);
        JsonUtils.putString(request, "accountNumber", accountNumber);
        JsonUtils.putString(request, "voucherCode", voucherCode);

        RequestHandle handle = HttpClient.sendWithHeaders(url, request, ServiceManager.getHeaders(),
                new RequestHandle.ResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject json = JsonUtils.parseObject(response);
                        if (callback != null)
                            callback.onJsonObject(json);
                    }
                });
        return handle;
    }

    public RequestHandle listVouchers(String status, final JsonObjectListener callback) {
        String url = ServiceManager.getUrl("smiles/listVouchers");

        JSONObject request = new JSONObject();
        String username = Core.INSTANCE.getUsername();
        JsonUtils.putString(request, "username", username);
        JsonUtils.putString(request, "accountNumber", getAccountNumber());
        // A null or empty status defaults to "active", so getActiveVouchers and a call with ""
        // send the same request.
        if (status == null || status.isEmpty()) {
            status = "active";
        }
        JsonUtils.putString(request, "status", status);

        RequestHandle handle = HttpClient.sendWithHeaders(url, request, ServiceManager.getHeaders(),
                new RequestHandle.ResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject json = response != null && !response.isEmpty() ? JsonUtils.parseObject(response) : null;
                        if (callback != null) {
                            callback.onJsonObject(json);
                        }
                    }
                });
        return handle;
    }

    /**
     * Pays by adding to the bill. No card details or gateway id are passed, so every card field
     * and the expiry are null, and spentAmount is still computed from the cost.
     */
    public RequestHandle payAddToBill(JSONObject offer, final JsonObjectListener callback) {
        return submitPayment(null, null, "addToBill", offer, callback);
    }

    /**
     * Routes through submitPayment, where the "fullPoints" type makes spentPoints quantity times
     * pointsValue and leaves out spentAmount.
     */
    public RequestHandle payFullPoints(JSONObject offer, final JsonObjectListener callback) {
        return submitPayment(null, null, "fullPoints", offer, callback);
    }

    /**
     * The only wrapper that passes card details and a gateway transaction id. Its type is also the
     * only one that makes submitPayment attach the customer type.
     */
    public RequestHandle payFullCreditCard(JSONObject ccInfo, String epgTransactionId, JSONObject offer, final JsonObjectListener callback) {
        return submitPayment(ccInfo, epgTransactionId, "fullCreditCard", offer, callback);
    }

    /**
     * Pays from the account balance. Like addToBill, it has no card fields and sends spentAmount
     * computed from the cost.
     */
    public RequestHandle payFromBalance(JSONObject offer, final JsonObjectListener callback) {
        return submitPayment(null, null, "deductFromBalance", offer, callback);
    }

    /**
     * Returns the same normalized MSISDN that other methods read directly from ChatContactManager.
     */
    public String getAccountNumber() {
        return ChatContactManager.getInstance().getCurrentMsisdnNormalized();
    }

    /**
     * Equivalent to listVouchers with status "active".
     */
    public RequestHandle getActiveVouchers(final JsonObjectListener callback) {
        return listVouchers("active", callback);
    }

}
