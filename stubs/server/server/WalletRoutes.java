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
 * <li>POST /ewallet/getBeneficiaryList → ResponseData {receiverList {receiver}}; POST /ewallet/deleteBeneficiary
 *     {receiverID} removes one.</li>
 * <li>POST /ewallet/p2pTransfer {senderfri, receivingaccountNofri, moneydetails {amount}} moves the amount between
 *     two wallets → {financialtransactionid, senderbalanceafter}; NOT_ENOUGH_FUNDS when the balance is short.</li>
 * <li>POST /ewallet/blockPaymentRequest {senderNumber, receiverNumber}: the sender takes no more requests from the
 *     receiver; POST /ewallet/checkPaymentBlock {senderNumber, contactsNumbers} → {response {number: blocked}}.</li>
 * <li>Bills: GET /ewallet/queryPayServices → {response [service {providerId, spUsername, providerType, commandId...}]};
 *     POST /ewallet/queryProviderFields → {response {inputFields, paymentValues}}; POST /ewallet/getBillProviderContactList
 *     → ResponseData {contactList}; POST /ewallet/utilityPaymentInquiry {serviceProvider, receivingaccountNofri} →
 *     AdditionalInfo [AmountDue, TransactionID]; POST /ewallet/utilityPayment {…, moneydetails {amount}} pays the bill
 *     from the sender's wallet to the biller's → {financialtransactionid, senderbalanceafter}.</li>
 * <li>Loyalty (smiles/*, envelope {response {data {apiStatus {statusCode, overallStatus, errors}, result}}}):
 *     POST /smiles/checkEnrollment {accountNumber} → result {memberResponse} for a member, an empty result for a
 *     subscriber not yet enrolled, else {error}; POST /smiles/enrollMember enrols a subscriber with no points; POST /smiles/getMemberDetails, error 4502 for none.
 *     memberResponse {memberInfo {primaryAccount}, accountsInfo [{accountNumber, accountStatus, totalPoints}]}.
 *     POST /smiles/getUserOffersEx → {offers}; POST /smiles/payment {accountNumber, offerId, couponQuantity,
 *     paymentType fullPoints} takes the offer's points times the quantity → result {purchaseResponseDto
 *     {transactionNo, vouchers}}, error 4503 when the points are short; POST /smiles/listVouchers → result {vouchers};
 *     POST /smiles/listTransaction → result {transactions [{accountNumber, transactionList}]}.</li>
 * </ul>
 */
public final class WalletRoutes {

    static final String WRONG_PIN = "TIB-EWP-401";
    static final String PROFILE = "Consumer Digital KYC Profile";

    /** A wallet account of the provider. */
    public static final class Wallet {
        public final String number;
        final String pin;
        public BigDecimal balance;
        public String linkedTo;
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
        public final List<Map<String, Object>> vouchers = new ArrayList<>();
        public final List<Map<String, Object>> transactions = new ArrayList<>();

        Member(String accountNumber) {
            this.accountNumber = accountNumber;
        }
    }

    final Map<String, Wallet> wallets = new LinkedHashMap<>();
    final Map<String, Member> members = new LinkedHashMap<>();
    final java.util.Set<String> subscribers = new java.util.HashSet<>();
    /** "blocker>blocked": the blocker takes no payment requests from the blocked number. */
    final java.util.Set<String> requestBlocks = new java.util.HashSet<>();
    /** The programme's offers, seeded at start: the offer id, title, merchant, points and AED price of one voucher. */
    final List<Map<String, Object>> offers = new ArrayList<>(List.of(
            offer("OF_1001", "Buy 1 Get 1 Free on any large coffee", "Cupagahwa", 250, 25),
            offer("OF_1002", "20% off a family meal", "Mama'esh", 600, 60)));

    static Map<String, Object> offer(String id, String title, String merchant, int points, int cost) {
        return map("id", id, "offerId", id, "offerTypeId", 1, "categoryId", 4, "categoryNameEn", "Dining Offers",
                "offerTitleEn", title, "offerTitleAr", title, "merchantNameEn", merchant, "merchantNameAr", merchant,
                "pointsValue", points, "cost", cost, "paymentMethods", List.of(map("paymentMethodId", "1")));
    }
    /** The bill and top-up providers' services, seeded at start (queryPayServices). */
    final List<Map<String, Object>> payServices = new ArrayList<>(List.of(
            map("providerId", "dewa", "providerName", "DEWA", "spUsername", "dewa.sp", "providerType", "billProvider",
                    "commandId", "UtilityPayment", "commandActionId", "DEWAInquiry", "commandPaymentActionId", "DEWAPayment",
                    "serviceId", "DEWA", "rank", 1, "icon", "")));
    /** What each bill account owes, by "spUsername/account" (the biller's own side). */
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

    /** The blocker's own app blocked payment requests from the number (blockPaymentRequest). */
    public synchronized void blockRequests(String blocker, String blocked) {
        requestBlocks.add(digits(blocker) + ">" + digits(blocked));
    }

    /** A biller's bill for the account, as the biller issues it. */
    public synchronized void bill(String spUsername, String account, String amountDue) {
        bills.put(spUsername + "/" + account, new BigDecimal(amountDue).setScale(2, RoundingMode.HALF_UP));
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
                if (!"fullPoints".equalsIgnoreCase(request.param("paymentType"))) {
                    return smilesError(4601, "payment type not offered");
                }
                long points = (long) quantity * ((Number) offer.get("pointsValue")).longValue();
                if (member.points < points) return smilesError(4503, "Insufficient points");
                member.points -= points;
                String transactionNo = "T" + ids.incrementAndGet();
                List<Map<String, Object>> bought = new ArrayList<>();
                for (int i = 0; i < quantity; i++) {
                    Map<String, Object> voucher = map("voucherCode", "V" + ids.incrementAndGet(), "offerId", offer.get("offerId"),
                            "offerTitle", offer.get("offerTitleEn"), "status", "active", "transactionNo", transactionNo);
                    member.vouchers.add(voucher);
                    bought.add(voucher);
                }
                member.transactions.add(map("transactionNo", transactionNo, "offerId", offer.get("offerId"),
                        "pointsRedeemed", points, "transactionType", "burn",
                        "transactionDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).format(new Date())));
                return smiles(map("purchaseResponseDto", map("transactionNo", transactionNo, "spentPoints", points,
                        "remainingPoints", member.points, "vouchers", bought)));
            }
        });

        server.route("POST", "/smiles/listVouchers", request -> {
            synchronized (this) {
                Member member = members.get(request.param("accountNumber"));
                return member == null ? smilesError(4502, "Member not found") : smiles(map("vouchers", new ArrayList<>(member.vouchers)));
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


        server.route("POST", "/ewallet/verifyNumber", request -> {
            String number = request.param("accountNumber").isEmpty() ? request.param("userId") : request.param("accountNumber");
            synchronized (this) {
                Wallet wallet = wallet(number);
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

        server.route("GET", "/ewallet/queryPayServices", request -> {
            synchronized (this) {
                return map("response", new ArrayList<>(payServices));
            }
        });

        server.route("POST", "/ewallet/queryProviderFields", request -> map("response", map(
                "inputFields", List.of(map("labelId", "account_number", "providerId", request.param("providerId"),
                        "dataType", "string", "fieldName", "accountNumber", "visibility", "req")),
                "paymentValues", List.of())));

        server.route("POST", "/ewallet/getBillProviderContactList", request -> {
            synchronized (this) {
                Wallet wallet = wallet(request.param("accountNumber"));
                Object denied = authenticate(request, wallet);
                return denied != null ? denied : ok(map("contactList", new ArrayList<>(wallet.billContacts)));
            }
        });

        server.route("POST", "/ewallet/utilityPaymentInquiry", request -> {
            synchronized (this) {
                Wallet wallet = wallet(request.param("senderaccountNoFri"));
                Object denied = authenticate(request, wallet);
                if (denied != null) return denied;
                BigDecimal due = due(request.param("serviceProvider"), request.param("receivingaccountNofri"));
                if (due == null) return fail("", "EWP Call Failure Invalid Account");
                return ok(map("AdditionalInfo", List.of(map("Name", "AmountDue", "Value", due.toPlainString()),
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
                if (!bills.containsKey(bill) || amount == null) return fail("", "EWP Call Failure Invalid Account");
                if (wallet.balance.compareTo(amount) < 0) return fail("", "EWP Call Failure NOT_ENOUGH_FUNDS");
                Wallet biller = wallets.computeIfAbsent(request.param("serviceProvider"), sp -> new Wallet(sp, "", BigDecimal.ZERO.setScale(2)));
                String id = transfer(wallet, biller, amount, "BILL_PAYMENT");
                bills.put(bill, bills.get(bill).subtract(amount).max(BigDecimal.ZERO.setScale(2)));
                return ok(map("financialtransactionid", id, "senderbalanceafter", money(wallet.balance)));
            }
        });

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
    }

    /** Moves the amount and records it in both wallets' histories; returns the transaction id. */
    String transfer(Wallet from, Wallet to, BigDecimal amount, String type) {
        from.balance = from.balance.subtract(amount);
        to.balance = to.balance.add(amount);
        String id = String.valueOf(ids.incrementAndGet());
        String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH).format(new Date());
        Map<String, Object> entry = map("financialtransactionid", id, "transfertype", type,
                "transactionstatus", "SUCCESSFUL", "startdate", now, "commitdate", now,
                "fromamount", amount.toPlainString(), "fromfee", "0", "toamount", amount.toPlainString(),
                "from", "FRI:" + from.number + "/MSISDN", "fromaccountholder", "ID:" + from.number + "/MSISDN",
                "to", "FRI:" + to.number + "/MSISDN", "toaccountholder", "ID:" + to.number + "/MSISDN");
        from.history.add(entry);
        if (to != from) to.history.add(entry);
        return id;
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

    static Map<String, Object> memberResult(Member member) {
        return map("memberResponse", map(
                "memberInfo", map("primaryAccount", member.accountNumber, "membershipId", "M" + member.accountNumber),
                "accountsInfo", List.of(map("accountNumber", member.accountNumber, "accountStatus", "active",
                        "totalPoints", String.valueOf(member.points), "customerType", List.of("gochat")))));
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

    static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
