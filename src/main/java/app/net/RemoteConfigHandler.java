/*
 * Applies a remote configuration JSON object to local app state. applyRemoteConfig is the entry
 * point: it updates a push opt-out flag, then runs the version checks and limit setters in a fixed
 * order. The discover and rewards versions are compared as BigInteger values with copies stored in
 * app preferences and the settings database. A strictly higher incoming version triggers a refresh
 * and then replaces the stored copy. checkFirebaseToken reports missing push values and passes
 * changed ones to updateTokens, which stores them only after a successful upload.
 */
package app.net;

import app.call2.CallApi;
import app.call2.RegistrationManager;
import app.calling.CallFeedbackManager;
import app.callback.CompletionCallback;
import app.campaign.CampaignManager;
import app.contacts3.DatabaseHub;
import app.contacts3.SettingsManager;
import app.events2.NotificationHub;
import app.json.JsonUtils;
import app.util.CommonUtils;
import app.util.Logger2;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.StringHelper;

import java.math.BigInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteConfigHandler {

    /**
     * Created lazily by getInstance on its first call and shared afterwards.
     */
    private static RemoteConfigHandler instance;

    /**
     * Runs only when the user is logged in and discover_version passes CommonUtils.isNumeric;
     * otherwise nothing changes, including the stored version.
     */
    private void checkDiscoverVersion(JSONObject jsonObject) {
        if (!Core.INSTANCE.isLoggedIn()){
            return;
        }
        String newDiscoverVersion = JsonUtils.getStringSafe(jsonObject, "discover_version");
        boolean isNumber = CommonUtils.isNumeric(newDiscoverVersion);
        if (!isNumber){
            return;
        }
        BigInteger newDiscoverVersionInt = new BigInteger(newDiscoverVersion);

        AppPreferences appPreferences = AppPreferences.instance;
        String lastDiscoverVersion = appPreferences.getJsonString("LAST_DISCOVER_VERSION");
        // First run: the incoming value is stored and the previous value counts as 0. A positive
        // version therefore refreshes at once; for example, an incoming "3" stores "3", compares 3
        // with 0 and refreshes.
        if (StringHelper.isNullOrEmptyString(lastDiscoverVersion)){
            appPreferences.putString("LAST_DISCOVER_VERSION", newDiscoverVersion);
            lastDiscoverVersion = "0";
        }

        isNumber = CommonUtils.isNumeric(lastDiscoverVersion);
        if (!isNumber){
            return;
        }
        BigInteger lastDiscoverVersionInt = new BigInteger(lastDiscoverVersion);

        Logger2.error("sparkUpdating","before checking if we get a new version");
        // BigInteger.compareTo returns -1, 0 or 1, so this refreshes only on a strictly higher
        // version. With "7" stored, an incoming "7" or "5" does nothing and "8" refreshes.
        if (newDiscoverVersionInt.compareTo(lastDiscoverVersionInt) ==  1){
            // The message store is cleared before the banner request and the refresh. When the
            // banner callback arrives it ignores the data and only tries to show a campaign on the
            // main thread.
            ServiceManager.getInstance().messageStore.clear();
            ServiceManager.getInstance().discoverManager.requestBanners(data -> {
                onDiscoverRefresh(data);
            });
            ServiceManager.getInstance().discoverManager.refresh();
            Logger2.error("sparkUpdating","we are In refresh Data case(new discover version)");

            // The version is stored only after the refresh calls are made, so a lower or equal
            // version leaves the stored value as it is.
            appPreferences.putString("LAST_DISCOVER_VERSION", newDiscoverVersion);
        }
    }

    /**
     * Works like the discover check, but the last version lives in the settings database and there
     * is no login check up front. A stored value that is not numeric stops the check for good
     * until that setting changes.
     */
    private void checkRewardsVersion(JSONObject jsonObject) {
        String newRewardVersion = JsonUtils.getStringSafe(jsonObject, "rewards_version");
        boolean isNumber = CommonUtils.isNumeric(newRewardVersion);
        if (!isNumber) return;

        BigInteger newRewardVersionInt = new BigInteger(newRewardVersion);

        // Get the last recorded rewards version
        SettingsManager settingsManager = DatabaseHub.settingsManager;
        String lastRewardsVersion = settingsManager.getSetting("LAST_REWARDS_VERSION");

        if (StringHelper.isNullOrEmptyString(lastRewardsVersion)) {
            settingsManager.putSetting("LAST_REWARDS_VERSION", newRewardVersion);
            lastRewardsVersion = "0";
        }

        isNumber = CommonUtils.isNumeric(lastRewardsVersion);
        if (!isNumber) return;

        BigInteger lastRewardsVersionInt = new BigInteger(lastRewardsVersion);

        //if there is a newer version, refresh the rewards
        if (newRewardVersionInt.compareTo(lastRewardsVersionInt) == 1) {
            if (Core.INSTANCE.isLoggedIn()) {
                // The saved spark state is updated only for a logged-in user, while the refresh
                // event is sent either way.
                ServiceManager.getInstance().backupManager.saveSparkState("1");
            }
            NotificationHub.dispatch("NAVIGATION_SPARK_REFRESH", "rewards");

            // Save the new version
            settingsManager.putSetting("LAST_REWARDS_VERSION", newRewardVersion);
        }
    }


    /**
     * A non-numeric daily cap leaves the current cap untouched. A non-numeric text limit resets
     * MAX_FEEDBACK_DESC_CHARS to 512, so a missing key also restores that default.
     */
    private void applyFeedbackLimits(JSONObject jsonObject) {
        String feedbackDailyLimit = jsonObject.optString("feedback_daily_cap");
        boolean isDailyLimitValid = CommonUtils.isNumeric(feedbackDailyLimit);
        if (isDailyLimitValid) {
            int cap = Integer.parseInt(feedbackDailyLimit);
            CallFeedbackManager.getInstance().setFeedbackCap(cap);
        }

        String feedbackTextLimit = jsonObject.optString("feedback_text_limit");
        boolean isTextLimitValid = CommonUtils.isNumeric(feedbackTextLimit);
        if (isTextLimitValid) {
            int txtLimit = Integer.parseInt(feedbackTextLimit);
            AppPreferences.instance.putInt("MAX_FEEDBACK_DESC_CHARS", txtLimit);
        } else {
            AppPreferences.instance.putInt("MAX_FEEDBACK_DESC_CHARS", 512);
        }
    }

    public static RemoteConfigHandler getInstance() {
        if (instance == null) {
            instance = new RemoteConfigHandler();
        }
        return instance;
    }

    /**
     * Acts only when the key is present. optInt gives 0 for a value it cannot read as a number, so
     * a non-numeric focus_time sets the focus time to 0.
     */
    private void applyFocusTime(JSONObject jsonObject) {
        boolean hasFocusTime = jsonObject.has("focus_time");
        if (hasFocusTime) {
            int focusTime = jsonObject.optInt("focus_time");
            Core.INSTANCE.setFocusTime(focusTime);
        }
    }

    /**
     * Acts only when the key is present. optBoolean gives false for a value other than true or
     * "true", which turns in-app review off.
     */
    private void applyInAppReview(JSONObject jsonObject) {
        boolean hasInAppReviewStatus = jsonObject.has("enable_inapp_review");
        if (hasInAppReviewStatus) {
            boolean inAppReviewEnabled = jsonObject.optBoolean("enable_inapp_review");
            Core.INSTANCE.setInAppReviewStatus(inAppReviewEnabled);
        }
    }

    public void applyRemoteConfig(JSONObject jsonObject) {
        if (jsonObject == null) return;

        // The flag counts as set if the value reads as true through optBoolean, or as 1 through
        // optInt. For example, 1 gives false and 1, so the result is true; "true" gives true and
        // 0, also true.
        boolean hasOneSignal = jsonObject.has("ignore_onesignal");
        if (hasOneSignal) {

            boolean ignore_onesignal = jsonObject.optBoolean("ignore_onesignal");
            int ignore_onesignal_ = jsonObject.optInt("ignore_onesignal");

            AppPreferences appPreferences = AppPreferences.instance;
            ignore_onesignal = ignore_onesignal || ignore_onesignal_ == 1;

            // The token check runs only when the flag differs from the stored one, and the new
            // flag is stored right after the check is started.
            if (appPreferences.getJsonBoolean("ignore_onesignal") != ignore_onesignal) {
                checkFirebaseToken("checkAvailability");
            }
            appPreferences.putBoolean("ignore_onesignal", ignore_onesignal);
        }
        // The checks below always run, whether or not the opt-out key is present.
        checkDiscoverVersion(jsonObject);
        applyFeedbackLimits(jsonObject);
        applyInAppReview(jsonObject);
        applyFocusTime(jsonObject);
        checkRewardsVersion(jsonObject);
    }

    /**
     * Does nothing when logged out. On success the token and player id are stored; on error the
     * old stored values stay in place and only a debug log is written.
     */
    protected void updateTokens(String token, String playerId) {
        if (!Core.INSTANCE.isLoggedIn()) return;

        RegistrationManager.getInstance().updateFirebaseToken(token, playerId, new CompletionCallback() {
            @Override
            public void onSuccess() {
                AppPreferences appPreferences = AppPreferences.instance;
                appPreferences.putString("firebase_token", token);
                appPreferences.putString("ONE_SIGNAL_PLAYER_ID", playerId);
                Logger.debug("HealthCheckUtils", "vns_onesignal:updateTokens:onSuccess");
            }

            @Override
            public void onError(int errorCode) {
                Logger.debug("HealthCheckUtils", "vns_onesignal:updateTokens:onError=" + errorCode);
            }
        });
    }

    /**
     * Only tries to show a campaign; it is reached through onDiscoverRefresh after the banner
     * request.
     */
    private static void refreshDiscoverData() {
        CampaignManager.getInstance().tryShowCampaign();
    }

    /**
     * The banner data is not used; the campaign attempt is moved onto the main thread.
     */
    private static void onDiscoverRefresh(JSONArray data) {
        ChatActionController.getInstance().runOnMainThread(() -> refreshDiscoverData());
    }

    // Checks the push token and player id: reports missing values and uploads changed tokens.
    public void checkFirebaseToken(final String fun) {
        Core.PushTokenCallback callback = new Core.PushTokenCallback() {
            @Override
            public void onDelayRequired() {
                Logger.debug("HealthCheckUtils", "vns_onesignal:checkFirebaseTokenAndUpdate:shouldHaveDelay");


                AppPreferences preferences = AppPreferences.instance;
                // When the opt-out flag is set, nothing is reported.
                if (preferences.getJsonBoolean("ignore_onesignal")) {
                    return;
                }

                String playerId = Core.INSTANCE.getPlayerId();
                String token = Core.INSTANCE.getPushToken();
                String err = "";
                String methodName = "onesignal_token_error";

                boolean isTokenPrepared = token != null && !token.isEmpty();
                boolean isPlayerIdPrepared = playerId != null && !playerId.isEmpty();
                // A missing token is checked before the player id, so if both are missing the
                // event names only the token. The caller name in fun is added to the message.
                if (isTokenPrepared == false){
                    err = "Couldn't retrieve push token from OneSignal, source code caller is: " + fun;
                } else if (isPlayerIdPrepared == false){
                    err = "Player ID is not prepared from OneSignal, source code caller is: " + fun;
                }

                // The event is sent even when both values are present; in that case it carries no
                // error text.
                CallApi.getInstance().sendEvent(CallApi.createEvent(methodName,err));
            }

            @Override
            public void onTokenReady(String token, String playerId, boolean changed) {
                Logger.debug("HealthCheckUtils", "vns_onesignal:checkFirebaseTokenAndUpdate:token=\n" + token);
                Logger.debug("HealthCheckUtils", "vns_onesignal:checkFirebaseTokenAndUpdate:playerId=\n" + playerId);

                // Unchanged tokens are only logged; updateTokens runs only when the callback
                // reports a change.
                if (changed == false) return;

                updateTokens(token, playerId);
            }

            @Override
            public void onError(int errorCode) {
                Logger.debug("HealthCheckUtils", "vns_onesignal:checkFirebaseTokenAndUpdate:onError=" + errorCode);
            }
        };

        Core.INSTANCE.prepareForToken(callback, true);
    }
}
