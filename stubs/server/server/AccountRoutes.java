// Backend replacement: registration/OTP and session bookkeeping routes of the local server.
package server;

import static server.BackendServer.map;

/**
 * Registration, as app.call2.RegistrationManager calls it (reg_api host, JSON bodies, error_code 0 on success):
 * <ul>
 * <li>POST /api/v1/user/initRegistration {msisdn, type ("reg" or "chng-msisdn")} → {error_code, token, request_dit}</li>
 * <li>POST /api/v1/user/requestOtp {mobile_number, token} → a 6-digit OTP is printed in the server log;
 *     {error_code, puid, seconds} (seconds before another code may be asked for), or {error_code, message, seconds}.
 *     A number in Store.captchas first gets {error_code 0, captcha {type {title_en}, images [path]}}: nine
 *     tiles (GET /captcha/{msisdn}/{i}, PNG, a circle or a square), and must send the circles' positions as
 *     captcha ("1" per selected tile); a wrong answer is error 12 and the next request gets a new challenge.</li>
 * <li>POST /api/v1/user/verifyOtp {mobile_number, otp} → {error_code, reg_token, isNewUser, username}; wrong code 15,
 *     expired 16, too many attempts 24</li>
 * <li>POST /api/v1/user/register {mobile_number, reg_token} → {error_code, username, msisdn, jwt, auth_token,
 *     session_key, registration_date}; the jwt authorizes REST calls (Authorization header) and the socket</li>
 * <li>GET /api/v1/user/session, POST user/registrationNotification, user/updateFirebaseToken {token, player_id}
 *     (authorized)</li>
 * <li>POST /api/v1/user/changeMsisdn {new_mobile_number, token} sends an OTP to the new number;
 *     POST /api/v1/user/replaceMsisdn {otp, new_mobile_number} moves the user to it</li>
 * </ul>
 * Session bookkeeping on the api host: user/launch, user/activity, user/updateLastSeen, user/getLastSeen, user/logout.
 */
final class AccountRoutes {

    static final int OTP_COOLDOWN_SECONDS = 30;

    private AccountRoutes() {
    }

    static void register(BackendServer server) {
        Store store = server.store;

        server.route("POST", "/api/v1/user/initRegistration", request -> {
            String msisdn = msisdn(request.param("msisdn"));
            if (msisdn == null) {
                return error(1, "invalid msisdn");
            }
            synchronized (store) {
                Store.Registration registration = new Store.Registration(msisdn, request.param("type"), store.randomToken(16));
                store.registrations.put(msisdn, registration);
                return map("error_code", "0", "token", registration.token, "request_dit", false);
            }
        });

        server.route("POST", "/api/v1/user/requestOtp", request -> {
            synchronized (store) {
                String msisdn = msisdn(request.param("mobile_number"));
                Object challenge = msisdn == null ? null : captcha(store, msisdn, request.param("captcha"));
                return challenge != null ? challenge : sendOtp(store, msisdn, request.param("token"));
            }
        });

        server.route("GET", "/captcha/*", request -> {
            String[] parts = request.path.split("/");
            String answer = parts.length == 4 ? store.captchas.get(parts[2]) : null;
            int tile = parts.length == 4 && parts[3].matches("\\d") ? Integer.parseInt(parts[3]) : -1;
            if (answer == null || tile < 0 || tile >= answer.length()) return new BackendServer.Reply(404, map("message", "no such tile"), null);
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(60, 60, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = image.createGraphics();
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(0, 0, 60, 60);
            g.setColor(java.awt.Color.BLUE);
            if (answer.charAt(tile) == '1') g.fillOval(10, 10, 40, 40);
            else g.fillRect(12, 12, 36, 36);
            g.dispose();
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(image, "png", png);
            return new BackendServer.Reply(200, png.toByteArray(), "image/png");
        });

        server.route("POST", "/api/v1/user/verifyOtp", request -> {
            String msisdn = msisdn(request.param("mobile_number"));
            synchronized (store) {
                Store.Registration registration = store.registrations.get(msisdn);
                Object failure = checkOtp(registration, request.param("otp"));
                if (failure != null) {
                    return failure;
                }
                registration.regToken = store.randomToken(16);
                Store.User existing = store.userByMsisdn(msisdn);
                return map("error_code", 0, "reg_token", registration.regToken, "isNewUser", existing == null,
                        "username", existing == null ? "" : existing.username);
            }
        });

        server.route("POST", "/api/v1/user/register", request -> {
            String msisdn = msisdn(request.param("mobile_number"));
            synchronized (store) {
                Store.Registration registration = store.registrations.get(msisdn);
                if (registration == null || registration.regToken == null || !registration.regToken.equals(request.param("reg_token"))) {
                    return error(17, "invalid registration token");
                }
                store.registrations.remove(msisdn);
                Store.User user = store.registerUser(msisdn);
                user.pushToken = request.param("push_token");
                user.playerId = request.param("player_id");
                BackendServer.log("registered " + user.username + " for " + user.msisdn);
                java.util.Map<String, Object> reply = session(user);
                reply.putAll(map("username", user.username, "msisdn", user.msisdn, "jwt", store.issueToken(user)));
                return reply;
            }
        });

        server.route("GET", "/api/v1/user/session", request -> {
            Store.User user = request.user();
            return user == null ? error(401, "not authorized") : session(user);
        });

        server.route("POST", "/api/v1/user/registrationNotification", request -> {
            Store.User user = request.user();
            return user == null ? error(401, "not authorized") : map("error_code", 0, "username", user.username);
        });

        server.route("POST", "/api/v1/user/updateFirebaseToken", request -> {
            Store.User user = request.user();
            if (user == null) return error(401, "not authorized");
            synchronized (store) {
                user.pushToken = request.param("token");
                user.playerId = request.param("player_id");
            }
            return map("error_code", 0);
        });

        server.route("POST", "/api/v1/user/changeMsisdn", request -> {
            if (request.user() == null) return error(401, "not authorized");
            String msisdn = msisdn(request.param("new_mobile_number"));
            synchronized (store) {
                if (store.userByMsisdn(msisdn) != null) return error(3, "number already registered");
                return sendOtp(store, msisdn, request.param("token"));
            }
        });

        server.route("POST", "/api/v1/user/replaceMsisdn", request -> {
            Store.User user = request.user();
            if (user == null) return error(401, "not authorized");
            String msisdn = msisdn(request.param("new_mobile_number"));
            synchronized (store) {
                Store.Registration registration = store.registrations.get(msisdn);
                Object failure = checkOtp(registration, request.param("otp"));
                if (failure != null) return failure;
                if (!"chng-msisdn".equals(registration.type) || store.userByMsisdn(msisdn) != null) {
                    return error(3, "number cannot be used");
                }
                store.registrations.remove(msisdn);
                store.usernameByMsisdn.remove(user.msisdn);
                store.usernameByMsisdn.put(msisdn, user.username);
                user.msisdn = msisdn;
                user.vcard.put("mobileNumber", msisdn);
                return map("error_code", 0, "msisdn", msisdn);
            }
        });

        server.route("POST", "/api/v1/user/launch", request -> {
            Store.User user = request.user();
            if (user == null) return error(401, "not authorized");
            synchronized (store) {
                user.launches++;
                return map("status_code", 0, "launches", user.launches);
            }
        });

        server.route("POST", "/api/v1/user/activity", request -> {
            Store.User user = request.user();
            if (user == null) return error(401, "not authorized");
            String time = request.param("time");
            synchronized (store) {
                user.activitySeconds += time.matches("\\d+") ? Long.parseLong(time) : 0;
                return map("status_code", 0, "total_time", user.activitySeconds);
            }
        });

        server.route("GET", "/api/v1/user/updateLastSeen", request -> {
            Store.User user = request.user();
            if (user == null || !user.username.equals(request.param("username"))) {
                return map("status_code", "401", "status_message", "not authorized");
            }
            synchronized (store) {
                user.lastSeen = System.currentTimeMillis();
            }
            return map("status_code", "200", "status_message", "last seen updated");
        });

        server.route("GET", "/api/v1/user/getLastSeen", request -> {
            Store.User contact = store.user(request.param("contact"));
            if (request.user() == null || contact == null) {
                return map("status_code", "404", "status_message", "unknown contact");
            }
            return map("status_code", "200", "status_message", "ok", "response", server.signalling().secondsSinceSeen(contact));
        });

        server.route("POST", "/api/v1/user/logout", request -> {
            Store.User user = request.user();
            if (user == null) return error(401, "not authorized");
            store.revokeToken(request.param("token").isEmpty() ? request.header("Authorization") : request.param("token"));
            server.signalling().disconnect(user.username);
            return map("status_code", 0, "username", user.username);
        });
    }

    /** A new OTP for a number whose registration was started with the given token. */
    private static Object sendOtp(Store store, String msisdn, String token) {
        Store.Registration registration = msisdn == null ? null : store.registrations.get(msisdn);
        if (registration == null || !registration.token.equals(token)) {
            return error(7, "registration not initialised");
        }
        long wait = registration.otpSentAt + OTP_COOLDOWN_SECONDS * 1000L - System.currentTimeMillis();
        if (registration.otp != null && wait > 0) {
            return map("error_code", 13, "message", "wait before asking for another code", "seconds", wait / 1000 + 1);
        }
        registration.otp = store.randomDigits(6);
        registration.otpSentAt = System.currentTimeMillis();
        registration.attempts = 0;
        BackendServer.log("OTP for " + msisdn + ": " + registration.otp);
        return map("error_code", 0, "puid", store.nextId("otp"), "seconds", OTP_COOLDOWN_SECONDS);
    }

    /** Null when the number needs no captcha or has just solved its challenge; else a new challenge or error 12. */
    private static Object captcha(Store store, String msisdn, String given) {
        String answer = store.captchas.get(msisdn);
        if (answer == null) return null;
        if (!answer.isEmpty() && answer.equals(given)) {
            store.captchas.remove(msisdn);
            return null;
        }
        if (!answer.isEmpty() && !given.isEmpty()) {
            store.captchas.put(msisdn, "");
            return error(12, "wrong captcha");
        }
        StringBuilder tiles = new StringBuilder();
        while (tiles.indexOf("1") < 0) {
            tiles.setLength(0);
            for (int i = 0; i < 9; i++) tiles.append(store.randomDigits(1).charAt(0) < '4' ? '1' : '0');
        }
        store.captchas.put(msisdn, tiles.toString());
        java.util.List<String> images = new java.util.ArrayList<>();
        long version = System.nanoTime();
        for (int i = 0; i < 9; i++) images.add("/captcha/" + msisdn + "/" + i + "?v=" + version);
        return map("error_code", 0, "captcha", map("type", map("title_en", "Select every tile with a circle"), "images", images));
    }

    /** Null when the code matches a live OTP of the registration, else the error reply. */
    private static Object checkOtp(Store.Registration registration, String otp) {
        if (registration == null || registration.otp == null) {
            return error(7, "no code requested");
        }
        if (++registration.attempts > Store.OTP_MAX_ATTEMPTS) {
            return error(24, "too many attempts");
        }
        if (System.currentTimeMillis() > registration.otpSentAt + Store.OTP_TTL_MS) {
            return error(16, "code expired");
        }
        if (!registration.otp.equals(otp)) {
            return error(15, "wrong code");
        }
        registration.otp = null;
        return null;
    }

    private static java.util.Map<String, Object> session(Store.User user) {
        return map("error_code", 0, "auth_token", user.authKey, "session_key", user.sessionKey,
                "registration_date", user.registeredAt);
    }

    private static String msisdn(String value) {
        String digits = value.replace("+", "").replace(" ", "");
        return digits.matches("\\d{7,15}") ? digits : null;
    }

    private static java.util.Map<String, Object> error(int code, String message) {
        return map("error_code", code, "message", message);
    }
}
