// Backend replacement: the e-wallet provider's routes on the discover host (wallet accounts, links, transfers).
package server;

import static server.BackendServer.map;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The wallet provider's side, reached through the discover host (EWalletService.buildUrl). Wallet accounts are
 * opened by the provider's own app, here by {@link #openWallet}; an app user links one to his username with its PIN.
 * Replies carry the provider's envelope {response {error, data {AckMessage {Status, ErrorCode, ErrorDescription},
 * ResponseData}}}. authenticationPIN is base64 of "phone:pin" and must name the wallet acted on.
 * <ul>
 * <li>POST /ewallet/verifyNumber {accountNumber | userId, filterCriteria} → ResponseData {IsWalleteRegistered YES/NO,
 *     profileName}.</li>
 * <li>POST /ewallet/getLinkedWallet {contactUsername} → {linkedUser {walletNumber}} or {} when none.
 *     POST /ewallet/addAlias {accountNumber "n/MSISDN", username, authenticationPIN} → ResponseData {identity};
 *     a number linked to another user → {error, errorCode}. POST /ewallet/removeAlias drops the link.</li>
 * <li>POST /ewallet/getBalance, /ewallet/accountInfoHolder {accountNumber}; POST /ewallet/getTransactionHistory
 *     {offset, numberOfTransactions} → TransactionHistory, newest first.</li>
 * <li>POST /ewallet/verifyNumber {userId, filterCriteria CheckMerchantAgentRegStatus} → {IsWalleteRegistered, name,
 *     eWalletID} of a merchant; POST /ewallet/merchantPayment {senderfri, receivingaccountNofri, moneydetails} pays one.</li>
 * <li>POST /ewallet/getBeneficiaryList → ResponseData {receiverList {receiver}}; POST /ewallet/deleteBeneficiary
 *     {receiverID} removes one.</li>
 * <li>POST /ewallet/p2pTransfer {senderfri, receivingaccountNofri, moneydetails {amount}} moves the amount between
 *     two wallets → {financialtransactionid, senderbalanceafter}; NOT_ENOUGH_FUNDS when the balance is short.</li>
 * <li>POST /ewallet/inviteSubscriber {senderfri, receivingaccountNofri, moneydetails {amount}, receivermessage} sends to a
 *     number with no wallet: the amount is held from the sender (→ {financialtransactionid, senderbalanceafter}) and
 *     reaches the number when it opens a wallet; USER_ALREADY_INVITED while the sender's earlier one waits.</li>
 * <li>POST /ewallet/blockPaymentRequest {senderNumber, receiverNumber}: the sender takes no more requests from the
 *     receiver; POST /ewallet/checkPaymentBlock {senderNumber, contactsNumbers} → {response {number: blocked}};
 *     POST /ewallet/paymentBlockedUsers {senderNumber} → {response [{mobile_number, username}]} of the numbers it blocked;
 *     POST /ewallet/unblockPaymentRequest {senderNumber, receiverNumber} lifts one ({error} when none).</li>
 * <li>Bills: GET /ewallet/queryPayServices → {response [service {providerId, spUsername, providerType, commandId...}]};
 *     POST /ewallet/queryProviderFields → {response {inputFields, paymentValues [{spUsername, min, max, displayBalance}]}}; POST /ewallet/getBillProviderContactList
 *     → ResponseData {contactList}; POST /ewallet/addbillprovidercontact, /updatebillprovidercontact {billprovidercontactid},
 *     /deletebillprovidercontact save, change and drop one of them; POST /ewallet/utilityPaymentInquiry {serviceProvider, receivingaccountNofri} →
 *     AdditionalInfo [AmountDue (balance for a top-up account), TransactionID]; POST /ewallet/utilityPayment {…, moneydetails {amount}} pays the bill (or tops the account up)
 *     from the sender's wallet to the biller's → {financialtransactionid, senderbalanceafter}.</li>
 * <li>Donations: GET /ewallet/queryDonations → {response [charity {providerId, spUsername, providerType donationProvider…}]};
 *     queryProviderFields of a charity lists its causes; utilityPayment to a charity's spUsername moves the amount to its wallet.</li>
 * <li>Remittance (corridors seeded at start): POST /ewallet/getProductDetails → ResponseData {countryList {country},
 *     ProductList {Product [{countryCode, deliveryOption, receiveAgentID, receiveCurrency, CurrencyList}]}};
 *     POST /ewallet/getFieldsForProducts → {productFieldInfo}; POST /ewallet/quotation and /ewallet/finalQuotation
 *     {referenceid, additionalInfo [{Name, Value}]} → {quoutelist [{quoteid, fee, taxdetails, sendamount, receiveamount}]};
 *     POST /ewallet/imtTransfer {quoteid} takes the amount, fee and VAT → AdditionalInfo [referenceNumber], saving a new receiver;
 *     POST /ewallet/getRemittanceStatusInquiry {providerReferenceNumber} → the transfer and its status;
 *     POST /ewallet/getCustomerSummary {accountNumber, username} of the linked wallet → ResponseData {receiverList {receiver},
 *     transactionList {transaction [{transactionType IMT, providerReferenceNumber, providerTransactionStatus AVAIL…}]}}, newest first.</li>
 * <li>POST /ewallet_help.json, /ewallet_help_ar.json → {faq [{title, list [{question, answer}]}]}, written from the
 *     corridors, fees and billers above.</li>
 * <li>Loyalty (smiles/*, envelope {response {data {apiStatus {statusCode, overallStatus, errors}, result}}}):
 *     POST /smiles/checkEnrollment {accountNumber} → result {memberResponse} for a member, an empty result for a
 *     subscriber not yet enrolled, else {error}; POST /smiles/enrollMember enrols a subscriber with no points; POST /smiles/getMemberDetails, error 4502 for none.
 *     memberResponse {memberInfo {primaryAccount}, accountsInfo [{accountNumber, accountStatus, totalPoints}]}.
 *     POST /smiles/getUserOffersEx → {offers [{offerId, …, offerEndDate}]}; POST /smiles/payment {accountNumber, offerId, couponQuantity,
 *     paymentType fullPoints | addToBill | deductFromBalance | fullCreditCard} takes the offer's points (or adds its cost to a postpaid bill, within the
 *     cap that POST /ewallet/capLimitInquiry → {ResponseHeader {RemainingCapLimit}} reports; or takes it from the prepaid
 *     credit that POST /ewallet/getAccountDetails → {ResponseHeader {BalanceAndDate {accountValue1 (fils)}}} reports; or
 *     spends a card payment captured at the gateway, epgTransactionId, see {@link #cardGateway}) times the quantity → result {purchaseResponseDto
 *     {transactionNo, vouchers}}, error 4503 when the points are short; POST /smiles/listVouchers → result {vouchers};
 *     POST /smiles/burnVoucher {voucherCodes [code], merchantCode, storePin} redeems an active voucher with its store's PIN
 *     (error 2751 for a wrong PIN) → result {vouchers};
 *     POST /smiles/listTransaction → result {transactions [{accountNumber, transactionList}]};
 *     POST /smiles/activateAccounts {accountNumbers} makes the listed suspended members active again → result {memberResponse};
 *     POST /smiles/listVoucherByCode {accountNumber, voucherCode} → result: the member's voucher;
 *     POST /smiles/checkServiceConfig {username} → {response [{name invite_earn, referral_code, …}]} for a member, else [];
 *     GET /smiles/offers/{offerId}.jpg, /smiles/partners/{merchantCode}.jpg: placeholder pictures.</li>
 * </ul>
 */
public final class WalletRoutes {

    static final String WRONG_PIN = "TIB-EWP-401";
    static final String PROFILE = "Consumer Digital KYC Profile";
    /** Vouchers are valid for 90 days from their purchase; their dates are written in this form. */
    static final String VOUCHER_DATE = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /** A wallet account of the provider. */
    public static final class Wallet {
        public final String number;
        final String pin;
        public BigDecimal balance;
        public String linkedTo;
        /** The trade name of a merchant's wallet; null for a person's. */
        String merchantName;
        public final List<Map<String, Object>> history = new ArrayList<>();
        public final List<Map<String, Object>> beneficiaries = new ArrayList<>();
        public final List<Map<String, Object>> billContacts = new ArrayList<>();

        Wallet(String number, String pin, BigDecimal balance) {
            this.number = number;
            this.pin = pin;
            this.balance = balance;
        }
    }

    private static final Map<BackendServer, WalletRoutes> ALL = new java.util.concurrent.ConcurrentHashMap<>();

    /** A loyalty member: his accounts with their points, and the vouchers he bought. */
    public static final class Member {
        public final String accountNumber;
        public long points;
        /** The programme's status of the member's account: "active", "suspended" or closed ("inactive"). */
        public String status = "active";
        public final List<Map<String, Object>> vouchers = new ArrayList<>();
        public final List<Map<String, Object>> transactions = new ArrayList<>();

        Member(String accountNumber) {
            this.accountNumber = accountNumber;
        }
    }

    final Map<String, Wallet> wallets = new LinkedHashMap<>();
    final Map<String, Member> members = new LinkedHashMap<>();
    final java.util.Set<String> subscribers = new java.util.HashSet<>();
    /** The operator's postpaid accounts: what may still be added to each one's bill, and what was. */
    final Map<String, BigDecimal> capLimits = new LinkedHashMap<>();
    public final Map<String, BigDecimal> phoneBills = new LinkedHashMap<>();
    /** The operator's prepaid accounts and their credit (ewallet/getAccountDetails, paymentType deductFromBalance). */
    public final Map<String, BigDecimal> credits = new LinkedHashMap<>();
    /** The card gateway's transactions by TransactionID: amount, return path, state, card, one-time code. */
    public final Map<String, Map<String, Object>> cardPayments = new LinkedHashMap<>();
    /** Cards saved at the gateway, by account number. */
    final Map<String, List<Map<String, Object>>> savedCards = new LinkedHashMap<>();
    /** Money sent to numbers with no wallet (inviteSubscriber), held from the sender until the number opens one. */
    public final List<Map<String, Object>> invitations = new ArrayList<>();
    /** "blocker>blocked": the blocker takes no payment requests from the blocked number. */
    public final java.util.Set<String> requestBlocks = new java.util.LinkedHashSet<>();
    /** The programme's offers, seeded at start: the offer id, title, merchant, points and AED price of one voucher, and the day it ends, 180 days on. */
    final List<Map<String, Object>> offers = new ArrayList<>(List.of(
            offer("OF_1001", "Buy 1 Get 1 Free on any large coffee", "Cupagahwa", 250, 25, "Dubai Mall, Ground Floor", "045550101"),
            offer("OF_1002", "20% off a family meal", "Mama'esh", 600, 60, "Marina Walk, Shop 12", "045550202")));
    /** The PIN each partner's store enters on the member's phone to redeem a voucher, by merchant code. */
    public final Map<String, String> storePins = new LinkedHashMap<>(Map.of("M_OF_1001", "4321", "M_OF_1002", "8765"));

    static Map<String, Object> offer(String id, String title, String merchant, int points, int cost, String store, String phone) {
        String terms = "One voucher per bill, valid for 90 days from its purchase at the " + merchant + " stores listed.";
        return map("id", id, "offerId", id, "offerTypeId", 1, "categoryId", 4, "categoryNameEn", "Dining Offers",
                "offerTitleEn", title, "offerTitleAr", title, "merchantNameEn", merchant, "merchantNameAr", merchant,
                "offerTitleDescriptionEn", title, "offerTitleDescriptionAr", title, "termsAndConditionsEn", terms, "termsAndConditionsAr", terms,
                "offerStores", List.of(map("storeAddressEn", store, "storeAddressAr", store, "storeDescriptionEn", merchant,
                        "storeDescriptionAr", merchant, "mobileNumber", List.of(phone))),
                "pointsValue", points, "cost", cost, "merchantCode", "M_" + id, "partnerCode", "P_" + id, "paymentMethods", List.of(map("paymentMethodId", "1"), map("paymentMethodId", "2"), map("paymentMethodId", "3"), map("paymentMethodId", "4")),
                "offerEndDate", new SimpleDateFormat(VOUCHER_DATE, Locale.ENGLISH).format(new Date(System.currentTimeMillis() + 180L * 86_400_000)));
    }
    /** The bill and top-up providers' services, seeded at start (queryPayServices). */
    final List<Map<String, Object>> payServices = new ArrayList<>(List.of(
            map("providerId", "dewa", "providerName", "DEWA", "spUsername", "dewa.sp", "providerType", "billProvider",
                    "commandId", "UtilityPayment", "commandActionId", "DEWAInquiry", "commandPaymentActionId", "DEWAPayment",
                    "serviceId", "DEWA", "rank", 1, "icon", ""),
            map("providerId", "hafilat", "providerName", "Hafilat", "spUsername", "hafilat.sp", "providerType", "topUpProvider",
                    "commandId", "UtilityPayment", "commandActionId", "HafilatInquiry", "commandPaymentActionId", "HafilatTopup",
                    "serviceId", "HAFILAT", "rank", 2, "icon", "")));
    /** The charities taking donations (queryDonations), each with its causes (its input fields; a fixed amount for some). */
    final List<Map<String, Object>> charities = new ArrayList<>(List.of(
            map("providerId", "redcrescent", "providerName", "Red Crescent", "spUsername", "redcrescent.sp", "providerType", "donationProvider",
                    "commandId", "UtilityPayment", "commandPaymentActionId", "DonationPayment", "serviceId", "REDCRESCENT", "icon", "",
                    "causes", List.of(map("labelId", "zakat", "fieldLabel", "Zakat", "fieldName", "zakat"),
                            map("labelId", "iftar", "fieldLabel", "Iftar meal", "fieldName", "iftar", "fieldValue", 15)))));
    /** The remittance corridors of the money-transfer partner: country, delivery option, agent, currency, rate per AED. */
    final List<Map<String, Object>> corridors = new ArrayList<>(List.of(
            map("countryCode", "IN", "countryName", "India", "deliveryOption", "WILL_CALL", "deliveryOptionName", "Cash pickup",
                    "receiveAgentID", "MG-IN-CASH", "receiveCurrency", "INR", "currencyName", "Indian Rupee", "rate", "22.50")));
    /** Quotes given, by quote id: the corridor, the amount and the receiver's fields. */
    final Map<String, Map<String, Object>> quotes = new LinkedHashMap<>();
    /** International transfers sent, by reference number. */
    public final Map<String, Map<String, Object>> remittances = new LinkedHashMap<>();
    /** What each bill account owes, or the credit of a top-up account, by "spUsername/account" (the biller's own side). */
    final Map<String, BigDecimal> bills = new LinkedHashMap<>();
    private final AtomicLong ids = new AtomicLong(7_000_000);
    private final Store store;

    private WalletRoutes(Store store) {
        this.store = store;
    }

    public static WalletRoutes of(BackendServer server) {
        return ALL.get(server);
    }

    /** Opens a wallet account at the provider, as its own app does. */
    public synchronized Wallet openWallet(String msisdn, String pin, String balance) {
        Wallet wallet = new Wallet(digits(msisdn), pin, new BigDecimal(balance).setScale(2, RoundingMode.HALF_UP));
        wallets.put(wallet.number, wallet);
        for (java.util.Iterator<Map<String, Object>> it = invitations.iterator(); it.hasNext(); ) {
            Map<String, Object> invitation = it.next();
            if (!invitation.get("to").equals(wallet.number)) continue;
            wallet.balance = wallet.balance.add((BigDecimal) invitation.get("amount"));
            Map<String, Object> entry = (Map<String, Object>) invitation.get("entry");
            entry.put("transactionstatus", "SUCCESSFUL");
            wallet.history.add(entry);
            it.remove();
        }
        return wallet;
    }

    /** A merchant's wallet, found by its merchant id (printed in its QR code). */
    public synchronized Wallet openMerchant(String merchantId, String name) {
        Wallet wallet = openWallet(merchantId, "", "0");
        wallet.merchantName = name;
        return wallet;
    }

    /** A transfer made in the provider's own app. */
    public synchronized String pay(String from, String to, String amount) {
        return transfer(wallet(from), wallet(to), new BigDecimal(amount).setScale(2, RoundingMode.HALF_UP), "TRANSFER");
    }

    /** A remittance receiver saved with the wallet (the provider saves one with each international transfer). */
    public synchronized Map<String, Object> saveBeneficiary(String number, String firstName, String lastName, String country) {
        Map<String, Object> receiver = map("receiverID", "R" + ids.incrementAndGet(), "receiverFirstName", firstName,
                "receiverLastName", lastName, "receiverCountry", country, "deliveryOption", "WILL_CALL");
        wallet(number).beneficiaries.add(receiver);
        return receiver;
    }

    /** A bill account saved with the wallet (the provider's own app saves one with each bill paid there). */
    public synchronized Map<String, Object> saveBillAccount(String number, String spUsername, String account, String name) {
        Map<String, Object> contact = map("billprovidercontactid", "C" + ids.incrementAndGet(), "billproviderusername", spUsername,
                "customerreference", account, "beneficiaryName", name, "contactname", name);
        wallet(number).billContacts.add(contact);
        return contact;
    }

    /** A loyalty member with points earned at partners (the loyalty programme's own side). */
    public synchronized Member enrol(String accountNumber, long points) {
        Member member = members.computeIfAbsent(accountNumber, Member::new);
        member.points += points;
        return member;
    }

    /** A number of the operator whose subscribers the loyalty programme enrols. */
    public synchronized void subscriber(String accountNumber) {
        subscribers.add(accountNumber);
    }

    /** A postpaid subscriber of the operator, with the amount that may still be added to his bill. */
    public synchronized void postpaid(String accountNumber, String capLimit) {
        capLimits.put(accountNumber, new BigDecimal(capLimit).setScale(2, RoundingMode.HALF_UP));
    }

    /** A prepaid subscriber of the operator with his credit. */
    public synchronized void credit(String accountNumber, String credit) {
        credits.put(accountNumber, new BigDecimal(credit).setScale(2, RoundingMode.HALF_UP));
    }

    public synchronized BigDecimal capLimit(String accountNumber) {
        return capLimits.get(accountNumber);
    }

    /** The blocker's own app blocked payment requests from the number (blockPaymentRequest). */
    public synchronized void blockRequests(String blocker, String blocked) {
        requestBlocks.add(digits(blocker) + ">" + digits(blocked));
    }

    /** A biller's bill for the account, as the biller issues it. */
    public synchronized void bill(String spUsername, String account, String amountDue) {
        bills.put(spUsername + "/" + account, new BigDecimal(amountDue).setScale(2, RoundingMode.HALF_UP));
    }

    /** A prepaid account of a top-up provider with its credit, as the provider issues it. */
    public synchronized void prepaid(String spUsername, String account, String credit) {
        bill(spUsername, account, credit);
    }

    boolean topUp(String spUsername) {
        for (Map<String, Object> service : payServices) {
            if (service.get("spUsername").equals(spUsername)) return "topUpProvider".equals(service.get("providerType"));
        }
        return false;
    }

    boolean charity(String spUsername) {
        return charities.stream().anyMatch(charity -> charity.get("spUsername").equals(spUsername));
    }

    public synchronized BigDecimal due(String spUsername, String account) {
        return bills.get(spUsername + "/" + account);
    }

    public synchronized Member member(String accountNumber) {
        return members.get(accountNumber);
    }

    public synchronized Wallet wallet(String number) {
        return wallets.get(digits(number));
    }

    static void register(BackendServer server) {
        WalletRoutes routes = new WalletRoutes(server.store);
        ALL.put(server, routes);
        routes.routes(server);
    }

    private void routes(BackendServer server) {
        server.route("POST", "/smiles/checkEnrollment", request -> {
            synchronized (this) {
                Member member = members.get(request.param("accountNumber"));
                if (member == null && !subscribers.contains(request.param("accountNumber"))) {
                    return map("error", true, "message", "not a subscriber of the programme");
                }
                return smiles(member == null ? map() : memberResult(member));
            }
        });

        server.route("POST", "/smiles/enrollMember", request -> {
            synchronized (this) {
                String account = request.param("accountNumber");
                if (!subscribers.contains(account)) return smilesError(4001, "not a subscriber of the programme");
                return smiles(memberResult(enrol(account, 0)));
            }
        });

        server.route("POST", "/smiles/getUserOffersEx", request -> {
            synchronized (this) {
                return map("offers", new ArrayList<>(offers));
            }
        });

        server.route("POST", "/smiles/payment", request -> {
            synchronized (this) {
                Member member = members.get(request.param("accountNumber"));
                if (member == null) return smilesError(4502, "Member not found");
                Map<String, Object> offer = null;
                for (Map<String, Object> candidate : offers) {
                    if (candidate.get("offerId").equals(request.param("offerId"))) offer = candidate;
                }
                if (offer == null) return smilesError(4404, "Offer not found");
                int quantity = Math.max(1, parseInt(request.param("couponQuantity"), 1));
                long points = 0;
                if ("addToBill".equalsIgnoreCase(request.param("paymentType"))) {
                    BigDecimal cap = capLimits.get(member.accountNumber);
                    BigDecimal cost = new BigDecimal(String.valueOf(offer.get("cost"))).multiply(BigDecimal.valueOf(quantity)).setScale(2);
                    if (cap == null) return smilesError(4602, "not a postpaid account");
                    if (cap.compareTo(cost) < 0) return smilesError(4604, "cap limit reached");
                    capLimits.put(member.accountNumber, cap.subtract(cost));
                    phoneBills.merge(member.accountNumber, cost, BigDecimal::add);
                } else if ("fullPoints".equalsIgnoreCase(request.param("paymentType"))) {
                    points = (long) quantity * ((Number) offer.get("pointsValue")).longValue();
                    if (member.points < points) return smilesError(4503, "Insufficient points");
                    member.points -= points;
                } else if ("deductFromBalance".equalsIgnoreCase(request.param("paymentType"))) {
                    BigDecimal credit = credits.get(member.accountNumber);
                    BigDecimal cost = new BigDecimal(String.valueOf(offer.get("cost"))).multiply(BigDecimal.valueOf(quantity)).setScale(2);
                    if (credit == null) return smilesError(4602, "not a prepaid account");
                    if (credit.compareTo(cost) < 0) return smilesError(4503, "Insufficient balance");
                    credits.put(member.accountNumber, credit.subtract(cost));
                } else if ("fullCreditCard".equalsIgnoreCase(request.param("paymentType"))) {
                    Map<String, Object> card = cardPayments.get(request.param("epgTransactionId"));
                    BigDecimal cost = new BigDecimal(String.valueOf(offer.get("cost"))).multiply(BigDecimal.valueOf(quantity)).setScale(2);
                    if (card == null || !"Captured".equals(card.get("state")) || card.containsKey("purchase")
                            || ((BigDecimal) card.get("amount")).compareTo(cost) != 0 || !request.param("cardToken").equals(card.get("cardToken"))) {
                        return smilesError(4605, "card payment not captured");
                    }
                    card.put("purchase", offer.get("offerId"));
                } else {
                    return smilesError(4601, "payment type not offered");
                }
                String transactionNo = "T" + ids.incrementAndGet();
                List<Map<String, Object>> bought = new ArrayList<>();
                for (int i = 0; i < quantity; i++) {
                    Map<String, Object> voucher = map("voucherCode", "V" + ids.incrementAndGet(), "offerId", offer.get("offerId"),
                            "offerTitle", offer.get("offerTitleEn"), "voucherNameEn", offer.get("offerTitleEn"), "voucherNameAr", offer.get("offerTitleAr"),
                            "merchantNameEn", offer.get("merchantNameEn"), "merchantNameAr", offer.get("merchantNameAr"), "barcodeType", "COD128",
                            "status", "active", "transactionNo", transactionNo,
                            "merchantCode", offer.get("merchantCode"), "partnerCode", offer.get("partnerCode"),
                            "expiryDate", new SimpleDateFormat(VOUCHER_DATE, Locale.ENGLISH).format(new Date(System.currentTimeMillis() + 90L * 86_400_000)));
                    member.vouchers.add(voucher);
                    bought.add(voucher);
                }
                member.transactions.add(map("transactionNo", transactionNo, "transactionRefId", transactionNo, "offerId", offer.get("offerId"),
                        "pointsRedeemed", points, "pointsValue", points, "spendValue", String.valueOf(points > 0 ? 0 : ((Number) offer.get("cost")).intValue() * quantity),
                        "transactionType", map("value", "purchase"), "transactionPaymentMethod", map("value", request.param("paymentType")),
                        "partnerActivity", map("activityDescription", offer.get("merchantNameEn") + ": " + offer.get("offerTitleEn")),
                        "transactionDate", new SimpleDateFormat(VOUCHER_DATE, Locale.ENGLISH).format(new Date())));
                return smiles(map("purchaseResponseDto", map("transactionNo", transactionNo, "spentPoints", points,
                        "remainingPoints", member.points, "vouchers", bought, "voucherCodes", bought.stream().map(voucher -> voucher.get("voucherCode")).toList())));
            }
        });

        server.route("POST", "/ewallet/getAccountDetails", request -> {
            synchronized (this) {
                String number = digits(request.param("accountNo"));
                BigDecimal credit = credits.get(localNumber(number));
                if (credit == null) return fail("", "EWP Call Failure Invalid Account");
                return map("response", map("data", map("AckMessage", map("Status", "SUCCESS"), "ResponseHeader",
                        map("BalanceAndDate", map("accountValue1", credit.movePointRight(2).longValue())))));
            }
        });

        cardGateway(server);

        server.route("POST", "/ewallet/capLimitInquiry", request -> {
            synchronized (this) {
                String number = digits(request.param("accountNumber"));
                BigDecimal cap = capLimits.get(localNumber(number));
                if (cap == null) return fail("", "EWP Call Failure Invalid Account");
                return map("response", map("data", map("AckMessage", map("Status", "SUCCESS"),
                        "ResponseHeader", map("RemainingCapLimit", cap.toPlainString()))));
            }
        });

        server.route("POST", "/smiles/listVouchers", request -> {
            synchronized (this) {
                Member member = members.get(request.param("accountNumber"));
                return member == null ? smilesError(4502, "Member not found") : smiles(map("vouchers", new ArrayList<>(member.vouchers)));
            }
        });

        server.route("POST", "/smiles/burnVoucher", request -> {
            synchronized (this) {
                Object codes = request.json.get("voucherCodes");
                String code = codes instanceof List && !((List<?>) codes).isEmpty() ? String.valueOf(((List<?>) codes).get(0)) : "";
                Map<String, Object> voucher = null;
                for (Member member : members.values()) {
                    for (Map<String, Object> candidate : member.vouchers) {
                        if (candidate.get("voucherCode").equals(code)) voucher = candidate;
                    }
                }
                if (voucher == null || !voucher.get("merchantCode").equals(request.param("merchantCode"))) {
                    return smilesError(4404, "Voucher not found");
                }
                if (!"active".equals(voucher.get("status"))) return smilesError(2752, "Voucher already redeemed");
                if (!request.param("storePin").equals(storePins.get(request.param("merchantCode")))) {
                    return smilesError(2751, "Invalid store PIN");
                }
                voucher.put("status", "redeemed");
                voucher.put("voucherBurntDate", new SimpleDateFormat(VOUCHER_DATE, Locale.ENGLISH).format(new Date()));
                voucher.put("invoiceId", request.param("invoiceId"));
                return smiles(map("vouchers", List.of(voucher)));
            }
        });

        server.route("POST", "/smiles/listTransaction", request -> {
            synchronized (this) {
                Member member = members.get(request.param("accountNumber"));
                if (member == null) return smilesError(4502, "Member not found");
                return smiles(map("transactions", List.of(map("accountNumber", member.accountNumber,
                        "transactionList", new ArrayList<>(member.transactions)))));
            }
        });

        server.route("POST", "/smiles/getMemberDetails", request -> {
            synchronized (this) {
                Member member = members.get(request.param("accountNumber"));
                return member == null ? smilesError(4502, "Member not found") : smiles(memberResult(member));
            }
        });

        server.route("POST", "/smiles/activateAccounts", request -> {
            synchronized (this) {
                Member member = null;
                Object numbers = request.json.get("accountNumbers");
                for (Object number : numbers instanceof List ? (List<?>) numbers : List.of()) {
                    Member listed = members.get(String.valueOf(number));
                    if (listed == null) continue;
                    if ("suspended".equals(listed.status)) listed.status = "active";
                    member = listed;
                }
                return member == null ? smilesError(4502, "Member not found") : smiles(memberResult(member));
            }
        });

        server.route("POST", "/smiles/listVoucherByCode", request -> {
            synchronized (this) {
                Member member = members.get(request.param("accountNumber"));
                if (member == null) return smilesError(4502, "Member not found");
                for (Map<String, Object> voucher : member.vouchers) {
                    if (voucher.get("voucherCode").equals(request.param("voucherCode"))) return smiles(voucher);
                }
                return smilesError(4404, "Voucher not found");
            }
        });

        server.route("POST", "/smiles/checkServiceConfig", request -> {
            Store.User user = request.caller();
            String number = user == null ? "" : digits(user.msisdn);
            synchronized (this) {
                if (members.get(localNumber(number)) == null) return map("response", List.of());
                return map("response", List.of(map("name", "invite_earn", "referral_code", DiscoverRoutes.referralCode(store, user),
                        "big_title", "Invite friends, earn points", "desc", "A friend who joins with your code earns you points.",
                        "note", "Points are added once your friend's number is verified.")));
            }
        });

        server.route("GET", "/smiles/offers/*", request -> picture(request.path, "offerId", 0.55f));
        server.route("GET", "/smiles/partners/*", request -> picture(request.path, "merchantCode", 0.1f));


        server.route("POST", "/ewallet/verifyNumber", request -> {
            String number = request.param("accountNumber").isEmpty() ? request.param("userId") : request.param("accountNumber");
            synchronized (this) {
                Wallet wallet = wallet(number);
                if ("CheckMerchantAgentRegStatus".equals(request.param("filterCriteria"))) {
                    boolean merchant = wallet != null && wallet.merchantName != null;
                    return ok(map("IsWalleteRegistered", merchant ? "YES" : "NO", "name", merchant ? wallet.merchantName : "",
                            "eWalletID", merchant ? wallet.number : ""));
                }
                return ok(map("IsWalleteRegistered", wallet != null ? "YES" : "NO", "profileName", wallet != null ? PROFILE : ""));
            }
        });

        server.route("POST", "/ewallet/getLinkedWallet", request -> {
            synchronized (this) {
                for (Wallet wallet : wallets.values()) {
                    if (request.param("contactUsername").equals(wallet.linkedTo)) {
                        return map("linkedUser", map("walletNumber", wallet.number + "/MSISDN", "username", wallet.linkedTo));
                    }
                }
            }
            return map();
        });

        server.route("POST", "/ewallet/addAlias", request -> {
            synchronized (this) {
                Wallet wallet = wallet(request.param("accountNumber").replace("/MSISDN", ""));
                Object denied = authenticate(request, wallet);
                if (denied != null) return denied;
                String username = request.param("username");
                if (wallet.linkedTo != null && !wallet.linkedTo.equals(username)) {
                    return map("error", "accountNumber is already linked to another account!", "errorCode", 1);
                }
                for (Wallet other : wallets.values()) {
                    if (other != wallet && username.equals(other.linkedTo)) other.linkedTo = null;
                }
                wallet.linkedTo = username;
                return ok(map("identity", wallet.number + "/MSISDN"));
            }
        });

        server.route("POST", "/ewallet/removeAlias", request -> {
            synchronized (this) {
                Wallet wallet = wallet(request.param("accountNumber").replace("/MSISDN", ""));
                Object denied = authenticate(request, wallet);
                if (denied != null) return denied;
                if (!request.param("username").equals(wallet.linkedTo)) return fail("", "EWP Call Failure ALIAS_NOT_FOUND");
                wallet.linkedTo = null;
                return ok(map("identity", wallet.number + "/MSISDN"));
            }
        });

        server.route("POST", "/ewallet/blockPaymentRequest", request -> {
            synchronized (this) {
                blockRequests(request.param("senderNumber"), request.param("receiverNumber"));
                return ok(map("receiverNumber", request.param("receiverNumber")));
            }
        });

        server.route("POST", "/ewallet/checkPaymentBlock", request -> {
            synchronized (this) {
                Map<String, Object> blocked = new LinkedHashMap<>();
                Object numbers = request.json.get("contactsNumbers");
                if (numbers instanceof List) {
                    for (Object number : (List<?>) numbers) {
                        blocked.put(String.valueOf(number), requestBlocks.contains(digits(String.valueOf(number)) + ">" + digits(request.param("senderNumber"))));
                    }
                }
                return map("response", blocked);
            }
        });

        server.route("POST", "/ewallet/paymentBlockedUsers", request -> {
            synchronized (this) {
                List<Map<String, Object>> blocked = new ArrayList<>();
                String blocker = digits(request.param("senderNumber")) + ">";
                for (String block : requestBlocks) {
                    if (!block.startsWith(blocker)) continue;
                    String number = block.substring(blocker.length());
                    Store.User user = store.userByMsisdn(number);
                    blocked.add(map("mobile_number", number, "username", user == null ? "" : user.username));
                }
                return map("response", blocked);
            }
        });

        server.route("POST", "/ewallet/unblockPaymentRequest", request -> {
            synchronized (this) {
                if (!requestBlocks.remove(digits(request.param("senderNumber")) + ">" + digits(request.param("receiverNumber")))) {
                    return map("error", true, "errorMessage", "receiverNumber is not blocked");
                }
                return ok(map("receiverNumber", request.param("receiverNumber")));
            }
        });

        server.route("GET", "/ewallet/queryPayServices", request -> {
            synchronized (this) {
                return map("response", new ArrayList<>(payServices));
            }
        });

        server.route("GET", "/ewallet/queryDonations", request -> {
            synchronized (this) {
                return map("response", new ArrayList<>(charities));
            }
        });

        server.route("POST", "/ewallet/queryProviderFields", request -> {
            List<Map<String, Object>> values = new ArrayList<>();
            synchronized (this) {
                for (Map<String, Object> charity : charities) {
                    if (charity.get("providerId").equals(request.param("providerId"))) {
                        return map("response", map("inputFields", charity.get("causes"), "paymentValues",
                                List.of(map("spUsername", charity.get("spUsername"), "min", 5, "max", 10000, "displayBalance", "0"))));
                    }
                }
                for (Map<String, Object> service : payServices) {
                    if (service.get("providerId").equals(request.param("providerId"))) {
                        values.add(map("spUsername", service.get("spUsername"), "min", 1, "max", 10000,
                                "displayBalance", "billProvider".equals(service.get("providerType")) ? "1" : "0"));
                    }
                }
            }
            return map("response", map(
                    "inputFields", List.of(map("labelId", "account_number", "providerId", request.param("providerId"),
                            "dataType", "string", "fieldName", "accountNumber", "visibility", "req")),
                    "paymentValues", values));
        });

        server.route("POST", "/ewallet/getBillProviderContactList", request -> {
            synchronized (this) {
                Wallet wallet = wallet(request.param("accountNumber"));
                Object denied = authenticate(request, wallet);
                return denied != null ? denied : ok(map("contactList", new ArrayList<>(wallet.billContacts)));
            }
        });

        server.route("POST", "/ewallet/addbillprovidercontact", request -> {
            synchronized (this) {
                Wallet wallet = wallet(request.param("accountNumber"));
                Object denied = authenticate(request, wallet);
                if (denied != null) return denied;
                Map<String, Object> contact = saveBillAccount(wallet.number, request.param("billproviderfri"),
                        request.param("customerreference"), request.param("beneficiaryName"));
                return ok(map("billprovidercontactid", contact.get("billprovidercontactid")));
            }
        });

        server.route("POST", "/ewallet/updatebillprovidercontact", request -> {
            synchronized (this) {
                Wallet wallet = wallet(request.param("accountNumber"));
                Object denied = authenticate(request, wallet);
                if (denied != null) return denied;
                for (Map<String, Object> contact : wallet.billContacts) {
                    if (contact.get("billprovidercontactid").equals(request.param("billprovidercontactid"))) {
                        for (String key : List.of("billproviderusername", "customerreference", "beneficiaryName", "contactname")) {
                            String value = request.param(key.equals("billproviderusername") ? "billproviderfri" : key);
                            if (!value.isEmpty()) contact.put(key, value);
                        }
                        return ok(map("billprovidercontactid", contact.get("billprovidercontactid")));
                    }
                }
                return fail("", "EWP Call Failure details not found");
            }
        });

        server.route("POST", "/ewallet/deletebillprovidercontact", request -> {
            synchronized (this) {
                Wallet wallet = wallet(request.param("accountNumber"));
                Object denied = authenticate(request, wallet);
                if (denied != null) return denied;
                boolean removed = wallet.billContacts.removeIf(contact -> contact.get("billprovidercontactid").equals(request.param("billprovidercontactid")));
                return removed ? ok(map("billprovidercontactid", request.param("billprovidercontactid"))) : fail("", "EWP Call Failure details not found");
            }
        });

        server.route("POST", "/ewallet/utilityPaymentInquiry", request -> {
            synchronized (this) {
                Wallet wallet = wallet(request.param("senderaccountNoFri"));
                Object denied = authenticate(request, wallet);
                if (denied != null) return denied;
                BigDecimal due = due(request.param("serviceProvider"), request.param("receivingaccountNofri"));
                if (due == null) return fail("", "EWP Call Failure Invalid Account");
                return ok(map("AdditionalInfo", List.of(map("Name", topUp(request.param("serviceProvider")) ? "balance" : "AmountDue", "Value", due.toPlainString()),
                        map("Name", "TransactionID", "Value", "I" + ids.incrementAndGet()))));
            }
        });

        server.route("POST", "/ewallet/utilityPayment", request -> {
            synchronized (this) {
                Wallet wallet = wallet(request.param("senderaccountNoFri"));
                Object denied = authenticate(request, wallet);
                if (denied != null) return denied;
                String bill = request.param("serviceProvider") + "/" + request.param("receivingaccountNofri");
                BigDecimal amount = amount(request);
                if (charity(request.param("serviceProvider")) && amount != null) {
                    if (wallet.balance.compareTo(amount) < 0) return fail("", "EWP Call Failure NOT_ENOUGH_FUNDS");
                    Wallet charity = wallets.computeIfAbsent(request.param("serviceProvider"), sp -> new Wallet(sp, "", BigDecimal.ZERO.setScale(2)));
                    return ok(map("financialtransactionid", transfer(wallet, charity, amount, "DONATION"), "senderbalanceafter", money(wallet.balance)));
                }
                if (!bills.containsKey(bill) || amount == null) return fail("", "EWP Call Failure Invalid Account");
                if (wallet.balance.compareTo(amount) < 0) return fail("", "EWP Call Failure NOT_ENOUGH_FUNDS");
                Wallet biller = wallets.computeIfAbsent(request.param("serviceProvider"), sp -> new Wallet(sp, "", BigDecimal.ZERO.setScale(2)));
                String id = transfer(wallet, biller, amount, "BILL_PAYMENT");
                bills.put(bill, topUp(request.param("serviceProvider")) ? bills.get(bill).add(amount)
                        : bills.get(bill).subtract(amount).max(BigDecimal.ZERO.setScale(2)));
                return ok(map("financialtransactionid", id, "senderbalanceafter", money(wallet.balance)));
            }
        });

        server.route("POST", "/ewallet/getProductDetails", request -> {
            synchronized (this) {
                List<Map<String, Object>> countries = new ArrayList<>();
                List<Map<String, Object>> products = new ArrayList<>();
                for (Map<String, Object> c : corridors) {
                    countries.add(map("countryCode", c.get("countryCode"), "countryName", c.get("countryName")));
                    Map<String, Object> product = new LinkedHashMap<>(c);
                    product.remove("rate");
                    product.put("CurrencyList", List.of(map("Currency", List.of(map("currencyCode", c.get("receiveCurrency"),
                            "currencyName", c.get("currencyName"))))));
                    products.add(product);
                }
                return ok(map("countryList", map("country", countries), "ProductList", map("Product", products)));
            }
        });

        server.route("POST", "/ewallet/getFieldsForProducts", request -> ok(map("productFieldInfo", List.of(
                map("fieldName", "receiverFirstName", "fieldLabel", "First name", "dataType", "string", "displayOrder", 1,
                        "visibility", "REQ", "required", "true"),
                map("fieldName", "receiverLastName", "fieldLabel", "Last name", "dataType", "string", "displayOrder", 2,
                        "visibility", "REQ", "required", "true")))));

        server.route("POST", "/ewallet/quotation", request -> {
            synchronized (this) {
                Wallet wallet = wallet(request.param("senderfri"));
                Object denied = authenticate(request, wallet);
                if (denied != null) return denied;
                Map<String, Object> corridor = corridor(request.param("receiveCurrency"));
                BigDecimal amount = amount(request);
                if (corridor == null || amount == null) return fail("", "EWP Call Failure Invalid Account");
                Map<String, Object> quote = quote(wallet, corridor, amount, List.of());
                return ok(map("defaultFri", "FRI:MoneyGramfsp/USER", "quoutelist", List.of(quote), "AdditionalInfo", List.of(
                        map("Name", "receiveAmounts_receiveAmount", "Value", new BigDecimal((String) corridor.get("rate")).toPlainString()),
                        map("Name", "transactionID", "Value", quote.get("quoteid")))));
            }
        });

        server.route("POST", "/ewallet/finalQuotation", request -> {
            synchronized (this) {
                Wallet wallet = wallet(request.param("senderfri"));
                Object denied = authenticate(request, wallet);
                if (denied != null) return denied;
                Map<String, Object> initial = quotes.get(request.param("referenceid"));
                BigDecimal amount = amount(request);
                if (initial == null || amount == null) return fail("", "EWP Call Failure Invalid Quote");
                Object fields = request.json.get("additionalInfo");
                Map<String, Object> quote = quote(wallet, (Map<String, Object>) initial.get("corridor"), amount,
                        fields instanceof List ? (List<?>) fields : List.of());
                return ok(map("quoutelist", List.of(quote), "AdditionalInfo", List.of(map("Name", "transactionID", "Value", quote.get("quoteid")))));
            }
        });

        server.route("POST", "/ewallet/imtTransfer", request -> {
            synchronized (this) {
                Wallet wallet = wallet(request.param("senderfri"));
                Object denied = authenticate(request, wallet);
                if (denied != null) return denied;
                Map<String, Object> quote = quotes.remove(request.param("quoteid"));
                if (quote == null) return fail("", "EWP Call Failure Invalid Quote");
                BigDecimal total = (BigDecimal) quote.get("total");
                if (wallet.balance.compareTo(total) < 0) return fail("", "EWP Call Failure NOT_ENOUGH_FUNDS");
                Wallet partner = wallets.computeIfAbsent("MoneyGramfsp", sp -> new Wallet(sp, "", BigDecimal.ZERO.setScale(2)));
                String id = transfer(wallet, partner, total, "REMITTANCE");
                String reference = "MG" + ids.incrementAndGet();
                Map<String, Object> receiver = (Map<String, Object>) quote.get("receiver");
                Map<String, Object> corridor = (Map<String, Object>) quote.get("corridor");
                if (receiver.get("receiverLastName") != null && wallet.beneficiaries.stream().noneMatch(saved -> saved.get("receiverFirstName").equals(receiver.get("receiverFirstName"))
                        && saved.get("receiverLastName").equals(receiver.get("receiverLastName")))) {
                    saveBeneficiary(wallet.number, String.valueOf(receiver.get("receiverFirstName")), String.valueOf(receiver.get("receiverLastName")),
                            (String) corridor.get("countryCode"));
                }
                remittances.put(reference, map("referenceNumber", reference, "financialTransactionId", id,
                        "dateTimeSent", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).format(new Date()),
                        "sender", wallet.number, "receiverFirstName", receiver.get("receiverFirstName"),
                        "receiverLastName", receiver.get("receiverLastName"), "sendAmount", quote.get("amount"),
                        "receiveAmount", quote.get("receive"), "receiveCurrency", corridor.get("receiveCurrency"),
                        "totalAmount", total, "deliveryOption", corridor.get("deliveryOption"),
                        "transactionStatus", "AVAILABLE"));
                return ok(map("financialtransactionid", id, "senderbalanceafter", money(wallet.balance),
                        "AdditionalInfo", List.of(map("Name", "referenceNumber", "Value", reference))));
            }
        });

        server.route("POST", "/ewallet/getCustomerSummary", request -> {
            synchronized (this) {
                Wallet wallet = wallet(request.param("accountNumber"));
                if (wallet == null || !request.param("username").equals(wallet.linkedTo)) return fail("", "EWP Call Failure Invalid Account");
                List<Map<String, Object>> transactions = new ArrayList<>();
                for (Map<String, Object> sent : remittances.values()) {
                    if (!wallet.number.equals(sent.get("sender"))) continue;
                    transactions.add(0, map("transactionType", "IMT", "transactionID", sent.get("financialTransactionId"),
                            "providerReferenceNumber", sent.get("referenceNumber"),
                            "providerTransactionStatus", "AVAILABLE".equals(sent.get("transactionStatus")) ? "AVAIL" : sent.get("transactionStatus"),
                            "transactionDateTimeSent", ((String) sent.get("dateTimeSent")).substring(0, 10), "amountExcludingFee", sent.get("sendAmount"),
                            "totalAmount", sent.get("totalAmount"), "sendCurrency", "AED", "receiveCurrency", sent.get("receiveCurrency"),
                            "deliveryOption", sent.get("deliveryOption"), "receiverFirstName", sent.get("receiverFirstName"),
                            "receiverLastName", sent.get("receiverLastName")));
                }
                return ok(map("receiverList", map("receiver", new ArrayList<>(wallet.beneficiaries)), "transactionList", map("transaction", transactions)));
            }
        });

        server.route("POST", "/ewallet/getRemittanceStatusInquiry", request -> {
            synchronized (this) {
                Map<String, Object> remittance = remittances.get(request.param("providerReferenceNumber"));
                return remittance == null ? fail("", "EWP Call Failure details not found") : ok(new LinkedHashMap<>(remittance));
            }
        });

        for (String path : List.of("/ewallet_help.json", "/ewallet_help_ar.json")) {
            server.route("POST", path, request -> {
                synchronized (this) {
                    List<Map<String, Object>> transfers = new ArrayList<>();
                    for (Map<String, Object> c : corridors) {
                        transfers.add(map("question", "Can I send money to " + c.get("countryName") + "?",
                                "answer", "Yes, as " + c.get("deliveryOptionName") + " in " + c.get("receiveCurrency")
                                        + ", at " + c.get("rate") + " " + c.get("receiveCurrency") + " for 1 AED."));
                    }
                    transfers.add(map("question", "What does a transfer abroad cost?",
                            "answer", "A fee of 10.00 AED up to 1000 AED sent, 15.00 AED above, plus 5% VAT on the fee."));
                    List<Map<String, Object>> bills = new ArrayList<>();
                    for (Map<String, Object> service : payServices) {
                        bills.add(map("question", "Can I pay " + service.get("providerName") + " bills?",
                                "answer", "Yes, from Pay for a service, with the account number of the bill."));
                    }
                    return map("faq", List.of(map("title", "International transfers", "list", transfers),
                            map("title", "Bills and top-up", "list", bills)));
                }
            });
        }

        server.route("POST", "/ewallet/getBalance", request -> {
            synchronized (this) {
                Wallet wallet = wallet(request.param("accountNumber"));
                Object denied = authenticate(request, wallet);
                return denied != null ? denied : ok(map("balance", money(wallet.balance)));
            }
        });

        server.route("POST", "/ewallet/accountInfoHolder", request -> {
            synchronized (this) {
                Wallet wallet = wallet(request.param("accountNumber"));
                Object denied = authenticate(request, wallet);
                if (denied != null) return denied;
                Store.User user = wallet.linkedTo == null ? null : store.user(wallet.linkedTo);
                return ok(map("eWalletID", wallet.number, "msisdn", wallet.number,
                        "firstName", user == null ? "" : user.msisdn));
            }
        });

        server.route("POST", "/ewallet/getTransactionHistory", request -> {
            synchronized (this) {
                Wallet wallet = wallet(request.param("accountNumber"));
                Object denied = authenticate(request, wallet);
                if (denied != null) return denied;
                int offset = Math.max(0, parseInt(request.param("offset"), 0));
                int count = Math.max(0, parseInt(request.param("numberOfTransactions"), 10));
                List<Map<String, Object>> page = new ArrayList<>();
                for (int i = wallet.history.size() - 1 - offset; i >= 0 && page.size() < count; i--) {
                    page.add(wallet.history.get(i));
                }
                return ok(map("TransactionHistory", page));
            }
        });

        server.route("POST", "/ewallet/getBeneficiaryList", request -> {
            synchronized (this) {
                Wallet wallet = wallet(request.param("accountNumber"));
                Object denied = authenticate(request, wallet);
                return denied != null ? denied : ok(map("receiverList", map("receiver", new ArrayList<>(wallet.beneficiaries))));
            }
        });

        server.route("POST", "/ewallet/deleteBeneficiary", request -> {
            synchronized (this) {
                Wallet wallet = wallet(request.param("accountNumber"));
                Object denied = authenticate(request, wallet);
                if (denied != null) return denied;
                boolean removed = wallet.beneficiaries.removeIf(receiver -> receiver.get("receiverID").equals(request.param("receiverID")));
                return removed ? ok(map("receiverID", request.param("receiverID"))) : fail("", "EWP Call Failure details not found");
            }
        });

        server.route("POST", "/ewallet/merchantPayment", request -> {
            synchronized (this) {
                Wallet sender = wallet(request.param("senderfri"));
                Object denied = authenticate(request, sender);
                if (denied != null) return denied;
                Wallet merchant = wallet(request.param("receivingaccountNofri"));
                if (merchant == null || merchant.merchantName == null) return fail("", "EWP Call Failure Invalid Account");
                BigDecimal amount = amount(request);
                if (amount == null) return fail("", "EWP Call Failure ERROR IN ANY FIELD FORMAT WILL BE SET BY PARSER");
                if (sender.balance.compareTo(amount) < 0) return fail("", "EWP Call Failure NOT_ENOUGH_FUNDS");
                String id = transfer(sender, merchant, amount, "MERCHANT_PAYMENT");
                return ok(map("financialtransactionid", id, "senderbalanceafter", money(sender.balance)));
            }
        });

        server.route("POST", "/ewallet/p2pTransfer", request -> {
            synchronized (this) {
                Wallet sender = wallet(request.param("senderfri"));
                Object denied = authenticate(request, sender);
                if (denied != null) return denied;
                Wallet receiver = wallet(request.param("receivingaccountNofri"));
                if (receiver == null || receiver == sender) return fail("", "EWP Call Failure Invalid Account");
                BigDecimal amount = amount(request);
                if (amount == null) return fail("", "EWP Call Failure ERROR IN ANY FIELD FORMAT WILL BE SET BY PARSER");
                if (sender.balance.compareTo(amount) < 0) return fail("", "EWP Call Failure NOT_ENOUGH_FUNDS");
                String id = transfer(sender, receiver, amount, "TRANSFER");
                return ok(map("financialtransactionid", id, "senderbalanceafter", money(sender.balance)));
            }
        });

        server.route("POST", "/ewallet/inviteSubscriber", request -> {
            synchronized (this) {
                Wallet sender = wallet(request.param("senderfri"));
                Object denied = authenticate(request, sender);
                if (denied != null) return denied;
                String number = digits(request.param("receivingaccountNofri"));
                if (number.isEmpty() || wallets.containsKey(number)) return fail("", "EWP Call Failure Invalid Account");
                for (Map<String, Object> invitation : invitations) {
                    if (invitation.get("from").equals(sender.number) && invitation.get("to").equals(number)) {
                        return fail("", "EWP Call Failure USER_ALREADY_INVITED");
                    }
                }
                BigDecimal amount = amount(request);
                if (amount == null) return fail("", "EWP Call Failure ERROR IN ANY FIELD FORMAT WILL BE SET BY PARSER");
                if (sender.balance.compareTo(amount) < 0) return fail("", "EWP Call Failure NOT_ENOUGH_FUNDS");
                sender.balance = sender.balance.subtract(amount);
                String id = String.valueOf(ids.incrementAndGet());
                Map<String, Object> entry = entry(id, sender.number, number, amount, "TRANSFER_TO_INVITATION", "PENDING");
                sender.history.add(entry);
                invitations.add(map("financialtransactionid", id, "from", sender.number, "to", number, "amount", amount,
                        "receivermessage", request.param("receivermessage"), "entry", entry));
                return ok(map("financialtransactionid", id, "senderbalanceafter", money(sender.balance)));
            }
        });
    }

    /**
     * The card gateway (epg/*): a registered payment is paid on the gateway's own pages (card form, then the issuer's
     * 3-D Secure code sent to the card holder's phone) and ends at the payment's ReturnPath; queryTransaction reports
     * it, checkCardRulesLimit approves the amount for the card, finalization captures it (saving the card when asked),
     * reversal releases one not yet spent on a purchase.
     */
    private void cardGateway(BackendServer server) {
        server.route("POST", "/epg/register", request -> {
            synchronized (this) {
                BigDecimal amount;
                try {
                    amount = new BigDecimal(request.param("Amount")).setScale(2, RoundingMode.HALF_UP);
                } catch (NumberFormatException e) {
                    return epg(map("ResponseCode", 999, "ResponseDescription", "invalid amount"));
                }
                String id = "E" + ids.incrementAndGet();
                cardPayments.put(id, map("id", id, "amount", amount, "returnPath", request.param("ReturnPath"), "state", "Registered",
                        "username", request.param("username"), "recurrence", request.param("RecurrenceID")));
                return epg(map("ResponseCode", 0, "TransactionID", id, "PaymentPortal", server.baseUrl() + "/epg/portal",
                        "PaymentPage", server.baseUrl() + "/epg/portal?TransactionID=" + id));
            }
        });

        server.route("POST", "/epg/portal", request -> {
            synchronized (this) {
                Map<String, Object> payment = cardPayments.get(request.param("TransactionID"));
                if (payment == null || !"Registered".equals(payment.get("state"))) return page("Payment", "<p>This payment is closed.</p>");
                return page("Pay AED " + payment.get("amount"), form(server, "/epg/card", payment,
                        "<input name=\"CardNumber\"><input name=\"CardExpiry\" placeholder=\"YYYY-MM\"><input name=\"CVV\">", "Pay"));
            }
        });

        server.route("POST", "/epg/card", request -> {
            synchronized (this) {
                Map<String, Object> payment = cardPayments.get(request.param("TransactionID"));
                if (payment == null || !"Registered".equals(payment.get("state"))) return page("Payment", "<p>This payment is closed.</p>");
                String number = request.param("CardNumber").replace(" ", "");
                if (!luhn(number) || !request.param("CardExpiry").matches("\\d{4}-\\d{2}") || !request.param("CVV").matches("\\d{3,4}")) {
                    return page("Pay AED " + payment.get("amount"), "<p>Check the card details.</p>" + form(server, "/epg/card", payment,
                            "<input name=\"CardNumber\"><input name=\"CardExpiry\" placeholder=\"YYYY-MM\"><input name=\"CVV\">", "Pay"));
                }
                payment.put("card", number);
                payment.put("expiry", request.param("CardExpiry"));
                payment.put("otp", String.format(Locale.ENGLISH, "%06d", Math.floorMod(number.hashCode() * 31L + ids.incrementAndGet(), 1_000_000)));
                return page("3-D Secure", "<p>Enter the code sent to the phone of card " + masked(number) + ".</p>"
                        + form(server, "/epg/authenticate", payment, "<input name=\"otp\">", "Submit"));
            }
        });

        server.route("POST", "/epg/authenticate", request -> {
            synchronized (this) {
                Map<String, Object> payment = cardPayments.get(request.param("TransactionID"));
                if (payment == null || payment.get("otp") == null || !"Registered".equals(payment.get("state"))) {
                    return page("Payment", "<p>This payment is closed.</p>");
                }
                if (!request.param("otp").equals(payment.get("otp"))) {
                    return page("3-D Secure", "<p>Wrong code.</p>" + form(server, "/epg/authenticate", payment, "<input name=\"otp\">", "Submit"));
                }
                String number = (String) payment.get("card");
                payment.put("state", "Authorized");
                payment.put("cardToken", "TK" + number.substring(number.length() - 4) + payment.get("id"));
                payment.put("approvalCode", String.valueOf(100000 + ids.incrementAndGet() % 900000));
                return page("Payment", "<meta http-equiv=\"refresh\" content=\"0;url=" + payment.get("returnPath") + "\">");
            }
        });

        server.route("POST", "/epg/queryTransaction", request -> {
            synchronized (this) {
                Map<String, Object> payment = cardPayments.get(request.param("TransactionID"));
                if (payment == null) return epg(map("ResponseCode", 2));
                boolean paid = !"Registered".equals(payment.get("state")) && !"Reversed".equals(payment.get("state"));
                return epg(map("ResponseCode", paid ? 0 : 108, "TransactionID", payment.get("id"),
                        "Status", map("TransactionLastState", payment.get("state")),
                        "Payer", paid ? map("CardToken", payment.get("cardToken"), "IssuerCountry", "AE") : map()));
            }
        });

        server.route("POST", "/epg/checkCardRulesLimit", request -> {
            synchronized (this) {
                for (Map<String, Object> payment : cardPayments.values()) {
                    if (request.param("CardToken").equals(payment.get("cardToken"))) {
                        BigDecimal amount = new BigDecimal(request.param("amount").isEmpty() ? "0" : request.param("amount"));
                        return amount.compareTo(new BigDecimal("5000")) <= 0 ? map("status", 0) : map("status", 1, "errorCode", 5700);
                    }
                }
                return map("status", 1, "errorCode", -9);
            }
        });

        server.route("POST", "/epg/finalization", request -> {
            synchronized (this) {
                Map<String, Object> payment = cardPayments.get(request.param("TransactionID"));
                if (payment == null || !"Authorized".equals(payment.get("state"))) return epg(map("ResponseCode", 116));
                payment.put("state", "Captured");
                String number = (String) payment.get("card");
                Map<String, Object> card = map("CardToken", payment.get("cardToken"), "CardNumber", masked(number),
                        "CardBrand", number.startsWith("4") ? "VISA" : "MASTERCARD", "CardExpiry", payment.get("expiry"),
                        "TransactionID", payment.get("id"), "name", masked(number));
                if ("1".equals(request.param("saveCard"))) savedCards.computeIfAbsent(request.param("accountNumber"), a -> new ArrayList<>()).add(card);
                Map<String, Object> transaction = new LinkedHashMap<>(card);
                transaction.putAll(map("ResponseCode", 0, "ApprovalCode", payment.get("approvalCode"), "OrderID", payment.get("id")));
                return epg(transaction);
            }
        });

        server.route("POST", "/epg/reversal", request -> {
            synchronized (this) {
                Map<String, Object> payment = cardPayments.get(request.param("TransactionID"));
                if (payment == null || payment.containsKey("purchase")) return epg(map("ResponseCode", 66));
                payment.put("state", "Reversed");
                return epg(map("ResponseCode", 0, "TransactionID", payment.get("id")));
            }
        });

        server.route("POST", "/epg/getCards", request -> {
            synchronized (this) {
                return map("response", new ArrayList<>(savedCards.getOrDefault(request.param("accountNumber"), List.of())));
            }
        });
    }

    static Map<String, Object> epg(Map<String, Object> transaction) {
        return map("response", map("data", map("Transaction", transaction)));
    }

    static BackendServer.Reply page(String title, String body) {
        return new BackendServer.Reply(200, "<html><head><title>" + title + "</title></head><body>" + body + "</body></html>", "text/html");
    }

    static String form(BackendServer server, String action, Map<String, Object> payment, String inputs, String submit) {
        return "<form method=\"post\" action=\"" + server.baseUrl() + action + "\"><input type=\"hidden\" name=\"TransactionID\" value=\""
                + payment.get("id") + "\">" + inputs + "<button type=\"submit\">" + submit + "</button></form>";
    }

    static String masked(String number) {
        return number.substring(0, 6) + "******" + number.substring(number.length() - 4);
    }

    static boolean luhn(String number) {
        if (!number.matches("\\d{13,19}")) return false;
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (digit * 2 > 9 ? digit * 2 - 9 : digit * 2) : digit;
        }
        return sum % 10 == 0;
    }

    Map<String, Object> corridor(String receiveCurrency) {
        for (Map<String, Object> corridor : corridors) {
            if (corridor.get("receiveCurrency").equals(receiveCurrency)) return corridor;
        }
        return null;
    }

    /** A quote of the corridor for the amount: a fee of 10 AED (15 above 1000), VAT of 5% on the fee, the amount at the rate. */
    Map<String, Object> quote(Wallet wallet, Map<String, Object> corridor, BigDecimal amount, List<?> fields) {
        BigDecimal fee = new BigDecimal(amount.compareTo(new BigDecimal("1000")) > 0 ? "15.00" : "10.00");
        BigDecimal vat = fee.multiply(new BigDecimal("0.05")).setScale(2, RoundingMode.HALF_UP);
        BigDecimal receive = amount.multiply(new BigDecimal((String) corridor.get("rate"))).setScale(2, RoundingMode.HALF_UP);
        Map<String, Object> receiver = new LinkedHashMap<>();
        for (Object field : fields) {
            if (field instanceof Map) receiver.put(String.valueOf(((Map<?, ?>) field).get("Name")), ((Map<?, ?>) field).get("Value"));
        }
        String id = "Q" + ids.incrementAndGet();
        quotes.put(id, map("corridor", corridor, "amount", amount, "receive", receive, "total", amount.add(fee).add(vat), "receiver", receiver));
        return map("quoteid", id, "fee", money(fee), "sendamount", money(amount),
                "taxdetails", map("taxdetail", List.of(map("name", "CUSTOM_VAT", "amount", money(vat)))),
                "receiveamount", map("amount", receive.toPlainString(), "currency", corridor.get("receiveCurrency")),
                "accountbalance", money(wallet.balance));
    }

    /** Moves the amount and records it in both wallets' histories; returns the transaction id. */
    String transfer(Wallet from, Wallet to, BigDecimal amount, String type) {
        from.balance = from.balance.subtract(amount);
        to.balance = to.balance.add(amount);
        String id = String.valueOf(ids.incrementAndGet());
        Map<String, Object> entry = entry(id, from.number, to.number, amount, type, "SUCCESSFUL");
        from.history.add(entry);
        if (to != from) to.history.add(entry);
        return id;
    }

    /** A transaction history entry of the amount from one number to another. */
    static Map<String, Object> entry(String id, String from, String to, BigDecimal amount, String type, String status) {
        String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH).format(new Date());
        return map("financialtransactionid", id, "transfertype", type,
                "transactionstatus", status, "startdate", now, "commitdate", now,
                "fromamount", amount.toPlainString(), "fromfee", "0", "toamount", amount.toPlainString(),
                "from", "FRI:" + from + "/MSISDN", "fromaccountholder", "ID:" + from + "/MSISDN",
                "to", "FRI:" + to + "/MSISDN", "toaccountholder", "ID:" + to + "/MSISDN");
    }

    /** Null when authenticationPIN opens this wallet, else the provider's refusal. */
    static Object authenticate(BackendServer.Request request, Wallet wallet) {
        if (wallet == null) return fail("", "EWP Call Failure Invalid Account");
        String decoded;
        try {
            decoded = new String(Base64.getMimeDecoder().decode(request.param("authenticationPIN")), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return fail(WRONG_PIN, "EWP Call Failure Unauthorized");
        }
        int colon = decoded.lastIndexOf(':');
        if (colon < 0 || !digits(decoded.substring(0, colon)).equals(wallet.number) || !decoded.substring(colon + 1).equals(wallet.pin)) {
            return fail(WRONG_PIN, "EWP Call Failure Unauthorized");
        }
        return null;
    }

    static BigDecimal amount(BackendServer.Request request) {
        Object details = request.json.get("moneydetails");
        Object value = details instanceof Map ? ((Map<?, ?>) details).get("amount") : request.param("amount");
        try {
            BigDecimal amount = new BigDecimal(String.valueOf(value)).setScale(2, RoundingMode.HALF_UP);
            return amount.signum() > 0 ? amount : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Map<String, Object> money(BigDecimal amount) {
        return map("amount", amount.setScale(2, RoundingMode.HALF_UP).toPlainString(), "currency", "AED");
    }

    /** The placeholder picture of the offer (or partner) whose key the path's file name gives, one colour for each. */
    synchronized BackendServer.Reply picture(String path, String key, float hue) throws java.io.IOException {
        String id = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.jpg$", "");
        for (int i = 0; i < offers.size(); i++) {
            if (offers.get(i).get(key).equals(id)) return BackendServer.solidImage(120, 120, java.awt.Color.getHSBColor(hue + i * 0.3f, 0.5f, 0.85f), "jpg");
        }
        return new BackendServer.Reply(404, "no such picture", "text/plain");
    }

    Map<String, Object> memberResult(Member member) {
        return map("memberResponse", map(
                "memberInfo", map("primaryAccount", member.accountNumber, "membershipId", "M" + member.accountNumber),
                "accountsInfo", List.of(map("accountNumber", member.accountNumber, "accountStatus", member.status,
                        "totalPoints", String.valueOf(member.points), "customerType", List.of("gochat"),
                        "numberType", capLimits.containsKey(member.accountNumber) ? "POS" : "PRE"))));
    }

    /** The loyalty programme's envelope: {response {data {apiStatus {statusCode, overallStatus, errors}, result}}}. */
    static Map<String, Object> smiles(Map<String, Object> result) {
        return map("response", map("data", map("apiStatus", map("statusCode", 0, "overallStatus", "success",
                "errors", List.of()), "result", result)));
    }

    static Map<String, Object> smilesError(int code, String message) {
        return map("response", map("data", map("apiStatus", map("statusCode", 1, "overallStatus", "failure",
                "errors", List.of(map("code", code, "message", message))))));
    }

    static Map<String, Object> ok(Map<String, Object> responseData) {
        return map("response", map("error", false, "data", map("AckMessage", map("Status", "SUCCESS"),
                "ResponseData", responseData)));
    }

    static Map<String, Object> fail(String errorCode, String description) {
        return map("response", map("error", false, "data", map("AckMessage", map("Status", "FAILURE",
                "ErrorCode", errorCode, "ErrorDescription", description))));
    }

    static String digits(String number) {
        return number == null ? "" : number.replace("/MSISDN", "").replaceAll("(?i)^(fri|id):", "").replaceAll("[^0-9]", "");
    }

    /** The national form (0…) of a number's digits given with the country code 971, as accounts are keyed. */
    static String localNumber(String number) {
        return number.startsWith("971") ? "0" + number.substring(3) : number;
    }

    static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
