/*
 * Obtains and caches a device attestation token, using Huawei SafetyDetect user detection when
 * ApiUrls.featureEnabled is set and Google Play Integrity otherwise, and keeps a per-period
 * counter in preferences. A fetched token is stored under "D_I" as JSON with "dt" (the token) and
 * "vdt" (its fetch time in seconds), and getStoredToken serves it until validitySeconds have
 * passed, so both fetch paths answer from that cache before calling a service. The counter under
 * "O_A" holds "oa" and the start time "od": incrementOaCount raises it, getOaCount resets it when
 * the truncated date changes, and canProceed compares it with the daily limit. All times come from
 * getNtpTimeSeconds, which prefers server-provided timestamps over the device clock. Until
 * setConfig is called, canProceed always allows.
 */
package app.call2;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;
import com.huawei.hms.support.api.entity.safetydetect.UserDetectResponse;
import com.huawei.hms.support.api.safetydetect.SafetyDetect;
import com.ixnenex.core.ContextHost;
import com.ixnenex.core.Core;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.DateHelper;
import com.ixnenex.utils.Logger;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.json.JSONObject;

import app.json.JsonUtils;
import com.huawei.hmf.tasks.OnSuccessListener;

public class IntegrityTokenManager {

    /**
     * Lazily created single instance returned by getInstance; its config, validity and nonce apply
     * to every caller.
     */
    private static IntegrityTokenManager instance;

    private static String TAG = "q0";
    /**
     * Token lifetime in seconds, compared with the gap between now and the stored "vdt"; starts at
     * 86,400 (one day) and is replaced by setConfig.
     */
    private long validitySeconds = 86400L;
    /**
     * Server config read for "daily_limit", "unix_timestamp" and "dit_validity"; while null,
     * canProceed allows and the time falls back to the health-check response or the device clock.
     */
    private JSONObject config = null;

    /**
     * Text sent, Base64-encoded, as the Play Integrity nonce; when null or empty,
     * getTokenWithIntegrity uses the core message id instead.
     */
    private String nonce = null;

    /**
     * Dev builds cap at 2. Otherwise the config's "daily_limit" is used, which optInt turns into 0
     * when the key is absent, and 10 only when no config is set.
     */
    private int getDailyLimit() {
        if (Core.isDev()) {
            return 2;
        }
        if (config != null) {
            return config.optInt("daily_limit");
        }
        return 10;
    }

    public static IntegrityTokenManager getInstance() {
        if (instance == null) instance = new IntegrityTokenManager();
        return instance;
    }

    public void setNonce(String value) {
        nonce = value;
    }

    /**
     * Allows when there is no config, or when getOaCount reports -1 (no usable counter); otherwise
     * only while the count is below the limit, e.g. limit 10 with oa 9 allows and oa 10 refuses.
     */
    public boolean canProceed() {
        boolean can = true;
        if (config != null) {
            int max = getDailyLimit();
            int oa = getOaCount();
            if (oa == -1) return true;
            Logger.debug(TAG, "canProceed:dailyLimit=" + max);
            Logger.debug(TAG, "canProceed:oa=" + oa);
            can = oa < max;
        }

        return can;
    }

    /**
     * Picks the first available source inside a do-while(false), so each break skips the rest: the
     * config's "unix_timestamp", then "nt" from the stored last health-check response, both
     * treated as milliseconds and divided by 1000, then the device clock. It returns -1 only if
     * the device-clock path yields a non-numeric string.
     */
    public long getNtpTimeSeconds() {
        long ntpTime = -1;

        do {
            if (config != null && config.has("unix_timestamp")) {
                ntpTime = config.optLong("unix_timestamp");
                ntpTime = ntpTime / 1000;
                Logger.debug(TAG, "getNTPInSeconds:unix_timestamp=" + ntpTime);
                break;
            }

            String hStr = AppPreferences.instance.getJsonString("LAST_HEALTH_CHECK_RESP");
            JSONObject h = JsonUtils.parseObject(hStr);
            if (h != null && h.has("nt")) {
                ntpTime = h.optLong("nt");
                ntpTime = ntpTime / 1000;
                Logger.debug(TAG, "getNTPInSeconds:nt=" + ntpTime);
                break;
            }

            // The device time in milliseconds is scaled by 1000 before normalization and divided
            // by 1,000,000 after; if normalization leaves it unchanged, 1,700,000,000,000 ms
            // becomes 1,700,000,000 seconds.
            long now = new Date().getTime() * 1000;
            String nowStr = String.valueOf(now);

            nowStr = DateHelper.normalizeTimestamp(nowStr);

            if (!JsonUtils.isNumeric(nowStr)) break;
            now = Long.parseLong(nowStr);
            now = now / 1000000;
            ntpTime = now;
            Logger.debug(TAG, "getNTPInSeconds:dT=" + ntpTime);
        } while (false);

        if (ntpTime == -1) {
            Logger.debug(TAG, "getNTPInSeconds=-1");
        }

        return ntpTime;
    }

    /**
     * The format sets the comparison granularity in getOaCount: dev builds keep time down to
     * seconds, other builds drop everything below the day.
     */
    private String getDateFormat() {
        if (Core.isDev()) {
            return "yyyyMMddhhmmss";
        } else {
            return "yyyyMMdd";
        }
    }

    /**
     * Largest gap getOaCount allows before the counter resets: ten minutes (600,000 ms) in dev
     * builds, zero elsewhere, so any later day resets it.
     */
    private int getTimeToleranceMs() {
        if (Core.isDev()) {
            return 10 * 60 * 1000;
        }
        return 0;
    }

    /**
     * Returns -1 when no counter or start time is stored, or a date cannot be parsed, which makes
     * canProceed allow. Both the start time and now are formatted and parsed back with
     * getDateFormat, truncating them; with "yyyyMMdd", two times on the same day give a diff of 0
     * and the stored "oa" is kept, while a later day gives at least 86,400,000 ms, so the key is
     * removed and 0 returned. A start time after now gives a negative diff and keeps the count.
     */
    public int getOaCount() {
        int count = -1;
        String objStr = AppPreferences.instance.getJsonString("O_A");
        JSONObject obj = JsonUtils.parseObject(objStr);
        if (obj == null) {
            Logger.debug(TAG, "getOA:null dic");
            return count;
        }
        if (obj.optString("od").isEmpty()) {
            Logger.debug(TAG, "getOA:empty date!");
            return count;
        }

        long nowS = getNtpTimeSeconds();//unix timestamp
        int timeToleranceMs = getTimeToleranceMs();

        String dateFormat = getDateFormat();

        long savedInSeconds = obj.optLong("od");

        Date saved = new Date(savedInSeconds * 1000);
        Date now = new Date(nowS * 1000);

        String formattedDateSaved = DateHelper.formatDate(saved, dateFormat);
        String formattedDateNow = DateHelper.formatDate(now, dateFormat);

        saved = DateHelper.parseDate(formattedDateSaved, dateFormat);
        now = DateHelper.parseDate(formattedDateNow, dateFormat);

        if (saved==null || now == null) {
            Logger.debug(TAG, "getOA:saved==null||nowD==null");
            return count;
        }

        Logger.debug(TAG, "getOA:savedTime=" + formattedDateSaved + ", nowTime=" + formattedDateNow);

        long diff = now.getTime() - saved.getTime();

        if (diff <= timeToleranceMs) {
            count = obj.optInt("oa");
            Logger.debug(TAG, "getOA:oa=" + count + " ,diff=" + diff);
        } else {
            Logger.debug(TAG, "getOA:diff<=0");
            AppPreferences.instance.removeKey("O_A");
            count = 0;
        }

        return count;
    }

    /**
     * Returns the cached token only when "dt" is non-empty and now minus "vdt" is under
     * validitySeconds; e.g. vdt 1,000 and now 50,000 give 49,000, below 86,400, so it is returned.
     * A missing "vdt" reads as 0, making the diff huge. Expired entries are deleted so the next
     * fetch replaces them, while a time of -1 returns null without deleting.
     */
    public String getStoredToken() {
        String dT = null;

        String objStr = AppPreferences.instance.getJsonString("D_I");
        if (objStr == null || objStr.isEmpty()) {
            Logger.debug(TAG, "getDT:obj is null!");
            return dT;
        }
        JSONObject obj = JsonUtils.parseObject(objStr);
        if (obj == null) {
            Logger.debug(TAG, "getDT:dic is null!");
            return dT;
        }
        String dTT = obj.optString("dt");
        if (dTT.isEmpty()) {
            Logger.debug(TAG, "getDT:dt is empty!");
            return dT;
        }
        long nowS = getNtpTimeSeconds();//unix timestamp
        if (nowS == -1) {
            Logger.debug(TAG, "getDT:ntpTime=-1");
            return dT;
        }
        long diff = nowS - obj.optLong("vdt");
        boolean valid = diff < validitySeconds;
        if (valid) {
            dT = dTT;
            Logger.debug(TAG, "getDT:returning dt because dif=" + diff);
        } else {
            Logger.debug(TAG, "getDT:removing D_I because dif=" + diff);
            AppPreferences.instance.removeKey("D_I");
        }

        return dT;
    }

    /**
     * The config must be non-null, because has is called on it directly. Without "dit_validity"
     * the lifetime goes back to one day, so a new config also drops a custom lifetime from an
     * earlier one.
     */
    public void setConfig(JSONObject config) {
        this.config = config;
        if (config.has("dit_validity")) {
            this.validitySeconds = config.optLong("dit_validity");
        }
        else {
            this.validitySeconds = 24 * 60 * 60;
        }
    }

    /**
     * Picks the provider by ApiUrls.featureEnabled: SafetyDetect when true, Play Integrity
     * otherwise. Both answer through the callback asynchronously unless a cached token exists.
     */
    public void getToken(TokenCallback callback) {
        if (ApiUrls.featureEnabled) {
            getTokenWithSafetyDetect(callback);
        }
        else {
            getTokenWithIntegrity(callback);
        }
    }

    /**
     * With no context it returns without invoking the callback, so callers get no reply in that
     * case. A cached token is delivered synchronously without contacting SafetyDetect.
     */
    public void getTokenWithSafetyDetect(TokenCallback callback) {

        Context context = ContextHost.INSTANCE.getContext();

        if (context == null) {
            Logger.debug(TAG, "getToken:context is null!");
            return;
        }

        String storedToken = getStoredToken();

        if (storedToken != null && !storedToken.isEmpty()) {
            if (callback != null) {
                Logger.debug(TAG, "getToken:returning stored token!");
                callback.onToken(storedToken);
            }
            return;
        }

        SafetyDetect.getClient(context)
                .userDetection(Core.INSTANCE.getHuaweiAppId())
                .addOnSuccessListener(new OnSuccessListener<UserDetectResponse>() {
                    @Override
                    public void onSuccess(UserDetectResponse userDetectResponse) {
                        String token = null;
                        try {
                            if (userDetectResponse == null) {
                                Logger.debug(getTag(), "getToken:onComplete:response is null!");
                            } else {
                                token = userDetectResponse.getResponseToken();

                                // Only non-empty tokens are stored, stamped with getNtpTimeSeconds
                                // as "vdt" so getStoredToken can expire them; the callback below
                                // still receives a null or empty token.
                                if (token != null && !token.isEmpty()) {
                                    JSONObject obj = new JSONObject();

                                    JsonUtils.putString(obj, "dt", token);
                                    JsonUtils.putValue(obj, "vdt", getNtpTimeSeconds());

                                    Logger.logError(getTag(), "getToken:onComplete:storing token");

                                    AppPreferences.instance.putString("D_I", obj.toString());
                                } else {
                                    Logger.logError(getTag(), "getToken:onComplete:token is null!!!");
                                }
                            }
                            if (callback != null) {
                                callback.onToken(token);
                            }
                        } catch (Exception e) {
                            // An exception while reading or storing the response still produces
                            // exactly one callback, with null.
                            Logger.debug(getTag(), "getToken:onComplete:exception!");
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onToken(null);
                            }
                        }
                    }
                })
                .addOnFailureListener(new com.huawei.hmf.tasks.OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // A service failure reaches the caller as a null token.
                        Logger.debug(getTag(), "getToken:onFailure:exception!");
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onToken(null);
                        }
                    }
                });
    }

    /**
     * Uses the same context and cache checks as the SafetyDetect path. The nonce text is encoded
     * as UTF-8 bytes and then Base64 with URL_SAFE and NO_WRAP, so it has no '+', '/' or line
     * breaks; it is encoded, not hashed.
     */
    public void getTokenWithIntegrity(TokenCallback callback) {

        Context context = ContextHost.INSTANCE.getContext();

        if (context == null) {
            Logger.debug(TAG, "getToken:context is null!");
            return;
        }

        String storedToken = getStoredToken();

        if (storedToken != null && !storedToken.isEmpty()) {
            if (callback != null) {
                Logger.debug(TAG, "getToken:returning stored token!");
                callback.onToken(storedToken);
            }
            return;
        }

        IntegrityManager integrityManager = IntegrityManagerFactory.create(context);

        String stringToHash = this.nonce;
        if (stringToHash == null || stringToHash.isEmpty()) {
            Logger.debug(TAG, "getToken:info is null or empty!");
            stringToHash = Core.INSTANCE.getMessageId();
        }

        byte[] bytesToHash = stringToHash.getBytes(StandardCharsets.UTF_8);

        // This local shadows the field, which keeps the raw text for later calls.
        String nonce = Base64.encodeToString(bytesToHash, Base64.URL_SAFE | Base64.NO_WRAP);

        Task<IntegrityTokenResponse> integrityTokenResponse =
                integrityManager.requestIntegrityToken(
                        IntegrityTokenRequest.builder()
                                .setNonce(nonce)
                                .build());


        // A completion and a failure listener are both attached. A failed task carrying an
        // exception returns here early, leaving the failure listener to send the single null
        // reply; an unsuccessful task without an exception is answered here with null.
        integrityTokenResponse.addOnCompleteListener(new OnCompleteListener<IntegrityTokenResponse>() {
            @Override
            public void onComplete(@NonNull Task<IntegrityTokenResponse> task) {
                String token = null;
                try {
                    if (task.isSuccessful()) {
                        IntegrityTokenResponse r = task.getResult();

                        if (r == null) {
                            Logger.debug(getTag(), "getToken:onComplete:response is null!");
                        } else {
                            token = r.token();

                            if (token != null && !token.isEmpty()) {
                                JSONObject obj = new JSONObject();

                                JsonUtils.putString(obj, "dt", token);
                                JsonUtils.putValue(obj, "vdt", getNtpTimeSeconds());

                                Logger.logError(getTag(), "getToken:onComplete:storing token");

                                AppPreferences.instance.putString("D_I", obj.toString());
                            } else {
                                Logger.logError(getTag(), "getToken:onComplete:token is null!!!");
                            }
                        }
                    } else {
                        Logger.debug(getTag(), "getToken:onComplete:task is not completed!");
                        if (task.getException() != null) return;
                    }
                    if (callback != null) {
                        callback.onToken(token);
                    }
                } catch (Exception e) {
                    Logger.debug(getTag(), "getToken:onComplete:exception!");
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onToken(null);
                    }
                }
            }
        });
        integrityTokenResponse.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Logger.debug(getTag(), "getToken:onFailure:exception!");
                e.printStackTrace();
                if (callback != null) {
                    callback.onToken(null);
                }
            }
        });
    }

    /**
     * Reads the "O_A" counter, starting a new one if none parses, adds one, and sets "od" only
     * when it is empty, so "od" keeps the time of the first increment in the period. E.g. with
     * nothing stored the result is oa 1 and od now; a second call gives oa 2 with the same od.
     * Once getOaCount sees the period has passed it deletes the key, restarting this cycle.
     */
    public void incrementOaCount() {
        Logger.debug(TAG, "increment");
        String countStr = AppPreferences.instance.getJsonString("O_A");

        JSONObject objCount = JsonUtils.parseObject(countStr);

        if (objCount == null) {
            Logger.debug(TAG, "increment:dic is null!");
            objCount = new JSONObject();
        }
        String date = objCount.optString("od");
        int oa = objCount.optInt("oa");
        oa++;
        long nowS = getNtpTimeSeconds();//unix timestamp

        if (date.isEmpty()) {
            Logger.debug(TAG, "increment:date is Empty, set to now=" + nowS);
            JsonUtils.putValue(objCount, "od", nowS);
        }

        JsonUtils.putInt(objCount, "oa", oa);
        Logger.debug(TAG, "increment:storing oa=" + oa);
        AppPreferences.instance.putString("O_A", objCount.toString());
    }

    /**
     * Static accessor the anonymous listeners use for their log tag.
     */
    static String getTag() {
        return TAG;
    }

    /**
     * Receives the token, or null when the service fails, returns nothing or throws.
     */
    public interface TokenCallback {
        void onToken(String token);
    }

}
