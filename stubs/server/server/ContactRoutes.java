// Backend replacement: contact sync and user lookups of the local server.
package server;

import static server.BackendServer.map;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Contact routes on the api host (authorized, JSON bodies):
 * <ul>
 * <li>POST /api/v1/user/contactsync-ex {mobile_number, username, mobile_name, token}: mobile_number is the address
 *     book's comma-separated numbers, encrypted like the socket's username parameter with the user's auth token. The
 *     registered users among them become the user's roster → {error, response: "{uid_to_msidn: {username: msisdn}}"},
 *     the response encrypted the same way when the request has the isSecure header. The substitution encoding
 *     (enc_type) is refused.</li>
 * <li>POST /api/v1/user/uid-to-msidn-ex {list: [uid]} → {error, response {uid_to_msidn {uid: {mobile_number,
 *     previous_mobile_number}}}}; an unknown uid has no number</li>
 * <li>POST /api/v1/user/fetcher/uid-to-vcard {list: [uid]} → {error, response {uid_to_vcard {uid: {vcard}}}} for
 *     known users, the vCard XML as the vcard-temp IQ gives it</li>
 * <li>POST /api/v1/contacts/sync {username, data {contacts {number: name}, session_id, reset, completed}}: the
 *     numbers join the user's stored address book (reset starts it again) and its registered users the roster →
 *     {error_message: 0, error_code: 0, msisdn_to_uid {number: uid}, uid_to_vcard {uid: vCard XML}} for the numbers
 *     sent. POST /api/v1/contacts/update {username, data {created, updated {number: name}, deleted [number]}} the same
 *     for created and updated. A data field sent as a string (the isSecure form) is refused: no key is known.</li>
 * </ul>
 */
final class ContactRoutes {

    private ContactRoutes() {
    }

    static void register(BackendServer server) {
        Store store = server.store;

        server.route("POST", "/api/v1/user/contactsync-ex", request -> {
            Store.User user = request.user();
            if (user == null) return error("not authorized");
            if (!request.param("enc_type").isEmpty()) return error("unsupported encoding");
            String numbers = Store.decrypt(request.param("mobile_number"), user.authKey);
            if (numbers == null) return error("mobile_number is not readable");
            Map<String, Object> found = new LinkedHashMap<>();
            synchronized (store) {
                for (String number : numbers.split(",")) {
                    Store.User contact = registered(store, number);
                    if (contact != null && contact != user) found.put(contact.username, contact.msisdn);
                }
                user.roster.clear();
                found.keySet().forEach(username -> user.roster.add(username + "@" + server.domain()));
            }
            String response = BackendServer.JSON.writeValueAsString(map("uid_to_msidn", found));
            boolean secure = "true".equals(request.header("isSecure"));
            return map("error", false, "response", secure ? Store.encrypt(response, user.authKey) : response);
        });

        server.route("POST", "/api/v1/user/uid-to-msidn-ex", request -> {
            if (request.user() == null) return error("not authorized");
            Map<String, Object> numbers = new LinkedHashMap<>();
            synchronized (store) {
                for (String uid : uids(request)) {
                    Store.User user = store.user(local(uid));
                    numbers.put(uid, map("mobile_number", user == null ? "" : user.msisdn, "previous_mobile_number", ""));
                }
            }
            return map("error", false, "response", map("uid_to_msidn", numbers));
        });

        server.route("POST", "/api/v1/user/fetcher/uid-to-vcard", request -> {
            if (request.user() == null) return error("not authorized");
            Map<String, Object> vcards = new LinkedHashMap<>();
            synchronized (store) {
                for (String uid : uids(request)) {
                    Store.User user = store.user(local(uid));
                    if (user != null) vcards.put(uid, map("vcard", server.signalling().vcardXml(user)));
                }
            }
            return map("error", false, "response", map("uid_to_vcard", vcards));
        });

        server.route("POST", "/api/v1/contacts/sync", request -> addressBook(server, request));
        server.route("POST", "/api/v1/contacts/update", request -> addressBook(server, request));
    }

    private static Object addressBook(BackendServer server, BackendServer.Request request) {
        Store.User user = request.caller();
        if (user == null) return map("error_code", 1, "error_message", 1, "message", "not authorized");
        if (!(request.json.get("data") instanceof Map)) return map("error_code", 2, "error_message", 2, "message", "unreadable data");
        Map<?, ?> data = (Map<?, ?>) request.json.get("data");
        Map<String, Object> uids = new LinkedHashMap<>();
        Map<String, Object> vcards = new LinkedHashMap<>();
        synchronized (server.store) {
            if (Boolean.TRUE.equals(data.get("reset"))) user.addressBook.clear();
            if (data.get("deleted") instanceof List) ((List<?>) data.get("deleted")).forEach(user.addressBook::remove);
            for (String part : new String[]{"contacts", "created", "updated"}) {
                if (!(data.get(part) instanceof Map)) continue;
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) data.get(part)).entrySet()) {
                    String number = String.valueOf(entry.getKey());
                    user.addressBook.put(number, String.valueOf(entry.getValue()));
                    Store.User contact = registered(server.store, number);
                    if (contact == null || contact == user) continue;
                    uids.put(number, contact.username);
                    vcards.put(contact.username, server.signalling().vcardXml(contact));
                    user.roster.add(contact.username + "@" + server.domain());
                }
            }
        }
        return map("error_message", 0, "error_code", 0, "msisdn_to_uid", uids, "uid_to_vcard", vcards);
    }

    /** The user with this address-book number, written in full (+, 00) or in local form (leading 0, no country code). */
    private static Store.User registered(Store store, String number) {
        String digits = number.replaceAll("\\D", "").replaceFirst("^0+", "");
        if (digits.length() < 7) return null;
        Store.User exact = store.userByMsisdn(digits);
        if (exact != null) return exact;
        return store.users.values().stream().filter(user -> user.msisdn.endsWith(digits)).findFirst().orElse(null);
    }

    private static List<String> uids(BackendServer.Request request) {
        List<String> uids = new ArrayList<>();
        Object list = request.json.get("list");
        if (list instanceof List) ((List<?>) list).forEach(uid -> uids.add(String.valueOf(uid)));
        return uids;
    }

    private static String local(String uid) {
        int at = uid.indexOf('@');
        return at < 0 ? uid : uid.substring(0, at);
    }

    private static Map<String, Object> error(String message) {
        return map("error", true, "message", message);
    }
}
