/*
 * Hosts the app's main navigation stack and connects core messaging events to the UI. onCreate
 * builds a NavigationView first, then boot registers the result launcher and the push-subscription
 * observer, loads chats and call logs once the database is ready, and bootViews creates the root
 * views, registers this activity with the core event managers and picks the chat list or the start
 * screen as root based on login state. Notification, view-link and share intents are routed in
 * onCreate and onNewIntent. Results from both the legacy callback and the registered launcher meet
 * in handleActivityResult. Core callbacks update ChatManager models and are re-broadcast under
 * NotificationHub keys, and onDestroy undoes the registrations and clears the singletons'
 * references to this instance.
 */
package com.ixnenex.octochat.activites;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.util.CommonUtils;
import app.util.DeviceUtils;
import app.util.PrefsStore;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.onesignal.OSSubscriptionObserver;
import com.onesignal.OSSubscriptionState;
import com.onesignal.OSSubscriptionStateChanges;
import com.onesignal.OneSignal;
import com.ixnenex.core.Core;
import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.core.sample.manager.ChatEventManager;
import com.ixnenex.core.sample.manager.ContactEventManager;
import com.ixnenex.core.sample.manager.InstantMessageManager;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.AItem;
import com.ixnenex.core.sample.model.ChannelChat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.sample.model.GroupChat;
import com.ixnenex.core.service.client.XMPPClient;
import com.ixnenex.library.models.Profile;
import com.ixnenex.model.Channel;
import com.ixnenex.model.Message;
import com.ixnenex.model.Recent;
import com.ixnenex.model.Vcard;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.calls.ConferenceCallActivity;
import com.ixnenex.octochat.backend.managers.AppUpdateManager;
import com.ixnenex.octochat.backend.managers.AudioRouter;
import com.ixnenex.octochat.backend.managers.CallLogManager2;
import com.ixnenex.octochat.backend.managers.ChatContactManager;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.backend.managers.ETNotificationManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.billing.BillingClientLifecycle;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.cells.chat.ETChatIncomingMessage;
import com.ixnenex.octochat.core.navigation.NavigationTabBar;
import com.ixnenex.octochat.core.navigation.NavigationView;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.firebase.FireEventsManager;
import com.ixnenex.octochat.model.CallViewModel;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.network.Reachability;
import com.ixnenex.octochat.views.calls.CallUtils;
import com.ixnenex.octochat.views.chat.BroadCastChatView;
import com.ixnenex.octochat.views.chat.ChatBaseView;
import com.ixnenex.octochat.views.chat.ChatMediaPreviewView;
import com.ixnenex.octochat.views.chat.ChatMessageManager;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.octochat.views.common.LabelContainerView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.settings.ProfileSettingsView;
import com.ixnenex.octochat.views.signup.GetStartedView;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.MainThread;
import com.ixnenex.utils.MediaFileHelper;
import com.ixnenex.utils.MessageHelper;
import com.ixnenex.utils.QueueRegistry;
import com.ixnenex.utils.StringHelper;

import app.account.ContactImporter;
import app.biometric.BiometricHelper;
import app.bundle.ChatBundleMapper;
import app.callback.CompletionCallback;
import app.call.RpcManager;
import app.call2.ContactApi;
import app.call2.GroupManager;
import app.call2.NotificationReceptionManager;
import app.channel.ChannelManager;
import app.contacts.ContactDisplay;
import app.contacts3.DatabaseHub;
import app.contacts3.RecentChatManager;
import app.contacts3.SettingsManager;
import app.error.DebugLog;
import app.event.ContactList;
import app.event.CoreResult;
import app.event.ErrorResponse;
import app.event.ProfileItem;
import app.events2.NotificationHub;
import app.net.RemoteConfigHandler;
import app.service.message.ResultCodes;
import app.service.message.ServiceEnvelope;
import app.service.message.ServiceMessage;
import app.service.message.ServiceMessages;
import analytics.EventTracker;
import app.mention.MentionInfo;
import app.mention.MentionSpan;
import ads.cache.AdsViewCache;
import app.ui.OverlayPopup;
import app.config.ThemeHelper;
import app.json.JsonUtils;
import app.listener.PermissionCallback;
import app.listener.UriListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.gochat.app.R;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

import bus.ResponseListener;

/**
 * Implements the core listener interfaces so bootViews can register this same instance with
 * InstantMessageManager, ChatEventManager, ContactEventManager and the bus. It is also the
 * LockActivity listener and the OneSignal subscription observer, so those callbacks arrive here as
 * well.
 */
public class MainActivity extends BaseActivity implements
        NotificationHub.NotificationListener,
        InstantMessageManager.MessageListener,
        ChatEventManager.ChatEventListener,
        ContactEventManager.ContactEventListener,
        MentionSpan.OnMentionClickListener, LockActivity.LockListener, OSSubscriptionObserver
 {

    /**
     * Handle of the most recent rooted-device check submitted to executor. bootViews sets it when
     * logged in and every onResume replaces it, so onDestroy can cancel only the latest
     * submission.
     */
    private Future bootTask;

    /**
     * Five worker threads shared by the rooted check, the chat and call-log loads and ad
     * preparation, so these jobs stay off the UI thread and may run in parallel.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(5);

    /**
     * Set when a one-to-one or group call screen is started from here, and reset to false on every
     * onResume.
     */
    public boolean callLaunched = false;
    public boolean animating = false;

    private static final String TAG = "MainActivity";

    private Call contactFetchCall;

    /**
     * True while a lock screen (LockActivity or the device-credential prompt) has been launched
     * and not yet answered. onResume does not lock again while it is set, and onPause, onCancel,
     * onUnlocked and request 89 clear it.
     */
    public boolean passwordProtected;

    /**
     * Becomes true after a successful unlock and is not reset anywhere in this class, so once set,
     * onResume stops showing the lock for the rest of this instance's life.
     */
    public boolean passwordEntered;

    /**
     * Group being left. When the exitGroupChat response arrives, its topic subscription is dropped
     * and the field is cleared, so a later response does not unsubscribe it a second time.
     */
    protected AChat leavingChat;

    /**
     * Number checked when request 10 returns cancelled. If it still resolves to a contact id, the
     * permission callback reports success anyway and the field is cleared.
     */
    protected String pendingJid;

    /**
     * navigator is created in onCreate, and the other view fields below are built in bootViews.
     * navigator, tabBar, popupManager and the three root views are nulled in onDestroy, so code on
     * late callbacks must check them for null.
     */
    NavigationView navigator;
    OverlayPopup tabBar;
    PopupOverlay popupManager;
    GetStartedView homeView;
    ChatBaseView chatsView;
    View overlayView;
    LocationManager locationManager;
    ProfileSettingsView profileView;
    /**
     * One-shot callback for request 10. handleActivityResult nulls it after every result of that
     * request, so it fires at most once.
     */
    PermissionCallback contactPermissionCallback;
    /**
     * Receives the picked URI, or null, for requests 11 and 12.
     */
    UriListener uriListener;
    /**
     * Created in bootViews, registered in onResume only on tablets, and unregistered in onPause
     * and onDestroy, so it listens only while the activity is in the foreground.
     */
    ContentObserver rotationObserver;

    /**
     * Task used for bootTask. It runs off the UI thread because the root check may be slow.
     */
    private Runnable bootRunnable = () -> checkRootedDevice();

    /**
     * Reset to 0 in onCreate. onResume asks the core to check the available domains only while
     * this is above zero.
     */
    private int domainCheckState = 0;

    /**
     * Guards loadChatsAndCalls so that it runs once, either from boot when the database is already
     * ready or later from onDbReady.
     */
    private boolean dbLoaded = false;

    /**
     * Assigned in boot by registerActivityLauncher. Until then startActivityForEvent silently
     * launches nothing.
     */
    private ActivityResultLauncher<Intent> activityLauncher;

    /**
     * Request id last passed to startActivityForEvent. The launcher callback uses it as the
     * request code when the returned data carries no event_id extra, or when no data comes back.
     */
    private int eventId;

    /**
     * Counts getUserProfile responses that carried no ProfileItem. It is reset to 0 on success,
     * and once it reaches 2 the stored user_info profile is used instead.
     */
    private int profileFetchAttempts = 0;

    /**
     * Tags the intent with event_id and remembers the id in eventId, so the launcher callback can
     * tell which request a result belongs to. Before boot registers the launcher nothing is
     * launched, and exceptions are only logged.
     */
    public void startActivityForEvent(Intent intent, int id) {
        try {
            eventId = id;
            intent.putExtra("event_id", id);
            if (activityLauncher != null)
                activityLauncher.launch(intent);
        } catch (Exception e) {
            DebugLog.logError(e);
        }
    }

    /**
     * Obtained from App in observeBilling and added as an observer of this activity's lifecycle.
     */
    private BillingClientLifecycle billingLifecycle;

    /**
     * Non-null while a view link is being resolved. handleViewIntent drops further links until the
     * worker clears it or onPause interrupts it.
     */
    private Thread deepLinkThread;
    /**
     * Connection used only to read a short link's redirect target. It is disconnected and nulled
     * after each attempt, and closed first if an earlier one is still held.
     */
    private HttpURLConnection deepLinkConnection;

    private AdsViewCache adsViewCache;
    /**
     * Set in onPause. onResume compares it with the current time to tell whether at least 30
     * seconds passed while away.
     */
    private Date lastPauseTime;

    /**
     * "ar" or "en", recorded in onPause from the layout direction. It is null before the first
     * pause, which isLanguageChanged treats as a change.
     */
    private String currentLanguage;

    /**
     * Secondary receivers of chat events. Each chat callback forwards to them after its own
     * handling and skips null entries. onDestroy clears the list.
     */
    ArrayList<ChatEventManager.ChatEventListener> chatEventListeners;

    /**
     * Builds a single-participant call bundle, marks a call as in progress on App, shows the
     * ongoing-call notification and starts ConferenceCallActivity in a new task that stays out of
     * recents. The keyboard is hidden first so it is not left open over the call screen.
     */
    private void startOutgoingCall(Contact participant, boolean isVideo) {
        hideKeyboard();

        Bundle args = new Bundle();

        JSONObject contactJson = new JSONObject();

        // Registers the callee with the shared contact manager before the call screen starts, so
        // the contact is already known when the call UI looks it up.
        ContactManager.INSTANCE.addContact(participant);

        JsonUtils.putString(contactJson, "username", participant.getUsername());
        JsonUtils.putString(contactJson, "mobileNumber", participant.getPhoneNumber());

        // The call screen takes participants as a JSON array string even for one callee, for
        // example [{"username":"u1","mobileNumber":"5550100"}].
        JSONArray participants = new JSONArray();
        participants.put(contactJson);
        args.putString("participants", participants.toString());
        args.putBoolean("outgoing", true);
        args.putBoolean("isVideo", isVideo);
        args.putBoolean("isFreshCall", true);
        args.putString("notifCallerName", participant.getName());
        args.putString("notifSocketID", Core.INSTANCE.getUsername());


        Intent callIntent = new Intent(App.instance, ConferenceCallActivity.class);
        App.instance.applyActiveIconComponent(callIntent, true);
        callIntent.putExtra("data", args);
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        callLaunched = true;
        // Both flags are raised before the activity starts. onResume reads callInProgress together
        // with RpcManager.callId to decide whether to show the call bar.
        App.instance.callInProgress = true;

        App.instance.setPendingCallBundle(args);
        args.putString("notifCallID", Core.INSTANCE.getMessageId());
        // A fresh CallViewModel is installed on App for each outgoing call, so the new call screen
        // does not reuse state from a previous call.
        App.instance.callViewModel = new CallViewModel();
        CallUtils.getInstance().showCallNotification(args, false, true);
        startActivity(callIntent);

    }

    /**
     * Gets the ad cache lazily and starts loading ads. It is reached from the executor through
     * prepareAds, and later calls reuse the cache already held.
     */
    private void initAdsViewCache() {
        if (adsViewCache == null) {
            adsViewCache = AdsViewCache.getInstance(getApplicationContext());
            adsViewCache.loadAds();
        }
    }


    /**
     * Handles a tap on a push notification. Delivery and click reports go out first. Then either
     * an external link opens in the browser, or the chat in the CHAT bundle is opened. It stops
     * when the user is logged out, when the root view is not the chat list, or when that chat is
     * already on screen.
     */
    private void handleNotificationIntent(Intent intent) {

        Bundle chatBundle = intent.getBundleExtra("CHAT");
        ArrayList<String>  oneSignalIds = intent.getStringArrayListExtra("oneSignalNotificationId");
        // Reports run before any early return, so ids are reported even when no chat ends up
        // opening. Null id lists are passed through as they are.
        NotificationReceptionManager.getInstance().reportReceivedList(oneSignalIds);

        ArrayList<String> messageList = intent.getStringArrayListExtra("NotificationMessageIds");
        MessageHelper.sendPushClicked(messageList,oneSignalIds,null);


        // External links bypass all chat routing. A browser launch failure is swallowed, and the
        // notification is cancelled either way. notification_id falls back to -1 when absent.
        if (intent.getBooleanExtra("is_external_link", false)){
            // open this message up in the browser
            String url = intent.getStringExtra("url");

            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(url));
                startActivity(browserIntent);
            } catch (Exception exc) {}

            ETNotificationManager.INSTANCE.cancelNotificationById(
                    intent.getIntExtra("notification_id", -1));
            return;
        }

        if(chatBundle==null){
            return;
        }

        // The bundle is mapped to a chat item first. A bundle that cannot be mapped ends handling
        // quietly.
        final AItem chatItem = ChatBundleMapper.chatFromBundle(chatBundle);
        if (chatItem == null)
            return;

        if (!Core.INSTANCE.isLoggedIn()) {
            Logger.debug(TAG, "-->not logged in!!");
            return;
        }

        // Taps are ignored while a non-chat root, such as the start screen, is installed. When
        // navigator is null this check is skipped and later steps decide.
        if(navigator!=null){
            if(!(navigator.getRootView() instanceof ChatBaseView)){
                return;
            }
        }

        // return if in the same chat, from where the notification came from
        ChatView chatView = getCurrentChatView();
        if (chatView != null && chatView.getCurrentChat() != null) {
            AItem openChat = chatView.getCurrentChat();
            String notficationChatId = chatItem.getId();

            if (openChat != null && notficationChatId != null) {
                if (notficationChatId.equals(openChat.getId())) {
                    return;
                }
            }
        }

        // Prefers the chat ChatManager already holds, which has its full state, and falls back to
        // the item rebuilt from the bundle when the manager does not know the id.
        AItem chat = ChatManager.getInstance().getChat(chatItem.getId());

        if (chat instanceof ChannelChat) {
            Logger.debug("CHANNELS_TAG", TAG + ", received channel notification!");
        }
        // The stack is reset to the chat list before opening, except when navigator reports
        // profileView as its second view, in which case the chat is pushed on top of the current
        // stack.
        if (navigator != null && !navigator.isSecondView(profileView)) {
            navigator.popAllButRoot();
        }
        if (chat != null) {
            ChatActionController.getInstance().openChat(chat);
        } else {
            ChatActionController.getInstance().openChat(chatItem);
        }

    }

    /**
     * Handles ACTION_VIEW links on a worker thread. Links containing /c/ open a channel by its
     * link code, and links containing /d/ go to DeepLinkHandler. Any other URL is requested
     * without following redirects, and its Location header is parsed by handleDeepLinkPath back on
     * the UI thread. Null intents, other actions and empty data are ignored.
     */
    private void handleViewIntent(final Intent intent) {
        if(intent == null || intent.getAction() == null){
            return;
        }

        if (intent.getAction().equalsIgnoreCase("android.intent.action.VIEW")){
            Uri data = intent.getData();

            // The originating notification is cancelled even when the intent carries no link data.
            if (intent.hasExtra("notification_id")) {
                int notificationId = intent.getIntExtra("notification_id", -1);
                ETNotificationManager.INSTANCE.cancelNotificationById(notificationId);
            }

            if (data != null) {

                final String uriString = data.toString();
                if (uriString == null || uriString.isEmpty()) {
                    return;
                }

                // ignore while a previous link is still being resolved
                if (deepLinkThread != null)
                    return;

                deepLinkThread = new Thread(new Runnable() {

                    // Runs on the UI thread. The text is taken from the first occurrence of
                    // deeplink and split on slashes. For example, deeplink/games/puzzle/uae gives
                    // section games, category puzzle and country uae, while deeplink/news/uae
                    // gives country uae with an empty category. Sections not listed below are
                    // ignored. Paths with /d/ instead are handed to DeepLinkHandler with the text
                    // after the last /d/.
                    private void handleDeepLinkPath(String path, String refSource) {
                        if ( path!= null && path.contains("deeplink")) {
                            // path is like deeplink/smiles/countries/usa

                            String pathString = path.substring(path.indexOf("deeplink"),
                                    path.length());

                            String[] array = pathString.split("/");
                            String section = "";
                            String category = "";
                            String country = "";

                            if (array.length > 0) {
                                if (array[0].equalsIgnoreCase("deeplink")) {
                                    if (array.length > 1)
                                        section = array[1];

                                    // with only three parts the last one is taken as the country
                                    if (array.length > 3) {
                                        category = array[2];
                                        country = array[3];
                                    } else if (array.length > 2) {
                                        country = array[2];
                                    }

                                    // do section action
                                    if (!section.isEmpty()) {

                                        // smiles opens the discover tab filtered by country. The
                                        // content sections open a discover deep link with category
                                        // and country, tagged with the Banner source. Both do
                                        // nothing when logged out or when no navigator exists.
                                        switch (section) {
                                            case "smiles":

                                                tabBar.hideOverlay();
                                                if (navigator != null && Core.INSTANCE.isLoggedIn()) {
                                                    navigator.popAllButRoot();

                                                    // Removes a language query left stuck to the last
                                                    // segment, so usa?lang=en becomes usa. Other query
                                                    // strings are kept.
                                                    if(country!=null){
                                                        country = country.replace("?lang=ar","");
                                                        country = country.replace("?lang=en","");
                                                    }

                                                    chatsView.switchToDiscover(false, country);
                                                }

                                                break;
                                            case "games":
                                            case "news":
                                            case "things_to_do":
                                            case "calendar":
                                            case "stickers":

                                                if (navigator != null && Core.INSTANCE.isLoggedIn()) {
                                                    tabBar.hideOverlay();

                                                    // The stack is not popped while a navigation
                                                    // animation runs, but the discover link still opens
                                                    // on whatever is showing.
                                                    if(!navigator.animating) {
                                                        navigator.popAllButRoot();
                                                    }
                                                    if(country!=null){
                                                        country = country.replace("?lang=ar","");
                                                        country = country.replace("?lang=en","");
                                                    }
                                                    chatsView.openDiscoverDeepLink(section, category,
                                                            country, "Banner");
                                                }

                                                break;


                                        }
                                    }

                                }
                            }
                        } else if (path!=null && path.contains("/d/")) {

                            // Only the text after the last /d/ is dispatched, so .../d/x1 gives
                            // x1. refSource tells DeepLinkHandler where the link came from.
                            String[] array = path.split("/d/");
                            String lastString = array[array.length -1];

                            DeepLinkHandler.getInstance().dispatchDeepLink(MainActivity.this, lastString, refSource);
                        }

                    }


                    @Override
                    public void run() {
                        try {
                            // Channel links: the code after the last /c/ is looked up by the sync
                            // manager. The result is moved to the UI thread before any view is
                            // touched, and a null channel opens nothing.
                            if (uriString!=null && uriString.contains("/c/")) {
                                String[] array = uriString.split("/c/");
                                String lastString = array[array.length -1];

                                if (lastString != null && !lastString.isEmpty()) {
                                    ChannelManager.ChannelCallback  callback = new ChannelManager.ChannelCallback() {
                                        @Override
                                        public void onChannel(Channel channel) {
                                            if (channel != null) {
                                                ChannelChat channelChat = new ChannelChat(channel);

                                                MainActivity.this.runOnUiThread(() -> {
                                                    openChannel(channelChat);
                                                });
                                            }
                                        }

                                        // Hides the overlay and, unless profileView is the
                                        // navigator's second view, clears the stack before opening
                                        // the channel chat.
                                        private void openChannel(ChannelChat channelChat) {
                                            tabBar.hideOverlay();

                                            if (navigator != null &&
                                                    !navigator.isSecondView(profileView)) {
                                                navigator.popAllButRoot();
                                            }

                                            ChatActionController.getInstance().openChat(channelChat);
                                        }
                                    };

                                    ServiceManager.getInstance().syncManager.getChannelByLink(lastString,
                                            callback);


                                }
                                // The guard is cleared as soon as the lookup is requested, not
                                // when the channel arrives, so another link can be processed in
                                // the meantime.
                                deepLinkThread = null;
                                return;
                            }

                            if (uriString!=null && uriString.contains("/d/")) {
                                String[] array = uriString.split("/d/");
                                String lastString = array[array.length -1];

                                DeepLinkHandler.getInstance().dispatchDeepLink(MainActivity.this,
                                        lastString, "deeplink");

                                deepLinkThread = null;
                                return;
                            }

                            // Closes any connection left by an earlier attempt before a new one
                            // replaces it.
                            if (deepLinkConnection != null) {
                                deepLinkConnection.disconnect();
                                deepLinkConnection = null;
                            }

                            URL url = new URL(uriString);
                            deepLinkConnection = (HttpURLConnection) url.openConnection();
                            // Redirects are not followed, so the target path is read from the
                            // Location header and parsed locally instead of being fetched.
                            deepLinkConnection.setInstanceFollowRedirects(false);
                            deepLinkConnection.connect();

                            int responseCode = deepLinkConnection.getResponseCode();
                            // The response code is only printed. The Location header is read
                            // whatever the code is.
                            System.out.println(responseCode);

                            String newLocation = deepLinkConnection.getHeaderField("Location");

                            deepLinkConnection.disconnect();
                            deepLinkConnection = null;

                            // newLocation is null when the response is not a redirect, and
                            // handleDeepLinkPath then does nothing.
                            runOnUiThread(() -> handleDeepLinkPath(newLocation, "deeplink"));

                        } catch (IOException e) {
                            DebugLog.logError(e);
                        }

                        // Reached after the redirect lookup, or after an IOException is logged, so
                        // the next VIEW intent is accepted.
                        deepLinkThread = null;
                    }
                });

                deepLinkThread.start();
            }

        }
    }

    /**
     * Controls the full-screen overlay added in onCreate: true makes the overlay invisible and
     * shows the app content underneath, and false makes it visible, covering the content while a
     * lock is pending. It does nothing before the overlay exists.
     */
    private void setContentHidden(boolean hidden){

        if (overlayView != null) {
            if (hidden) {
                overlayView.setVisibility(View.INVISIBLE);
            } else {
                overlayView.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Maps the current direction to "ar" for right-to-left and "en" otherwise, and compares it
     * with the value saved at pause. For example, after switching from English to Arabic while
     * away, "en" differs from "ar" and the result is true. It is also true on the first resume,
     * when nothing has been saved yet.
     */
    private boolean isLanguageChanged() {

        boolean islanguageChanged = false;
        String toLanguage = "en";
        if (App.instance.isRtl())
            toLanguage = "ar";

        if (currentLanguage == null || !currentLanguage.equals(toLanguage)) {
            islanguageChanged = true;

        }
        return islanguageChanged;
    }

    /*
    Builds attachments for the selected files and notifies listeners on the UI thread
     */
    private void handleSharedFiles(Intent data) {

        // Runs on chatQueue, off the UI thread. A single pick arrives in getData and a
        // multi-select in ClipData. In the multi-select loop, items whose attachment cannot be
        // built are skipped.
        JSONArray receivedList = new JSONArray();

        if (data.getData() != null) {

            Uri uri = data.getData();
            JSONObject result = ChatActionController.getInstance().buildFileAttachment(uri);

            receivedList.put(result);
        } else if (data.getClipData() != null) {

            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                Uri uri = data.getClipData().getItemAt(i).getUri();


                JSONObject result = ChatActionController.getInstance().buildFileAttachment(uri);

                if (result != null)
                    receivedList.put(result);
            }

        }

        // notify success callback
        if (receivedList.length() > 0) {

            runOnUiThread(() -> {
                notifyFileSelected(receivedList);
            });

        }
    }

    /**
     * Publishes the attachment array under NOTIFY_FILE_SELECTED for whichever view opened the
     * picker.
     */
    private static void notifyFileSelected(JSONArray receivedList) {
        NotificationHub.dispatch("NOTIFY_FILE_SELECTED",receivedList);

    }

    /**
     * Repackages the core typing event into a JSON dict with chatId, contactId and isTyping, and
     * broadcasts it as CONTACT_IS_TYPING. No typing state is kept here.
     */
    @Override
    public void onTypingStatusChanged(String chatId, String contactId, boolean isTyping) {
        JSONObject dict = new JSONObject();
        JsonUtils.putString(dict, "chatId", chatId);
        JsonUtils.putString(dict, "contactId", contactId);
        JsonUtils.putObject(dict, "isTyping", isTyping);
        NotificationHub.dispatch("CONTACT_IS_TYPING", dict);
    }

    /**
     * Runs on the executor at logged-in boot and on every resume. A rooted result broadcasts
     * DELETE_ACCOUNT with the ROOTED_DEVICE_MAIN reason; otherwise nothing happens.
     */
    private static void checkRootedDevice(){
        boolean rooted = DeviceUtils.isRooted();
        if (rooted) {
            NotificationHub.dispatch("DELETE_ACCOUNT","ROOTED_DEVICE_MAIN");
        }
    }

    /**
     * loadChats callback after a member joins. If the chat is in the reloaded list, its row at
     * that index is focused; otherwise, or when the list is null, the chat search is cleared.
     */
    private void refreshChatAfterAdd(final AChat chat, List<AChat> items) {
        int targetIndex = items != null ? items.indexOf(chat) : -1;
        if (items != null && targetIndex != -1 && targetIndex < items.size()) {
            if (chatsView != null) {
                chatsView.focusChatAt(targetIndex);
            }
        } else {
            if (chatsView != null) {
                chatsView.clearChatSearch();
            }
        }

    }


    /**
     * Same rule as refreshChatAfterAdd, used after a member leaves. A chat missing from the
     * reloaded list clears the search.
     */
    private void refreshChatAfterRemove(final AChat chat, List<AChat> items) {
        int targetIndex = items != null ? items.indexOf(chat) : -1;
        if (items != null && targetIndex != -1 && targetIndex < items.size()) {
            if (chatsView != null) {
                chatsView.focusChatAt(targetIndex);
            }
        } else {
            if (chatsView != null) {
                chatsView.clearChatSearch();
            }
        }

    }

    /**
     * Runs on a background thread. Only the recent entry whose stored last message has this mid,
     * compared ignoring case, gets the new status. For example, a read receipt for an older
     * message leaves the preview unchanged. Save failures are logged.
     */
    private static void updateMessageStatus(String chatId, String mid, String status) {
        RecentChatManager mRecentManager = DatabaseHub.recentChatManager;
        Recent target = mRecentManager.findRecent(chatId);
        if (target != null) {

            JSONObject json = JsonUtils.parseJsonObject(target.getLastMessage());
            if (json != null && json.optString("mid").equalsIgnoreCase(mid)) {
                JsonUtils.putString(json, "status", status);

                target.setLastMessage(json.toString());

                // update entity-recent with new status
                try {
                    mRecentManager.saveRecent(target);
                } catch (Exception e) {
                    DebugLog.logError(e);
                }

            }

        }
    }

    /**
     * Runs on the UI thread through onNotification. Only CHANGE_THEME is handled here: views,
     * overlay, loader and status bar are repainted with the current theme. Every type, including
     * that one, is then forwarded to ChatActionController.
     */
    private void handleNotification(String type, Object value) {

        switch (type) {
            case "CHANGE_THEME":
                String id = ThemeHelper.theme;

                if (navigator != null) {
                    navigator.onThemeChanged(id);
                }
                if (homeView != null) {
                    homeView.onThemeChanged(id);
                }
                if (chatsView != null) {
                    chatsView.onThemeChanged(id);
                }

                // overlayView is used without a null check, so CHANGE_THEME is expected to arrive
                // only after onCreate has created it.
                overlayView.setBackgroundColor(ThemeHelper.getColorId("app_bg"));
                LoaderPopupView.getInstance().onThemeChanged(ThemeHelper.theme);
                setupStatusBar();
                break;
        }
        ChatActionController.getInstance().onNotification(type, value);
    }



    /*
    Clicking on mentioned users
     */
    @Override
    public void onMentionClick(View widget, MentionInfo mentionInfo) {
        // Builds a Contact from the mention's vcard and opens its profile through its chat, which
        // ChatManager creates if needed. Mentions without a vcard, or of the current user, do
        // nothing.
        if (mentionInfo != null) {

            final Vcard vcard = mentionInfo.vcard;


            if (vcard != null) {
                String userId = vcard.getJid();

                // dont open if self
                if (com.ixnenex.octochat.model.ChatContactManager.getInstance().isCurrentUserId(userId))
                    return;

                String fullName = mentionInfo.vcard.getPhoneName();
                String mobileNumber = mentionInfo.vcard.getServerUserName();
                String image = mentionInfo.vcard.getImage();
                String status = mentionInfo.vcard.getDescription();


                Contact contact = new Contact();
                contact.setId(userId);
                contact.setName(fullName);

                // The phone number comes from the jid with its domain stripped, not from the
                // vcard's server user name read above.
                String number = MessageHelper.stripDomain(userId);

                contact.setPhoneNumber(number);
                contact.setPresentationSentence(status);
                contact.setIsVip(mentionInfo.vcard.isVip());
                contact.setPictureUrl(image);

                // openContactProfile runs from the ChatManager callback, once a chat exists for
                // the contact.
                ChatManager.getInstance().getOrCreateChat(contact, chat -> openContactProfile(contact, chat));

            }

        }
    }

    /**
     * Dispatches VIEW_PROFILE_INFO with the chat id and the Contact object itself, for the profile
     * view to render.
     */
    private static void openContactProfile(Contact contact, AChat chat) {
        JSONObject json = new JSONObject();
        JsonUtils.putString(json, "chatId", chat.getId());
        JsonUtils.putObject(json, "contact", contact);

        NotificationHub.dispatch("VIEW_PROFILE_INFO", json);
    }

    /**
     * type is the request code (5, 6 or 22), so listeners know which tone setting was picked. A
     * null URI, which the ringtone picker returns for silent, is sent as the tone "none".
     */
    protected void sendRingtoneResult(int type, Uri uri) {
        JSONObject json = new JSONObject();
        JsonUtils.putInt(json, "section", type);
        if (uri != null)
            JsonUtils.putString(json, "tone", uri.toString());
        else
            JsonUtils.putString(json, "tone", "none");
        NotificationHub.dispatch("RINGTONE_PICKER_RESULT", json);
    }


    /**
     * Ignored entirely while RpcManager.canStartCall is false. Otherwise it goes through the same
     * connection check as video calls.
     */
    protected void startAudioCall(Contact participant) {

        if (!RpcManager.canStartCall)
            return;

        startCallWithPermissionCheck(participant, false);

    }


    /**
     * Asks RpcManager for the connection status and, when it reports not connected, shows its
     * message and stops. A null status counts as connected. Audio focus is requested before the
     * call screen starts.
     */
    protected void startCallWithPermissionCheck(Contact participant, boolean isVideo) {

        Pair<Boolean,String> connState = RpcManager.getInstance().getConnectionStatus(false);

        if (connState != null && !connState.first) {
            showToast(connState.second);
            return;
        }


        AudioRouter.getInstance().requestAudioFocus();

        AppPreferences.instance.getJsonBoolean("HIDE_ICP_VIEW");

        String countryCode = Core.INSTANCE.getDefaultCountryCode();

        if (countryCode != null && countryCode.equalsIgnoreCase("971")) {

            startOutgoingCall(participant, isVideo);
        } else {

            startOutgoingCall(participant, isVideo);
        }


    }

    /**
     * Same gate as startAudioCall, with isVideo set to true.
     */
    protected void startVideoCall(final Contact participant) {
        if (!RpcManager.canStartCall)
            return;

        startCallWithPermissionCheck(participant, true);
    }

    /**
     * Needs a non-empty members array. isVideo defaults to false, so a missing flag means an audio
     * call. blockedNames is passed as a string, empty when absent, and the caller name is fixed as
     * Group Call. The launch flags match one-to-one calls.
     */
    protected void startGroupCall(JSONObject json) {
        if (json == null)
            return;

        JSONArray members = json.optJSONArray("members");
        if (members == null || members.length() == 0)
            return;

        boolean isVideo = json.optBoolean("isVideo");

        Bundle di = new Bundle();
        di.putString("participants", members.toString());
        di.putBoolean("outgoing", true);
        di.putBoolean("isVideo", isVideo);

        di.putString("blockedNames", (json.optString("blockedNames")));

        di.putBoolean("isFreshCall", true);
        App.instance.setPendingCallBundle(di);
        di.putString("notifCallID", Core.INSTANCE.getMessageId());
        di.putString("notifSocketID", Core.INSTANCE.getUsername());
        di.putString("notifCallerName", "Group Call");

        Intent callIntent = new Intent(App.instance, ConferenceCallActivity.class);
        App.instance.applyActiveIconComponent(callIntent, true);
        callIntent.putExtra("data", di);
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        callLaunched = true;
        App.instance.callViewModel = new CallViewModel();
        CallUtils.getInstance().showCallNotification(di, false, true);
        startActivity(callIntent);

    }


    /**
     * Walks the tab bar for the first tab whose data id is calls, ignoring case, and sets its
     * index number. It stops at that match and does nothing when the bar or its tabs are missing.
     */
    public void selectCallsTab(int index) {

        if (navigator != null) {
            NavigationTabBar tabBar = navigator.tabBar;
            if (tabBar != null) {
                ArrayList<NavigationTabBar.TabItem> tabs = tabBar.tabs;
                if (tabs != null) {
                    int tabCount = tabs.size();

                    if (tabCount > 0) {
                        for (int i = 0; i < tabCount; i++) {
                            NavigationTabBar.TabItem tabItem = tabs.get(i);
                            if (tabItem != null && tabItem.getData() != null) {
                                JSONObject json = tabItem.getData();

                                if(json!=null && json.optString("id").equalsIgnoreCase("calls")){
                                    tabItem.setTabIndexNumber(index);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the app's billing lifecycle as an observer of this activity's lifecycle so it follows
     * start and stop. The purchase LiveData is observed with this activity as owner, so it stays
     * active only while the activity is started.
     */
    public void observeBilling() {
        billingLifecycle = App.instance.getBillingLifecycle();
        getLifecycle().addObserver(billingLifecycle);
        billingLifecycle.purchaseLiveData.observe(this, new Observer<List<Purchase>>(){
            @Override
            public void onChanged(List<Purchase> purchases) {
            } });
    }
    /**
     * Needs navigator to exist, because it reads the screen width; onCreate creates it first. The
     * result launcher is registered here because the activity result API allows registration only
     * before the activity is started.
     */
    protected void boot() {
        Logger.debug(TAG, "->boot");

        AppPreferences.instance.putBoolean("SHOULD_RE_SYNC", true);
        OneSignal.addSubscriptionObserver(this);
        registerActivityLauncher();

        //Cap value for media bubble images. Fitting value depending on screen width
        int max = ETChatIncomingMessage.maxMediaWidth;
        // Caps the static bubble width using 78% of the screen width, passed through pixelsToDp.
        // For a width of 1000 that is pixelsToDp(780). The value is only lowered, never raised,
        // and it persists for later views.
        int capped = CommonUtils.pixelsToDp(navigator.getScreenWidth(true) * 0.78);
        if (max > capped)
            ETChatIncomingMessage.maxMediaWidth = capped;



        //load db data

        if(Core.INSTANCE.isDBReady()){
            dbLoaded = true;
            loadChatsAndCalls();
        }else{
            Logger.debug("app_vns","boot: db is not ready!!");
        }


        bootViews();
    }

    /**
     * Builds overlays, popups and root views, links this instance into the shared singletons
     * (ContactImporter, App.mainActivity and the core event managers), then picks the root: the
     * chat list, with the rooted check and any queued chat, when logged in, or the start screen
     * otherwise.
     */
    protected void bootViews(){

        ContactImporter.activity = this;

        Logger.debug(TAG, "boot");
        App.instance.mainActivity = this;
        // The shared popup and loader instances are reset before being created, so the new ones
        // are built for this activity's content layout.
        PopupOverlay.reset();

        tabBar = new OverlayPopup(this);
        contentLayout.addView(tabBar);
        popupManager = PopupOverlay.getOrCreate(this);
        popupManager.setRootView(contentLayout);
        LoaderPopupView.clearInstance();
        LoaderPopupView.getOrCreate(this);

        profileView = new ProfileSettingsView(this);
        homeView = new GetStartedView(this);
        chatsView = new ChatBaseView(this);
        // The controller's listeners are registered again here after onCreate has done it once,
        // which keeps registration in place when bootViews runs on its own.
        ChatActionController.getInstance().registerEventListeners();

        // A registration failure is only logged, and the activity then misses the events from the
        // sources that were not registered.
        try {
            BusSingleton.INSTANCE.register(this);
            InstantMessageManager.INSTANCE.register(this);
            ChatEventManager.INSTANCE.register(this);
            ContactEventManager.INSTANCE.register(this);
        } catch (Exception e) {
            DebugLog.logError(e);
        }

        if (Core.INSTANCE.isLoggedIn()) {

            EventTracker.getInstance().trackEvent("SIGN_IN");

            bootTask = executor.submit(bootRunnable);

            navigator.setRootView(chatsView);

            // A chat queued on the controller before boot is opened once the chat list is root,
            // then cleared so it opens only once.
            if (ChatActionController.getInstance().chat != null) {
                ChatActionController.getInstance().openChat(ChatActionController.getInstance().chat);
                ChatActionController.getInstance().chat = null;
            }

            // The push-token check is posted one second later on the main looper, after the rest
            // of boot has run.
            new Handler(Looper.getMainLooper())
                    .postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            RemoteConfigHandler.getInstance().checkFirebaseToken("boot");
                        }
                    }, 1000);

        } else {
            navigator.setRootView(homeView);
        }

        // A channel id saved earlier is subscribed only when already connected, then removed from
        // settings so the subscription happens once.
        if(RpcManager.getInstance().isConnected()){

            SettingsManager mSettingsManager = DatabaseHub.settingsManager;
            String chid = mSettingsManager.getSetting("SUBSCRIBED_CHANNEL_ID");
            Logger.debug("impress", "bootViews channelId :" + chid + ":" );

            if (chid != null && !chid.isEmpty()) {
                ServiceManager.getInstance().sessionManager.subscribeChannel(chid);
                mSettingsManager.removeSetting("SUBSCRIBED_CHANNEL_ID");
            }

        }


        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // The call timer starts only on the very first launch and only when App has one; the flag
        // is saved at the same time.
        boolean launchedBefore = AppPreferences.instance.
                getJsonBoolean("ALREADY_LAUNCHED");

        if (!launchedBefore && App.instance.callTimer != null) {
            AppPreferences.instance.putBoolean("ALREADY_LAUNCHED", true);
            App.instance.callTimer.start();
        }

        // Tablets with system auto-rotate turned on may rotate freely, and every other case is
        // held to sensor portrait. new Handler() binds to the current thread's looper, which here
        // is the main thread.
        rotationObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);

                if (navigator != null && navigator.isTablet() &&
                        Settings.System.getInt(getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }

            }
        };

        // Reachability is stopped in onDestroy. Billing observation is attached last, once the
        // views exist.
        Reachability.start();
        observeBilling();
    }

    /**
     * Needs fine or coarse location to be granted already, since no permission is requested here.
     * The last fix is saved as "longitude,latitude", for example "55.27,25.2", under
     * LAST_KNOWN_LOCATION. A null fix leaves the stored value as it was, and failures are logged.
     */
    public void fetchLastLocation() {
        FusedLocationProviderClient locationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        locationProviderClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location != null) {
                    String lastLocation = location.getLongitude()+","+location.getLatitude();
                    AppPreferences.instance.putString("LAST_KNOWN_LOCATION",lastLocation);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                DebugLog.logError(e);
            }
        });
    }

    /**
     * Returns the top view only when it is a ChatView, subclasses such as BroadCastChatView
     * included, and null otherwise or before the navigator exists.
     */
    protected ChatView getCurrentChatView() {
        if (navigator == null || navigator.getCurrentView() == null)
            return null;

        final BaseView currentView = navigator.getCurrentView();
        if (currentView instanceof ChatView) {
            final ChatView chatView = (ChatView) currentView;
            return chatView;
        }

        return null;
    }

    public BaseView currentScreenView(){
        if(navigator!=null){
            return navigator.getCurrentView();
        }
        return null;
    }


    public void handleDiscoverIntent(Intent intent){
    }



    /**
     * Shared by the legacy onActivityResult and the registered launcher. Every result goes to the
     * navigator first, then the request code picks the action: 4 and 40 for file pickers, 5, 6 and
     * 22 for ringtones, 2000 for mail, 10 for contacts, 11 and 12 for the URI listener, 89 and 90
     * for the passcode, 1888 for the gallery and 1889 for video capture.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data){

        if (navigator != null) {

            navigator.onActivityResult(requestCode, resultCode, data);
        }

        switch (requestCode) {

            // document and audio pickers
            case 4:
            case 40: {
                if (resultCode == RESULT_OK) {
                    LabelContainerView.getInstance().setLabelText(ThemeHelper.getString("loading_media"));
                    // The loading label is set first, then attachment building is posted to
                    // chatQueue so file reading stays off the UI thread.
                    QueueRegistry.chatQueue.post(() -> handleSharedFiles(data));
                }
                break;
            }

            case 5: {
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    sendRingtoneResult(5, uri);
                }
                break;
            }

            case 6: {
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    sendRingtoneResult(6, uri);
                }
                break;
            }

            case 22: {
                // Unlike 5 and 6, request 22 forwards cancelled results too, as long as data came
                // back.
                if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED) {
                    if (data == null) {
                        break;
                    }
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    sendRingtoneResult(22, uri);
                }
                break;
            }

            case 2000:
                NotificationHub.notifyEvent("MAIL_SEND");
                break;

            // Success, or a cancel where pendingJid now resolves to a contact, reports true;
            // pendingJid is cleared only in the second case. Any other result reports nothing. The
            // callback is dropped in every case.
            case 10: {
                if(resultCode == RESULT_OK){
                    if(contactPermissionCallback !=null){
                        contactPermissionCallback.onResult(true);
                    }
                }else if(resultCode == RESULT_CANCELED){
                    String jid = pendingJid;

                    if (jid != null && ChatActionController.findContactIdByNumber(this, jid, null) != null) {
                        if(contactPermissionCallback !=null){
                            contactPermissionCallback.onResult(true);
                            pendingJid = null;
                        }
                    }
                }
                contactPermissionCallback = null;
                break;
            }
            // A result without data still notifies the listener, with null.
            case 11: {
                if (data != null) {
                    final Uri uri = data.getData();

                    if (uriListener != null) {
                        uriListener.handleUri(uri);
                    }
                } else {
                    if (uriListener != null) {
                        uriListener.handleUri(null);
                    }
                }
                break;
            }
            // Request 12 always reports null to the listener, whatever the result.
            case 12:
                if (uriListener != null) {
                    uriListener.handleUri(null);
                }
                break;

            case 88: {
                if (data != null) {
                    data.getData();
                }
                break;
            }

            // Device-credential result started by checkPassCodeLock. Failure finishes the
            // activity, and success reveals the content through setContentHidden(true). Either way
            // the lock is no longer pending.
            case 89:
                passwordEntered = resultCode == RESULT_OK;
                if (!passwordEntered) {
                    finish();
                } else {
                    setContentHidden(true);
                }
                passwordProtected = false;
                break;

            // Broadcasts only whether the passcode was entered; no state changes here.
            case 90:
                NotificationHub.dispatch("PASS_CODE_ENTERED", resultCode == RESULT_OK);
                break;

            // gallery
            case 1888: {
                // RESULT_OK carries one URI. Result code 1 carries either a JSON list under
                // selectedMediaList or a single URI. Each result goes to
                // ChatActionController.listener when set, otherwise to App.callHandler, and the
                // receiver is cleared after one use.
                if (resultCode == RESULT_OK) {

                    // pass selected file as params
                    final Uri uri = data.getData();

                    if (uri != null) {
                        String filePath = uri.toString();

                        //Copy image shared from gallery that affects old version Images not being rendered
                        if(filePath != null && data.getBooleanExtra("isFromProfileSettings", false)) {
                            String fileName = MediaFileHelper.getNameAfterSlash(filePath);
                            // copyToLocalWithName may give back null, and then nothing is
                            // dispatched for this pick.
                            filePath = MediaFileHelper.copyToLocalWithName(uri, "image", fileName);
                            navigator.deleteFromMediaStore(this, uri.toString());
                        }
                        if (filePath != null) {
                            JSONObject json = new JSONObject();
                            JsonUtils.putObject(json, "isVideo", false);
                            JsonUtils.putString(json, "data", filePath);

                            // Gallery picks are also broadcast as RECEIVE_PHOTO_FROM_CAMERA, in
                            // addition to the one-shot receiver below.
                            NotificationHub.dispatch("RECEIVE_PHOTO_FROM_CAMERA", json);

                            if (ChatActionController.getInstance().listener != null) {
                                // handle response
                                ChatActionController.getInstance().listener.onObjectResult(json);
                                ChatActionController.getInstance().listener = null;
                            } else {
                                // handle response
                                if (App.instance.callHandler != null) {
                                    App.instance.callHandler.onObjectResult(json);
                                    App.instance.callHandler= null;
                                }
                            }
                        }
                    }
                } else if (resultCode == 1) {

                    String filePath = data.getStringExtra("selectedMediaList");

                    if (filePath != null) {

                        JSONArray list = JsonUtils.parseJsonArray(filePath);
                        if (ChatActionController.getInstance().listener != null) {
                            // handle response
                            ChatActionController.getInstance().listener.onArrayResult(list);
                            ChatActionController.getInstance().listener = null;
                        } else {
                            // handle response
                            if (App.instance.callHandler != null) {
                                App.instance.callHandler.onArrayResult(list);
                                App.instance.callHandler= null;
                            }
                        }
                        // Returns instead of breaking once the list is delivered, so the
                        // single-URI path below is skipped.
                        return;
                    }

                    final Uri uri = data.getData();

                    if (uri != null) {

                        String uriString = uri.toString();
                        // Video or image is decided by the navigator from the URI string.
                        // isFromGalleryRow marks results coming from this path.
                        boolean isVideo = navigator.isVideoFile(uriString);

                        JSONObject json = new JSONObject();
                        JsonUtils.putObject(json, "isVideo", isVideo);
                        JsonUtils.putString(json, "data", uriString);
                        JsonUtils.putObject(json, "isFromGalleryRow", true);

                        if (ChatActionController.getInstance().listener != null) {
                            // handle response
                            ChatActionController.getInstance().listener.onObjectResult(json);
                            ChatActionController.getInstance().listener = null;
                        } else {
                            // handle response
                            if (App.instance.callHandler != null) {
                                App.instance.callHandler.onObjectResult(json);
                                App.instance.callHandler= null;
                            }
                        }
                    }
                }
                break;
            }

            // video capture
            case 1889: {
                // Video capture puts the Uri object itself in data, not its string, and only the
                // controller listener is notified, not App.callHandler.
                if (resultCode == RESULT_OK) {

                    final Uri uri = data.getData();

                    JSONObject json = new JSONObject();
                    JsonUtils.putObject(json, "isVideo", true);
                    JsonUtils.putObject(json, "data", uri);


                    NotificationHub.dispatch("RECEIVE_PHOTO_FROM_CAMERA", json);

                    if (ChatActionController.getInstance().listener != null) {
                        // handle response
                        ChatActionController.getInstance().listener.onObjectResult(json);
                        ChatActionController.getInstance().listener = null;
                    }
                }
                break;
            }

        }

    }

     /**
      * Legacy result entry. The same handler serves the launcher callback registered in boot.
      */
     @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {
         super.onActivityResult(requestCode, resultCode, data);

         handleActivityResult(requestCode, resultCode, data);

     }

     /**
      * Back handling for callers other than the system back. Nothing more happens while a popup
      * background or the loader shows, or when a popup was just dismissed. Otherwise the chat list
      * takes the event, and the default back runs only when there is no chat list.
      */
     public void handleBackPress() {
         if (!PopupOverlay.getInstance().isShowingBackground() && !LoaderPopupView.getInstance().isShowing()
                 && !PopupOverlay.getInstance().dismissTopPopup()) {
             if (chatsView != null) {
                 chatsView.onBackPressed();
                 return;
             }
             super.onBackPressed();
         }
     }

     /**
      * An update in progress is cancelled and its popups cleared before the default back.
      * Otherwise, a visible popup background, loader, controller overlay or discover screen
      * absorbs back (only a media preview under the loader receives it); an info popup blocks
      * back; any other top popup is dismissed; and only then do the current view, the stack or the
      * default back handle it.
      */
     @Override
    public void onBackPressed() {

         if (AppUpdateManager.getInstance().updating) {
             AppUpdateManager.getInstance().updating = false;

             AppUpdateManager.getInstance().reset();

             PopupOverlay.getInstance().clearPopups();
             PopupOverlay.getInstance().dismissTopPopup();

             super.onBackPressed();
             return;

         }

         // Allow current popup to handle the back event first. If there is no popup we care about or
         // visible, then the event is handled here.
         if(PopupOverlay.getInstance().isShowingBackground() || LoaderPopupView.getInstance().isShowing()
                 || ChatActionController.getInstance().isOverlayActive() || isDiscoverActive())
         {
             /*
             Handle close of preview chat views
              */
             if (LoaderPopupView.getInstance().isShowing()) {
                 if (navigator != null && navigator.getCurrentView() instanceof ChatMediaPreviewView) {
                     navigator.getCurrentView().onBackPressed();
                 }
             }
        }
         else if (PopupOverlay.getInstance().getLastPopup() instanceof PopupFactory.InfoPopup) {
             return;
         }
         else if (PopupOverlay.getInstance().dismissTopPopup())
        {
            // Popup was dismissed, we are done.
        }
        else{
            // On the start screen, back leaves through the default handling. Elsewhere the current
            // view gets the first chance; if it declines, one view is popped, or the activity
            // closes when only the root is left.
            if (navigator != null
                    && navigator.getCurrentView() != null
                    && navigator.getCurrentView().equals(homeView)) {
                super.onBackPressed();
            } else if (navigator != null) {
                if (navigator.getCurrentView() != null){
                    if (!navigator.getCurrentView().onBackPressed())
                    {
                        if (navigator.getStackLength() > 1) {
                            navigator.popView(true);
                        } else {
                            super.onBackPressed();
                        }
                    }
                }
            } else {
                super.onBackPressed();
            }

        }

    }

     /**
      * Follows system day and night switches only when the saved theme is system_default or empty;
      * an explicitly chosen theme stays. Undefined night modes are ignored.
      */
     @Override
     public void onConfigurationChanged(@NonNull Configuration configuration) {
         super.onConfigurationChanged(configuration);
         String theme = AppPreferences.instance.getJsonString(ThemeHelper.themePrefKey);
         int nightMode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
         if ((nightMode == Configuration.UI_MODE_NIGHT_NO || nightMode == Configuration.UI_MODE_NIGHT_YES)
                 && (theme.equals("system_default") || theme.isEmpty())) {
             App.instance.updateTheme(true);
         }
     }

     /**
      * Order matters: the storage and debugger checks can end startup first. The controller is
      * attached before navigator and boot. Intents are handled after boot so the views exist. The
      * overlay is added after the navigator so it lies on top, and then the lock check decides
      * whether it stays visible.
      */
     @Override
     protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);

         // Startup stops below the 300 MB free-space threshold of hasEnoughStorage, with a toast
         // naming the app.
         if (!hasEnoughStorage()) {
             Toast.makeText(this, "Insufficient storage to open " + getResources().getString(R.string.app_name), Toast.LENGTH_LONG).show();
             finish();
             return;
         }
         domainCheckState = 0;
         ChatActionController.getInstance().setForceReload(true);

        // security check for debugger
        if (CommonUtils.isDebuggerAttached()) {
            finish();
           return;
        }

        String theme = AppPreferences.instance.getJsonString(ThemeHelper.themePrefKey);
        // An empty or system_default theme means the theme follows the system, so it is refreshed
        // before any view is built.
        if (theme.equals("system_default") || theme.isEmpty()) {
            App.instance.refreshTheme();
        }

        EventTracker.getInstance().trackEventWithParams("LAUNCH_APP", new String[0]);
        ChatActionController.getInstance().attach(this);
        ChatActionController.getInstance().registerEventListeners();
        navigator = new NavigationView(this);
        contentLayout.addView(navigator);

       // init data etc
        boot();
        // Shared content in the launch intent is handled after boot, when the views and launcher
        // exist.
        ChatActionController.getInstance().handleSharedIntent(getIntent());
        navigator.onCreate();

    Intent intent = getIntent();

    if(intent != null) {
        try {

            // TYPE chooses the handler. At launch, types other than these four are ignored, unlike
            // in onNewIntent, which passes unknown types to handleNotificationIntent.
            if(intent.getStringExtra("TYPE") != null) {
                String intentType = intent.getStringExtra("TYPE");

                if("MESSAGE_NOTIFICATION".equals(intentType) ||
                        "ANS_READY".equals(intentType)||
                        "APP_LEVEL_NOTIFICATION".equals(intentType)) {

                    handleNotificationIntent(intent);


                } else if("DISCOVER_NOTIFICATION".equalsIgnoreCase(intentType)){
                    handleDiscoverIntent(intent);
                }
            }

        } catch (Exception e) {
            DebugLog.logError(e);
        }
    }
        // Full-screen overlay painted with the app background and added last, so it covers the
        // navigator. checkPassCodeLock makes it invisible once no unlock is needed or the unlock
        // has succeeded.
        overlayView = new FrameLayout(this);
        overlayView.setBackgroundColor(ThemeHelper.getColorId("app_bg"));

        contentLayout.addView(overlayView);
        FrameLayout.LayoutParams overlayLp =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
        overlayView.setLayoutParams(overlayLp);

      showLockIfNeeded();
      // The window background is made transparent, so only the views draw the screen.
      getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        try {
            handleViewIntent(getIntent());
        } catch (Exception e) {
            DebugLog.logError(e);
        }
        fetchLastLocation();
        // The message store refresh and ad preparation run only for logged-in users; ads load on
        // the executor.
        if(Core.INSTANCE.isLoggedIn()) {
            ServiceManager.getInstance().messageStore.refresh();
            executor.execute(this::prepareAds);
        }
        App.instance.refreshLoginState();
        onAfterStart();

     }

    /**
     * Entry point of the lock check, allowing the fingerprint screen.
     */
    public void showLockIfNeeded(){
        checkPassCodeLock(false);
    }

    private void prepareAds() {
        initAdsViewCache();
    }

    /**
     * Queries external MediaStore files, newest first. Only images are returned when the bundle's
     * GALLERY_DATA is PHOTOS; images and videos otherwise, including when there is no bundle. The
     * results reach the gallery through onLoadFinished.
     */
    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle bundle) {
        String[] projection = new String[]{
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME
        };

        Uri queryUri = MediaStore.Files.getContentUri("external");

        String selection;
        String args = bundle != null ? bundle.getString("GALLERY_DATA") : null;
        if (args != null && args.equals("PHOTOS")) {
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        } else {
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE +
                    " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        }

        String sortOrder = MediaStore.Files.FileColumns.DATE_ADDED + " DESC";
        return new CursorLoader(this, queryUri, projection, selection, null, sortOrder);
    }

     /**
      * Undoes boot: lowers App's activity count, stops reachability, cancels an update in
      * progress, releases popups and the loader callback, resets sync and auth state, drops view
      * references and App.mainActivity, unregisters every event source, releases the managers,
      * cancels the boot task, tears down the navigator, then flushes analytics and destroys ads.
      */
     @Override
    protected void onDestroy() {
        Logger.debug("vns_onsignal","onDestroy");
        Logger.debug("OCTOCALL", "---MainActivity :: onDestroy");
        App.instance.activityReferences--;

        super.onDestroy();
        Reachability.stop();

        if (AppUpdateManager.getInstance().updating) {
            AppUpdateManager.getInstance().updating = false;

            AppUpdateManager.getInstance().reset();

            PopupOverlay.getInstance().clearPopups();
            PopupOverlay.getInstance().dismissTopPopup();

        }

        if (PopupOverlay.getInstance() != null) {
            PopupOverlay.getInstance().release();
        }

        if (LoaderPopupView.getInstance() != null) {
            LoaderPopupView.getInstance().clearCallback();
        }

        ServiceManager.getInstance().syncManager.clearCache();
        ServiceManager.getInstance().authManager.reset();

        popupManager = null;
        tabBar = null;
        homeView = null;
        chatsView = null;
        profileView = null;
        App.instance.mainActivity = null;

        NotificationHub.clearListeners();

        ServiceManager.getInstance().authManager.reset();

         // A failure inside this block is logged so the navigator teardown and analytics flush
         // below still run.
         try {

             if (chatEventListeners != null && chatEventListeners.size() > 0) {
                 chatEventListeners.clear();
                 chatEventListeners = null;
             }

             BusSingleton.INSTANCE.unregister(this);
             InstantMessageManager.INSTANCE.unregister(this);
             ChatEventManager.INSTANCE.unregister(this);
             ContactEventManager.INSTANCE.unregister(this);
             getContentResolver().unregisterContentObserver(rotationObserver);

             PermissionsManager.getInstance().reset();
             ChatManager.getInstance().resetInstanceHolder();
             CallLogManager2.getInstance().release();
             ChatActionController.getInstance().release();

             // cancel(true) interrupts the rooted check if it is still running.
             if (bootTask!=null) {
                 bootTask.cancel(true);
             }
          } catch (Exception e) {
             DebugLog.logError(e);
         }

        if (navigator != null) {
            navigator.onDestroy();
        }
        navigator = null;

        // Resets the contact sync counter kept in ContactApi, so a new instance starts counting
        // from zero.
        ContactApi.syncRequestCount = 0;
        EventTracker.getInstance().trackEvent("SIGN_OUT");
        EventTracker.getInstance().flushPending();

        if(adsViewCache!=null) {
            adsViewCache.destroyAll();
        }
    }

    // message received notifications
    @Override
    public void onMessageReceived(AChat chat, Message coreMessage) {

        Logger.debug(TAG,"onMessageReceived:");

        // A null chat is only logged and still passed on. For groups, the member list is refreshed
        // before the message goes to the analytics manager and to ChatManager.
        if(chat==null){
            Logger.debug(TAG,"onMessageReceived: null chat");
        }
        if (chat instanceof GroupChat) {
            String chatId = chat.getId();
            GroupManager.getInstance().retrieveGroupMembers(chatId, chat, false);
        }


        FireEventsManager.getInstance().onMessageSent(chat,coreMessage);

        ChatManager.getInstance().onMessageReceived(chat, coreMessage);

    }

    /**
     * Returns true to suppress the notification. Checks run in order: a deleted account or a
     * start-screen root swallows everything; the app being in the background, or a call active in
     * the background, lets notifications through; otherwise only the same chat open on screen,
     * broadcasts excluded, is consumed and plays an in-app sound instead.
     */
    @Override
    public boolean isConsumingMessageReceived(final AChat chat, final Message message) {

        if (PrefsStore.getBoolean("ACCOUNT_DELETED")) {
            return true;
        }

        if (navigator != null && navigator.getRootView() != null
                && navigator.getRootView() instanceof GetStartedView) {
            return true;
        }

        if (App.instance.isAppInBackground()
         || App.instance.isCallActiveInBackground() ) {
            return false;
        }

        ChatView view = getCurrentChatView();
        if (view == null || view.getCurrentChat() == null) {
            return false;
        }

        if (view instanceof BroadCastChatView) {
            return false;
        }

        AItem currentChat = view.getCurrentChat();
        if (currentChat == null || chat == null) {
            return false;
        }

        if (currentChat.getId().equals(chat.getId())) {
            // already in this chat: play sound and prevent notification
            ETNotificationManager.INSTANCE.playMessageReceivedSound();
            return true;
        }

        return false;
    }

    // status update received
    @Override
    public void onMessageStatusUpdateReceived(String chatId, String msgId, final String status) {
        // The in-memory model is updated right away. The persisted recent preview is updated on a
        // new single-thread executor created for each status.
        ChatManager.getInstance().updateMessageStatus(chatId, msgId, status);
        Executors.newSingleThreadExecutor().execute(new Runnable() {

            @Override
            public void run() {
                updateMessageStatus(chatId, msgId, status);
            }
        });

    }

     /**
      * Ignored when logged out. An open bottom sheet is dismissed first, then view links and
      * shared content are handled. TYPE then picks the action: DISCONNECT_NOTIFICATION clears
      * message notifications, CALL_NOTIFICATION shows the calls tab, and every other type,
      * including none, goes through handleNotificationIntent.
      */
     @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (!ChatActionController.getInstance().isLoggedIn()) {
            return;
        }
        final BottomSheetDialog mSheetDialog = ChatActionController.getInstance().getBottomSheet();

        boolean alreadyOpened = mSheetDialog != null && mSheetDialog.isShowing();
        if (alreadyOpened) {
            mSheetDialog.dismiss();
        }

         try {
             handleViewIntent(intent);
         } catch (Exception e) {
             DebugLog.logError(e);
         }

        ChatActionController.getInstance().handleSharedIntent(intent);

        Logger.debug("OCTOCALL", "---MainActivity :: onNewIntent");


         String intentType = intent.getStringExtra("TYPE");
         if (intentType != null && intentType.equals("DISCONNECT_NOTIFICATION")) {
             ETNotificationManager.INSTANCE.removeAllMessagesNotifications();
         } else if (intentType != null && intentType.equals("CALL_NOTIFICATION")) {
             if (navigator != null) {
                 navigator.popAllButRoot();
                 if (chatsView != null) {
                     chatsView.selectCallsTab();
                 }
             }

         } else if (intentType != null && intentType.equals("ANS_READY")) {

             handleNotificationIntent(intent);

         } else {
             handleNotificationIntent(intent);
             if ("DISCOVER_NOTIFICATION".equalsIgnoreCase(intentType)){
                 handleDiscoverIntent(intent);
             }
         }

    }

     @Override
    protected void onPause() {
        Logger.debug("OCTOCALL", "---MainActivity :: onPause");
        // On pause: playback is stopped, chat inputs are closed, attachment popups are dismissed,
        // notifications are saved, the rotation observer is removed, deep-link resolution is
        // stopped and ads are paused. The language and time are recorded for the next onResume.
        super.onPause();

        //  set the last pause time
        lastPauseTime = new Date();
        NotificationHub.notifyEvent("STOP_PLAYER");

         // dismiss inputs for all chats when app is going to background
         ChatActionController.getInstance().closeHost(this);

        // Clearing this lets onResume show the lock again, unless passwordEntered is already true.
        passwordProtected = false;

        if (navigator != null) {
            navigator.animating = false;
        }

        ChatView view = getCurrentChatView();
        if (view != null) {
            view.dismissAttachmentPopup();
        }

        ETNotificationManager.INSTANCE.saveAllNotifications();
        getContentResolver().unregisterContentObserver(rotationObserver);

        if (navigator != null) {
            navigator.onPause();
        }

        PermissionsManager.getInstance().readAppActivity();
        // The guard is cleared here, so a link arriving after resume is not dropped by
        // handleViewIntent.
        if (deepLinkThread != null) {
            deepLinkThread.interrupt();
            deepLinkThread = null;
        }

        if (adsViewCache != null) {
            adsViewCache.pauseAll();
        }

        currentLanguage = App.instance.isRtl() ? "ar" : "en";
    }

     @Override
     protected void onPostResume() {
        Logger.debug("OCTOCALL", "---MainActivity :: onPostResume");
        super.onPostResume();
        if (navigator != null) {
            navigator.onPostResume();
        }
     }

     /**
      * Every permission result is forwarded to PermissionsManager after the default handling.
      */
     @Override
     public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         PermissionsManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
     }

     /**
      * Bus callback for core service responses. Requests without an action are ignored, and error
      * codes ResultCodes.seven and eight only hide the loader and stop. Known actions get their
      * specific handling, then every response is fanned out to ChatManager, the call log, the
      * notification manager and HANDLE_CORE_RESPONSE listeners.
      */
     @ResponseListener
     public void onResponse(ServiceEnvelope response) {
         if (response != null) {
             ServiceMessage request = response.request;
             if (request != null) {
                 String action = request.action;
                 if (action == null) {
                     return;
                 }
                 CoreResult result = response.event;
                 if (result instanceof ErrorResponse) {
                     int code = ((ErrorResponse) result).getCode();
                     if (code == ResultCodes.seven || code == ResultCodes.eight) {
                         LoaderPopupView.getInstance().hide();
                         return;
                     }
                 }
                 switch (action) {
                     case "exitGroupChat": {
                         AItem chat = leavingChat;
                         if (chat != null) {
                             ThemeHelper.unsubscribeGroup(chat.getId());
                             leavingChat = null;
                         }
                         LoaderPopupView.getInstance().hide();
                         break;
                     }
                     case "getUserProfile": {
                         if (response.event instanceof ProfileItem) {
                             ProfileItem profileItem = (ProfileItem) response.event;
                             if (profileItem != null) {
                                 Profile profile = profileItem.getProfile();
                                 if (profile != null) {
                                     com.ixnenex.octochat.model.ChatContactManager.getInstance().updateOwnContact(profile);
                                 }
                                 profileFetchAttempts = 0;
                             }
                             break;
                         }
                         // fall back to the stored profile after repeated failures
                         int attempts = profileFetchAttempts;
                         // Starting from 0, the first two failed responses raise the count to 1
                         // and 2. The third and every later one load user_info without counting
                         // further, until a success resets it.
                         if (attempts >= 2) {
                             String json = AppPreferences.instance.getJsonString("user_info");
                             if (json != null) {
                                 // The stored JSON is parsed with Gson into a Profile, and a null
                                 // result is skipped.
                                 Profile profile = new Gson().fromJson(json, Profile.class);
                                 if (profile != null) {
                                     com.ixnenex.octochat.model.ChatContactManager.getInstance().updateOwnContact(profile);
                                 }
                             }
                             break;
                         }
                         profileFetchAttempts = attempts + 1;
                         break;
                     }
                     case "getBlockedContact": {
                         ContactList contactList = response.event instanceof ContactList ? (ContactList) response.event : null;
                         if (contactList != null) {
                             List<Contact> contacts = contactList.getContacts();
                             ChatManager.getInstance().setContacts(contacts);
                         }
                         break;
                     }
                     case "deleteGroup":
                         LoaderPopupView.getInstance().hide();
                         NotificationHub.notifyEvent("OPEN_CHAT_BASE");
                         BusSingleton.INSTANCE.postAction(ServiceMessages.getAllChats());
                         break;
                     // Switches between primary and secondary: any active domain other than
                     // primary becomes primary. App then reconnects to the new one.
                     case "switchDomain":
                         if (ThemeHelper.activeDomain.equals(ThemeHelper.primaryDomain)) {
                             ThemeHelper.activeDomain = ThemeHelper.secondaryDomain;
                         } else {
                             ThemeHelper.activeDomain = ThemeHelper.primaryDomain;
                         }
                         App.instance.reconnect();
                         break;
                     case "makeAdmin":
                         if (response.event instanceof ErrorResponse) {
                             LoaderPopupView.getInstance().hide();
                             ((ErrorResponse) response.event).getCode();
                         }
                         break;
                     default:
                         break;
                 }
                 // These run for every response that has an action, including the ones handled
                 // above. An exception stops the rest of the chain and is logged.
                 try {
                     ChatManager.getInstance().onBusEvent(response);
                     CallLogManager2.getInstance().handleCoreResponse(response);
                     ETNotificationManager.INSTANCE.handleCoreResponse(response);
                     NotificationHub.dispatch("HANDLE_CORE_RESPONSE", response);
                 } catch (Exception e) {
                     DebugLog.logError(e);
                 }
             }
         }
     }

     /**
      * Re-attaches the controller, may show the lock again, resubmits the rooted check, restores
      * popups, refreshes the open chat, watches rotation on tablets, resyncs chats, replays a
      * pending call or contact sync, toggles the call bar and, on Android 14 and later, offers the
      * full-screen intent setting.
      */
     @Override
    protected void onResume() {
        ChatActionController.getInstance().attach(this);

        Logger.debug("OCTOCALL", "---MainActivity :: onResume");
        super.onResume();
         if (domainCheckState > 0 &&
                 !RpcManager.getInstance().isConnected() &&
                 Core.INSTANCE.isLoggedIn()) {
             domainCheckState = 1;
             Logger.debug(TAG,"onResume:checkAvailableDomain");
             Core.INSTANCE.checkAvailableDomain();
         }

        // The lock is shown only when none is pending, none has succeeded yet and no call is in
        // progress.
        if(!passwordProtected && !passwordEntered && !App.instance.isInCallState(false)) {
            showLockIfNeeded();
         }

    // Each resume queues the rooted check again and replaces bootTask, so onDestroy cancels only
    // the latest one.
    bootTask = executor.submit(bootRunnable);

        if (PopupOverlay.getInstance() == null) {
            PopupOverlay.getOrCreate(this);
        }

        // Reset here, so callLaunched marks only a call started since the last resume.
        callLaunched = false;
        ChatView view  = getCurrentChatView();
        if(view!=null) {
            view.updateBackgroundMessagesStatus();
            view.dismissAttachmentPopup();
        }

        if (navigator != null && navigator.isTablet()) {
             getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, rotationObserver);
        }

        // The gap is measured in milliseconds, so 30000 means 30 s. For example, a 45 s absence
        // gives 45000 and re-registers notifications.
        boolean languageChanged = isLanguageChanged();
        boolean isMoreThan30Secs = false;
        if (lastPauseTime != null) {
            long gapSecs = new Date().getTime() - lastPauseTime.getTime();
            if (gapSecs >= 30000) {
                isMoreThan30Secs = true;
            }
        }

        // Notification defaults are re-registered when the preference is set or after 30 s away. A
        // language change on its own only restarts the chat sync.
        if (AppPreferences.instance.isCallMyChannels() || isMoreThan30Secs) {
            ChatManager.getInstance().registerNotificationDefault();
        } else if (languageChanged) {
            ChatManager.getInstance().startChatSync();
        }

        if (navigator != null) {
            navigator.onResume();
        }

        AppUpdateManager.getInstance().checkForUpdate();

        // extraData and cachedData are inherited fields. A pending audio or video call request is
        // dispatched once the user is logged in and then cleared, so it replays only once; while
        // logged out it is kept for a later resume.
        if (extraData!=null && extraData.has("isAudioCall")){

            if(Core.INSTANCE.isLoggedIn()) {

                if (extraData.optBoolean("isAudioCall")) {
                    NotificationHub.dispatch("OUTGOING_AUDIO_CALL",
                            extraData.opt("data"));
                } else {

                    NotificationHub.dispatch("VIDEO_CALL",
                            extraData.opt("data"));
                }
                extraData = null;
            }
        }

        // A contact sync request waits the same way and is cleared only after it is run for a
        // logged-in user.
        if (cachedData!=null && cachedData.has("shouldSyncContacts") ){
            if(Core.INSTANCE.isLoggedIn()) {
                PermissionsManager.getInstance().requestContactsSimple(null);
                cachedData  = null;

            }
        }

        // The call bar stays visible only while App reports a call in progress and RpcManager
        // still holds a call id.
        if(App.instance.callInProgress && RpcManager.getInstance().callId !=null){
             Logger.debug("OCTOCALL",  "---MainActivity :: showcallBar");
            Logger.debug(TAG,"goCalls:onResume:showNotificationBar");
            ChatActionController.getInstance().setNotificationBarVisible(true);
        }else{
            Logger.debug("OCTOCALL",  "---MainActivity :: DO NOT showcallBar");
            Logger.debug(TAG,"goCalls:onResume:showNotificationBar:false");
            ChatActionController.getInstance().setNotificationBarVisible(false);
        }

        // Sends the name of the default locale's language, for example English, to the service
        // manager on every resume.
        ServiceManager.getInstance().setLanguage(Locale.getDefault().getDisplayLanguage());

        // pass the model of the open chat
        if (com.ixnenex.octochat.model.ChatContactManager.getInstance().chatView != null) {
            // The open chat's model is handed to the controller, and onStop sets it back to null.
            ChatActionController.getInstance().setChatModel(com.ixnenex.octochat.model.ChatContactManager.getInstance().chatView.getChatModel());
        }
        ChatActionController.getInstance().onResume();

         try {
             // canUseFullScreenIntent exists from API 34. When it is not allowed and the settings
             // screen resolves, a popup offers to open that screen; the primary button only closes
             // the popup. Any failure is logged.
             if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                 final NotificationManager notificationManager =
                         getSystemService(NotificationManager.class);
                 if (!notificationManager.canUseFullScreenIntent()) {

                     Intent fsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);

                     if(fsIntent!=null && fsIntent.resolveActivity(getPackageManager()) != null) {
                         ChatActionController.getInstance().showContinuePopup(ThemeHelper.getString("full_screen_disabled"),
                                 ThemeHelper.getString("enable_full_screen_intent"), new PopupFactory.PopupActionListener() {
                                     @Override
                                     public void onPrimary(PopupFactory.PopupButton buttonClicked) {

                                     }

                                     @Override
                                     public void onSecondary(PopupFactory.PopupButton buttonClicked) {
                                         startActivity(fsIntent);
                                     }
                                 });
                     }
                 }
           }

         } catch (Exception e) {
             DebugLog.logError(e);
         }
    }

     @Override
    protected void onStop() {
        super.onStop();
        // Drops the chat model handed to the controller in onResume, so it is not kept while the
        // activity is not visible.
        ChatActionController.getInstance().setChatModel(null);
        if (navigator != null) {
            navigator.onStop();
        }
    }

     @Override
     public void onWindowFocusChanged(boolean receivedFocus) {
        super.onWindowFocusChanged(receivedFocus);
        // Presence is sent only while this window has focus.
        XMPPClient.canSendPresence = receivedFocus;
    }

     protected boolean isDiscoverActive() {
        if(chatsView != null && chatsView.isDiscoverActive()){
            return true;
        }
        return false;
    }

     public boolean hasEnoughStorage() {

         // The threshold is 300 × 1024 × 1024 = 314,572,800 bytes of usable space on external
         // storage. The log shows megabytes, so 1,073,741,824 bytes logs 1024.
         long availableSpace = Environment.getExternalStorageDirectory().getUsableSpace();
         Logger.debug(TAG,availableSpace/(1024 * 1024) + "----> availableSpace");

         // check if there is enough storage space
         return availableSpace >= 300 * 1024 * 1024;
     }

    protected void loadChatsAndCalls() {
        // Queues chat loading and call-log loading on the executor. The two may run in parallel
        // and have no fixed order between them.
        executor.execute(() -> loadRecentChats());
        executor.execute(() -> refreshBackgroundData());
    }

    private static void loadRecentChats() {
        ChatManager.getInstance().initChats();
    }

    private static void refreshBackgroundData() {
         CallLogManager2.getInstance().refresh();
    }


    public void notifyPresenceChanged(String username, Date lastSeen, boolean onlineStatus, int type) {
        // Broadcasts presence as CONTACT_PRESENCE_CHANGED with id, online flag, last-seen date and
        // type. Going online also logs a Go_Online event.
        JSONObject json = new JSONObject();
        JsonUtils.putString(json, "contactId", username);
        JsonUtils.putObject(json, "isOnline", onlineStatus);
        JsonUtils.putObject(json, "offlineDate", lastSeen);
        JsonUtils.putInt(json, "presenceValue", type);

        if (onlineStatus) {
            App.instance.logMissedCallEvent("Go_Online");
        }
        NotificationHub.dispatch("CONTACT_PRESENCE_CHANGED", json);
    }

    @Override
    public void onPresenceChanged(String username, boolean isAvailable) {
    }

    // chat / group callbacks
    // chat has been created or changed
    @Override
    public void onChatCreationReceived(final AChat chat) {
        // Hides the loader, refreshes the chat in ChatManager and subscribes to the topic of new
        // groups that have an id. The secondary listeners are told even when chat is null.
        LoaderPopupView.getInstance().hide();
        if (chat != null) {
            ChatManager.getInstance().refreshChat(chat);

            if (chat instanceof GroupChat && chat.getId() != null) {
                ThemeHelper.subscribeGroup(chat.getId());
            }
        }

        if (chatEventListeners != null && chatEventListeners.size() > 0) {
            int numListeners = chatEventListeners.size();
            for (int i = 0; i < numListeners; i++) {
                ChatEventManager.ChatEventListener listener = chatEventListeners.get(i);
                if (listener != null) {
                    listener.onChatCreationReceived(chat);
                }
            }
        }



    }

    @Override
    public void onChatInformationChangeReceived(String chatId, String subject, String description, String picture,
                                             String backgroundPicture, boolean isStatusChange)
    {
        // Only forwarded to the secondary listeners; this activity keeps no chat information of
        // its own.
        if (chatEventListeners != null && chatEventListeners.size() > 0) {
            int numListeners = chatEventListeners.size();
            for (int i = 0; i < numListeners; i++) {
                ChatEventManager.ChatEventListener listener = chatEventListeners.get(i);
                if (listener != null) {
                    listener.onChatInformationChangeReceived(chatId, subject, description, picture,
                            backgroundPicture, isStatusChange);
                }
            }
        }
    }

    @Override
    public void onChatAdminChanged(String chatId, final Contact contact) {
        // Adds the contact to the group's admin list if no admin has the same id, and a missing or
        // empty list is replaced with a new one. Non-group chats only forward the event. Nothing
        // happens at all for a contact without an id.
        if (contact != null && contact .getId() != null) {
            AChat chat = ChatManager.getInstance().getChat(chatId);
            if (chat instanceof GroupChat) {
                // update chat model
                GroupChat groupChat = (GroupChat) chat;
                List<Contact> adminList = groupChat.getAdministrators();
                if (adminList == null || adminList.size() == 0) {
                    adminList = new ArrayList<Contact>();

                    adminList.add(contact);
                } else {
                    boolean isAdminAdded = false;

                    for (int i = 0; i < adminList.size(); i++) {
                        if (adminList.get(i) != null && adminList.get(i).getId().equals(contact.getId())) {
                            isAdminAdded = true;
                            break;
                        }
                    }
                    if (!isAdminAdded)
                        adminList.add(contact);
                }
                groupChat.setAdministrators(adminList);
            }


            if (chatEventListeners != null && chatEventListeners.size() > 0) {
                int numListeners = chatEventListeners.size();
                for (int i = 0; i < numListeners; i++) {
                    ChatEventManager.ChatEventListener listener = chatEventListeners.get(i);
                    if (listener != null) {
                        listener.onChatAdminChanged(chatId, contact);
                    }
                }
            }
        }
    }

    @Override
    public void onChatUserAdded(String chatId, Contact contact)
    {
        // For groups, the topic is subscribed when the added member is the current user, the
        // member is appended if no participant has the same id, and the chat list is reloaded to
        // refocus the row. The listeners are told in every case.
        AChat chat = ChatManager.getInstance().getChat(chatId);

        if (chat instanceof GroupChat) {
            // update chat model
            ChatModel chatModel = new ChatModel();
            chatModel.mChat = chat;
            if (chatModel.isSelf(contact)) {
                ThemeHelper.subscribeGroup(chatId);
            }

            GroupChat groupChat = (GroupChat) chat;
            List<Contact> partipantList = groupChat.getParticipants();
            if (partipantList == null || partipantList.size() == 0) {
                partipantList = new ArrayList<Contact>();
                partipantList.add(contact);
            } else {

                boolean isAdminAdded = false;
                for (int i = 0; i < partipantList.size(); i++) {
                    if (contact != null) {
                        String contactId = contact.getId();

                        Contact groupMember = partipantList.get(i);
                        if (groupMember != null && groupMember.getId() != null) {
                            if (contactId != null && contactId.equals(groupMember.getId())) {
                                isAdminAdded = true;
                                break;
                            }
                        }
                    }
                }
                if (!isAdminAdded)
                    partipantList.add(contact);
            }
            groupChat.setParticipants(partipantList);

            final AChat mChat = chat;

            ChatManager.getInstance().loadChats(chatList -> refreshChatAfterAdd(mChat, chatList));
        }

        if (chatEventListeners != null && chatEventListeners.size() > 0) {
            int numListeners = chatEventListeners.size();
            for (int i = 0; i < numListeners; i++) {
                ChatEventManager.ChatEventListener listener = chatEventListeners.get(i);
                if (listener != null) {
                    listener.onChatUserAdded(chatId, contact);
                }
            }
        }

        // Ids needed for sharing are resolved to numbers. An empty array means no request is made.
        JSONArray participantList = ChatMessageManager.getInstance().getContactIdsForSharing(contact);
        if(participantList.length() > 0){

            // cancel fetch when existing fetch is running
            if(contactFetchCall !=null){
                // An earlier fetch is cancelled so only the latest request can complete.
                contactFetchCall.cancel();
                contactFetchCall = null;
            }

            // contactFetchCall is cleared from both outcomes. On success a chats-changed broadcast
            // is posted to the UI thread, and on error nothing is broadcast.
            contactFetchCall = ContactApi.getInstance().fetchMsisdnFromUid(participantList, new CompletionCallback() {
                @Override
                public void onSuccess() {

                    contactFetchCall = null;
                    runOnUiThread(() -> notifyChatsChanged());

                }

                private  void notifyChatsChanged() {
                    NotificationHub.dispatch("NOTIFY_CHATS_CHANGED",null);
                }

                @Override
                public void onError(int errCode) {
                    contactFetchCall = null;
                }
            });

        }

    }

    @Override
    public void onChatUserRemoved(String chatId, Contact contact) {
        // Mirror of onChatUserAdded. The topic is unsubscribed when the removed member is the
        // current user, the first participant and first admin with the same id are removed, the
        // lists are written back and the chat list is reloaded.
        AChat chat = ChatManager.getInstance().getChat(chatId);

        if (chat instanceof GroupChat) {
            // update chat model
            ChatModel chatModel = new ChatModel();
            chatModel.mChat = chat;
            if (chatModel.isSelf(contact)) {
                ThemeHelper.unsubscribeGroup(chatId);
            }


            // The lists come from ChatModel and are written back to the group only when contact is
            // non-null; a null contact leaves the group as it was.
            List<Contact> adminList = chatModel.getGroupAdmins();

            List<Contact> partipantList = chatModel.getParticipants();
            if (contact != null) {
                String id = contact.getId();


                if (partipantList != null && partipantList.size() > 0) {
                    int uIndex = -1;

                    for (int i = 0; i < partipantList.size(); i++) {
                        Contact groupMember = partipantList.get(i);
                        if (groupMember != null && groupMember.getId() != null) {
                            if (groupMember.getId().equals(id)) {
                                uIndex = i;
                                break;
                            }

                        }
                    }
                    if (uIndex != -1 && uIndex < partipantList.size()) {
                        partipantList.remove(uIndex);
                    }
                }

                if (adminList != null) {
                    int uIndex = -1;

                    for (int i = 0; i < adminList.size(); i++) {
                        Contact groupMember = adminList.get(i);
                        if (groupMember != null && groupMember.getId() != null) {
                            if (groupMember.getId().equals(id)) {
                                uIndex = i;
                                break;
                            }

                        }
                    }
                    if (uIndex != -1 && uIndex < adminList.size()) {
                        adminList.remove(uIndex);
                    }
                }
                GroupChat groupChat = (GroupChat) chat;
                groupChat.setParticipants(partipantList);
                groupChat.setAdministrators(adminList);
            }

            final AChat mChat = chat;

            ChatManager.getInstance().loadChats(chatList -> refreshChatAfterRemove(mChat, chatList));
        }

        if (chatEventListeners != null && chatEventListeners.size() > 0) {
            int numListeners = chatEventListeners.size();
            for (int i = 0; i < numListeners; i++) {
                ChatEventManager.ChatEventListener listener = chatEventListeners.get(i);
                if (listener != null) {
                    listener.onChatUserRemoved(chatId, contact);
                }
            }
        }

        JSONArray participantList = ChatMessageManager.getInstance().getContactIdsForSharing(contact);
        if(participantList.length() > 0){

            // cancel fetch when existing fetch is running
            if(contactFetchCall !=null){
                contactFetchCall.cancel();
                contactFetchCall = null;
            }

            // Same fetch handling as for an added member: only the newest request stays
            // referenced.
            contactFetchCall = ContactApi.getInstance().fetchMsisdnFromUid(participantList, new CompletionCallback() {
                @Override
                public void onSuccess() {

                    contactFetchCall = null;
                    runOnUiThread(() -> notifyChatsChanged());

                }

                private  void notifyChatsChanged() {
                    NotificationHub.dispatch("NOTIFY_CHATS_CHANGED",null);
                }

                @Override
                public void onError(int errCode) {
                    contactFetchCall = null;
                }
            });

        }
    }


    @Override
    public boolean isConsumingCallReceived(com.ixnenex.core.sample.model.Call call) {

        // Returns false only while the app is in the background, and true otherwise.
        if(App.instance.isAppInBackground()){
            return false;
        }else{
            return true;
        }
    }

    /**
     * Saves the call in the chat list view, if one exists.
     */
    public void showCall(com.ixnenex.core.sample.model.Call call){
        if (chatsView!=null){
            chatsView.saveCall(call);
        }
    }

    public void onBadgeChanged(int count) {

        // Passes the badge count to the navigator when it exists.
        if (navigator != null) {
            navigator.onNewBadgeReceived(count);
        }

    }

    /**
     * Database-ready signal that arrives after boot. It loads chats and calls once and reloads the
     * visible chat list, and later calls do nothing.
     */
    public void onDbReady() {
        Logger.debug("app_vns", "onDBReady");
        if (!dbLoaded) {
            dbLoaded = true;
            Logger.debug("app_vns", "onDBReady:loading chats and calls!");
            loadChatsAndCalls();

            if (chatsView != null) {
                chatsView.getChatListView().reloadChatList();
            }
        }
    }

    /**
     * Runs the push-token check once OneSignal reports both a player id and a push token. Partial
     * states are only logged.
     */
    public void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges) {
        Logger.debug("app_vns","onOSSubscriptionChanged");
        if (stateChanges != null) {
            final OSSubscriptionState from = stateChanges.getFrom();
            OSSubscriptionState to = stateChanges.getTo();

            Logger.debug("app_vns","onOSSubscriptionChanged from=" + from);
            Logger.debug("app_vns","onOSSubscriptionChanged to=" + to);

            if (to != null) {

                Logger.debug("app_vns","onOSSubscriptionChanged to.isSubscribed=" + to.isSubscribed());

                String playerId = to.getUserId();
                String token = to.getPushToken();

                Logger.debug("app_vns","onOSSubscriptionChanged:pushToken=" + token);

                Logger.debug("app_vns","vns_onesignal:onOSSubscriptionChanged:playerId=" + playerId);
                Logger.debug("app_vns","vns_onesignal:onOSSubscriptionChanged:token=" + token);

                if (playerId != null && token != null) {

                    RemoteConfigHandler.getInstance().checkFirebaseToken("onOSSubscriptionChanged");
                }
            }
        }
    }

     public void openDocumentPicker() {

         Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
         intent.addCategory(Intent.CATEGORY_OPENABLE);
         intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
         intent.setType("*/*");
         String[] mimetypes = {"application/msword",
                 "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "application/vnd.ms-powerpoint",
                 "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                 "application/vnd.ms-excel",
                 "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                 "text/plain",
                 "application/pdf"
         };

        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
         ChatActionController.getInstance().startMainActivityForResult(intent, 4);
   }

    /**
     * Same flow for audio files, with multiple selection, returning as request 40.
     */
    public void openAudioPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setType("audio/*");
        ChatActionController.getInstance().startMainActivityForResult(intent, 40);
    }

     /**
      * The geo URI puts latitude first although the method takes longitude first, so (55.3, 25.2)
      * gives geo:25.2,55.3?q=25.2,55.3. Request 3 is seen only by the navigator when it returns.
      */
     public void openMap(double lng, double lat) {
         Uri gmmIntentUri = Uri.parse("geo:" + lat + "," + lng + "?q=" + lat + "," + lng);

         Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
         ChatActionController.getInstance().startMainActivityForResult(intent, 3);
     }

     /**
      * Reuses or rebuilds the settings view, detaches it from any old parent so it can be pushed
      * again, pushes it as non-modal and records the event. It does nothing without a navigator.
      */
     protected void openProfileSettings() {

         if (navigator != null) {

             if(profileView==null){
                 profileView = new ProfileSettingsView(this);
             }
             profileView.setModal(false, null);
             profileView.removeFromParent();
             navigator.pushView(profileView, true);

             EventTracker.getInstance().trackEvent("OPEN_SETTING_PROFILE");
         }

     }

     /**
      * Clears the stack, makes homeView the root, resets the chat list tab to chats and clears
      * ChatManager caches. animating is cleared first.
      */
     public void popToStartScreen() {
        Logger.debug(TAG,"popToStartView!!!");
        if (navigator != null) {

            navigator.animating = false;

            navigator.popAllButRoot();

            if (homeView != null) {
                navigator.setRootView(homeView);
            }

            if(chatsView!=null){
                chatsView.currentTab = "chats";
            }
            ChatManager.getInstance().clearCaches();
        }
    }

    /**
     * A JSONObject payload is acted on only when it is a group call. A Contact known to
     * ChatManager gets an unblock popup before the call; unknown contacts are called directly.
     */
    protected void handleUnblockContact(Object payload, boolean isVideoCall) {

         if (payload instanceof JSONObject) {
             JSONObject data = (JSONObject) payload;
             if (data.optBoolean("isGroupCall")) {
                 startGroupCall(data);
             }

             return;
         }

        Contact c = (Contact) payload;
        if(c == null)
            return;

        if (ChatManager.getInstance().isContactKnown(c.getId())) {
            String userId = c.getId();

            String phoneNumber = MessageHelper.stripDomain(userId);

            String displayName = ContactDisplay.getDisplayName(c);
            // When the name is empty or just the number, a name is looked up for the mobile number
            // the core maps to this username, unless that number matches the user id.
            if ((StringHelper.isNullOrEmptyString(displayName) && !StringHelper.isNullOrEmptyString(phoneNumber))
                    || displayName.equals(phoneNumber)) {
                String mobileNumber = Core.INSTANCE.getPhoneNumberWithUsername(phoneNumber);

                if (mobileNumber != null && !mobileNumber.isEmpty()) {
                    if (!ChatContactManager.getInstance().isSameNumber(userId, mobileNumber)) {
                        displayName = com.ixnenex.octochat.model.ChatContactManager.getInstance().getDisplayName(mobileNumber, userId);
                    }
                }
            }


            String title = ThemeHelper.getString("unblock_contact_title").replace("$name", displayName);
            String description = ThemeHelper.getString("unblock_contact_call");
            String call = ThemeHelper.getString("unblock_cap");
            String cancel = ThemeHelper.getString("cancel");

            Contact blockedContact = c;

            PopupOverlay.getInstance()
                    .showAttachment(PopupFactory.create(this)
                    .setTexts(title, description, call, cancel)
                    .setButtonColor(ThemeHelper.getColorId("delete_button"))
                    .setPadding(CommonUtils.dpIntToPx(40))
                    .setListener(new PopupFactory.PopupActionListener() {
                        @Override
                        public void onPrimary(PopupFactory.PopupButton buttonClicked) {

                            // isBlocked is fixed to true, so confirming posts unblockContact,
                            // marks the contact unblocked and broadcasts that before the call
                            // starts.
                            final boolean isBlocked = true;
                            BusSingleton.INSTANCE.postAction(isBlocked
                                    ? ServiceMessages.unblockContact(userId)
                                    : ServiceMessages.blockContact(userId));

                            blockedContact.setIsBlocked(!isBlocked);

                            NotificationHub.dispatch("UPDATE_BLOCK_STATE",blockedContact);
                            if(isVideoCall){
                                startVideoCall(blockedContact);
                            }else{
                                startAudioCall(blockedContact);
                            }

                        }

                        @Override
                        public void onSecondary(PopupFactory.PopupButton buttonClicked) {
                            // do nothing
                        }
                    }).build());


        } else {
            if (isVideoCall) {
                startVideoCall(c);
            } else {
                startAudioCall(c);
            }
        }
    }


    /**
     * If a transition is running, the push is retried once after 250 ms on the main thread,
     * without checking animating again.
     */
    public void pushView(final BaseView view, final boolean canPop) {

        if (navigator != null && view != null) {
            if (navigator.animating) {
                MainThread.INSTANCE.runDelayed(new Runnable() {
                    @Override
                    public void run() {
                        navigator.pushView(view, canPop);
                    }
                }, 250);
            } else {
                navigator.pushView(view, canPop);
            }
        }
    }

    /**
     * Null types are dropped. Others are handled on the UI thread, whichever thread dispatched
     * them.
     */
    @Override
    public void onNotification(String type, Object value) {

        if (type == null) {
            return;
        }

        runOnUiThread(() -> handleNotification(type, value));

    }

     /**
      * Calls only the base handler and skips PermissionsManager, unlike
      * onRequestPermissionsResult.
      */
     public void onPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
     }

     public void launchIntent(Intent intent) {
         startActivity(intent);
     }

     /**
      * Hands the cursor to the gallery listeners. onLoaderReset sends null so they stop using it.
      */
     @Override
     public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
         NotificationHub.dispatch("NOTIFY_GALLERY_VIEW", cursor);
     }

     @Override
     public void onLoaderReset(@NonNull Loader<Cursor> loader) {
         NotificationHub.dispatch("NOTIFY_GALLERY_VIEW", null);
     }

     /**
      * LockActivity asked for the passcode instead of the fingerprint, so the check is rerun
      * skipping the fingerprint screen.
      */
     @Override
     public void onPasswordSelected() {
         checkPassCodeLock(true);
     }

     /**
     * Hides the content and asks for unlocking when the passcode lock is enabled.
     * @param skipFingerprint when true the fingerprint screen is skipped and the device credential is requested.
     */
    public void checkPassCodeLock(boolean skipFingerprint){
        // With the lock enabled, the overlay is shown first to cover the content. Then the
        // fingerprint screen opens, or the device credential prompt (request 89), or, when the
        // device has no lock set, the content is revealed and the preference is turned off. With
        // the lock disabled, the content is revealed at once.
        if(PrefsStore.getBoolean("ENTER_WITH_FINGER_PRINT")) {

            setContentHidden(false);

            if (!skipFingerprint &&
                    BiometricHelper.isBiometricAvailable(this)
                    && BiometricHelper.hasEnrolledFingerprints(this))
            {
                Intent intent = new Intent(this, LockActivity.class);
                LockActivity.listener = this;
                passwordProtected = true;
                startActivity(intent);
            } else if(BiometricHelper.isDeviceSecure(this)){

                passwordProtected = true;

                BiometricHelper.requestDeviceCredential(this,
                        ThemeHelper.getString("enter_pass_code_to_unlock"),
                            89);
            } else{
                setContentHidden(true);
                PrefsStore.putBoolean("ENTER_WITH_FINGER_PRINT", Boolean.FALSE);
            }
        } else {
            setContentHidden(true);
        }
    }

    @Override
    public void onCancel() {
        // Lock dismissed: the activity closes.
        finish();
        passwordProtected = false;
    }

    @Override
    public void onUnlocked() {
        // Marks the unlock as done so onResume stops locking, then reveals the content.
        passwordEntered = true;
        passwordProtected = false;
        setContentHidden(true);
    }

    /**
     * The event_id in the returned data picks the request code, with eventId as the fallback. For
     * example, a cancelled result with null data uses the id last passed to startActivityForEvent.
     */
    private void registerActivityLauncher() {
        activityLauncher =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {

                        Intent data = result.getData();

                        Integer eId = data != null ? data.getIntExtra("event_id", eventId) : eventId;
                            handleActivityResult(eId, result.getResultCode(), data);
                    }
                });
    }

}
