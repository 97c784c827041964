/*
 * Holds the messenger's process-wide connection settings, session identity and observer registries
 * in one enum singleton. A health-check response, taken from the cached copy at init or from the
 * check that startHealthCheck runs on a background HandlerThread every ten minutes, flows through
 * prepareApis into the server, signalling, storage, TURN and STUN fields, and reInit hands changed
 * endpoints to XMPPClient. Username, MSISDN and JWT are read lazily from memory, then from
 * AppPreferences or SecureStorage, and written back by the setters. Event and message
 * notifications are posted to the main thread, and the local greenDAO database is opened by
 * initDao and seeded by initDB, both of which need ContextHost to hold a Context first.
 */
package com.ixnenex.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StrictMode;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.onesignal.OneSignal;
import com.onesignal.OSDeviceState;
import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.core.domain.interactor.communication.Dispatcher;
import com.ixnenex.core.sample.manager.ChatEventManager;
import com.ixnenex.core.sample.manager.ContactEventManager;
import com.ixnenex.core.sample.manager.InstantMessageManager;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.sample.model.RTCConfig;
import com.ixnenex.core.service.client.ClientOkhttp;
import com.ixnenex.core.service.client.XMPPClient;
import com.ixnenex.dao.BotDao;
import com.ixnenex.dao.ChannelDao;
import com.ixnenex.dao.ChannelMessageDao;
import com.ixnenex.dao.EventDao;
import com.ixnenex.dao.FavoritesDao;
import com.ixnenex.dao.FilesDao;
import com.ixnenex.dao.GoChatContactDao;
import com.ixnenex.dao.LinksDao;
import com.ixnenex.dao.MessageDao;
import com.ixnenex.dao.PhoneContactDao;
import com.ixnenex.dao.PurchaseDao;
import com.ixnenex.dao.SettingsDao;
import com.ixnenex.dao.TabsNotificationsDao;
import com.ixnenex.dao.UnSentChannelMessagesDao;
import com.ixnenex.library.models.Profile;
import com.ixnenex.model.Message;
import com.ixnenex.model.Status;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.CallLogStore;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.MainThread;
import com.ixnenex.utils.MediaBitmapUtils;
import com.ixnenex.utils.MediaFileHelper;
import com.ixnenex.utils.MessageFactory;
import com.ixnenex.utils.MessageHelper;
import com.ixnenex.utils.SecureStorage;
import com.ixnenex.utils.StringHelper;

import app.account.UserFacade;
import app.callback.CompletionCallback;
import app.core.DaoMaster;
import app.core.DaoSession;
import app.core.DbUtils;
import app.json.JsonUtils;
import app.chat.mapping.ChatMapper;
import app.chat.FirebaseMessageHandler;
import app.call2.CallApi;
import app.call2.MediaTransfer;
import app.contacts.ContactsApi;
import app.contacts3.DatabaseHub;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.chat.send.ChatController;
import app.service.message.ServiceEnvelope;
import app.service.message.ServiceMessages;
import app.error.DebugLog;
import app.error.SecurityUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Usage :
 * <br> To Attach delegate call
 * <br> Core.INSTANCE.addConnectionDelegate(this);
 * <br> To dettach delegate call
 * <br> Core.INSTANCE.removeObserver(this)
 */

public enum Core {
    /**
     * The only instance, so every field below is shared by all callers for the life of the process
     * and is reached through Core.INSTANCE.
     */
    INSTANCE;

    /**
     * The $-prefixed markers are swapped by plain String.replace in getBaseSignallingQuery, so
     * they must stay spelled exactly as here for the values to be filled in.
     */
    private static final String BASE_SIGNALLING_QUERY_PARAMS = "source=mobile&username=$usernameValue&token=$tokenValue&m=$mobileValue&extra=$extraValue";
    /**
     * Extends the base template with call-specific markers; getSignallingQuery fills it and sets
     * the answering flag as the text true or false.
     */
    private static final String SIGNALLING_QUERY_PARAMS = BASE_SIGNALLING_QUERY_PARAMS + "&callId=$callId&answering=$answering";
    /**
     * Trigram values that prepareApis compares the health response against; isForcingHRC and
     * isForcingKCA also match the SERVER_MODE preference against them, ignoring case.
     */
    private String HRC_DOMAIN = "hrc";
    private String KCA_DOMAIN = "kca";
    public static final boolean FORCE_STAGING_DEEPLINK = false;
    public static String mBuildVersionCode;
    public static CompletionCallback mCallbackSuccess;
    public static String mBuildVersionName;
    public static String mCurrentAppVersion;
    private static String mClientId;
    private static String mPartnerCode;
    /**
     * When true, a non-hrc trigram in the health response can't switch APP_DOMAIN to KCA in
     * prepareApis; USE_KCA_ONLY blocks the opposite switch to HRC.
     */
    public static boolean USE_HRC_ONLY = false;
    public static boolean USE_KCA_ONLY = false;
    /**
     * Only read in this class; isForcingKCA and isForcingHRC also return true when the SERVER_MODE
     * preference names that domain.
     */
    private boolean isForcingKCA = false;
    private boolean isForcingHRC = false;
    public boolean mSendingDisconnect = false;
    /**
     * When set, deleteAndRecreateDB still deletes the database file but skips reopening it; init
     * clears the flag on every start.
     */
    public boolean mCorruptedCode = false;
    public JSONObject mFetcherMap;
    /**
     * The data object of the last health response given to prepareApis, kept whole so
     * getUrlFromKey can look up any endpoint key it carries.
     */
    public JSONObject mApisData;

    /**
     * Returned by getServerAddress while mServerAddress is still null.
     */
    public String mDefaultServerAddress = "";
    /**
     * Makes the signalling and TURN getters return fixed conference hosts and forces group calls
     * on, though a saved server preference still takes precedence in those getters.
     */
    public boolean USE_CONF_CALL_SERVER = false;
    public boolean USE_ACK_RPC = true;
    /**
     * When true, prepareApis replaces the im_list from the health response with a fixed list of
     * six signalling hosts.
     */
    public boolean USE_VPROD_SIGNALLING = false;
    /**
     * Static caches filled by prepareApis and also written to preferences, so their getters can
     * reload them after a process restart.
     */
    public static String coturnUrl = null;
    public static JSONArray turnList = null;
    public static JSONArray stunList = null;
    /**
     * Staging mode makes several getters and prepareApis swap in a fixed set of staging endpoints
     * for server, delivery, signalling, discover and storage.
     */
    public static boolean mIsStaging = false;
    private static boolean mIsDev = false;
    /**
     * A single worker thread for initXMPP, so repeated XMPP initialisations run one after another
     * instead of overlapping.
     */
    private static final ExecutorService mSharedExecutor = Executors.newSingleThreadExecutor();
    private static final String TAG = Core.class.getSimpleName();
    private static boolean USE_PHANTOM = true;
    private static boolean USE_NEW_ENC = false;
    public static boolean USE_COOKIE_JAR = true;
    /**
     * Candidate signalling hosts split from the comma-separated im_list; getSignallingHost rotates
     * through them by a persisted index.
     */
    public String[] mSignallingServerList;
    /**
     * Current domain trigram; it starts as HRC, so a first health response carrying the hrc
     * trigram does not count as a switch in prepareApis.
     */
    protected String APP_DOMAIN = HRC_DOMAIN;
    /**
     * uidToMSIDN maps a user id to a phone number and msidnToUid is its inverse; setMSIDNMap
     * rebuilds both together, while updateMSIDN only changes the forward map.
     */
    public JSONObject uidToMSIDN;
    public JSONObject msidnToUid;
    public ChangeNumberDelegate mChangeNumberDelegate;
    public DomainAvailabilityDelegate mDomainAvailabilityDelegate;
    /**
     * Host suffixes checked by isAcceptedHost; while null, no host is accepted.
     */
    private List<String> mTracedHosts;
    private String mServerAddress;
    private String mCurrentJid;
    private String mRegistrationDomain;
    private String mGamesRedirectionUrl = null;
    private Profile mCurrentProfile;
    private String mHostName;
    private String mXmppDomainName;
    private String mXmppDomainIP;
    private String mHuaweiAppId;
    private String mSignallingHost;
    private String mAppSignallingHost;
    private String mCurrentTurnUrl;
    private String mStunUrl;
    private String mUploadUrl;
    private String mDownloadUrl;
    private String mChannelStorage = null;
    private String mJWTToken;
    private String mQRCodeAuthUrl;
    private String mSocketAddress;
    private String mUsername;
    private String mCurrentMSISDN;
    private String mStorageFileAuthority;
    private String mHealthCheckUrl;
    private String mAppDomain;
    private String mAppVersion;
    private String mGetStickerUrl;
    private String mStickersListUrl;
    private String mReceptionUrl;
    private String mOneSignalAppId;
    private String mCountryCode;
    private String mStorageUrl;
    private String mRewardsEngine = null;
    private String mDeliveryUrl = null;
    private String mDiscoverUrl = null;
    /**
     * Defaults kept until the matching setters run; Core only stores and returns these values.
     */
    private int mProfilesStartIndex = 2;
    private int mProfilesSwitchingPolicy = 5;
    private int mDefaultProfileSwitchingDelay = 5;
    private int mLowerPLBound = 3;
    private int mUpperPLBound = 5;
    private boolean mGoingBackground;
    private boolean mIgnoreProfiles = false;
    private boolean mIsSwitchAccountEnabled;
    private boolean mIsAdsEnabled;
    private boolean mIgnoreOTP;
    private Handler mHandler;
    /**
     * Looper for the periodic health check; a Thread can start only once, which startHealthCheck
     * handles by catching the exception.
     */
    private HandlerThread mCheckDomainThread = new HandlerThread("DomainThread");
    /**
     * Posted on mHandler by startHealthCheck and startHeartBit; it passes no callback, so results
     * reach only mDomainAvailabilityDelegate and the fields that checkAvailableDomain updates.
     */
    private Runnable mHeartBeatRunnable = () -> checkAvailableDomain();
    /**
     * Both lists are created lazily on the first add and iterated by index in the notify helpers
     * on the caller's thread.
     */
    private List<XMPPClient.AuthenticationListener> mAuthDelegate;
    private List<XMPPClient.ConnectionStateListener> mConnectionDelegate;
    public XMPPClient.AuthenticationListener mAuthListener;
    public RefreshChatDelegate mRefreshChatDelegate;
    public ResponseInterceptionDelegate mResponseInterceptionDelegate;
    public List<MessagesObserver> mMessagesObservers;
    public List<ParticipantsObserver> mParticipantsChangedObservers;
    /**
     * Final lists used as their own monitors by the add and notify methods, so adding a listener
     * waits while a notification loop holds the lock.
     */
    private final List<UploadProgressListener> mUploadProgressDelegate = new ArrayList<>();
    private final List<MessageStatusListener> mOnMessageStatusChanged = new ArrayList<>();
    /**
     * Holds the video quality tiers; setRtcConfigList swaps in a fully built list, so a reader
     * gets either the old list or the new one.
     */
    private AtomicReference<ArrayList<RTCConfig>> mRtcConfigListRef = new AtomicReference<>();
    private DaoSession mDaoSession;
    private Database mCurrentDB;
    private File mDataBaseFile;
    private File mCallLogsFile;
    private boolean mShouldTrustAll;
    /**
     * mNTPTimeDiff is local time minus server time in milliseconds, -1 until a health response or
     * the NTP_TIME_DIFF preference supplies it; mNTPStatus holds the same number as text.
     */
    private String mNTPStatus = null;
    private long mNTPTimeDiff = -1;
    private Call credentialsCall = null;
    /**
     * The in-flight health-check request; non-null and not cancelled makes checkAvailableDomain
     * skip a new request, and every response path clears it.
     */
    private Call mDomainFetcher = null;
    private int focusTime;
    private int mLimitOfChatMessages;
    private int mMaxFileSizeAllowed;
    private int mCallTimeOut;
    /**
     * When true, the next successful health response dispatches DOMAIN_CHANGE once and resets the
     * flag.
     */
    private boolean firstTime = false;
    private boolean mIsGroupCallEnabled = false;
    private boolean isInAppReviewEnabled = false;
    private boolean mIsEwalletLinked = false;
    /**
     * False while initDao opens the database and true only once a session exists; isDBReady
     * exposes it.
     */
    private boolean mIsDBReady;
    /**
     * Event name to listener list for addEventListener and dispatchEvent; dispatchEvent reads it
     * on the main thread.
     */
    private HashMap<String, ArrayList<CoreEventListener>> mMap = new HashMap<>();
    private boolean mCanUseStorageFile;

    /**
     * @brief checks if the new sent data are the same as the stored global component variables
     */
    private void checkAndUpdateGlobalConnectionVariable(String serverAddress, String xmppDomainName, String signallingHost, String stunUrl, String uploadUrl, String downloadUrl, String QRCodeAuthUrl, String xmppDomainIP) {
        // The early return needs every field to be non-null and equal to its argument; one null or
        // changed value, for example a still-null mXmppDomainIP, sends all eight values through
        // reInit, which also runs XMPPClient.init again.
        if (mServerAddress != null && mServerAddress.equals(serverAddress)) {
            if (mXmppDomainName != null && mXmppDomainName.equals(xmppDomainName)) {
                if (mSignallingHost != null && mSignallingHost.equals(signallingHost)) {
                    if (mStunUrl != null && mStunUrl.equals(stunUrl)) {
                        if (mUploadUrl != null && mUploadUrl.equals(uploadUrl)) {
                            if (mDownloadUrl != null && mDownloadUrl.equals(downloadUrl)) {
                                if (mQRCodeAuthUrl != null && mQRCodeAuthUrl.equals(QRCodeAuthUrl)) {
                                    if (mXmppDomainIP != null && mXmppDomainIP.equals(xmppDomainIP)) {
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // couldn't validate one of the above components, so we will reinit with new ones
        reInit(serverAddress, xmppDomainName, signallingHost, stunUrl, uploadUrl, downloadUrl, QRCodeAuthUrl, xmppDomainIP);

    }

    /**
     * Decides whether the push registration must be sent again and reports the result through the
     * callback. Unless the token came through the ignore_onesignal path, a missing OneSignal
     * player id ends the run with onDelayRequired. Otherwise shouldUpdate is true when the FCM
     * token or player id differs from the stored one, or the notification permission or battery
     * exemption changed since the last run. Example: stored token A, new token B gives
     * onTokenReady(B, playerId, true).
     */
    private void continueWithToken(String fcmToken, boolean fromLogin, boolean fromOneSignal, PushTokenCallback callback) {
        AppPreferences pref = AppPreferences.instance;
        String launchToken = pref.getPrefString("firebase_token");
        String launchPlayerId = pref.getPrefString("ONE_SIGNAL_PLAYER_ID");

        boolean launchNotificationAccess = pref.getJsonBoolean("IS_NOTIFICATION_DISABLED");
        boolean launchIgnoringBatteryOptimization = pref.getJsonBoolean("IS_BATTERY_OPTIMIZED");

        // Both values come from the OneSignal device state, which is null before OneSignal is
        // ready, so either can be null here.
        String oneSignalToken = getPlayerId();
        Logger.debug("ah_tok", "playerID=" + oneSignalToken);
        String pushToken = getPushToken();
        boolean shouldUpdate = false;

        Logger.debug("ah_tok", "currentToken=" + fcmToken);
        Logger.debug("ah_tok", "pushToken=" + pushToken);

        // fromOneSignal is true when the token was fetched from FirebaseMessaging directly, so a
        // missing player id does not hold that path back.
        if (!fromOneSignal) {
            if (oneSignalToken == null || oneSignalToken.isEmpty()) {
                Logger.debug(TAG,"vns_onesignal:shouldHaveDelay");
                if (callback != null) callback.onDelayRequired();
                return;
            }
        }

        // An empty stored player id or token counts as a change, so the first run with nothing
        // stored reports an update.
        boolean shouldUpdateFromPlayer = (StringUtils.isNullOrEmpty(launchPlayerId) || !launchPlayerId.equals(oneSignalToken));
        shouldUpdate = (StringUtils.isNullOrEmpty(launchToken) || !launchToken.equals(fcmToken));
        shouldUpdate = shouldUpdate || shouldUpdateFromPlayer;

        NotificationManagerCompat managerCompat = NotificationManagerCompat.from(ContextHost.INSTANCE.getContext());
        boolean isNotificationDisabled = !managerCompat.areNotificationsEnabled();
        // IS_NOTIFICATION_DISABLED is written below with the enabled state, so this compares the
        // stored enabled flag with the current one: stored true and notifications now blocked
        // gives a change.
        boolean notificationAccessChanged = launchNotificationAccess != !isNotificationDisabled;
        shouldUpdate = shouldUpdate || notificationAccessChanged;

        boolean ignoringBatteryOptimization = isIgnoringBatteryOptimizations();
        shouldUpdate = shouldUpdate || launchIgnoringBatteryOptimization != ignoringBatteryOptimization;

        // From login the new token and player id are not persisted, so the next non-login call
        // still sees them as changed and reports shouldUpdate again.
        if (shouldUpdate && !fromLogin) {
            pref.putString("firebase_token", fcmToken);
            if (oneSignalToken != null && !oneSignalToken.isEmpty())
                pref.putString("ONE_SIGNAL_PLAYER_ID", oneSignalToken);
        }
        // The permission and battery flags are saved on every call, so a change in either is
        // reported once and then matches on the next run.
        pref.putBoolean("IS_NOTIFICATION_DISABLED", !isNotificationDisabled);
        pref.putBoolean("IS_BATTERY_OPTIMIZED", ignoringBatteryOptimization);

        Logger.debug(TAG,"vns_onesignal:onTokenReady:shouldUpdate="+shouldUpdate);
        if (callback != null) callback.onTokenReady(fcmToken, oneSignalToken, shouldUpdate);
    }

    /**
     * delete the database and recreate it
     *
     * @param context
     * @param databaseFileName
     */
    private void deleteAndRecreateDB(Context context, String databaseFileName) {
        // The file is removed by absolute path before reopening, so the helper below finds no
        // database and builds a fresh schema through onCreate.
        if (mDataBaseFile != null && context != null) {
            context.deleteDatabase(mDataBaseFile.getAbsolutePath());
        }

        // With the flag set the method stops after the delete, and mDaoSession keeps whatever
        // session it held before.
        if (mCorruptedCode)
            return;

        DatabaseOpenHelper dbHelper = new DaoMaster.DaoOpenHelper(context, databaseFileName) {
            @Override
            public void onCreate(Database db) {
                super.onCreate(db);
                Logger.debug("OpenHelper", "inside onCreate");
            }
        };
        // An encrypted database can't be opened without a key, so the method stops with the
        // previous session still in mDaoSession.
        String key = AppPreferences.instance.getKey();
        if (key == null) {
            Logger.debug("deleteAndRecreateDB", "Key is null!");
            return;
        }
        // Only mDaoSession is replaced on success; mCurrentDB and mIsDBReady keep the values
        // initDao last set.
        try {
            Database db = dbHelper.getEncryptedWritableDb(key);
            Logger.debug("openHelper", "getEncryptedWritableDb");
            DaoMaster daoMaster = new DaoMaster(db);
            mDaoSession = daoMaster.newSession();
        } catch (Exception e) {
            DebugLog.logError(e);
            Logger.logError("Core: deleteAndRecreateDB", "ATTENTION!!!!!!  CANNOT OPEN DATABASE!!!!!!!!!!!!!!!");
        }
    }

    /**
     * Picks the signalling host in this order: a non-empty SAVED_SIGNALLING_SERVER preference, the
     * conference host when USE_CONF_CALL_SERVER is set, the staging host, and otherwise a
     * round-robin over mSignallingServerList. The index is stored in SIGNALLING_INDEX, so each
     * call, even after a restart, moves one step: with three hosts and a stored "2", (2 + 1) % 3
     * selects index 0.
     */
    private synchronized String getSignallingHost() {
        String saved_signalling_server = AppPreferences.instance.getPrefString("SAVED_SIGNALLING_SERVER");
        if (saved_signalling_server != null && !saved_signalling_server.isEmpty())
            return saved_signalling_server;

        if (USE_CONF_CALL_SERVER) {
            mSignallingHost = "https://h6.telco.example";
            return "https://h6.telco.example";
        }

        // In staging the list below is skipped, so the staging host assigned here is what the
        // method returns.
        if (mIsStaging) {
            mSignallingHost = "https://stage-a.vendor.example:8888";
            mAppSignallingHost = "https://stage-a.vendor.example:8888";
        }
        Logger.debug(TAG, "getSignallingHost:mSignallingHost=" + mSignallingHost);
        if (mSignallingServerList != null && mSignallingServerList.length > 0 && !mIsStaging) {
            int currentSignallingIndex = 0;
            String _signallHostIndex = AppPreferences.instance.getPrefString("SIGNALLING_INDEX");

            if (_signallHostIndex != null && !_signallHostIndex.isEmpty()) {
                // The stored index is advanced before use, and the modulo keeps it in range even
                // if the list shrank since it was saved: stored 5 with two hosts gives (5 + 1) % 2
                // = 0.
                currentSignallingIndex = Integer.parseInt(_signallHostIndex);
                currentSignallingIndex = (currentSignallingIndex + 1) % (mSignallingServerList.length);
            } else {
                // With no stored index the first pick is random; Math.random() lies in [0, 1), so
                // the truncated product falls between 0 and length - 1.
                currentSignallingIndex = (int) (mSignallingServerList.length * Math.random());
            }

            Logger.debug(TAG, "-->Host oldIndex=" + _signallHostIndex);
            Logger.debug(TAG, "-->Host newIndex=" + currentSignallingIndex);
            AppPreferences.instance.putString("SIGNALLING_INDEX", "" + currentSignallingIndex);
            mSignallingHost = mSignallingServerList[currentSignallingIndex];
            Logger.debug(TAG, "getSignallingHost:after round mSignallingHost=" + mSignallingHost);
        }

        return mSignallingHost;
    }

    /**
     * Seeds the busy-status choices from a string-array resource only while no status of type
     * user_busy_status exists, so later calls keep the user's edits; the default busy status
     * preference is set in that same first-run branch.
     */
    private void insertDefaultBusyStatus(Context context) {
        if (DatabaseHub.statusManager.countByType("user_busy_status") == 0) {
            String[] defaultStatusMsgs = context.getResources().getStringArray(LayoutIds.primaryLayout);
            for (String defaultStatusMsg : defaultStatusMsgs) {
                Status status = new Status();
                status.setStatus(defaultStatusMsg);
                status.setType("user_busy_status");
                DatabaseHub.statusManager.insertStatus(status);
            }
            AppPreferences.instance.putString("user_busy_status", ContextHost.INSTANCE.getContext().getString(StringIds.primaryString));
        }
    }

    /**
     * Seeds the status choices the same way and, only on that first run, writes default
     * notification preferences: vibration type 0, the system default notification tone,
     * conversation sound on and mute off, so later runs keep what the user picked.
     */
    private void insertDefaultStatus(Context context) {
        Logger.debug("insertDefaultStatus", "");
        if (DatabaseHub.statusManager.countByType("user_status") == 0) {
            String[] defaultStatusMsgs = context.getResources().getStringArray(LayoutIds.secondaryLayout);
            for (String defaultStatusMsg : defaultStatusMsgs) {
                Status status = new Status();
                status.setStatus(defaultStatusMsg);
                status.setType("user_status");
                DatabaseHub.statusManager.insertStatus(status);
            }
            AppPreferences.instance.putString("vibration_type", String.valueOf(0));//Default vibration
            AppPreferences.instance.putString("notification_uri", String.valueOf(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)));//Default Notification Tone
            AppPreferences.instance.putBoolean("conv_sound", true);
            AppPreferences.instance.putBoolean("mute_all", false);
        }
    }

    /**
     * Calls onFailure on each registered authentication listener in registration order, on the
     * thread that reported the failure.
     */
    private void onAuthenticationFail() {
        if (mAuthDelegate != null && mAuthDelegate.size() > 0) {
            int size = mAuthDelegate.size();
            for (int i = 0; i < size; i++) {
                mAuthDelegate.get(i).onFailure();
            }
        }
    }

    /**
     * Calls onSuccess on each registered authentication listener in registration order, after
     * initXMPP's own success steps have run.
     */
    private void onAuthenticationSuccess() {
        if (mAuthDelegate != null && mAuthDelegate.size() > 0) {
            int size = mAuthDelegate.size();
            for (int i = 0; i < size; i++) {
                mAuthDelegate.get(i).onSuccess();
            }
        }
    }

    /**
     * Runs on the thread that reports the connection change; an exception from a listener is
     * logged and ends the loop, so listeners after it miss that notification.
     */
    private void onConnectionFailure() {
        try {
            if (mConnectionDelegate != null && mConnectionDelegate.size() > 0) {
                for (int i = 0; i < mConnectionDelegate.size(); i++) {
                    mConnectionDelegate.get(i).onDisconnected();
                }
            }
        } catch (Exception e) {
            DebugLog.logError(e);
        }
    }

    /**
     * Same delivery rule as onConnectionFailure, calling onConnected instead.
     */
    private void onConnectionReady() {
        try {
            if (mConnectionDelegate != null && mConnectionDelegate.size() > 0) {
                for (int i = 0; i < mConnectionDelegate.size(); i++) {
                    mConnectionDelegate.get(i).onConnected();
                }
            }
        } catch (Exception e) {
            DebugLog.logError(e);
        }
    }

    //Add AuthListener to post the listener of Sessions
    public void addAuthListener(XMPPClient.AuthenticationListener delegate) {
        // Duplicates are not filtered, so adding the same listener twice makes it receive each
        // result twice.
        if (mAuthDelegate == null) {
            mAuthDelegate = new ArrayList<>();
        }
        mAuthDelegate.add(delegate);
    }

    //Add ConnectionStateListener to the connection delegates
    public void addConnectionDelegate(XMPPClient.ConnectionStateListener delegate) {
        // Duplicates are not filtered here either; removeConnectionDelegate removes one occurrence
        // per call.
        if (mConnectionDelegate == null) {
            mConnectionDelegate = new ArrayList<>();
        }
        mConnectionDelegate.add(delegate);
    }

    /**
     * register CoreEventListener to receive dispatched event based on the supplied event name
     *
     * @param eventName name of the event
     * @param listener  instance of {@link CoreEventListener}
     */
    public void addEventListener(String eventName, CoreEventListener listener) {
        // A listener is kept at most once per event name but may be registered under several
        // names; removeEventListener(listener) takes it off all of them.
        if (!mMap.containsKey(eventName)) {
            mMap.put(eventName, new ArrayList<CoreEventListener>());
        }
        if (mMap.get(eventName).contains(listener)) {
            return;
        }

        mMap.get(eventName).add(listener);
    }

    public void addEventUpdate(String key, String value) {
        // Keeps a JSON object of key/value pairs in the UPDATED_EVENTS preference; empty text or a
        // null parse result starts a new object, and an existing key is overwritten. Example:
        // {"a":"1"} plus ("b","2") is saved as {"a":"1","b":"2"}.
        String storedEvents = AppPreferences.instance.getPrefString("UPDATED_EVENTS");
        JSONObject updatedEvents = null;
        if (storedEvents != null && !storedEvents.isEmpty())
            updatedEvents = JsonUtils.parse(storedEvents);
        if (updatedEvents == null)
            updatedEvents = new JSONObject();
        JsonUtils.put(updatedEvents, key, value);
        AppPreferences.instance.putString("UPDATED_EVENTS", updatedEvents.toString());
    }

    /**
     * add {@link MessageStatusListener} to the message status observers list to receive callback (Delegates)
     * after a message status changes
     *
     * @param delegate {@link MessageStatusListener}
     */
    public synchronized void addMessageStatusObserver(MessageStatusListener delegate) {
        // Null listeners are ignored and repeated adds keep one entry, so each listener hears each
        // status change once.
        if (delegate == null) return;
        synchronized (mOnMessageStatusChanged) {
            if (!mOnMessageStatusChanged.contains(delegate)) {
                mOnMessageStatusChanged.add(delegate);
            }
        }
    }

    /**
     * add {@link MessagesObserver} to the messages observers list to receive callback (Delegates)
     * after receiving or updating a message
     *
     * @param observer
     */
    public void addMessagesObserver(MessagesObserver observer) {
        // Null observers are ignored and an observer already in the list is not added twice.
        if (observer == null) return;
        if (mMessagesObservers == null) {
            mMessagesObservers = new ArrayList<>();
        }
        if (!mMessagesObservers.contains(observer)) {
            mMessagesObservers.add(observer);
        }
    }

    /**
     * add {@link ParticipantsObserver} to the Participants observers list to receive callback (Delegates)
     * after receiving or updating a args
     *
     * @param delegate
     */
    public void addParticipantsObserver(ParticipantsObserver delegate) {
        // Null observers are ignored and an observer already in the list is not added twice.
        if (delegate == null) return;
        if (mParticipantsChangedObservers == null) {
            mParticipantsChangedObservers = new ArrayList<>();
        }
        if (!mParticipantsChangedObservers.contains(delegate)) {
            mParticipantsChangedObservers.add(delegate);
        }
    }

    /**
     * Adds the listener at most once; the list lock is the same one the notify methods hold while
     * posting.
     */
    public synchronized void addUploadProgressDelegate(UploadProgressListener listener) {
        synchronized (mUploadProgressDelegate) {
            if (mUploadProgressDelegate != null && !mUploadProgressDelegate.contains(listener)) {
                mUploadProgressDelegate.add(listener);
            }
        }
    }

    /**
     * checks the Domain availability
     * It will perform an OKHttpClient request to check the domain or the server health
     */
    public void checkAvailableDomain() {
        // Heartbeat entry point; with no callback, only mDomainAvailabilityDelegate hears the
        // outcome.
        checkAvailableDomain(null);
    }

    /**
     * Runs one health check and applies its result, with at most one request in flight. Offline,
     * it restores the saved clock offset, reschedules the heartbeat and reports -1. Online, it
     * applies forced HRC/KCA or staging endpoints, then GETs the health-check URL, adding a site
     * query when forcing. A response with status_code 0 and a data object goes to prepareApis and
     * is cached as LAST_HEALTH_CHECK_RESP for the next init.
     */
    public void checkAvailableDomain(final DomainAvailabilityDelegate callback) {
        if (mDomainFetcher != null && !mDomainFetcher.isCanceled()) {
            Logger.debug(TAG, "available Domain already in call!");
            return;
        }
        boolean networkAvailable = INSTANCE.isNetworkAvailable();
        if (!networkAvailable) {
            // offline: restore the last known server time difference
            String savedTimeDiff = AppPreferences.instance.getPrefString("NTP_TIME_DIFF");
            // JsonUtils.isNumeric guards Long.parseLong, so a damaged saved value can't throw here
            // and simply leaves the current offset.
            if (savedTimeDiff != null && !savedTimeDiff.isEmpty() && JsonUtils.isNumeric(savedTimeDiff)) {
                mNTPTimeDiff = Long.parseLong(savedTimeDiff);
                mNTPStatus = String.valueOf(mNTPTimeDiff);
            }
            startHeartBit();
            if (callback != null)
                callback.onDomainChecked(-1, null);
            return;
        }

        // Forcing rewrites the in-memory endpoints before the request, so even a failed check
        // leaves the forced hosts in place; delivery and signalling are replaced only when ApiUrls
        // does not already see them as endpoints of that site.
        if (isForcingKCA()) {
            if (!ApiUrls.isKEndpoint(mDeliveryUrl))
                mDeliveryUrl = "https://k1.telco.example";
            if (!ApiUrls.isKEndpoint(mSignallingHost))
                mSignallingHost = "https://k1.telco.example";
            mServerAddress = "https://backend2.telco.example";
            mDiscoverUrl = "https://discover2.telco.example";
            mUploadUrl = "https://storage-k.telco.example/upload/";
            mDownloadUrl = "https://storage-k.telco.example/download/";
        }
        if (isForcingHRC()) {
            if (!ApiUrls.isHEndpoint(mDeliveryUrl))
                mDeliveryUrl = "https://h1.telco.example";
            if (!ApiUrls.isHEndpoint(mSignallingHost))
                mSignallingHost = "https://h1.telco.example";
            mServerAddress = "https://backend1.telco.example";
            mDiscoverUrl = "https://discover3.telco.example";
            mUploadUrl = "https://storage-h.telco.example/upload/";
            mDownloadUrl = "https://storage-h.telco.example/download/";
        }
        // Staging is applied after both forcing branches, so its endpoints win over either.
        if (mIsStaging) {
            mDeliveryUrl = "https://stage-a.vendor.example:8888";
            mSignallingHost = "https://stage-a.vendor.example:8888";
            mServerAddress = "https://stage-a.vendor.example:443";
            mDiscoverUrl = "https://stage-b.vendor.example:8888";
            mUploadUrl = "https://stage-b.vendor.example:443/upload/";
            mDownloadUrl = "https://stage-b.vendor.example:443/download/";
        }

        String healthCheckUrl = mHealthCheckUrl;
        // Without a health-check URL nothing is requested and the heartbeat is not rescheduled, so
        // periodic checks stop until something calls this again.
        if (healthCheckUrl == null || healthCheckUrl.isEmpty()) {
            if (callback != null)
                callback.onDomainChecked(-1, null);
            return;
        }

        String requestTag = Core.class.getName();
        // A non-null fetcher here can only be a cancelled one, since a live one returned earlier;
        // it is dropped so the new request becomes the tracked one.
        if (mDomainFetcher != null) {
            mDomainFetcher.cancel();
            mDomainFetcher = null;
        }
        String site = null;
        // HRC is tested first, so when both forcing modes hold the query is "?site=HRC".
        if (isForcingHRC()) {
            site = "?site=HRC";
        } else if (isForcingKCA()) {
            site = "?site=KCA";
        }
        String url = site != null ? healthCheckUrl.concat(site) : healthCheckUrl;
        ClientOkhttp okhttp = ClientOkhttp.INSTANCE;
        // Tagged with the class name so health-check requests can be told apart or cancelled by
        // tag in the OkHttp client.
        Request request = okhttp.getRequestBuilder().url(url).get().tag(requestTag).build();
        Call fetcher = okhttp.getClient().newCall(request);
        mDomainFetcher = fetcher;
        // OkHttp runs these callbacks on its own worker thread, not on DomainThread or the main
        // thread, so delegates reached from here are called on that worker.
        fetcher.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // In staging a failed check does not reschedule the heartbeat; every other outcome
                // does.
                mDomainFetcher = null;
                if (!mIsStaging)
                    startHeartBit();
                if (callback != null)
                    callback.onDomainChecked(-1, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                mDomainFetcher = null;
                // The whole body is read and trimmed; a body that is not a JSON object throws
                // JSONException and ends in the catch below.
                String body = StringHelper.trimOrEmpty(response.body().string());
                try {
                    JSONObject healthObj = new JSONObject(body);
                    if (healthObj.has("status_code")) {
                        int statusCode = healthObj.optInt("status_code");
                        // Only status_code 0 with a data object updates the endpoints; other
                        // status codes still go through the flags, delegates and clock offset
                        // below.
                        if (statusCode == 0 && healthObj.has("data") && healthObj.optJSONObject("data") != null) {
                            prepareApis(healthObj, false, true);
                            AppPreferences.instance.putString("LAST_HEALTH_CHECK_RESP", healthObj.toString());
                        }
                        if (!healthObj.optString("android_version").isEmpty())
                            mAppVersion = healthObj.optString("android_version");

                        // ignore_group_call equal to 1 turns group calls off and any other number
                        // turns them on; a missing key keeps the current setting.
                        if (healthObj.has("ignore_group_call"))
                            mIsGroupCallEnabled = healthObj.optInt("ignore_group_call") != 1;

                        if (healthObj.has("ignore_websocket")) {
                            // Accepts either a JSON boolean true or the number 1 as true.
                            boolean ignoreSocket = healthObj.optBoolean("ignore_websocket") || healthObj.optInt("ignore_websocket") == 1;
                            AppPreferences.instance.putBoolean("ignore_socket", ignoreSocket);
                        }
                        DomainAvailabilityDelegate delegate = mDomainAvailabilityDelegate;
                        if (delegate != null)
                            delegate.onDomainChecked(statusCode, healthObj);

                        // server time in seconds, used to compute the local clock offset
                        long serverTime = healthObj.optLong("nt");
                        if (serverTime > 0L) {
                            long now = new Date().getTime();
                            // Example: local 1,000,050,000 ms against nt 1,000,000 s gives 50,000
                            // ms, which is kept; an offset under 30,000 ms either way becomes 0,
                            // so small drift is ignored. A missing or zero nt leaves the previous
                            // offset untouched.
                            mNTPTimeDiff = now - serverTime * 1000L;
                            if (Math.abs(mNTPTimeDiff) < 30000L)
                                mNTPTimeDiff = 0L;
                            AppPreferences.instance.putString("NTP_TIME_DIFF", String.valueOf(mNTPTimeDiff));
                            mNTPStatus = String.valueOf(mNTPTimeDiff);
                        }
                        if (callback != null)
                            callback.onDomainChecked(statusCode, healthObj);

                        // Fires DOMAIN_CHANGE once after the first successful response while the
                        // flag is set, then clears it.
                        if (firstTime) {
                            firstTime = false;
                            Core.INSTANCE.dispatchEvent("DOMAIN_CHANGE");
                        }
                        if (healthObj.has("enable_ads"))
                            setIsAdsEnabled(healthObj.optBoolean("enable_ads"));

                        if (healthObj.has("enable_switch"))
                            setIsSwitchAccountEnabled(healthObj.optBoolean("enable_switch"));
                    } else {
                        // A body without status_code is reported as 19 to both the global delegate
                        // and the caller's callback.
                        DomainAvailabilityDelegate delegate = mDomainAvailabilityDelegate;
                        if (delegate != null)
                            delegate.onDomainChecked(19, healthObj);
                        if (callback != null)
                            callback.onDomainChecked(19, healthObj);
                    }
                    // Every parsed response, whatever its status, schedules the next check ten
                    // minutes later.
                    startHeartBit();
                } catch (JSONException e) {
                    DebugLog.logError(e);
                    // On a parse error the global delegate gets 18 while the caller's callback
                    // gets -1.
                    DomainAvailabilityDelegate delegate = mDomainAvailabilityDelegate;
                    if (delegate != null)
                        delegate.onDomainChecked(18, null);
                    if (callback != null)
                        callback.onDomainChecked(-1, null);
                    mDomainFetcher = null;
                    startHeartBit();
                }
            }
        });
    }

    /**
     * delete db
     * delete db file
     * and set {@link #mCurrentMSISDN} to null
     * {@link #mUsername} to null
     * {@link #mJWTToken} to null
     */
    public void deleteDB() {
        // The open database is closed before its file is deleted; setUsername and setJWToken also
        // write the null into preferences, and the username into SecureStorage as well, while the
        // MSIDN preference and mDaoSession are left as they are.
        if (mCurrentDB != null) {
            try {
                mCurrentDB.close();
            } catch (Exception e) {
                DebugLog.logError(e);
            }
            mCurrentDB = null;
        }
        Context context = ContextHost.INSTANCE.getContext();
        if (mDataBaseFile != null && context != null) {
            context.deleteDatabase(mDataBaseFile.getAbsolutePath());
        }
        setCurrentMSIDN(null);
        setUsername(null);
        setJWToken(null);
    }

    public void deleteUndeletedMessages() {
        // Re-sends every message the repository reports as failed after setting its status to "A";
        // the callbacks are empty, so this method does not track whether each resend succeeds.
        List<Message> unsentMessages = DatabaseHub.messageRepository.getFailedSentMessages();
        if (unsentMessages != null && unsentMessages.size() > 0) {
            ChatController chatController = new ChatController();
            for (Message msg : unsentMessages) {
                msg.setStatus("A");
                chatController.sendMessageToAll(msg, new CompletionCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(int errorCode) {

                    }
                }, true);
            }
        }
    }

    /**
     * trigger a call back to all CoreEventListener to receive notification based on the supplied event name
     * <br> all CoreEventListener that listens to this event will receive callback
     *
     * @param eventName
     */
    public void dispatchEvent(String eventName) {
        dispatchEvent(eventName, null);
    }

    public void dispatchEvent(final String eventName, final Object args) {
        // Delivery always happens later on the main looper, even when called from the main thread,
        // so code after dispatchEvent runs before any listener sees the event.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mMap.containsKey(eventName)) {
                    try {
                        // Iterates a copy, so a listener may add or remove registrations while
                        // handling the event; an exception from one listener is logged and skips
                        // the rest of this dispatch.
                        for (CoreEventListener listener : new ArrayList<>(mMap.get(eventName))) {
                            listener.onEvent(eventName, args);
                        }
                    } catch (Exception e) {
                        DebugLog.logError(e);
                    }
                }
            }
        });
    }

    public String getAppDomain() {
        // Passes skipCheck true, so the fixed app domain is returned and any app_domain from the
        // health response is ignored.
        return getAppDomain(true);
    }

    public synchronized String getAppSignallingHost() {
        // Returns the saved override, the conference host, or the cached app signalling host; the
        // cache is filled from getSignallingHost only while null, so it stays stable until
        // resetSignallingHost, whereas getSignallingHost advances the rotation on every call.
        String saved_signalling_server = AppPreferences.instance.getPrefString("SAVED_SIGNALLING_SERVER");
        if (saved_signalling_server != null && !saved_signalling_server.isEmpty())
            return saved_signalling_server;

        if (USE_CONF_CALL_SERVER) {
            mSignallingHost = "https://h6.telco.example";
            return "https://h6.telco.example";
        }
        if (mAppSignallingHost == null) {
            Logger.logError(TAG, "signallinghost is null!");
            mAppSignallingHost = getSignallingHost();
        }

        return mAppSignallingHost;
    }

    public synchronized String getBaseSignallingQuery(String extra) {
        String username = getUsername();
        String msisdn = getCurrentMSIDN();

        // Returns null without a username, and an empty string when there is no token or the
        // encrypted name is empty, so callers must handle both. The username is URL-encoded,
        // encrypted with ApiUrls.getAuthToken() and URL-encoded again to fit in a query; the
        // MSISDN skips the first encoding. extra is inserted as given.
        if (username == null) return null;

        String encriptedUserName = SecurityUtils.encryptWithDefaultIv(MediaBitmapUtils.urlEncode(username),
                ApiUrls.getAuthToken());

        String encriptedMobile = SecurityUtils.encryptWithDefaultIv(msisdn,
                ApiUrls.getAuthToken());

        encriptedUserName = MediaBitmapUtils.urlEncode(encriptedUserName);
        encriptedMobile = MediaBitmapUtils.urlEncode(encriptedMobile);
        String jwtToken = getJWToken();

        if (jwtToken == null || jwtToken.isEmpty()) return "";

        if (encriptedUserName == null || encriptedUserName.isEmpty()) return "";

        String signallingQuery = BASE_SIGNALLING_QUERY_PARAMS
                .replace("$usernameValue", encriptedUserName)
                .replace("$tokenValue", jwtToken)
                .replace("$mobileValue", encriptedMobile)
                .replace("$extraValue", extra);
        return signallingQuery;
    }

    public int getCallTimeOut() {
        // Zero means unset and is replaced by 60, which is then kept; setCallTimeOut(0) therefore
        // yields 60 on the next read.
        if (mCallTimeOut == 0) mCallTimeOut = 60;
        return mCallTimeOut;
    }

    public String getCoturnUrl() {
        // Static cache first, then the coturnUrl preference written by prepareApis; whatever is
        // loaded, null included, becomes the cache.
        if (coturnUrl != null) return coturnUrl;
        coturnUrl = AppPreferences.instance.getPrefString("coturnUrl");
        return coturnUrl;
    }

    public String getCurrentMSIDN() {
        // Prefers the in-memory value; the MSIDN preference read here is not cached, so it is read
        // again on each call until setCurrentMSIDN or storeMSISDN fills memory.
        String currentMSIDN = mCurrentMSISDN;
        if (!StringUtils.isNullOrEmpty(currentMSIDN)) return currentMSIDN;

        currentMSIDN = AppPreferences.instance.getPrefString("MSIDN");
        return currentMSIDN;
    }

    /**
     * return the profile of the current user
     *
     * @return {@link Profile} of the current user
     */
    public Profile getCurrentProfile() {
        return this.getCurrentProfile(false);
    }

    public String getCurrentProfilePic() {
        // The literal text "null" counts as no picture; values starting with http are returned as
        // they are, and anything else is passed to MediaTransfer.buildUrl as a relative path.
        if (mCurrentProfile != null) {
            String profilePic = mCurrentProfile.getImage();
            if (profilePic == null || profilePic.isEmpty() || profilePic.equalsIgnoreCase("null")) return null;
            if (profilePic.startsWith("http")) return profilePic;
            return MediaTransfer.buildUrl(profilePic);
        }
        return null;
    }

    /**
     *
     * @return a pick turn url
     */
    public synchronized String getCurrentTurnUrl() {
        // Order: the SAVED_TURN_SERVER preference, the conference TURN host, the cached choice,
        // then a rotation over the array from getStunListUrl, with the index stored in TURN_INDEX
        // and advanced by (index + 1) % length as for signalling. The choice stays cached until
        // resetTurnUrl, so the rotation moves once per reset, not once per call.
        String saved_turn_server = AppPreferences.instance.getPrefString("SAVED_TURN_SERVER");
        if (saved_turn_server != null && !saved_turn_server.isEmpty())
            return saved_turn_server;

        if (USE_CONF_CALL_SERVER) {
            mCurrentTurnUrl = "turn:203.0.113.133:3478";
            return "turn:203.0.113.133:3478";
        }
        if (mCurrentTurnUrl != null) return mCurrentTurnUrl;

        JSONArray turnList = getStunListUrl();

        // With no list, coturnUrl is returned, set to a fixed TURN host when empty;
        // mCurrentTurnUrl stays null, so the next call tries the list again.
        if (turnList == null || turnList.length() == 0){
            if (coturnUrl == null || coturnUrl.isEmpty())
                coturnUrl = "turn:203.0.113.131:3478";
            return coturnUrl;
        }

        String oldIndex = AppPreferences.instance.getPrefString("TURN_INDEX");
        int indexValue = 0;

        if (oldIndex != null && !oldIndex.isEmpty()) {
            indexValue = Integer.parseInt(oldIndex);
            indexValue = (indexValue + 1) % (turnList.length());
        } else {
            indexValue = (int) (turnList.length() * Math.random());
        }

        AppPreferences.instance.putString("TURN_INDEX", "" + indexValue);
        mCurrentTurnUrl = turnList.optString(indexValue);
        return mCurrentTurnUrl;
    }

    public String getDBPath() {
        if (mDataBaseFile != null) return mDataBaseFile.getAbsolutePath();
        return null;
    }

    public String getDefaultCountryCode() {
        // The cached code is kept only while it is non-empty and the MSISDN starts with it;
        // otherwise the countryCode preference is tried by the same rule, and failing that the
        // MSISDN is parsed with libphonenumber as "+" plus the number. Example: cached "971" with
        // an MSISDN starting 971 returns "971" without parsing. An invalid number leaves the
        // preference value, which may be null.
        String msisdn = getCurrentMSIDN();
        if (mCountryCode == null || (mCountryCode.isEmpty() || (msisdn != null && !msisdn.startsWith(mCountryCode)))) {
            String _code = AppPreferences.instance.getPrefString("countryCode");
            if ((_code == null || _code.isEmpty() || (msisdn != null && !msisdn.startsWith(_code))) && msisdn != null && !msisdn.isEmpty()) {
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                try {
                    Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse("+" + msisdn, "");
                    if (phoneUtil.isValidNumber(phoneNumber)) {
                        //Get the country code.
                        _code = String.valueOf(phoneNumber.getCountryCode());
                        AppPreferences.instance.putString("countryCode", _code);
                    }
                } catch (NumberParseException e) {
                    DebugLog.logError(e);
                }
            }
            mCountryCode = _code;
        }
        return mCountryCode;
    }
    /**
     *
     * @return delivery base url
     */
    public String getDeliveryBaseUrl() {
        // Falls back to the deliveryUrl preference, which prepareApis saves with a trailing slash;
        // the current value is logged on every call.
        Logger.logError(TAG, "-->delivery Url=" + mDeliveryUrl);
        if (mDeliveryUrl == null || mDeliveryUrl.isEmpty()) {
            mDeliveryUrl = AppPreferences.instance.getPrefString("deliveryUrl");
        }
        return mDeliveryUrl;
    }

    public String getDiscoverUrl() {
        // An empty value is replaced by the staging or production discover host, and that choice
        // is cached.
        if (mDiscoverUrl == null || mDiscoverUrl.isEmpty()) {
            if (mIsStaging) {
                mDiscoverUrl = "https://stage-b.vendor.example:8888";
            } else {
                mDiscoverUrl = "https://messenger.example";
            }
        }
        return mDiscoverUrl;
    }

    public String getDisplayName() {
        // Uses the profile name, then the nickname, and returns an empty string rather than null
        // when neither is set.
        Profile currentProfile = Core.INSTANCE.getCurrentProfile();
        String userNickName = "";
        if (currentProfile != null) {
            userNickName = currentProfile.getName();
            if (userNickName == null || userNickName.isEmpty()) {
                userNickName = currentProfile.getNickName();
            }
            if (userNickName != null) return userNickName;
        }
        return "";
    }

    public String getDownloadUrl() {
        return getDownloadUrl(false);
    }

    public String getGamesRedirectionUrl() {
        // prepareApis stores games_redirection through optString, which gives an empty string when
        // the key is missing, so the mode-dependent default below is used then.
        if (mGamesRedirectionUrl != null && !mGamesRedirectionUrl.isEmpty())
            return mGamesRedirectionUrl;
        return mIsStaging ? "https://pay-staging.billing.example/cg/smart/confirm" : "https://pay.billing.example/cg/smart/confirm";
    }

    public String getHealthCheckUrl(JSONObject healthCheck, String key) {
        // A value may list several hosts separated by commas and only the first is used: "h1,h2"
        // gives "h1". A null object or missing key gives "", and an empty value also gives ""
        // since splitting it yields one empty element.
        if (healthCheck != null && healthCheck.has(key)) {
            String response = healthCheck.optString(key);
            String[] hostListRes = response.split(",");
            if (hostListRes.length > 0) {
                return hostListRes[0];
            }
        }
        return "";
    }

    /**
     * Plain concatenation, so a null username or domain shows up as the text "null" in the JID.
     */
    public String getJID() {
        // compute the current jid of the current user
        return getUsername() + "@" + getXmppDomainName();
    }

    public String getJWToken() {
        // The in-memory token wins; otherwise the jwt_token preference is loaded and cached, even
        // if it is empty.
        if (mJWTToken != null && !mJWTToken.isEmpty()) return mJWTToken;
        mJWTToken = AppPreferences.instance.getPrefString("jwt_token");
        return mJWTToken;
    }

    public String getLinkedAccount() {
        // The preference copy wins; the settings table is read only when the preference is empty.
        String linkedAccount = AppPreferences.instance.getPrefString("LINKED_ACCOUNT");
        if (linkedAccount == null || linkedAccount.isEmpty()) {
            linkedAccount = DatabaseHub.settingsManager.getSetting("LINKED_ACCOUNT");
        }
        return linkedAccount;
    }

    public String getMessageId() {
        // Builds a 32-character hex UUID without dashes and appends the current time in whole
        // seconds, so a 10-digit seconds value gives a 42-character id; uniqueness rests on the
        // UUID part.
        String uuid = UUID.randomUUID().toString();
        String replace = uuid.replace("-", "");
        long now = System.currentTimeMillis();
        long number = (now / 1000L);
        replace += number;
        return replace;
    }

    public String getPIN() {
        // The preference copy wins; the settings table is read only when the preference is empty.
        String pin = AppPreferences.instance.getPrefString("AUTHENTICATION_PIN");
        if (pin == null || pin.isEmpty())
            pin = DatabaseHub.settingsManager.getSetting("AUTHENTICATION_PIN");
        return pin;
    }

    public String getPhoneNumberWithUsername(String userNameValue) {
        // The input may be a JID or a username with '+' or spaces; after MessageHelper.stripDomain
        // and removal of '+' and spaces, "+12 34" becomes "1234". Lookups run in order:
        // uidToMSIDN, the current user's own number, the preference under the uid, then the
        // preference under the JID built by usernameToJid. An empty result becomes null.
        if (userNameValue == null || userNameValue.isEmpty() || userNameValue.equals("null"))
            return null;

        userNameValue = MessageHelper.stripDomain(userNameValue);
        String uid = userNameValue.replace("+", "").replace(" ", "");
        if (uidToMSIDN != null && uidToMSIDN.has(uid))
            return uidToMSIDN.optString(uid);

        // The own number is tried before preferences, so the current user resolves even without a
        // map entry.
        if (uid.equals(getUsername())) {
            String currentMsisdn = getCurrentMSIDN();
            if (currentMsisdn != null && !currentMsisdn.isEmpty()) return currentMsisdn;
        }
        String msisdn = AppPreferences.instance.getPrefString(uid);
        if (msisdn == null || msisdn.isEmpty()) {
            msisdn = AppPreferences.instance.getPrefString(usernameToJid(userNameValue));
            if (msisdn == null || msisdn.isEmpty())
                msisdn = null;
        }
        return msisdn;
    }

    /**
     * get the player id from OneSignal
     *
     * @return OneSignal player id
     */
    public String getPlayerId() {
        // OneSignal reports no device state until it is initialised, so null is possible here.
        OSDeviceState state = OneSignal.getDeviceState();
        if (state == null) return null;
        return state.getUserId();
    }

    /**
     * get pushToken from OneSignal
     *
     * @return pushToken
     */
    public String getPushToken() {
        OSDeviceState state = OneSignal.getDeviceState();
        if (state == null) return null;
        return state.getPushToken();
    }

    /**
     *
     * @param relativeUrl
     * @return
     *
     *  Should return the URL to be used for Reception Requests
     */
    public String getReceptionUrl(String relativeUrl) {
        // Joins base and relative path with exactly one slash. Without an http base the result is
        // null, and an empty relative path returns the base. Examples: "api/" + "v1" and "api" +
        // "/v1" are concatenated to "api/v1"; "api/" + "/v1" loses one slash; "api" + "v1" gains
        // one.
        if (mReceptionUrl == null || !mReceptionUrl.startsWith("http")) return null;
        if (relativeUrl == null || relativeUrl.isEmpty()) return mReceptionUrl;

        if ((mReceptionUrl.endsWith("/") && !relativeUrl.startsWith("/")) ||
                (!mReceptionUrl.endsWith("/") && relativeUrl.startsWith("/")))
            return mReceptionUrl + relativeUrl;

        String _url = mReceptionUrl;
        if (_url.endsWith("/"))
            _url = _url.substring(0, _url.length() - 1);

        if (relativeUrl.startsWith("/"))
            relativeUrl = relativeUrl.length() > 1 ? relativeUrl.substring(1, relativeUrl.length()) : "";
        return _url + "/" + relativeUrl;
    }

    public String getRegistrationDomain() {

        // Without a reg_api value from the health data, registration requests go to the server
        // address, which may itself fall back to the default or "".
        if (mRegistrationDomain == null || mRegistrationDomain.isEmpty())
            return getServerAddress();

        return mRegistrationDomain;
    }

    public ArrayList<RTCConfig> getRtcConfigList() {
        // When nothing was configured, five default tiers are built, from 640x360 at 15 fps and
        // 50,000 bps up to 1280x720 at 24 fps and 1,130,000 bps, and stored, so later calls return
        // the same list object until setRtcConfigList replaces it.
        ArrayList<RTCConfig> rtcConfigs = mRtcConfigListRef.get();
        if (rtcConfigs == null || rtcConfigs.size() == 0) {
            rtcConfigs = new ArrayList<>();
            rtcConfigs.add(new RTCConfig(640, 360, 15, 50000));
            rtcConfigs.add(new RTCConfig(640, 360, 15, 400000));
            rtcConfigs.add(new RTCConfig(854, 480, 20, 500000));
            rtcConfigs.add(new RTCConfig(960, 540, 24, 900000));
            rtcConfigs.add(new RTCConfig(1280, 720, 24, 1130000));
            mRtcConfigListRef.set(rtcConfigs);
        }
        return rtcConfigs;
    }

    /**
     * getter of {@link #mServerAddress}
     * while {@link #mServerAddress} is null it falls back to
     * {@link #mDefaultServerAddress} or ""
     *
     * @return {@link #mServerAddress}
     */
    public String getServerAddress() {
        // An error is logged on every call while the address is null.
        if (mServerAddress == null) {
            Logger.logError("Core", "Server address is nulll!!!!");
            if (mDefaultServerAddress != null && !mDefaultServerAddress.isEmpty()) {
                return mDefaultServerAddress;
            }
            return "";
        }
        return mServerAddress;
    }

    public synchronized String getSignallingQuery(boolean answering) {
        // Unlike getBaseSignallingQuery, the token comes straight from the jwt_token preference,
        // not the in-memory cache, so a token set only through setToken is not used here. The
        // username is URL-encoded, encrypted and URL-encoded again; no token or an empty encrypted
        // name gives an empty string.
        String username = getUsername();
        String encriptedUserName = MediaBitmapUtils.urlEncode(username);
        encriptedUserName = SecurityUtils.encryptWithDefaultIv(encriptedUserName,
                ApiUrls.getAuthToken());

        encriptedUserName = MediaBitmapUtils.urlEncode(encriptedUserName);
        String jwtToken = AppPreferences.instance.getPrefString("jwt_token");

        if (jwtToken == null || jwtToken.isEmpty()) return "";

        if (encriptedUserName == null || encriptedUserName.isEmpty()) return "";

        String signallingQuery = SIGNALLING_QUERY_PARAMS
                .replace("$usernameValue", encriptedUserName)
                .replace("$tokenValue", jwtToken)
                .replace("$answering", answering + "");
        return signallingQuery;
    }

    public String getStickersListUrl() {
        if (mStickersListUrl == null)
            Logger.logError(TAG, "mStickersListUrl is null!!!!");
        return mStickersListUrl;
    }

    public JSONArray getStunListUrl() {

        // Returns the static cache, otherwise parses the stunList preference; a parse error or
        // empty text leaves the cache null, so the preference is read again on the next call.
        if (stunList != null) return stunList;

        String _stunlist = AppPreferences.instance.getPrefString("stunList");
        if (_stunlist != null) {
            try {
                if (_stunlist.length() > 0)
                    stunList = new JSONArray(_stunlist);
            } catch (JSONException e) {
                DebugLog.logError(e);
            }
            return stunList;
        }
        return stunList;
    }

    public JSONArray getTurnListUrl() {
        // Same caching rule as getStunListUrl, using the turnList preference.
        if (turnList != null) return turnList;
        String _turnlist = AppPreferences.instance.getPrefString("turnList");
        if (_turnlist != null) {
            try {
                if (_turnlist.length() > 0)
                    turnList = new JSONArray(_turnlist);
            } catch (JSONException e) {
                DebugLog.logError(e);
            }
            return turnList;
        }
        return turnList;
    }

    /**
     * getter of {@link #mUploadUrl}
     *
     * @return {@link #mUploadUrl}
     */
    public String getUploadUrl() {
        return this.getUploadUrl(false);
    }

    public String getUrlFromKey(String key) {
        // Reads from the last health data object; a key holding a non-string value is returned as
        // its text form by optString.
        if (mApisData != null && mApisData.has(key))
            return mApisData.optString(key);
        return null;
    }

    public String getUsername() {
        // The stored value is passed through MessageHelper.stripDomain before being cached, so
        // callers get the bare username even if a JID was saved.
        if (!StringUtils.isNullOrEmpty(mUsername)) return mUsername;

        mUsername = AppPreferences.instance.getPrefString("username");
        if (mUsername != null && !mUsername.isEmpty())
            mUsername = MessageHelper.stripDomain(mUsername);
        return mUsername;
    }

    public String getUsernameWithPhoneNumber(String msisdn) {
        // The user's own number, compared ignoring case, maps to the stripped current JID; other
        // numbers go through the inverse map, and unknown numbers give null.
        if (msisdn != null && !msisdn.isEmpty() && msisdn.equalsIgnoreCase(getCurrentMSIDN())) {
            return MessageHelper.stripDomain(getCurrentJid());
        }
        if (msidnToUid != null && msidnToUid.has(msisdn))
            return msidnToUid.optString(msisdn);
        return null;
    }

    /**
     * Startup configuration. When a cached health response exists its endpoints win and the
     * addresses passed in are ignored, apart from storageFileAuthority; otherwise the arguments
     * fill the endpoint fields directly, without reInit, so XMPPClient is not initialised by that
     * branch. ContextHost receives the Context after the endpoints are set and before the storage
     * folders are prepared.
     */
    public void init(Context context,
                     String serverAddress,
                     String xmppDomainName,
                     String signallingHost,
                     String stunUrl,
                     String uploadUrl,
                     String downloadUrl,
                     String qrCodeAuthUrl,
                     String storageFileAuthority,
                     String xmppDomainIP) {

        // setup the global variables
        mCorruptedCode = false;
        // checkAvailableDomain writes this preference after every successful check, so startup
        // reuses the last known endpoints.
        String prefTempHealth = AppPreferences.instance.getPrefString("LAST_HEALTH_CHECK_RESP");
        JSONObject _healthObj = null;
        if (prefTempHealth != null && !prefTempHealth.isEmpty())
            _healthObj = JsonUtils.parse(prefTempHealth);


        if (_healthObj != null && _healthObj.length() > 0) {
            // fromCache true stops a trigram switch from dispatching DOMAIN_CHANGE, and forcing
            // still applies because ignoreForce is false in this overload.
            prepareApis(_healthObj, true);
            if (!_healthObj.optString("android_version").isEmpty())
                mAppVersion = _healthObj.optString("android_version");

            if (_healthObj.has("enable_ads"))
                setIsAdsEnabled(_healthObj.optBoolean("enable_ads"));

            if (_healthObj.has("enable_switch"))
                setIsSwitchAccountEnabled(_healthObj.optBoolean("enable_switch"));
        } else {
            mServerAddress = serverAddress;
            mHostName = serverAddress;
            mXmppDomainName = xmppDomainName;
            mXmppDomainIP = xmppDomainIP;
            mSignallingHost = signallingHost;
            mUploadUrl = uploadUrl;
            mDownloadUrl = downloadUrl;
            mQRCodeAuthUrl = qrCodeAuthUrl;
            mStunUrl = stunUrl;
        }
        mStorageFileAuthority = storageFileAuthority;
        ContextHost.INSTANCE.init(context);
        MediaFileHelper.getStorageFolders();
        // An empty builder enables no VM checks, so this replaces any earlier VmPolicy with one
        // that detects nothing.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

    }

    /**
     * Starts the Dispatcher first, then the instant message, chat event and contact event managers
     * in that order, and configures contact encryption with null keys and false.
     */
    public void initCoreMain() {
        Dispatcher.INSTANCE.init();
        InstantMessageManager.INSTANCE.init();
        ChatEventManager.INSTANCE.init();
        ContactEventManager.INSTANCE.init();
        ContactsApi.getInstance().configureEncryption(null, null, false);
    }

    public void initDB(Context context) {
        // The order matters: seeding statuses and loading contacts go through the database that
        // initDao has just opened.
        initDao(context);
        insertDefaultStatus(context);
        insertDefaultBusyStatus(context);
        ContactManager.INSTANCE.init(UserFacade.getChatContacts());
    }

    public void initDao(final Context context) {
        // Marks the database not ready, then derives its file name from the app label, or a
        // fallback string resource when there is no label, adding "-encrypted" outside dev mode; a
        // label "Chat" gives "Chat-encrypted". Dev builds open the file unencrypted, all others
        // with the key from AppPreferences, and the session is published only after a successful
        // open.
        mIsDBReady = false;
        String encryptedDbName;
        int labelRes = context.getApplicationInfo().labelRes;
        String appName = context.getString(StringIds.secondaryString);
        if (labelRes != 0) {
            appName = context.getString(labelRes);
        }
        encryptedDbName = appName + (isDev() ? "" : "-encrypted");
        mDataBaseFile = context.getDatabasePath(encryptedDbName);
        if (mDataBaseFile.exists()) {
            Logger.debug("databasePath", "encryptedDbName");
        }
        // The upgrade hook runs every migration step whenever newVersion > oldVersion, whatever
        // version it starts from, so each step must cope with already having been applied. All
        // steps share one try, so the first exception skips the rest and is only logged.
        DatabaseOpenHelper dbHelper = new DaoMaster.DaoOpenHelper(context, encryptedDbName) {
            @Override
            public void onCreate(Database db) {
                super.onCreate(db);
                Logger.debug("OpenHelper", "inside onCreate");
            }

            @Override
            public void onUpgrade(Database db, int oldVersion, int newVersion) {
                // The generated helper's onUpgrade runs before the column and table changes below.
                super.onUpgrade(db, oldVersion, newVersion);
                if (newVersion > oldVersion) {
                    try {
                        // Arguments are table, column, SQL type and default value, in that order,
                        // for every addColumn call below.
                        DbUtils.addColumn(db, "MESSAGE", "IMPRESSION_COUNT", "INTEGER", "0");
                        DbUtils.addColumn(db, "MESSAGE", "IMPRESSION_DATE", "TEXT", "''");
                        // greenDAO's createTable with true adds IF NOT EXISTS, so tables that
                        // already exist are left as they are.
                        SettingsDao.createTable(db, true);
                        GoChatContactDao.createTable(db, true);
                        BotDao.createTable(db, true);
                        DbUtils.addColumn(db, "MESSAGE", "REQUEST_ID", "TEXT", "''");
                        DbUtils.addColumn(db, "MESSAGE", "IS_ANSWERED", "INTEGER", "0");
                        DbUtils.addColumn(db, "VCARD", "LEVEL", "INTEGER", "0");
                        DbUtils.addColumn(db, "MESSAGE", "SIGNATURE", "TEXT", "");
                        DbUtils.addColumn(db, "PHONE_CONTACTS", "CONTACT_PHONE_ID", "TEXT", "''");
                        DbUtils.addColumn(db, "PHONE_CONTACTS", "NUMBER_TYPE", "TEXT", "''");
                        PhoneContactDao.createTable(db, true);
                        TabsNotificationsDao.createTable(db, true);
                        DbUtils.addColumn(db, "CHANNEL", "SUBSCRIBERS", "INTEGER", "0");
                        DbUtils.addColumn(db, "CHANNEL_MSG", "SEARCH_KEY", "TEXT", "''");
                        DbUtils.addColumn(db, "CHANNEL", "IS_WELCOME_MSG_UNREAD", "INTEGER", "0");
                        DbUtils.addColumn(db, "PURCHASES", "PURCHASE_TYPE", "TEXT", "''");
                        DbUtils.addColumn(db, "CHANNEL_MSG", "IS_PUSHED", "INTEGER", "0");
                        DbUtils.addColumn(db, "PURCHASES", "REF_ID", "TEXT", "''");
                        ChannelMessageDao.createTable(db, true);
                        DbUtils.executeSql(db, "ALTER TABLE CHANNEL_MSG RENAME COLUMN MESSAGE_ID TO CHAN_MESSAGE_ID");
                        DbUtils.addColumn(db, "CHANNEL_MSG", "DB_MESSAGE", "TEXT", "''");
                        DbUtils.addColumn(db, "CHANNEL_MSG", "IS_PUSHED", "INTEGER", "0");
                        DbUtils.addColumn(db, "CHANNEL_MSG", "SEARCH_KEY", "TEXT", "''");
                        FilesDao.createTable(db, true);
                        LinksDao.createTable(db, true);
                        FavoritesDao.createTable(db, true);
                        PurchaseDao.createTable(db, true);
                        EventDao.createTable(db, true);
                        ChannelDao.createTable(db, true);
                        DbUtils.addColumn(db, "CHANNEL", "LAST_MESSAGE", "TEXT", "''");
                        DbUtils.addColumn(db, "CHANNEL", "IS_FAVORITE", "INTEGER", "0");
                        DbUtils.addColumn(db, "CHANNEL", "IS_MUTED", "INTEGER", "0");
                        DbUtils.addColumn(db, "CHANNEL", "IS_ARCHIVED", "INTEGER", "0");
                        DbUtils.addColumn(db, "CHANNEL", "UNREAD_COUNT", "INTEGER", "0");
                        DbUtils.addColumn(db, "CHANNEL", "IS_PINNED", "INTEGER", "0");
                        DbUtils.addColumn(db, "CHANNEL", "JOIN_DATE", "TEXT", "''");
                        DbUtils.addColumn(db, "CHANNEL", "USER_ROLE", "TEXT", "''");
                        DbUtils.addColumn(db, "CHANNEL", "IS_WELCOME_MSG_UNREAD", "INTEGER", "0");
                        UnSentChannelMessagesDao.createTable(db, true);
                        DbUtils.addColumn(db, "CHANNEL_MSG", "DB_MESSAGE", "TEXT", "''");
                        DbUtils.addColumn(db, "CHANNEL", "USER_ROLE", "TEXT", "''");
                        DbUtils.addColumn(db, "CHANNEL", "JOIN_DATE", "TEXT", "''");
                        DbUtils.addColumn(db, "CHANNEL", "IS_PINNED", "INTEGER", "0");
                        DbUtils.addColumn(db, "CHANNEL", "IS_FAVORITE", "INTEGER", "0");
                        DbUtils.addColumn(db, "CHANNEL", "IS_ARCHIVED", "INTEGER", "0");
                        DbUtils.addColumn(db, "CHANNEL", "UNREAD_COUNT", "INTEGER", "0");
                        DbUtils.addColumn(db, "CHANNEL", "IS_MUTED", "INTEGER", "0");
                        DbUtils.addColumn(db, "MESSAGE", "ORIGINAL_MEDIA_PATH", "TEXT", "''");
                        DbUtils.addColumn(db, "MESSAGE", "COMPRESSED_MEDIA_PATH", "TEXT", "''");
                        DbUtils.addColumn(db, "MESSAGE", "COMPRESSION_PROGRESS", "TEXT", "''");
                        DbUtils.addColumn(db, "PURCHASES", "TRANSACTION_ID", "TEXT", "''");
                        DbUtils.addColumn(db, "PURCHASES", "TRANSACTION_STATUS", "TEXT", "''");
                        DbUtils.addColumn(db, "MESSAGE", "PAYMENT_STATUS", "TEXT", "''");
                        DbUtils.addColumn(db, "MESSAGE", "IS_BROADCAST_MESSAGE", "INTEGER", "0");
                        DbUtils.addColumn(db, "MESSAGE", "MOBILE_NUMBER", "TEXT", "''");
                        DbUtils.addColumn(db, "VCARD", "MOBILE_NUMBER", "TEXT", "''");
                        DbUtils.addColumn(db, "RECENT", "MOBILE_NUMBER", "TEXT", "''");
                        DbUtils.addColumn(db, "POLL", "POLL_CREATOR", "TEXT", "''");
                        DbUtils.addColumn(db, "RECENT", "CHAT_TYPE", "TEXT", "''");
                        DbUtils.addColumn(db, "MESSAGE", "IS_UPLOADING_CANCELLED", "INTEGER", "0");
                        DbUtils.dropColumn(db, MessageDao.getCreateTableSql(true), "MESSAGE", "MSG_GROUPING_IDS");
                        DbUtils.addColumn(db, "MESSAGE", "MSG_TEXT", "TEXT", "''");
                        DbUtils.addColumn(db, "FILES", "PAGES", "TEXT", "''");
                        DbUtils.addColumn(db, "LINKS", "LINK_TITLE", "TEXT", "''");
                        DbUtils.addColumn(db, "LINKS", "LINK_DESCRIPTION", "TEXT", "''");
                        DbUtils.addColumn(db, "LINKS", "LINK_IMAGE", "TEXT", "''");
                        DbUtils.addColumn(db, "RECENT", "LAST_MSG", "TEXT", "''");
                        DbUtils.addColumn(db, "VCARD", "MOBILE_NAME", "TEXT", "''");
                        DbUtils.addColumn(db, "LINKS", "IS_FETCHED", "INTEGER", "0");
                        DbUtils.addColumn(db, "MESSAGE", "IS_HEARD", "INTEGER", "0");
                        DbUtils.addColumn(db, "MESSAGE", "IS_MARK_DELETED", "INTEGER", "0");
                    } catch (Exception e) {
                        DebugLog.logError(e);
                    }
                }
            }
        };
        String key = AppPreferences.instance.getKey();
        try {
            Database db;
            if (isDev()) {
                db = dbHelper.getWritableDb();
            } else
                db = dbHelper.getEncryptedWritableDb(key);
            // Kept for deleteDB to close and for isDBOpened and isDBDeleted to inspect.
            mCurrentDB = db;
            Logger.debug("openHelper", "getEncryptedWritableDb");
            DaoMaster daoMaster = new DaoMaster(db);
            mDaoSession = daoMaster.newSession();
            // Ready is set before DB_READY is dispatched and before pending push messages are
            // flushed, so both find a usable session.
            mIsDBReady = true;
            dispatchEvent("DB_READY");
            FirebaseMessageHandler.flushPendingMessages();
            Log.d("app_vns", "db is ready!!");
        } catch (Exception e) {
            // On failure mIsDBReady stays false and the previous mCurrentDB and mDaoSession, if
            // any, remain.
            DebugLog.logError(e);
            Logger.logError("Core", "ATTENTION!!!!!!  CANNOT OPEN DATABASE!!!!!!!!!!!!!!!");
        }
    }

    /**
     * Accepts a URL whose host equals a traced entry or ends with it as a dot-prefixed suffix:
     * traced "b.c" matches "b.c" and "a.b.c" but not "ab.c", while traced ".b.c" matches only
     * names such as "a.b.c". A malformed URL or missing host gives false.
     */
    public boolean isAcceptedHost(String policyUrl) {
        try {
            URL _url = new URL(policyUrl);
            String host = _url.getHost();
            if (!StringHelper.isNullOrEmptyString(host)
                    && mTracedHosts != null) {
                for (int i = 0; i < mTracedHosts.size(); i++) {
                    String tracedHost = mTracedHosts.get(i);
                    if (host.equals(tracedHost) || host.endsWith(tracedHost.startsWith(".") ? tracedHost : "." + tracedHost))
                        return true;
                }

            }
        } catch (Exception e) {
            DebugLog.logError(e);
            return false;
        }
        return false;
    }

    public boolean isAdsEnabled() {
        // A true ApiUrls.featureEnabled turns ads off whatever the server says; VIP users also
        // never see ads.
        if (ApiUrls.featureEnabled)
            return false;
        return mIsAdsEnabled && !isVIPUser();
    }

    public boolean isArabic() {
        // Based on layout direction, so any right-to-left locale returns true, not only Arabic.
        if (ContextHost.INSTANCE.getContext().getResources().getConfiguration().getLayoutDirection() == android.util.LayoutDirection.RTL)
            return true;
        return false;
    }

    public boolean isForcingHRC() {
        // True when the field is set or the SERVER_MODE preference equals "hrc", ignoring case;
        // the preference is read on each call.
        String serverModeValue = AppPreferences.instance.getPrefString("SERVER_MODE");
        if (isForcingHRC || HRC_DOMAIN.equalsIgnoreCase(serverModeValue)) return true;
        return false;
    }

    public boolean isForcingKCA() {
        // True when the field is set or the SERVER_MODE preference equals "kca", ignoring case.
        String serverModeValue = AppPreferences.instance.getPrefString("SERVER_MODE");
        if (isForcingKCA || KCA_DOMAIN.equalsIgnoreCase(serverModeValue)) return true;
        return false;
    }

    public boolean isGroupCallEnabled() {
        // Staging always reports false; the conference-server flag writes true into the field, so
        // it stays true after that.
        if (mIsStaging) return false;
        if (USE_CONF_CALL_SERVER) mIsGroupCallEnabled = true;
        return mIsGroupCallEnabled;
    }

    public boolean isIgnoringBatteryOptimizations() {
        Context context = ContextHost.INSTANCE.getContext();
        boolean isIgnoring = false;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        String packageName = context.getApplicationContext().getPackageName();
        // Battery optimisation exemptions exist from API 23 (M); earlier versions report true, as
        // if exempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isIgnoring = powerManager.isIgnoringBatteryOptimizations(packageName);
        } else {
            isIgnoring = true;
        }
        return isIgnoring;
    }

    public boolean isLoggedIn() {
        // A token in SecureStorage counts as logged in; without one, the is_logged_in flag in
        // AppPreferences decides.
        String token = SecureStorage.getInstance().getValue("jwt_token");
        if (token == null || token.isEmpty())
            return AppPreferences.instance.getJsonBoolean("is_logged_in");
        return true;
    }

    public boolean isMediaHidden(String chatId) {
        // The per-chat MEDIA_VISIBILITY_<chatId> value 2 hides media and 0 defers to the global
        // MEDIA_VISIBILITY switch, which defaults to visible; any other value shows media. An
        // empty chatId shows media, and chatId must not be null.
        if (chatId.isEmpty()) return false;
        int mediaStatus = AppPreferences.instance.getJsonInt("MEDIA_VISIBILITY_" + chatId);
        if (mediaStatus == 2) return true;
        else if (mediaStatus == 0) {
            boolean mediaVisible = AppPreferences.instance.getBoolean("MEDIA_VISIBILITY", true);
            return !mediaVisible;
        }
        return false;
    }

    public boolean isNetworkAvailable() {
        // True only when an active network exists and reports connected; a missing
        // ConnectivityManager counts as offline.
        ConnectivityManager cm = (ConnectivityManager) ContextHost.INSTANCE.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = null;
        if (cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
        }
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * check  phone is a UAE Number.
     *
     * @param phoneNumber given Phone
     * @return true if it's a UAE number else return false
     */

    public boolean isUAENumber(String phoneNumber) {
        // Leading zeros and every non-digit are removed before "+" is added, so "00971 50" becomes
        // "+97150"; only the parsed country code is checked, not whether the number is valid.
        // Parse errors and null input are logged and give false.
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            phoneNumber = "+" + phoneNumber.replaceAll("^0+", "").replaceAll("[^0-9]", "");
            Phonenumber.PhoneNumber number = phoneUtil.parse(phoneNumber, "");
            if (number.getCountryCode() == 971) {
                return true;
            }
        } catch (Exception e) {
            DebugLog.logError(e);
        }
        return false;
    }

    public boolean isVIPUser() {
        // Profile level 1 marks a VIP; no profile means not VIP.
        Profile profile = getCurrentProfile();
        return profile != null && profile.getLevel() == 1;
    }

    /**
     * The list is walked on the caller's thread and each observer call is wrapped in its own
     * MainThread.run; messageId is passed as the interface's chatId argument.
     */
    public void notifyCallMessageReceived(final com.ixnenex.core.sample.model.Call message, final String messageId) {
        if (mMessagesObservers != null && mMessagesObservers.size() > 0) {
            for (MessagesObserver observer : mMessagesObservers) {
                MainThread.INSTANCE.run(() -> {
                    if (observer != null)
                        observer.onCallMessageReceived(message, messageId);
                });
            }
        }
    }

    /**
     * Same delivery as the other message notifiers, for one deleted message.
     */
    public void notifyDeletedMessage(final String chatId, final Message message) {
        if (mMessagesObservers != null && mMessagesObservers.size() > 0) {
            for (MessagesObserver observer : mMessagesObservers) {
                MainThread.INSTANCE.run(() -> {
                    if (observer != null)
                        observer.onDeleteMessageReceived(chatId, message);
                });
            }
        }
    }

    /**
     * Same delivery as the other message notifiers, for a JSON array of deleted messages.
     */
    public void notifyDeletedMessages(final String chatId, final JSONArray messages) {
        if (mMessagesObservers != null && mMessagesObservers.size() > 0) {
            for (MessagesObserver observer : mMessagesObservers) {
                MainThread.INSTANCE.run(() -> {
                    if (observer != null)
                        observer.onDeleteMessageReceived(chatId, messages);
                });
            }
        }
    }

    /**
     * Unlike the other notifiers, listeners run directly on the caller's thread while both locks
     * are held, so a slow listener delays other status updates and new registrations. Arguments
     * map by position onto the listener's messageUniqueKey, currentStatus, chatJID and date
     * parameters.
     */
    public synchronized void notifyMessageStatusChanged(String messageId, String status, String extraData, String isForwarded) {
        synchronized (mOnMessageStatusChanged) {
            if (mOnMessageStatusChanged != null && mOnMessageStatusChanged.size() > 0) {
                for (MessageStatusListener observer : mOnMessageStatusChanged) {
                    observer.onMessageStatusChanged(messageId, status, extraData, isForwarded);
                }
            }
        }
    }

    /**
     * Each observer call is wrapped in its own MainThread.run; null entries are skipped when the
     * call runs.
     */
    public void notifyMessageUpdateReceived(final Message message) {
        if (mMessagesObservers != null && mMessagesObservers.size() > 0) {
            for (MessagesObserver observer : mMessagesObservers) {
                MainThread.INSTANCE.run(() -> {
                    if (observer != null)
                        observer.onMessageUpdateReceived(message);
                });
            }
        }
    }

    /**
     * Same delivery as onMessageUpdateReceived, used for newly received messages.
     */
    public void notifyNewMessageReceived(final Message message) {
        if (mMessagesObservers != null && mMessagesObservers.size() > 0) {
            for (MessagesObserver observer : mMessagesObservers) {
                MainThread.INSTANCE.run(() -> {
                    if (observer != null)
                        observer.onNewMessageReceived(message);
                });
            }
        }
    }

    /**
     * Each observer call is wrapped in its own MainThread.run with the channel and both change
     * lists.
     */
    public void notifyParticipantsChanged(final String channelJid, final List<Contact> newParticipants, final List<Contact> removedParticipants) {
        if (mParticipantsChangedObservers != null && mParticipantsChangedObservers.size() > 0) {
            for (ParticipantsObserver observer : mParticipantsChangedObservers) {
                MainThread.INSTANCE.run(() -> {
                    if (observer != null)
                        observer.onParticipantsChanged(channelJid, newParticipants, removedParticipants);
                });
            }
        }
    }

    /**
     * Only one refresh delegate is held, set by setRefreshChatDelegate, and it is called on the
     * caller's thread.
     */
    public void notifyUIChat(String jid, Message msg) {
        if (mRefreshChatDelegate != null)
            mRefreshChatDelegate.onRefreshChat(jid, msg);
    }

    /**
     * Each listener call is wrapped in MainThread.run while the list lock is held, so the list
     * cannot change while the calls are being queued.
     */
    public synchronized void notifyUploadProgress(final String messageId, final long uploadedBytes, final long totalBytes) {
        synchronized (mUploadProgressDelegate) {
            if (mUploadProgressDelegate != null && mUploadProgressDelegate.size() > 0) {
                for (UploadProgressListener delegate : mUploadProgressDelegate) {
                    MainThread.INSTANCE.run(() -> {
                        if (delegate != null)
                            delegate.onUploadProgress(messageId, uploadedBytes, totalBytes);
                    });

                }
            }
        }
    }

    /**
     * Same delivery rule as notifyUploadProgress, signalling the start of an upload.
     */
    public synchronized void notifyUploadStart(final String messageId) {
        synchronized (mUploadProgressDelegate) {
            if (mUploadProgressDelegate != null && mUploadProgressDelegate.size() > 0) {
                for (UploadProgressListener delegate : mUploadProgressDelegate) {
                    MainThread.INSTANCE.run(() -> {
                        if (delegate != null)
                            delegate.onUploadStarted(messageId);
                    });

                }
            }
        }
    }

    /**
     * ignoreForce false lets forced HRC/KCA endpoints override the response values.
     */
    public void prepareApis(JSONObject healthObj, boolean fromCache) {
        prepareApis(healthObj, fromCache, false);
    }

    /**
     * Without Google Play services, and unless ApiUrls.featureEnabled or legacy mode applies, a
     * user-resolvable error is reported as an unsupported_play_services event and ends with
     * onError(23); an unresolvable status carries on. With the ignore_onesignal preference set,
     * the FCM token is fetched asynchronously; otherwise the OneSignal push token is used at once.
     * forceChange is passed on as fromLogin.
     */
    public void prepareForToken(final PushTokenCallback callback, final boolean forceChange) {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int status = api.isGooglePlayServicesAvailable(ContextHost.INSTANCE.getContext());
        boolean phoneServicesAvailable = status == ConnectionResult.SUCCESS;
        if (!phoneServicesAvailable && !ApiUrls.featureEnabled && !ApiUrls.isLegacyMode()) {
            if (api.isUserResolvableError(status)) {
                String errorMsg = "Play Services not supported, coming from device name: " + Build.MANUFACTURER + " OS:" + Build.VERSION.RELEASE;
                JSONObject object = CallApi.createEvent("unsupported_play_services", errorMsg);
                CallApi.getInstance().report(object);
                if (callback != null)
                    callback.onError(23);
                return;
            }
        }

        boolean fromOneSignal = AppPreferences.instance.getJsonBoolean("ignore_onesignal");
        if (fromOneSignal) {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull final Task<String> task) {
                            Logger.debug(TAG, "onComplete!!!1");
                            // A failed task is reported but processing continues; getResult on a
                            // failed task throws, which is caught and leaves the token null.
                            if (!task.isSuccessful()) {
                                Logger.debug(TAG, "Fetching FCM registration token failed");
                                JSONObject evt = CallApi.createEvent("fb_token_error", MessageFactory.getTaskErrorMessage(task));
                                CallApi.getInstance().report(evt);
                            }
                            String currentToken = null;
                            try {
                                currentToken = task.getResult();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            continueWithToken(currentToken, forceChange, fromOneSignal, callback);
                        }
                    });
        } else {
            String currentToken = getPushToken();
            continueWithToken(currentToken, forceChange, fromOneSignal, callback);
        }
    }

    /**
     * Should be called to re init the changed variables
     *
     * @param serverAddress
     * @param xmppDomainName
     * @param signallingHost
     * @param stunUrl
     * @param uploadUrl
     * @param downloadUrl
     * @param QRCodeAuthUrl
     */
    public void reInit(String serverAddress, String xmppDomainName,
                       String signallingHost, String stunUrl,
                       String uploadUrl, String downloadUrl, String QRCodeAuthUrl, String xmppDomainIP) {

        // Stores all eight endpoints, mirroring serverAddress into mHostName, before
        // XMPPClient.init so the client starts with the new values.
        mServerAddress = serverAddress;
        mXmppDomainName = xmppDomainName;
        mHostName = serverAddress;
        mXmppDomainIP = xmppDomainIP;
        mSignallingHost = signallingHost;
        mUploadUrl = uploadUrl;
        mDownloadUrl = downloadUrl;
        mStunUrl = stunUrl;
        mQRCodeAuthUrl = QRCodeAuthUrl;
        XMPPClient.INSTANCE.init();
    }

    public synchronized void removeAllProgressObservers() {
        // Clears every upload listener at once, under the method lock only.
        mUploadProgressDelegate.clear();
    }

    /**
     * clears the all connection delegates
     */
    public void removeAllObservers() {
        // Message, status, participant, upload and authentication observers stay registered.
        mConnectionDelegate = null;
    }

    public void removeConnectionDelegate(XMPPClient.ConnectionStateListener delegate) {
        // Creating an empty list when none exists makes the removal a harmless no-op.
        if (mConnectionDelegate == null) {
            mConnectionDelegate = new ArrayList<>();
        }
        mConnectionDelegate.remove(delegate);
    }

    /**
     * remove CoreEventListener from all registered callback list
     *
     * @param listener
     */
    public void removeEventListener(CoreEventListener listener) {
        // Empty lists stay in the map under their event names after removal.
        for (String eventKey : mMap.keySet()) {
            mMap.get(eventKey).remove(listener);
        }
    }

    public void removeEventUpdate(String key) {
        // Nothing stored means nothing to remove, and the preference is not rewritten.
        String storedEvents = AppPreferences.instance.getPrefString("UPDATED_EVENTS");
        JSONObject updatedEvents = null;
        if (storedEvents != null && !storedEvents.isEmpty())
            updatedEvents = JsonUtils.parse(storedEvents);

        if (updatedEvents != null) {
            updatedEvents.remove(key);
            AppPreferences.instance.putString("UPDATED_EVENTS", updatedEvents.toString());
        }
    }

    public void removeLinkedAccount() {
        // Each value is kept both in AppPreferences and in the settings table, so both copies are
        // removed before the in-memory eWallet flag is cleared.
        AppPreferences.instance.removeKey("LINKED_ACCOUNT");
        DatabaseHub.settingsManager.removeSetting("LINKED_ACCOUNT");
        AppPreferences.instance.removeKey("LINKED_DEVICE_ID");
        DatabaseHub.settingsManager.removeSetting("LINKED_DEVICE_ID");
        AppPreferences.instance.removeKey("EWALLET_ACCOUNT_LINKED");
        DatabaseHub.settingsManager.removeSetting("EWALLET_ACCOUNT_LINKED");
        mIsEwalletLinked = false;
    }

    /**
     * remove {@link MessageStatusListener} from the message status observers list
     *
     * @param delegate
     */
    public synchronized void removeMessageStatusObserver(MessageStatusListener delegate) {
        if (mOnMessageStatusChanged != null) {
            mOnMessageStatusChanged.remove(delegate);
        }
    }

    /**
     * remove {@link MessagesObserver} from the messages observers list which receives callback after
     * updating, deleting messages
     *
     * @param observer
     */
    public void removeObserver(MessagesObserver observer) {
        if (mMessagesObservers != null) {
            mMessagesObservers.remove(observer);
        }
    }

    public void removeObserver(XMPPClient.ConnectionStateListener observer) {
        // Removes one occurrence of the listener when present; with a null list nothing happens.
        if (mConnectionDelegate != null && mConnectionDelegate.contains(observer)) {
            mConnectionDelegate.remove(observer);
        }
    }

    /**
     * unregister CoreEventListener from the dispatched event with the supplied event name
     *
     * @param listener  instance of {@link CoreEventListener}
     * @param eventName name of the event
     */
    public void removeEventListener(CoreEventListener listener, String eventName) {
        // Walks the keys to find the matching name; a name never registered changes nothing.
        for (String eventKey : mMap.keySet()) {
            if (eventKey.equals(eventName)) {
                mMap.get(eventKey).remove(listener);
            }
        }
    }

    public void removeObserver(XMPPClient.AuthenticationListener observer) {
        if (mAuthDelegate != null) {
            mAuthDelegate.remove(observer);
        }
    }

    /**
     * remove {@link ParticipantsObserver} from the Participants observers list
     *
     * @param observer
     */
    public synchronized void removeParticipantsObserver(ParticipantsObserver observer) {
        if (mParticipantsChangedObservers != null) {
            mParticipantsChangedObservers.remove(observer);
        }
    }

    /**
     * remove {@link UploadProgressListener} from the upload progress delegates list
     *
     * @param delegate
     */
    public synchronized void removeUploadProgressDelegate(UploadProgressListener delegate) {
        mUploadProgressDelegate.remove(delegate);
    }

    public boolean isUAENumber() {
        // Goes through getDefaultCountryCode, so it may parse and cache the current MSISDN's code
        // as a side effect.
        String code = INSTANCE.getDefaultCountryCode();
        return code != null && code.equalsIgnoreCase("971");
    }

    /**
     * Re-sends each pending message through ChatController with empty callbacks; messages whose
     * body carries channel_message.channel_id are skipped.
     */
    public void resendUnsentMessages() {
        List<Message> unsentMessages = DatabaseHub.messageRepository.getPendingSentMessages();
        if (unsentMessages != null && unsentMessages.size() > 0) {
            ChatController chatController = new ChatController();
            for (Message msg : unsentMessages) {
                AChat chat = ChatMapper.chatFromRoster(DatabaseHub.contactRepository.findRoster(msg.getChatUser()));

                Logger.debug("RESEND", "resend " + msg.getMid() + "-" + msg.getMsgBody());

                // make sure it's not a channel related message
                JSONObject body = msg.getBodyObject();
                if (body != null) {
                    JSONObject channel_message = body.optJSONObject("channel_message");
                    if (channel_message != null) {
                        String channel_id = channel_message.optString("channel_id");
                        if (channel_id != null && !channel_id.isEmpty()) {
                            // skip channel messages
                            continue;
                        }
                    }
                }

                // A GIF media URL that already starts with http is used as both local path and
                // file URL, and the upload state 2 is set on the parsed body and on the row, with
                // the body re-serialised before sending.
                MessageDetail message = MessageFactory.createGson().fromJson(msg.getMsgBody(), MessageDetail.class);
                if (message != null && message.getMedia() != null) {
                    String localPath = message.getMedia().getFileUrl();
                    if (localPath != null && URLUtil.isValidUrl(localPath) && MediaBitmapUtils.isGifUrl(localPath)) {
                        if (localPath.startsWith("http")) {
                            message.getMedia().setLocalPath(localPath);
                            message.getMedia().setFileUrl(localPath);
                            message.getMedia().setIsUploading(2);
                            msg.setFileUrl(localPath);
                            msg.setIsUploading(2);
                            msg.setMsgBody(MessageFactory.createGson().toJson(message));
                        }
                    }
                }
                chatController.sendMessageNoListener(msg, chat, msg.getMsgType(), msg.getChatType(), new CompletionCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(int errorCode) {

                    }
                }, true);
            }
        }
    }

    public void resetCountryCode() {
        // Clears both the memory and preference copies, so the next getDefaultCountryCode parses
        // the MSISDN again.
        mCountryCode = null;
        AppPreferences.instance.removeKey("countryCode");
    }

    public synchronized void resetSignallingHost() {
        // Staging keeps its fixed host; otherwise both caches are cleared so the next
        // getAppSignallingHost call advances the rotation.
        if (!mIsStaging)
            mSignallingHost = mAppSignallingHost = null;
    }

    public synchronized void resetTurnUrl() {
        // The next getCurrentTurnUrl call will advance the stored TURN index and pick a new entry.
        mCurrentTurnUrl = null;
    }

    public void setAppStoreVersion(String version) {
        // mAppVersion also receives android_version from health responses; setAppVersion below
        // sets the static client version that getClientVersion returns.
        mAppVersion = version;
    }

    public void setAppVersion(String version) {
        mCurrentAppVersion = version;
    }

    public void setBuildVersionCode(String versionCode) {
        mBuildVersionCode = versionCode;
    }

    public void setBuildVersionName(String versionName) {
        mBuildVersionName = versionName;
    }

    public void setCallLogsFile(File file) {
        mCallLogsFile = file;
    }

    /**
     * setter of call timeout
     *
     * @param val
     */
    public void setCallTimeOut(int val) {
        mCallTimeOut = val;
    }

    public void setChatLimitOfMessages(int count) {
        mLimitOfChatMessages = count;
    }

    public void setCurrentMSIDN(String mCurrentMSIDN) {
        this.mCurrentMSISDN = mCurrentMSIDN;
    }

    public void setCurrentProfile(Profile profile) {
        mCurrentProfile = profile;
    }

    public void setDefaultCountryCode(String code) {
        this.mCountryCode = code;
    }

    public void setDomainCheckUrl(String url) {
        this.mHealthCheckUrl = url;
    }

    public void setDownloadUrl(String val) {
        this.mDownloadUrl = val;
    }

    public void setFocusTime(int seconds) {
        focusTime = seconds;
    }

    public void setHostName(String hostName) {
        mHostName = hostName;
    }

    public void setHuaweiAppId(String huaweiAppId) {
        mHuaweiAppId = huaweiAppId;
    }

    /**
     * setter of {@link #mIgnoreOTP}
     *
     * @param flag
     */
    public void setIgnoreOTP(boolean flag) {
        this.mIgnoreOTP = flag;
    }

    public void setIgnoreProfiles(boolean mIgnoreProfiles) {
        this.mIgnoreProfiles = mIgnoreProfiles;
    }

    public void setInAppReviewStatus(boolean flag) {
        isInAppReviewEnabled = flag;
    }

    public void setIsAdsEnabled(boolean adsflag) {
        // ADS_STATUS_UPDATE fires only on a real change, for a non-VIP user, when
        // ApiUrls.featureEnabled is false. The event is posted to the main looper, so listeners
        // run after the field below has been assigned.
        if (!ApiUrls.featureEnabled && mIsAdsEnabled != adsflag && !isVIPUser()) {
            Core.INSTANCE.dispatchEvent("ADS_STATUS_UPDATE");
        }
        mIsAdsEnabled = adsflag;
    }

    public void setIsEwalletLinked(boolean linked) {
        mIsEwalletLinked = linked;
    }

    public void setIsGoingBackground(boolean mGoingBackground) {
        this.mGoingBackground = mGoingBackground;
    }

    public void setIsSwitchAccountEnabled(boolean flag) {
        mIsSwitchAccountEnabled = flag;
    }

    public void setJWToken(String _jwt) {
        // Writes the jwt_token preference and the memory cache together; passing null clears both.
        AppPreferences.instance.putString("jwt_token", _jwt);
        setToken(_jwt);
    }

    public void setLowerPLBound(int presence) {
        mLowerPLBound = presence;
    }

    public synchronized void setMSIDNMap(JSONObject map) {
        // Null resets both maps to empty. Otherwise the given object becomes uidToMSIDN,
        // msidnToUid is rebuilt as its inverse, and each non-empty number is saved to preferences
        // under its uid for getPhoneNumberWithUsername. Example: {"u1":"555"} gives msidnToUid
        // {"555":"u1"}; when two uids share a number, the one iterated last wins in the inverse.
        if (map == null) {
            uidToMSIDN = new JSONObject();
            msidnToUid = new JSONObject();
        } else {
            uidToMSIDN = map;

            JSONObject tempMSIDNMap = new JSONObject();
            Iterator<String> keys = uidToMSIDN.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JsonUtils.put(tempMSIDNMap, uidToMSIDN.optString(key), key);
                String _msisdn = uidToMSIDN.optString(key);
                if (!_msisdn.isEmpty())
                    AppPreferences.instance.putString(key, _msisdn);
            }
            msidnToUid = tempMSIDNMap;
        }
    }

    public void setMaximumAllowedFileSize(int size) {
        mMaxFileSizeAllowed = size;
    }

    public static void setMessageCallBack(CompletionCallback callBack) {
        Core.mCallbackSuccess = callBack;
    }

    public void setOneSignalAppId(String mOneSignalAppId) {
        this.mOneSignalAppId = mOneSignalAppId;
    }

    public void setProfilesStartIndex(int mProfilesStartIndex) {
        this.mProfilesStartIndex = mProfilesStartIndex;
    }

    public void setProfilesSwitchingPolicy(int mProfilesSwitchingPolicy) {
        this.mProfilesSwitchingPolicy = mProfilesSwitchingPolicy;
    }

    public void seDefaultProfileSwitchingDelay(int mDefaultProfileSwitchingDelay) {
        // Negative delays fall back to 5; zero is accepted as given.
        if (mDefaultProfileSwitchingDelay < 0) {
            mDefaultProfileSwitchingDelay = 5;
        }
        this.mDefaultProfileSwitchingDelay = mDefaultProfileSwitchingDelay;
    }

    public void setQRAuthUrl(String val) {
        this.mQRCodeAuthUrl = val;
    }

    public void setReceptionUrl(String mReceptionUrl) {
        this.mReceptionUrl = mReceptionUrl;
    }

    public void setRefreshChatDelegate(RefreshChatDelegate delegate) {
        this.mRefreshChatDelegate = delegate;
    }

    public void setRegistrationDomain(String value) {

        mRegistrationDomain = value;

    }

    public void setRtcConfigList(JSONArray rtcConfigListData) {
        // Builds a new list from objects with videoWidth, videoHeight, frameRate and bitrate;
        // non-object entries are skipped and missing fields become 0. A null or empty array keeps
        // the current list, while an array of only non-objects stores an empty list that
        // getRtcConfigList then replaces with the defaults.
        if (rtcConfigListData != null && rtcConfigListData.length() > 0) {
            ArrayList<RTCConfig> rtcConfigs = new ArrayList<>();
            int length = rtcConfigListData.length();
            for (int i = 0; i < length; i++) {

                JSONObject entry = rtcConfigListData.optJSONObject(i);
                if (null == entry) {
                    continue;
                }

                int videoWidth = entry.optInt("videoWidth");
                int videoHeight = entry.optInt("videoHeight");
                int frameRate = entry.optInt("frameRate");
                int bitrate = entry.optInt("bitrate");

                RTCConfig rtcConfig = new RTCConfig(videoWidth, videoHeight, frameRate, bitrate);
                rtcConfigs.add(rtcConfig);
            }
            mRtcConfigListRef.set(rtcConfigs);
        }
    }

    public void setServerAddress(String address) {
        this.mServerAddress = address;

    }

    public void setShouldTrustAll(boolean mShouldTrustAll) {
        this.mShouldTrustAll = mShouldTrustAll;
    }

    public void setSignallingHost(String signallingHost) {
        mSignallingHost = signallingHost;

    }

    public void setSocketAddress(String url) {
        mSocketAddress = url;
    }

    public void setStickersListUrl(String stickersUrl) {
        mStickersListUrl = stickersUrl;
    }

    public void setStunUrl(String stunUrl) {
        mStunUrl = stunUrl;
    }

    public void setToken(String string) {
        // Updates only the in-memory cache; setJWToken also persists the value.
        mJWTToken = string;
    }

    public void setTracedHosts(JSONArray tracedHosts) {
        // Null input gives an empty list, after which isAcceptedHost accepts nothing.
        ArrayList<String> tracedHostsData = new ArrayList<>();
        if (tracedHosts != null) {
            int length = tracedHosts.length();
            for (int i = 0; i < length; i++) {
                tracedHostsData.add(tracedHosts.optString(i));
            }
        }
        mTracedHosts = tracedHostsData;
    }

    public void setUploadUrl(String url) {
        this.mUploadUrl = url;

    }

    public void setUpperPLBound(int presence) {
        mUpperPLBound = presence;
    }

    public void setUsername(String _username) {
        // Writes SecureStorage (read by setupEssentials), AppPreferences (read by getUsername) and
        // memory; the value is stored as given, with no domain stripping.
        SecureStorage.getInstance().putValue("username", _username);
        AppPreferences.instance.putString("username", _username);
        mUsername = _username;
    }

    public void setXmppDomainIP(String mXmppDomainIP) {
        this.mXmppDomainIP = mXmppDomainIP;
    }

    public void setXmppDomainName(String mXmppDomainName) {
        this.mXmppDomainName = mXmppDomainName;
    }

    public void setupEssentials() {
        // Loads username, MSISDN and token from SecureStorage into memory when present, so later
        // getters skip the preference fallback; empty values leave the current fields untouched.
        String username = SecureStorage.getInstance().getValue("username");
        String msisdn = SecureStorage.getInstance().getValue("MSIDN");
        String jwt_token = SecureStorage.getInstance().getValue("jwt_token");
        if (jwt_token == null || jwt_token.isEmpty()) {
            Logger.debug(TAG, "setupEssentials:[no migration-happened]:[" + " isLoggedIn=" + isLoggedIn() + "]");
        } else {
            Logger.debug(TAG, "setupEssentials:[migration-happened]");
            // migration happened
            mJWTToken = jwt_token;
        }


        if (username != null && !username.isEmpty())
            this.mUsername = username;
        if (msisdn != null && !msisdn.isEmpty())
            setCurrentMSIDN(msisdn);

    }

    public void setupUserJID() {
        // Saves the computed JID as sender_user_jid; prepareApis calls this after each health
        // update, so the stored JID follows domain changes.
        String jid = getJID();
        if (jid == null || jid.isEmpty()) return;
        AppPreferences.instance.putString("sender_user_jid", jid);
    }

    public void startHealthCheck() {
        // Starting an already started HandlerThread throws; the exception is caught so a second
        // call still builds a handler and posts an immediate check. getLooper waits until the
        // thread's looper exists.
        Thread.State state = mCheckDomainThread.getState();
        try {
            mCheckDomainThread.start();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("call_vns", "state=" + state);
        }
        mHandler = new Handler(mCheckDomainThread.getLooper());
        mHandler.post(mHeartBeatRunnable);
    }

    protected void startHeartBit() {
        // Removing pending runs first keeps at most one check scheduled, due 600,000 ms (ten
        // minutes) later; before startHealthCheck creates mHandler this does nothing.
        stopHeartBit();
        if (mHandler != null) {
            mHandler.postDelayed(mHeartBeatRunnable, 600000);
        }
    }

    public void stopHeartBit() {
        // Removes only pending runs; a check already in progress finishes and reschedules itself
        // through startHeartBit.
        if (mHandler != null) {
            mHandler.removeCallbacks(mHeartBeatRunnable);
        }
    }

    public void storeIsEwalletLinked(boolean linked) {
        // Updates memory, the preference and the settings table together so all three copies
        // agree.
        setIsEwalletLinked(linked);
        AppPreferences.instance.putBoolean("EWALLET_ACCOUNT_LINKED", linked);
        DatabaseHub.settingsManager.putSetting("EWALLET_ACCOUNT_LINKED", String.valueOf(linked));
    }

    public void storeLinkedAccount(String account) {
        AppPreferences.instance.putString("LINKED_ACCOUNT", account);
        DatabaseHub.settingsManager.putSetting("LINKED_ACCOUNT", account);
    }

    public void storeMSISDN(String msisdn) {
        // Null or empty numbers are ignored, so this can't clear a stored number.
        if (msisdn != null && !msisdn.isEmpty()) {
            setCurrentMSIDN(msisdn);
            AppPreferences.instance.putString("MSIDN", msisdn);
            SecureStorage.getInstance().putValue("MSIDN", msisdn);
        }
    }

    public void storePIN(String pin) {
        // Writes both copies that getPIN reads, preference first, then the settings table.
        AppPreferences.instance.putString("AUTHENTICATION_PIN", pin);
        DatabaseHub.settingsManager.putSetting("AUTHENTICATION_PIN", pin);
    }

    public boolean shouldTrustAll() {
        return mShouldTrustAll;
    }

    /**
     * convert supplied username to jid using {@link #mXmppDomainName}
     *
     * @param userName
     * @return the jid
     */
    public String usernameToJid(String userName) {
        // Uses mXmppDomainName directly with no fallback, so before a domain is known the JID ends
        // in "@null"; a null username gives null.
        if (userName == null) return null;
        return userName + "@" + mXmppDomainName;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public String getBuildVersionCode() {
        return mBuildVersionCode;
    }

    public String getBuildVersionName() {
        return mBuildVersionName;
    }

    public File getCallLogsFile() {
        return mCallLogsFile;
    }

    public String getChannelStorage() {
        return mChannelStorage;
    }

    public String getClientVersion() {
        return mCurrentAppVersion;
    }

    public String getCurrentJid() {
        return getJID();
    }

    public DaoSession getDaoSession() {
        return mDaoSession;
    }

    public int getDefaultProfileSwitchingDelay() {
        return mDefaultProfileSwitchingDelay;
    }

    public String getFirebaseToken() {
        // Reads the firebase_token preference that continueWithToken writes when a token change is
        // saved.
        return AppPreferences.instance.getPrefString("firebase_token");
    }

    public int getFocusTime() {
        // Zero or negative values read as 1.
        if (focusTime > 0) {
            return focusTime;
        }
        return 1;
    }

    public String getHostName() {
        return mHostName;
    }

    public String getHuaweiAppId() {
        return mHuaweiAppId;
    }

    public boolean getIgnoreProfiles() {
        return mIgnoreProfiles;
    }

    public int getLimitOfChatMessages() {
        return mLimitOfChatMessages;
    }

    public int getLowerPLBound() {
        return mLowerPLBound;
    }

    public int getMaximumFileAllowedSizeInMB() {
        return mMaxFileSizeAllowed;
    }

    public String getNTPStatus() {
        // -1 until a health response or the saved preference supplies the offset, and 0 when the
        // offset was under 30 seconds.
        return mNTPStatus;
    }

    public long getNTPTimeDiff() {
        return mNTPTimeDiff;
    }

    public String getOnSignalAppId() {
        return mOneSignalAppId;
    }

    public int getProfilesStartIndex() {
        return mProfilesStartIndex;
    }

    public int getProfilesSwitchingPolicy() {
        return mProfilesSwitchingPolicy;
    }

    public String getQRAuthUrl() {
        return mQRCodeAuthUrl;
    }

    public String getRewardsEngineUrl() {
        return mRewardsEngine;
    }

    public SharedPreferences getSharedPreferences(String name, int mode) {
        // Needs ContextHost to hold a Context, which init provides.
        return ContextHost.INSTANCE.getContext().getSharedPreferences(name, mode);
    }

    public String getSocketUrl() {
        return mSocketAddress;
    }

    public String getStorageFileAuthority() {
        return mStorageFileAuthority;
    }

    public String getStunUrl() {
        return mStunUrl;
    }

    public String getTermsBaseUrl() {
        return "https://storage-h.telco.example/";
    }

    public List<String> getTracedHosts() {
        return mTracedHosts;
    }

    public int getUpperPLBound() {
        return mUpperPLBound;
    }

    public String getXmppDomainName() {
        return mXmppDomainName;
    }

    public String getmXmppDomainIP() {
        return mXmppDomainIP;
    }

    public boolean hasMessagesObservers() {
        return mMessagesObservers != null && mMessagesObservers.size() > 0;
    }

    public boolean ignoreOTP() {
        return mIgnoreOTP;
    }

    public void initXMPP() {
        // Runs on mSharedExecutor so the caller is not blocked; a failing XMPPClient.init is
        // logged and the listener is still installed. On authentication success, failed messages
        // are re-sent before pending ones, then mAuthListener and the registered listeners are
        // told, in that order.
        mSharedExecutor.execute(() -> {
            try {
                XMPPClient.INSTANCE.init();
            } catch (Exception e) {
                DebugLog.logError(e);
            }

            XMPPClient.INSTANCE.setOnAuthenticationSuccessListener(new XMPPClient.AuthenticationListener() {
                @Override
                public void onSuccess() {
                    // check to see if there is still unDeleted messages to send
                    deleteUndeletedMessages();
                    resendUnsentMessages();
                    if (mAuthListener != null) {
                        mAuthListener.onSuccess();
                    }
                    onAuthenticationSuccess();
                }

                @Override
                public void onFailure() {
                    if (mAuthListener != null) {
                        mAuthListener.onFailure();
                    }
                    onAuthenticationFail();
                }
            });
        });
    }

    public void insertFileLog(JSONObject call) {
        CallLogStore.getInstance().append(call);
    }

    public boolean isDBDeleted() {
        // True when there is no file reference, the file is gone, or no database is held; after
        // deleteDB the missing file and null mCurrentDB both make it true.
        return mDataBaseFile == null || !mDataBaseFile.exists() || mCurrentDB == null;
    }

    public boolean isDBOpened() {
        return mCurrentDB != null && mCurrentDB.isOpen();
    }

    public boolean isDBReady() {
        return mIsDBReady;
    }

    public boolean isEwalletLinked() {
        return mIsEwalletLinked;
    }

    public boolean isGoingBackground() {
        return mGoingBackground;
    }

    public boolean isInAppReviewEnabled() {
        return isInAppReviewEnabled;
    }

    public boolean isInterceptionON() {
        // Dev mode or staging turns interception on; production builds report false.
        return isDev() || mIsStaging;
    }

    public boolean isSwitchAccountEnabled() {
        return mIsSwitchAccountEnabled;
    }

    public String getAppDomain(boolean skipCheck) {
        // With skipCheck false, the app_domain stored by prepareApis is returned; the fixed domain
        // is used only while the field is null, so an empty app_domain from the health data comes
        // back empty.
        if (skipCheck) return "messenger.example";

        if (mAppDomain == null) {
            mAppDomain = "messenger.example";
        }
        return mAppDomain;
    }

    public Profile getCurrentProfile(boolean forceChange) {
        // Reparses the user_info preference with Gson when nothing is cached or forceChange is
        // set; an empty preference keeps the previous profile. On each reload the mobile number is
        // overwritten with getCurrentMSIDN, so the profile follows the stored number rather than
        // the one in user_info.
        if (mCurrentProfile == null || forceChange) {
            String data = AppPreferences.instance.getPrefString("user_info");
            String currentMobileNumber = INSTANCE.getCurrentMSIDN();
            if (data != null && !data.isEmpty()) {
                Gson gson = new Gson();
                mCurrentProfile = gson.fromJson(data, Profile.class);
            }
            if (mCurrentProfile != null)
                mCurrentProfile.setMobileNumber(currentMobileNumber);
        }
        return mCurrentProfile;
    }

    public String getDownloadUrl(boolean fromChannel) {
        // Channel downloads use channel_storage plus "download/" with one slash between, so "X"
        // and "X/" both give "X/download/"; without channel storage, or when fromChannel is false,
        // the general download URL is returned.
        if (fromChannel) {
            if (mChannelStorage != null && !mChannelStorage.isEmpty()) {
                String _downloadUrl = "";
                if (mChannelStorage.endsWith("/")) {
                    _downloadUrl = mChannelStorage + "download/";
                } else {
                    _downloadUrl = mChannelStorage + "/download/";
                }
                return _downloadUrl;
            }
        }
        return mDownloadUrl;
    }

    public String getUploadUrl(boolean fromChannel) {
        // Same rule as getDownloadUrl but with no trailing slash: "X" and "X/" both give
        // "X/upload".
        if (fromChannel) {
            if (mChannelStorage != null && !mChannelStorage.isEmpty()) {
                String _uploadUrl = "";
                if (mChannelStorage.endsWith("/")) {
                    _uploadUrl = mChannelStorage + "upload";
                } else {
                    _uploadUrl = mChannelStorage + "/upload";
                }
                Logger.debug(TAG, "aha_media:uploadUrl=" + _uploadUrl);
                return _uploadUrl;
            }
        }
        return mUploadUrl;
    }

    /**
     * Applies a health response to every endpoint. It reads the data object, takes the first comma
     * entry for signalling, server, delivery, discover, storage, TURN and STUN, lets HRC/KCA
     * forcing override them unless ignoreForce is set, then staging, persists the lists and
     * delivery URL, and finally uses the trigram to decide whether to switch APP_DOMAIN and call
     * reInit. fromCache true keeps DOMAIN_CHANGE from being dispatched.
     */
    public void prepareApis(JSONObject healthObj, boolean fromCache,
                            boolean ignoreForce) {
        if (healthObj == null) return;
        JSONObject data = healthObj.optJSONObject("data");
        // Replaced even when data is missing, so getUrlFromKey then returns null for every key.
        mApisData = data;


        String api = getHealthCheckUrl(data, "im");
        String reception = getHealthCheckUrl(data, "reception_url");

        // Only an http(s) reception URL replaces the current one; an empty or other value keeps
        // the previous mReceptionUrl.
        if (reception != null && !reception.isEmpty() && reception.startsWith("http"))
            mReceptionUrl = reception;
        String imlist = null;
        if (data != null) {
            imlist = data.optString("im_list");
            if (data.has("reg_api"))
                setRegistrationDomain(data.optString("reg_api"));
        }
        // Reset on every call; optString gives "" for a missing im_list, which splits into one
        // empty entry, while a null data object leaves the list null.
        mSignallingServerList = null;
        if (imlist != null) {
            mSignallingServerList = imlist.split(",");
        }

        if (USE_VPROD_SIGNALLING) {
            mSignallingServerList = ("https://h1.telco.example:5222," +
                    "https://h2.telco.example:5222," +
                    "https://h3.telco.example:5222," +
                    "https://h7.telco.example:5222," +
                    "https://h8.telco.example:5222," +
                    "https://h11.telco.example:5222").split(",");
        }

        String signalling = getHealthCheckUrl(data, "stream_ip");
        String server = getHealthCheckUrl(data, "api");
        String delivery = getHealthCheckUrl(data, "call");
        String discoverUrl = getHealthCheckUrl(data, "discover_api");
        if (data != null) {
            mAppDomain = data.optString("app_domain");
        }
        // Signalling defaults to the delivery host from "call"; the current mSignallingHost is
        // kept instead when it appears inside the im_list text, a substring test, so a host picked
        // by rotation survives refreshes.
        String signallingServer = delivery;

        if (mSignallingHost != null && !mSignallingHost.isEmpty() && imlist != null && imlist.contains(mSignallingHost))
            signallingServer = mSignallingHost;
        AppPreferences pref = AppPreferences.instance;
        String _serverMode = pref.getPrefString("SERVER_MODE");

        // Chained assignments update both the field and the local that later reaches reInit, so
        // forced hosts win over the response values.
        if (isForcingKCA() && !ignoreForce) {
            if (!ApiUrls.isKEndpoint(mDeliveryUrl))
                mDeliveryUrl = delivery = "https://k1.telco.example";
            if (!ApiUrls.isKEndpoint(mSignallingHost))
                mSignallingHost = signallingServer = "https://k1.telco.example";
            mServerAddress = server = "https://backend2.telco.example";
            mDiscoverUrl = discoverUrl = "https://discover2.telco.example";
        }
        if (isForcingHRC() && !ignoreForce) {
            if (!ApiUrls.isHEndpoint(mDeliveryUrl))
                mDeliveryUrl = delivery = "https://h1.telco.example";
            if (!ApiUrls.isHEndpoint(mSignallingHost))
                mSignallingHost = signallingServer = "https://h1.telco.example";
            mServerAddress = server = "https://backend1.telco.example";
            mDiscoverUrl = discoverUrl = "https://discover3.telco.example";
        }

        // Staging overrides apply only when no SERVER_MODE is chosen, so an explicit server mode
        // lets forcing stand even in staging.
        if (mIsStaging && (_serverMode == null || _serverMode.isEmpty())) {
            mDeliveryUrl = "https://stage-a.vendor.example:8888";
            mSignallingHost = "https://stage-a.vendor.example:8888";
            mServerAddress = "https://stage-a.vendor.example:443";
            mDiscoverUrl = discoverUrl = "https://stage-b.vendor.example:8888";
            delivery = "https://stage-a.vendor.example:8888";
            signallingServer = "https://stage-a.vendor.example:8888";
            server = "https://stage-a.vendor.example:443";
        }
        if (!discoverUrl.isEmpty()) mDiscoverUrl = discoverUrl;
        // The delivery URL gets a trailing slash and is persisted for getDeliveryBaseUrl, so "h"
        // becomes "h/"; an empty delivery leaves the previous value.
        if (!delivery.isEmpty()) {
            mDeliveryUrl = delivery + "/";
            pref.putString("deliveryUrl", mDeliveryUrl);
        }

        String storageUrl = getHealthCheckUrl(data, "storage");
        String turn = getHealthCheckUrl(data, "stun");

        // Forcing replaces the TURN host from the response with the fixed host of the forced site.
        if (isForcingKCA() && !ignoreForce)
            turn = "turn:203.0.113.95:3478";
        if (isForcingHRC() && !ignoreForce)
            turn = "turn:203.0.113.131:3478";

        // Staging uses its own fixed TURN host regardless of forcing or the response.
        coturnUrl = (mIsStaging) ? "turn:203.0.113.232:3478" : turn;

        // turn_list may come as a JSON array or as a comma separated string
        JSONArray array = data.optJSONArray("turn_list");
        // When turn_list is absent the static turnList becomes null here and the turnList
        // preference below is not overwritten, so getTurnListUrl later falls back to the last
        // stored list.
        if (array == null && data.has("turn_list")) {
            String response = data.optString("turn_list");
            String[] turnListString = response.split(",");
            if (turnListString.length > 0) {
                array = new JSONArray();
                for (String serverString : turnListString) {
                    array.put(serverString);
                }
            }
        }
        turnList = array;

        String response = data.optString("stun_list");
        // stun_list is read with optString, so a missing key gives "", which splits into one empty
        // element and makes stunList a one-element array holding an empty string.
        String[] stunListString = response.split(",");

        if (stunListString.length > 0) {
            array = new JSONArray();
            for (String serverString : stunListString) {
                array.put(serverString);
            }
        }
        stunList = array;

        // The stun URL handed to reInit is the API server plus ApiUrls.turnConfigPath, not an
        // entry from stun_list.
        String stunTurnUrl = server.concat(ApiUrls.turnConfigPath);
        if (turnList != null)
            pref.putString("turnList", turnList.toString());
        if (stunList != null)
            pref.putString("stunList", stunList.toString());
        if (coturnUrl != null)
            pref.putString("coturnUrl", coturnUrl);

        String trigram = data.optString("trigram");
        mSocketAddress = data.optString("websocket");
        mGamesRedirectionUrl = data.optString("games_redirection");
        // The QR authentication address is derived from the websocket address; a missing websocket
        // gives just "/qrAuthenticate".
        String qrCode = mSocketAddress + "/qrAuthenticate";

        if (isForcingKCA() && !ignoreForce)
            storageUrl = "https://storage-k.telco.example";
        if (isForcingHRC() && !ignoreForce)
            storageUrl = "https://storage-h.telco.example";
        // Staging storage wins over both forcing branches above.
        if (mIsStaging)
            storageUrl = "https://stage-b.vendor.example:443";
        mStorageUrl = storageUrl;

        String uploadUrl = getHealthCheckUrl(data, "storage_upload");
        String downloadUrl = getHealthCheckUrl(data, "storage_download");

        // In staging a missing channel_storage is written into the data object itself, which is
        // also mApisData, so getUrlFromKey sees it as well.
        if (mIsStaging) {
            if (data.optString("channel_storage").isEmpty()) {
                JsonUtils.put(data, "channel_storage", "https://stage-a.vendor.example:3443/assets");
            }
        }

        mChannelStorage = getHealthCheckUrl(data, "channel_storage");
        mRewardsEngine = getHealthCheckUrl(data, "rewards_engine");
        // Missing dedicated upload and download URLs are derived from storage: "S" gives
        // "S/upload/" and "S/download/".
        if (StringHelper.isNullOrEmptyString(uploadUrl))
            uploadUrl = storageUrl + "/upload/";
        if (StringHelper.isNullOrEmptyString(downloadUrl))
            downloadUrl = storageUrl + "/download/";

        //set jwt token
        if(data.has("jwt") && !data.optString("jwt").isEmpty()){
            // A non-empty jwt in the health data replaces the session token through setJWToken, in
            // memory and in preferences.
            INSTANCE.setJWToken(data.optString("jwt"));
        }

        // Any trigram other than hrc, empty included, selects KCA. A switch happens only when the
        // domain really changes and the matching ONLY flag allows it; reInit then pushes the new
        // endpoints to XMPPClient. In that call api (from "im") becomes the XMPP domain name and
        // signalling (from "stream_ip") the XMPP domain IP.
        if (trigram.toLowerCase().equals("hrc")) {
            if (!APP_DOMAIN.equals(HRC_DOMAIN) && !USE_KCA_ONLY) {

                APP_DOMAIN = HRC_DOMAIN;

                reInit(server, api, signallingServer, stunTurnUrl, uploadUrl,
                        downloadUrl, qrCode, signalling);
                if (!fromCache) {
                    INSTANCE.dispatchEvent("DOMAIN_CHANGE");
                }
            }
        } else {
            if (!APP_DOMAIN.equals(KCA_DOMAIN) && !USE_HRC_ONLY) {
                APP_DOMAIN = KCA_DOMAIN;

                reInit(server, api, signallingServer, stunTurnUrl, uploadUrl,
                        downloadUrl, qrCode, signalling);
                if (!fromCache) {
                    INSTANCE.dispatchEvent("DOMAIN_CHANGE");
                }
            }
        }
        // Runs after any switch: it returns at once when nothing differs from the fields and
        // otherwise calls reInit, so endpoint changes within the same domain also reach
        // XMPPClient.
        checkAndUpdateGlobalConnectionVariable(server, api, signallingServer, stunTurnUrl, uploadUrl,
                downloadUrl, qrCode, signalling);
        setupUserJID();

        Logger.debug(TAG, "-->mDeliveryUrl= " + mDeliveryUrl);
        Logger.debug(TAG, "-->mSignallingHost= " + mSignallingHost);
        Logger.debug(TAG, "-->mServerAddress= " + mServerAddress);
        Logger.debug(TAG, "-->mDiscoverUrl= " + mDiscoverUrl);
        Logger.debug(TAG, "-->uploadUrl= " + uploadUrl);
        Logger.debug(TAG, "-->downloadUrl= " + downloadUrl);
        Logger.debug(TAG, "-->trigram= " + trigram);

    }

    public void updateMSIDN(String msisdn, String username) {
        updateMSIDN(msisdn, username, true);
    }

    /**
     * Skips null or empty input, a username whose stripped form equals the number, and usernames
     * containing "mix". The previous number is looked up under the full username, then the
     * stripped one; a different, non-"null" previous number with checkChange set triggers
     * mChangeNumberDelegate. Example: stored "111", new "222" calls onNumberChanged("111", "222",
     * username).
     */
    public void updateMSIDN(String msisdn, String username, boolean checkChange) {
        boolean stopProcess = msisdn == null || msisdn.isEmpty() || username == null || username.isEmpty() || msisdn.equals(MessageHelper.stripDomain(username)) || username.contains("mix");
        if (!stopProcess) {
            String _username = MessageHelper.stripDomain(username);
            boolean isMSIDNChanged = false;
            String _currentNumber = AppPreferences.instance.getPrefString(username);
            if (_currentNumber == null || _currentNumber.isEmpty()) {
                _currentNumber = AppPreferences.instance.getPrefString(_username);
            }
            if (checkChange && _currentNumber != null && !_currentNumber.isEmpty() && !_currentNumber.equalsIgnoreCase("null") && !_currentNumber.equalsIgnoreCase(msisdn))
                isMSIDNChanged = true;
            // uidToMSIDN is keyed by the username as given, possibly a full JID, while the
            // preference below is stored under the stripped name.
            if (uidToMSIDN != null && uidToMSIDN.has(username))
                JsonUtils.put(uidToMSIDN, username, msisdn);
            else {
                if (uidToMSIDN == null)
                    uidToMSIDN = new JSONObject();
                JsonUtils.put(uidToMSIDN, username, msisdn);
            }
            String storedMsisdn = AppPreferences.instance.getPrefString(username);
            // Compares with the value under the full username; when it differs, that key is
            // removed and the number is saved under the stripped username, the key
            // getPhoneNumberWithUsername reads.
            if (!msisdn.equals(storedMsisdn)) {
                Logger.debug("vns_pref", "Setting new MSISDN in local storage");
                AppPreferences.instance.removeKey(username);
                AppPreferences.instance.putString(_username, msisdn);
            }
            if (isMSIDNChanged && mChangeNumberDelegate != null) {
                mChangeNumberDelegate.onNumberChanged(_currentNumber, msisdn, username);
            }
        }
    }

    public static String getClientId() {
        return mClientId;
    }

    public static CompletionCallback getMessageCallBack() {
        return mCallbackSuccess;
    }

    public static String getPartnerCode() {
        return mPartnerCode;
    }

    public static boolean isDev() {
        return mIsDev;
    }

    public static boolean isNewEnc() {
        return USE_NEW_ENC;
    }

    public static boolean isPhantom() {
        return USE_PHANTOM;
    }

    protected void runOnUiThread(Runnable runnable) {
        // A new Handler on the main looper is made per call, and posting always defers, even from
        // the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }

    protected void switchDomain() {
        // Posts a switchDomain service message to the bus from the main thread.
        MainThread.INSTANCE.run(() -> BusSingleton.INSTANCE.postAction(ServiceMessages.switchDomain()));
    }

    public static void removeMessageCallBack() {
        Core.mCallbackSuccess = null;
    }

    public static void setClientId(String id) {
        Core.mClientId = id;
    }

    public static void setDev(boolean flag) {
        Core.mIsDev = flag;

    }

    public static void setStaging(boolean flag) {
        Core.mIsStaging = flag;
    }

    public static void setPartnerCode(String pCode) {
        Core.mPartnerCode = pCode;
    }

    public static void useNewEnc(boolean flag) {
        USE_NEW_ENC = flag;
    }

    public static void usePhantom(boolean isUsePhantom) {
        USE_PHANTOM = isUsePhantom;
    }

    /**
     * Receives status changes from notifyMessageStatusChanged directly on the notifying thread,
     * while its locks are held.
     */
    public interface MessageStatusListener {

        void onMessageStatusChanged(String messageUniqueKey, String currentStatus,
                                    String chatJID, String date);
    }

    /**
     * Called by dispatchEvent on the main looper; args may be null when the one-argument
     * dispatchEvent was used.
     */
    public interface CoreEventListener {
        void onEvent(String eventName, Object args);
    }

    /**
     * Calls come from notifyUploadStart and notifyUploadProgress, each wrapped in MainThread.run.
     */
    public interface UploadProgressListener {

        void onUploadStarted(String messageId);

        void onUploadProgress(String uniqueId, long uploadedBytes, long totalBytes);
    }

    /**
     * Registered through addMessagesObserver; each notify helper wraps its call in MainThread.run,
     * and the two delete callbacks are overloads for one message and for a JSON array of messages.
     */
    public interface MessagesObserver {

        void onCallMessageReceived(com.ixnenex.core.sample.model.Call callMessage, String chatId);

        void onNewMessageReceived(Message message);

        void onMessageUpdateReceived(Message message);

        void onDeleteMessageReceived(String id, Message message);

        void onDeleteMessageReceived(String id, JSONArray array);
    }

    public interface ParticipantsObserver {

        void onParticipantsChanged(String channelJid, List<Contact> newParticipants, List<Contact> removedParticipants);

    }

    /**
     * Held in mResponseInterceptionDelegate; Core itself does not call it.
     */
    public interface ResponseInterceptionDelegate {

        void onResponseIntercepted(ServiceEnvelope response);

    }

    /**
     * status is -1, 18, 19 or the server's status_code, as set in checkAvailableDomain; data is
     * the parsed health object or null.
     */
    public interface DomainAvailabilityDelegate {
        void onDomainChecked(int status, JSONObject data);
    }

    /**
     * Called by updateMSIDN with the old number, the new number and the username as it was passed
     * in.
     */
    public interface ChangeNumberDelegate {
        void onNumberChanged(String oldNumber, String newNumber, String userName);
    }

    public interface RefreshChatDelegate {
        void onRefreshChat(String jid, Message msg);
    }

    /**
     * With a callback set, each prepareForToken run ends in exactly one call: onError(23) for
     * unsupported Play services, onDelayRequired while OneSignal has no player id, or onTokenReady
     * with the update decision.
     */
    public interface PushTokenCallback {
        void onDelayRequired();

        void onError(int errCode);

        void onTokenReady(String token, String onesignalId, boolean isChanged);
    }
}
