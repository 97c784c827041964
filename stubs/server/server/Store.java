// Backend replacement: the in-memory state of the local server (users, tokens, OTPs, profiles, rosters, queues).
package server;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** All state, guarded by this object's monitor. */
public class Store {

    static final long OTP_TTL_MS = 5 * 60 * 1000;
    static final int OTP_MAX_ATTEMPTS = 5;

    public static final class User {
        public final String username;
        public String msisdn;
        public final String authKey;
        public final String sessionKey;
        public final long registeredAt = System.currentTimeMillis();
        public String pushToken;
        public String playerId;
        public long lastSeen = System.currentTimeMillis();
        public boolean hideLastSeen;
        /** Whether the user is told when a contact joins (misc/setNewContactsPN); on until turned off. */
        public boolean newContactsPN = true;
        public int lastSeenMode;
        public int launches;
        public long activitySeconds;
        public final Map<String, String> vcard = new LinkedHashMap<>();
        /** Bare JIDs of the user's contacts, filled by contact sync. */
        public final Set<String> roster = new LinkedHashSet<>();
        /** The address book uploaded through contacts/sync and contacts/update: number to name. */
        public final Map<String, String> addressBook = new LinkedHashMap<>();
        public final Set<String> blocked = new LinkedHashSet<>();
        public final Map<String, Integer> openSessions = new LinkedHashMap<>();
        public final Set<String> channels = new LinkedHashSet<>();
        /** Stanzas and call inits not yet acknowledged by the client, by id: {event, payload}. */
        public final Map<String, Object[]> pending = new LinkedHashMap<>();
        /** The referral code the user signed up with, once accepted. */
        public String referredWith;
        /** Users who claimed this user's referral code when they signed up (smiles/sendMemberActivity). */
        public final Set<String> referred = new LinkedHashSet<>();
        /**
         * Subscriptions ({type, expiry_date, store_transaction_id}, a store's also {username, mobile_number, package_id,
         * store_purchase_token}); a redeemed VIP reward or a store purchase adds one.
         */
        public final List<Map<String, Object>> subscriptions = new ArrayList<>();

        /** The level the server answers: 1 while the user holds an unexpired VIP subscription, else 0. */
        int level() {
            long now = System.currentTimeMillis();
            return subscriptions.stream().anyMatch(subscription -> "VIP".equals(subscription.get("type"))
                    && subscription.get("expiry_date") instanceof Number && ((Number) subscription.get("expiry_date")).longValue() > now) ? 1 : 0;
        }

        User(String username, String msisdn, String authKey, String sessionKey) {
            this.username = username;
            this.msisdn = msisdn;
            this.authKey = authKey;
            this.sessionKey = sessionKey;
        }
    }

    /** One phone number's registration in progress. */
    static final class Registration {
        final String msisdn;
        final String type;
        final String token;
        String otp;
        long otpSentAt;
        int attempts;
        String regToken;

        Registration(String msisdn, String type, String token) {
            this.msisdn = msisdn;
            this.type = type;
            this.token = token;
        }
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> usernameByMsisdn = new LinkedHashMap<>();
    final Map<String, String> usernameByToken = new LinkedHashMap<>();
    final Map<String, Registration> registrations = new LinkedHashMap<>();
    /**
     * Phone numbers the server challenges with an image captcha before it sends an OTP, with the tiles to select
     * (one '1' or '0' per tile; empty until a challenge is issued).
     */
    public final Map<String, String> captchas = new java.util.concurrent.ConcurrentHashMap<>();
    final Map<String, Integer> impressions = new LinkedHashMap<>();
    /** Reports posted by clients (call errors, call feedback, client events), by kind. */
    final Map<String, List<Map<String, Object>>> reports = new LinkedHashMap<>();
    /** Delivery reports of pushed messages, by message id. */
    final Map<String, Map<String, Object>> deliveries = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> events = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> polls = new LinkedHashMap<>();
    /** MIX group chats by bare jid: {jid, owner, name, description, image, members, admins (usernames)}. */
    final Map<String, Map<String, Object>> groups = new LinkedHashMap<>();
    /** Broadcast lists by jid: {jid, owner, name, users (usernames)}. */
    final Map<String, Map<String, Object>> broadcasts = new LinkedHashMap<>();
    /** In-app purchase transactions, by transaction id. */
    public final Map<String, Map<String, Object>> transactions = new LinkedHashMap<>();
    /** Consumable in-app products: product id to name. */
    final Map<String, String> products = new LinkedHashMap<>();
    final List<Map<String, Object>> news = new ArrayList<>();
    /** The newest published app version, named in the health reply when set. */
    public volatile String latestAndroidVersion;
    public volatile boolean enableAds;
    /** Feature flags the health reply carries besides the hosts (focus_time, discover_version, ...). */
    public final Map<String, Object> remoteFlags = new java.util.concurrent.ConcurrentHashMap<>();
    /** Call video settings the TURN config carries besides the credentials (profilesList, startIndex, ...). */
    public final Map<String, Object> callProfiles = new java.util.concurrent.ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final byte[] secret = new byte[32];
    private long counter;
    /** The one key every user gets as auth_token: a QR card, call JIDs and socket ids that one user encrypts, another decrypts. */
    private final String appKey = randomToken(24);

    public Store() {
        random.nextBytes(secret);
    }

    public synchronized User user(String username) {
        return username == null ? null : users.get(username);
    }

    public synchronized User userByMsisdn(String msisdn) {
        return user(usernameByMsisdn.get(msisdn));
    }

    /** The OTP last sent to a phone number (the server shows it in its log), or null. */
    public synchronized String otpFor(String msisdn) {
        Registration registration = registrations.get(msisdn);
        return registration == null ? null : registration.otp;
    }

    /** Whether a phone number's OTP has been verified and its registration token handed out. */
    public synchronized boolean otpVerified(String msisdn) {
        Registration registration = registrations.get(msisdn);
        return registration != null && registration.regToken != null;
    }

    /** A copy of the reports of one kind that clients posted (events, reception ...). */
    public synchronized List<Map<String, Object>> reports(String kind) {
        return new ArrayList<>(reports.getOrDefault(kind, new ArrayList<>()));
    }

    /** A copy of a broadcast list {jid, owner, name, users}, or null. */
    public synchronized Map<String, Object> broadcast(String jid) {
        return broadcasts.containsKey(jid) ? new LinkedHashMap<>(broadcasts.get(jid)) : null;
    }

    /** The delivery report of a pushed message, or null. */
    public synchronized Map<String, Object> delivery(String messageId) {
        return deliveries.get(messageId);
    }

    public synchronized User userForToken(String token) {
        return token == null || token.isEmpty() ? null : user(usernameByToken.get(token));
    }

    /** Creates the user for a phone number on first registration; later ones return the same user. */
    synchronized User registerUser(String msisdn) {
        User user = userByMsisdn(msisdn);
        if (user == null) {
            String username;
            do {
                username = "u" + Long.toString(Math.abs(random.nextLong()) % 10_000_000_000L, 36);
            } while (users.containsKey(username));
            user = new User(username, msisdn, appKey, randomToken(16));
            user.vcard.put("mobileNumber", msisdn);
            users.put(username, user);
            usernameByMsisdn.put(msisdn, username);
        }
        return user;
    }

    /** Issues a signed token (header.payload.signature, base64url) for the user. */
    synchronized String issueToken(User user) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String header = encoder.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String payload = encoder.encodeToString(("{\"username\":\"" + user.username + "\",\"msisdn\":\"" + user.msisdn
                + "\",\"iat\":" + System.currentTimeMillis() / 1000 + ",\"n\":" + (++counter) + "}").getBytes(StandardCharsets.UTF_8));
        String token = header + "." + payload + "." + encoder.encodeToString(hmac(header + "." + payload));
        usernameByToken.put(token, user.username);
        return token;
    }

    synchronized void revokeToken(String token) {
        usernameByToken.remove(token);
    }

    /** A socket may connect with a live token whose user matches the username parameter, plain or encrypted. */
    synchronized boolean authorizeSocket(String token, String username) {
        User user = userForToken(token);
        if (user == null || username == null) {
            return false;
        }
        return username.equals(user.username) || username.equals(encrypt(urlEncode(user.username), user.authKey));
    }

    synchronized String nextId(String prefix) {
        return prefix + (++counter);
    }

    String randomDigits(int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            builder.append(random.nextInt(10));
        }
        return builder.toString();
    }

    String randomToken(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    byte[] hmac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's username parameter format: AES-CBC, key from the SHA-256 hex of the user's auth key, fixed IV. */
    static String encrypt(String content, String key) {
        try {
            return Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, key).doFinal(content.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reverses {@link #encrypt}; null when the text was not encrypted with that key. */
    static String decrypt(String content, String key) {
        try {
            return new String(aes(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(content)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher aes(int mode, String key) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest(key.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(hex.substring(0, 32).getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec("ddc0f15cc2c90fca".getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }

    static String urlEncode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
