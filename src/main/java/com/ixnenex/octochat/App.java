package com.ixnenex.octochat;

import com.ixnenex.core.sample.manager.InstantMessageManager;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.Call;
import com.ixnenex.model.Message;
import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.CountDownTimer;
import android.util.Pair;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.lifecycle.Lifecycle;

import com.blongho.country_data.World;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.ixnenex.core.ContextHost;
import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.Call;
import com.ixnenex.library.models.Profile;
import com.ixnenex.octochat.activites.BaseActivity;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.MainActivity;
import com.ixnenex.octochat.activites.calls.ConferenceCallActivity;
import com.ixnenex.octochat.backend.managers.ETNotificationManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.billing.BillingClientLifecycle;
import com.ixnenex.octochat.model.CallViewModel;
import com.ixnenex.octochat.receivers.HeadsetReceiver;
import com.ixnenex.octochat.services.ClosingService;
import com.ixnenex.octochat.services.VoipService;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.MainThread;

import ads.sdk.AdsSdkInitializer;
import analytics.EventTracker;
import app.ads.config.FirebaseAdsConfig;
import app.ads.config.RemoteConfigNames;
import app.net.RemoteConfigHandler;
import app.account2.AccountManager;
import app.call.RpcManager;
import app.config.CountryCallingCodes;
import app.config.ThemeHelper;
import app.error.DebugLog;
import app.events2.NotificationHub;
import app.json.JsonUtils;
import app.net.receiver.NetworkChangeReceiver;
import app.util.AleatoriaInit;
import app.util.Logger2;
import app.util.FileUtils;
import app.util.ForegroundTicker;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class App extends Application implements Application.ActivityLifecycleCallbacks, InstantMessageManager.NotificationListener {

    private static final String TAG = "App";
    private static final String HEALTH_CHECK_URL_KEY = "gochat.health.url";
    private static final String ICON_PACKAGE = "com.ixnenex.octochat";
    private static final int CHAT_MESSAGES_LIMIT = 50;
    private static final int MAX_FILE_SIZE_MB = 100;

    public static App instance;
    public static App popupHost;

    public MainActivity mainActivity;
    public ConferenceCallActivity conferenceCallActivity;
    public Activity currentCallActivity;
    public CallViewModel callViewModel;
    public VoipService voipService;
    public ChatActionController.JsonResultCallback callHandler;
    public boolean callInProgress;
    public boolean callFlag;
    public boolean inBackground = true;
    public int activityReferences;
    public CountDownTimer callTimer;
    public Call currentCall;

    private Bundle pendingCallBundle;
    private int startedActivities;
    private long foregroundSince;
    private JSONObject localization;
    private JSONObject countriesJson;
    private JSONArray appIconsJson;
    private JSONArray licensesJson;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        popupHost = this;
        ContextHost.INSTANCE.init(this);
        registerActivityLifecycleCallbacks(this);
        AleatoriaInit.init(this);

        Core.setDev(Boolean.getBoolean("gochat.dev") || (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        Logger2.setEnabled(Core.isDev());
        String healthCheckUrl = getHealthCheckUrl();
        Core core = Core.INSTANCE;
        core.setDomainCheckUrl(healthCheckUrl);
        if (!healthCheckUrl.isEmpty()) {
            core.setTracedHosts(new JSONArray().put(Uri.parse(healthCheckUrl).getHost()));
        }
        PackageInfo packageInfo = getPackageInfo();
        if (packageInfo != null) {
            core.setBuildVersionName(packageInfo.versionName);
            core.setBuildVersionCode(String.valueOf(PackageInfoCompat.getLongVersionCode(packageInfo)));
            core.setAppVersion(packageInfo.versionName);
        }
        core.setChatLimitOfMessages(CHAT_MESSAGES_LIMIT);
        core.setMaximumAllowedFileSize(MAX_FILE_SIZE_MB);

        core.init(this, null, ThemeHelper.xmppDomainName, null, null, null, null, null, getPackageName(), null);
        core.setupEssentials();
        core.initDB(this);
        core.initCoreMain();
        core.initXMPP();
        ETNotificationManager.INSTANCE.init(this);
        InstantMessageManager.INSTANCE.setOnReceivedMessageNeedsNotificationListener(this);
        core.mDomainAvailabilityDelegate = (status, health) -> RemoteConfigHandler.getInstance().applyRemoteConfig(health);
        core.addEventListener("ADS_STATUS_UPDATE", (event, args) -> refreshVipAndAds());
        core.addEventListener("FCM_INVITE_EARN", (event, args) -> ServiceManager.getInstance().rewardsManager.handleRewardResponse((JSONObject) args));
        core.addEventListener("FCM_CALL", (event, args) -> RpcManager.getInstance().onInvitation((JSONObject) args));
        core.addEventListener("FCM_CHANNEL_MESSAGE", (event, args) -> {
            if (args instanceof Pair) {
                Pair<?, ?> push = (Pair<?, ?>) args;
                JSONObject json = (JSONObject) push.first;
                ServiceManager.getInstance().syncManager.storeChannelMessage(json.optString("data"), json.optString("created_at"), json.optBoolean("isDelete"), (Message) push.second, true);
            }
        });
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this, new FirebaseOptions.Builder().setApplicationId(getPackageName()).build());
        }
        new AdsSdkInitializer.Builder(getPackageName()).setMediationConfig(FirebaseAdsConfig.getInstance())
                .setUserInfo(RemoteConfigNames::getSdkConfigName).build(this);
        core.startHealthCheck();

        refreshTheme();
        registerReceivers();
    }

    private String getHealthCheckUrl() {
        String url = System.getProperty(HEALTH_CHECK_URL_KEY);
        if (url == null) {
            try {
                Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
                url = metaData != null ? metaData.getString(HEALTH_CHECK_URL_KEY) : null;
            } catch (PackageManager.NameNotFoundException e) {
                DebugLog.logError(e);
            }
        }
        return url != null ? url.trim() : "";
    }

    private PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.logError(e);
            return null;
        }
    }

    private void registerReceivers() {
        ContextCompat.registerReceiver(this, new NetworkChangeReceiver(),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        headsetFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        headsetFilter.addAction(Intent.ACTION_SCREEN_OFF);
        headsetFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        headsetFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        headsetFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        ContextCompat.registerReceiver(this, new HeadsetReceiver(), headsetFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (activity instanceof MainActivity || activity instanceof ConferenceCallActivity) {
            activityReferences++;
        }
        if (activity instanceof ConferenceCallActivity) {
            currentCallActivity = activity;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        if (inBackground) {
            inBackground = false;
            foregroundSince = SystemClock.elapsedRealtime();
            ForegroundTicker.getInstance().onForeground(TAG);
            EventTracker.getInstance().onAppStart();
            startService(new Intent(this, ClosingService.class));
            NotificationHub.dispatch("APP_STATE_CHANGED", "FOREGROUND");
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
        if (startedActivities <= 0 && !activity.isChangingConfigurations() && !inBackground) {
            startedActivities = 0;
            inBackground = true;
            AccountManager.getInstance().sendActivityTime((int) ((SystemClock.elapsedRealtime() - foregroundSince) / 1000));
            ForegroundTicker.getInstance().onEnterBackground(TAG);
            NotificationHub.dispatch("APP_STATE_CHANGED", "BACKGROUND");
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity == currentCallActivity) {
            currentCallActivity = null;
        }
    }

    public boolean isAppInBackground() {
        return inBackground;
    }

    public boolean isAppVisible() {
        return !inBackground;
    }

    public boolean isActivityVisible(BaseActivity activity) {
        return activity != null && !activity.isFinishing()
                && activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    public boolean isCallActiveInBackground() {
        ConferenceCallActivity activity = conferenceCallActivity;
        return callInProgress && activity != null
                && activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    public void showAlertPopup(String message) {
        ChatActionController controller = ChatActionController.getInstance();
        controller.runOnMainThread(() -> controller.showOkPopup(message));
    }

    public void showToast(String message) {
        showToast(message, Toast.LENGTH_SHORT);
    }

    public void showErrorToast(String message) {
        showToast(message, Toast.LENGTH_LONG);
    }

    private void showToast(String message, int duration) {
        if (message == null || message.isEmpty())
            return;
        MainThread.INSTANCE.run(() -> Toast.makeText(this, message, duration).show());
    }

    public void logMissedCallEvent(String eventName) {
        logAnalyticsEvent(eventName);
    }

    public void logEvent(String eventName) {
        logAnalyticsEvent(eventName);
    }

    public void logAnalyticsEvent(String eventName) {
        logAnalyticsEventWithBundle(eventName, new Bundle());
    }

    public void logScreenView(String screenName) {
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", screenName);
        logAnalyticsEventWithBundle("screen_view", bundle);
    }

    public void logAnalyticsEventWithBundle(String eventName, Bundle bundle) {
        Logger.debug("Analytics", eventName + " " + bundle);
    }

    public void setCrashlyticsUser() {
        Logger.debug("Analytics", "user=" + Core.INSTANCE.getUsername());
    }

    public boolean isRtl() {
        return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public boolean isArabic() {
        return "ar".equals(getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    public boolean isArabicLocale() {
        return "ar".equals(Locale.getDefault().getLanguage());
    }

    public JSONObject getLocalizationEntry(String key) {
        return getLocalization().optJSONObject(key);
    }

    private synchronized JSONObject getLocalization() {
        if (localization == null) {
            localization = new JSONObject();
            String text = FileUtils.readAsset(this, "localization.json");
            if (text != null) {
                try {
                    localization = new JSONObject(text);
                } catch (JSONException e) {
                    DebugLog.logError(e);
                }
            }
        }
        return localization;
    }

    public JSONObject getCountriesJson() {
        if (countriesJson == null) {
            JSONObject countries = new JSONObject();
            Locale arabic = new Locale("ar");
            for (String iso : CountryCallingCodes.countryInfo.keySet()) {
                Locale country = new Locale("", iso);
                JSONObject name = new JSONObject();
                JsonUtils.putString(name, "en", country.getDisplayCountry(Locale.ENGLISH));
                JsonUtils.putString(name, "ar", country.getDisplayCountry(arabic));
                JSONObject entry = new JSONObject();
                JsonUtils.putJsonObject(entry, "name", name);
                JsonUtils.putJsonObject(countries, iso, entry);
            }
            countriesJson = countries;
        }
        return countriesJson;
    }

    public JSONArray getLicensesJson() {
        if (licensesJson == null)
            licensesJson = readJsonArrayAsset("licenses.json");
        return licensesJson;
    }

    public JSONArray getAppIconsJson() {
        if (appIconsJson == null)
            appIconsJson = readJsonArrayAsset("app_icons.json");
        return appIconsJson;
    }

    private JSONArray readJsonArrayAsset(String fileName) {
        JSONArray array = JsonUtils.parseJsonArray(FileUtils.readAsset(this, fileName));
        return array != null ? array : new JSONArray();
    }

    public void initWorldData() {
        World.init(this);
    }

    public void loadCountryData() {
        initWorldData();
    }

    public void applyTheme(String themeId, boolean notify) {
        String theme = themeId;
        if (theme == null || theme.isEmpty() || theme.equals("system_default")) {
            int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            theme = nightMode == Configuration.UI_MODE_NIGHT_YES ? "dark" : "light";
        }
        ThemeHelper.theme = theme;
        if (notify) {
            MainThread.INSTANCE.run(() -> NotificationHub.notifyEvent("CHANGE_THEME"));
        }
    }

    public void updateTheme(boolean notify) {
        applyTheme(AppPreferences.instance.getJsonString(ThemeHelper.themePrefKey), notify);
    }

    public void refreshTheme() {
        updateTheme(false);
    }

    private String getActiveIconAlias() {
        String alias = AppPreferences.instance.getJsonString("active_icon_name");
        if (alias == null || alias.isEmpty()) {
            JSONObject first = getAppIconsJson().optJSONObject(0);
            alias = first != null ? first.optString("alias") : ".Default";
        }
        return alias.equals(".activites.MainActivity") ? ".Default" : alias;
    }

    public void applyActiveIconComponent(Intent intent, boolean calls) {
        ComponentName component = new ComponentName(this, ICON_PACKAGE + getActiveIconAlias() + (calls ? "Calls" : ""));
        PackageManager packageManager = getPackageManager();
        if (packageManager.getComponentEnabledSetting(component) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            packageManager.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
        intent.setComponent(component);
    }

    public void prepareMainIntent(Intent intent, boolean calls) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        applyActiveIconComponent(intent, calls);
    }

    public BillingClientLifecycle getBillingLifecycle() {
        return BillingClientLifecycle.getInstance(this);
    }

    public BillingClientLifecycle getBillingClientLifecycle() {
        return BillingClientLifecycle.getInstance(this);
    }

    public void refreshVipAndAds() {
        MainThread.INSTANCE.run(() -> {
            NotificationHub.notifyEvent("VIP_REFRESH");
            NotificationHub.notifyEvent("ADS_REFRESH");
        });
    }

    public void handleVipActivated() {
        Profile profile = Core.INSTANCE.getCurrentProfile();
        if (profile != null) {
            profile.setLevel(0);
        }
        refreshVipAndAds();
    }

    public Bundle getPendingCallBundle() {
        return pendingCallBundle;
    }

    public void setPendingCallBundle(Bundle bundle) {
        pendingCallBundle = bundle;
    }

    public int getCallState() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return TelephonyManager.CALL_STATE_IDLE;
        }
        return telephonyManager.getCallState();
    }

    public boolean isInCallState(boolean includePhoneCall) {
        if (callInProgress || callViewModel != null)
            return true;
        return includePhoneCall && getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    public void startVoipService(boolean foreground) {
        if (voipService != null) {
            voipService.stopRequested = false;
        }
        Intent intent = new Intent(this, VoipService.class);
        if (foreground) {
            ContextCompat.startForegroundService(this, intent);
        } else {
            startService(intent);
        }
    }

    public void startVoipServiceDefault() {
        startVoipService(true);
    }

    public void stopCallServiceWithNotification(boolean removeNotification) {
        if (removeNotification) {
            VoipService.lastForegroundNotification = null;
        }
        VoipService service = voipService;
        if (service == null)
            return;
        if (!service.foregroundStarted) {
            service.stopRequested = true;
            return;
        }
        service.stopForeground(removeNotification);
        service.stopSelf();
    }

    public void releaseVoipService() {
        voipService = null;
    }

    public void destroyCurrentCall() {
        ConferenceCallActivity activity = conferenceCallActivity;
        if (activity != null) {
            activity.finishCall();
            return;
        }
        RpcManager.getInstance().clearCall();
        Core.INSTANCE.resetTurnUrl();
        ETNotificationManager.INSTANCE.cancelCallNotification();
        stopCallServiceWithNotification(true);
        callViewModel = null;
        callInProgress = false;
        pendingCallBundle = null;
        NotificationHub.notifyEvent("HIDE_CALL_BAR");
    }

    public void initRpc(String source) {
        Logger.debug(TAG, "initRpc: " + source);
        RpcManager.getInstance().connectTo(Core.INSTANCE.getAppSignallingHost());
    }

    public void reconnect() {
        RpcManager.getInstance().closeConnection(true);
    }

    @Override
    public void onMessageNotificationNeeded(AChat chat, Message message) {
        ETNotificationManager.INSTANCE.addMessageNotification(this, chat, message);
    }

    @Override
    public void onCallNotificationNeeded(Call call, String callerId) {
        ETNotificationManager.INSTANCE.addCallNotification(this, call);
    }

    public void refreshLoginState() {
        if (!Core.INSTANCE.isLoggedIn())
            return;
        Core.INSTANCE.setupUserJID();
        setCrashlyticsUser();
        ServiceManager.getInstance().rewardsManager.enableQueue();
        if (!RpcManager.getInstance().isConnected()) {
            initRpc("LOGIN");
        }
    }

    public void resetState(boolean disconnect) {
        if (disconnect) {
            RpcManager.getInstance().closeConnection(false);
        }
        stopCallServiceWithNotification(true);
        callViewModel = null;
        callInProgress = false;
        callFlag = false;
        callHandler = null;
        currentCall = null;
        pendingCallBundle = null;
    }

    public void clearData() {
        Core.INSTANCE.deleteDB();
        AppPreferences.instance.clearAll();
    }

    public void restart(boolean reopenDatabase) {
        Core.INSTANCE.setupEssentials();
        if (reopenDatabase) {
            Core.INSTANCE.initDB(this);
        }
    }

    public boolean isHuaweiAvailable() {
        return ApiUrls.featureEnabled;
    }

    public String getOperatorName() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager != null ? telephonyManager.getSimOperatorName() : null;
    }

    public String getSimCountry(Context context, boolean upperCase) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephonyManager != null ? telephonyManager.getSimCountryIso() : null;
        if (country == null)
            return null;
        return upperCase ? country.toUpperCase(Locale.ROOT) : country;
    }

    public String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getConnectionTypeLabel() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected() ? info.getTypeName() : null;
    }

    public String getAppVersionName() {
        PackageInfo packageInfo = getPackageInfo();
        return packageInfo != null ? packageInfo.versionName : null;
    }
}
