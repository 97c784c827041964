/*
 * Runs the app's main tabbed screen: chat list, call log, discover and contacts panes are added as
 * stacked children under one shared navigation bar, and only one is shown at a time (hideAllViews,
 * then the chosen pane's show). Tab selection goes through onTabBarClick, which resolves the tab's
 * "id", sets currentTab, resets the nav bar, shows that pane and redraws the tab bar with three
 * badge counts: missed calls from preferences, pending chats, and discoverCount. Hub notifications
 * arrive in onNotification, wait 250 ms if the navigation stack is popping, and are then handled
 * on the main thread by handleBusEvent. viewWillAppear posts onAppearing to the main thread, which
 * gives each pane the navigation view and registers the hub listeners; viewWillDisappear removes
 * them. currentTab, the cached tabBarData and discoverCount are the state that nearly every method
 * reads or updates.
 */
package com.ixnenex.octochat.views.chat;

import app.account2.AccountManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.util.ForegroundTicker;
import app.util.Logger2;
import app.util.PrefsStore;
import app.event.TextItem;
import app.smiles.SmilesResponseModel;
import app.image.RequestHandle;
import app.json.DelayedRunner;
import app.json.JsonUtils;
import app.config.ThemeHelper;
import app.error.DebugLog;
import app.events2.NotificationHub;
import app.service.message.ServiceMessages;
import app.contacts3.DatabaseHub;
import analytics.EventTracker;
import ui.loader.SpinnerProgressBar;

import com.ixnenex.core.Core;
import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.BotChat;
import com.ixnenex.core.sample.model.Call;
import com.ixnenex.model.Bot;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.backend.managers.ETNotificationManager;
import com.ixnenex.octochat.backend.managers.CallLogManager2;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.firebase.FireEventsManager;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.callLogs.CallLogsView;
import com.ixnenex.octochat.views.common.SearchBar;
import com.ixnenex.octochat.views.common.ImageEditView;
import com.ixnenex.octochat.views.contacts.ContactsView2;
import com.ixnenex.octochat.views.discover.DiscoverView;
import com.ixnenex.octochat.views.settings.ProfileSettingsView;
import com.ixnenex.octochat.views.smiles.SmilesView;
import com.ixnenex.octochat.views.smiles.SmilesViewsRouter;
import com.ixnenex.utils.AppPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatBaseView extends NavBarMenuView implements SearchBar.SearchBarListener, Core.RefreshChatDelegate {
    protected DiscoverView discoverView;
    protected ChatListView chatListView;
    protected CallLogsView callLogView;
    protected ContactsView2 contactsView;
    protected ProfileSettingsView settingsView;
    protected SpinnerProgressBar loadingIndicator;
    protected TextView placeholderText;
    /**
     * Id of the selected tab, such as "chats", "calls", "discover", "contacts" or "settings".
     * indexOfTab maps null to index 0, and onAppearing rewrites "camera" to "chats".
     */
    public String currentTab;
    /**
     * Number of unseen discover items shown as the discover badge. It is loaded in initContext,
     * recounted by refreshDiscover and zeroed by resetDiscoverBadge.
     */
    private int discoverCount;
    /**
     * Debounces search typing so that only the last query in a 250 ms window runs a search.
     */
    private DelayedRunner delayedRunner;
    /**
     * Set to true on each appearance and back to false when setChatsDataSource delivers a list.
     */
    protected boolean chatsStale;
    /**
     * Tab items built once by getTabBarData and reused afterwards. onTabBarClick reads it
     * directly, so getTabBarData must have run before any tab click.
     */
    protected JSONArray tabBarData;
    /**
     * Start of the current five-minute window that limits the wallet, Smiles and points refreshes
     * in onResume.
     */
    private Date lastResumeTime;
    /**
     * Chat list held back while home is active and applied in onNavigationEnd.
     */
    protected List<AChat> pendingChats;
    /**
     * Lets checkSmilesStatus run at most once until onPause or clearTransientState clears it.
     */
    protected boolean smilesPromptShown;
    /**
     * Time of the last discover feed refresh, used by showDiscover to enforce its five-minute
     * limit.
     */
    private Date lastDiscoverLoad;
    /**
     * Set from setData; on first show without contacts permission, it decides whether the
     * permission is requested.
     */
    private boolean syncContacts;
    /**
     * Phone contacts map parsed from preferences on a background thread in viewWillAppear and
     * handed to the call log when searching the calls tab.
     */
    protected JSONObject phoneContactsMap;
    private Thread contactsThread;
    protected boolean visible;
    protected RequestHandle refreshRequest;
    protected boolean appearing;
    protected boolean navReady;
    protected boolean searchActive;
    /**
     * The extra from a "settings" deep link, later passed as the action to openProfileSettings.
     */
    protected String settingsSection = null;
    /**
     * Missed calls from the last call list, marked seen and cleared when the calls tab opens.
     */
    protected List<Call> missedCalls;
    /**
     * Missed-call count from setmSize; it stays -1 until the first call list arrives.
     */
    protected Integer size = -1;
    /**
     * Last orientation handled, so onOrientationChanged reacts only when the orientation really
     * changes.
     */
    private int lastOrientation;

    /**
     * Set when openSettings is called during a navigation animation. ContactShareCallback checks
     * it after popping to root and reopens settings.
     */
    protected boolean settingsPending;

    public ChatBaseView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        // Panes are created and added in order, so later children draw on top of earlier ones.
        // layoutChildViews runs only after every pane it touches exists.
        super.initContext(context);
        discoverView = new DiscoverView(context);
        // Callbacks from the discover pane: close returns to the discover tab root, and
        // onWillAppear redraws the tab bar on the main thread.
        discoverView.closeListener = new SmilesView.SmilesHost() {
            @Override
            public void close() {
                // Computed before the nav bar is reset so the click below goes to the discover
                // entry; indexOfTab("discover") gives 2.
                int discoverTab = indexOfTab("discover");
                if (mNavigationView != null) {
                    mNavigationView.hideSearchButton();
                    mNavigationView.hideExtraButton();
                    mNavigationView.hideCropButton();
                    mNavigationView.hideInfoButton();
                    resetNavigationState();
                    mNavigationView.setTitleFont(5, 24);
                    mNavigationView.navBar.setElevation(0);
                }
                onTabBarClick(discoverTab, getTabBarData().optJSONObject(discoverTab));
            }

            @Override
            public void onWillAppear(boolean animated) {
                final JSONArray tabItems = getTabBarData();
                final int badgeCount = getNumbersOfCallChats();
                // "camera" is not an entry in tabBarData, so it is mapped to "chats" before the
                // index is looked up.
                if (currentTab != null && currentTab.equals("camera"))
                    currentTab = "chats";
                final int tabIndex = indexOfTab(currentTab);
                if (mNavigationView != null) {
                    final SmilesView.SmilesHost host = this;
                    postToMainThread(() -> showTabs(badgeCount, tabItems, tabIndex));

                }
            }

            private void showTabs(int callCount, JSONArray items, int selectedIndex) {
                mNavigationView.showTabBarItems(callCount, ChatManager.getInstance().getPendingChatCount(), items, selectedIndex);
            }

            @Override
            public void setBlocking(boolean isBlocking) {
            }
        };
        addView(discoverView);
        ThemeHelper.noValue = getColor("about_color");
        callLogView = new CallLogsView(context);
        addView(callLogView);
        contactsView = new ContactsView2(context);
        addView(contactsView);
        chatListView = new ChatListView(context);
        addView(chatListView);
        // Registers the chat list for chat events from the controller so it can update itself.
        ChatActionController.getInstance().addChatEventListener(chatListView);
        delayedRunner = new DelayedRunner();
        // May still be null at this point; openSettings tries to fetch it again before using it.
        settingsView = ChatActionController.getInstance().getSettingsView();

        loadingIndicator = new SpinnerProgressBar(context);
        addView(loadingIndicator);
        placeholderText = new TextView(context);
        placeholderText.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        applyFont(placeholderText, Typeface.NORMAL, 14, getColor("text_color"));
        addView(placeholderText);
        // Records the starting orientation so the first onOrientationChanged call does nothing
        // unless the device has rotated since.
        lastOrientation = getResources().getConfiguration().orientation;
        layoutChildViews();

        discoverCount = DatabaseHub.tabsNotificationManager.countUnseenDiscover();
        setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        Core core = Core.INSTANCE;
        // User data is loaded only for a logged-in session.
        if (core.isLoggedIn()) {
            ServiceManager manager = ServiceManager.getInstance();
            manager.userManager.ensureLoaded();
        }
        // Chat refreshes from Core come through onRefreshChat, which moves the work to the main
        // thread.
        core.setRefreshChatDelegate(this);
        NotificationHub.addListener("DELETE_ACCOUNT", this);
        // Every pane starts hidden; the first tab click or deep link makes one visible.
        hideAllViews();
    }

    protected void layoutChildViews() {
        // Each content pane fills the parent minus 56 dp at the top and 56 dp at the bottom.
        int topPadding = dpToPx(56);
        int spinnerSize = dpToPx(20);
        int contentHeightOffset = dpToPx(56);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        params.setMargins(0, topPadding, 0, contentHeightOffset);
        if (discoverView != null) {
            discoverView.setLayoutParams(params);
        }
        // A new params object is created for each child so that changing one view's params later
        // does not change the others.
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, topPadding, 0, contentHeightOffset);
        chatListView.setLayoutParams(params);
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, topPadding, 0, contentHeightOffset);
        callLogView.setLayoutParams(params);
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, topPadding, 0, contentHeightOffset);
        contactsView.setLayoutParams(params);
        // The spinner is a 20 dp square centred in the parent; the placeholder below is full width
        // and 20 dp tall, also centred.
        params = new FrameLayout.LayoutParams(spinnerSize, spinnerSize);
        params.gravity = Gravity.CENTER;
        loadingIndicator.setLayoutParams(params);
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(20));
        params.gravity = Gravity.CENTER;
        placeholderText.setLayoutParams(params);

    }

    /**
     * Does not touch placeholderText or the settings view; callers then show exactly one pane.
     */
    public void hideAllViews() {
        if (discoverView != null)
            discoverView.setVisibility(GONE);
        chatListView.setVisibility(GONE);
        callLogView.setVisibility(GONE);
        loadingIndicator.setVisibility(GONE);
        contactsView.setVisibility(GONE);
    }

    public void reloadDiscover() {
        if (discoverView != null)
            discoverView.closeSmiles();
    }

    /**
     * hidden is unboxed, so it must not be null.
     */
    public void setPlaceholderHidden(Boolean hidden) {
        if (hidden) {
            placeholderText.setVisibility(GONE);
        } else {
            placeholderText.setVisibility(VISIBLE);
        }
    }

    /**
     * Always runs on the main thread through dispatchBusEvent. Each type is tested with its own
     * check, so exactly one branch acts for a known type and an unknown type does nothing.
     */
    private void handleBusEvent(String type, Object data) {
        // Camera result: data is a JSONObject with "isVideo" and a "data" path. An ImageEditView
        // is pushed, and its ContactShareCallback later sends the edited media to chosen contacts.
        if (Objects.equals(type, "RECEIVE_PHOTO_FROM_CAMERA")) {
            final ImageEditView editView = new ImageEditView(getContext());
            final JSONObject meta = (JSONObject) data;
            boolean mediaIsVideo = meta.optBoolean("isVideo");
            editView.sendCallback = new ContactShareCallback(this, mediaIsVideo);
            if (mediaIsVideo) {
                String videoPath = meta.optString("data");
                if (videoPath != null) {
                    final Uri videoUri = Uri.parse(videoPath);
                    editView.setVideoUri(videoUri);
                    this.setNavigationViewItemState(editView, true);
                }
                // The video case stops here so the image handling below is not attempted.
                return;
            }

            final String cameraPhotoPath = (String) meta.opt("data");
            if (cameraPhotoPath != null) {
                final Uri imgUri = Uri.parse(cameraPhotoPath);
                editView.setImageUri(imgUri);
                this.setNavigationViewItemState(editView, true);
            }
        }
        // data is the full call list. missedCalls is replaced on each event and keeps only calls
        // with status MISSED; for example, 5 calls of which 2 are missed give setmSize(2). A null
        // list leaves the list empty and size unchanged.
        if (Objects.equals(type, "MESSAGE_GET_ALL_CALLS")) {
            List<Call> realmCallList = (List<Call>) data;
            missedCalls = new ArrayList<>();
            if (realmCallList == null) return;

            for (int i = 0; i < realmCallList.size(); i++) {
                Call realmCall = realmCallList.get(i);
                if (realmCall != null && realmCall.getStatus().equals(Call.CallStatus.MISSED)) {
                    missedCalls.add(realmCall);
                }
            }
            if (missedCalls != null)
                setmSize(missedCalls.size());
        }
        // The TextItem's text is used as the chat id; the chat is opened only if ChatManager knows
        // it.
        if (Objects.equals(type, "CLEAR_CHAT")) {
            if (data != null && data instanceof TextItem) {
                final TextItem textItem = (TextItem) data;
                AChat achat = ChatManager.getInstance().getChat(textItem.getText());
                if (achat != null) {
                    ChatManager.getInstance().openChat(achat);
                }
            }
        }
        if (Objects.equals(type, "DELETE_CHAT")) {
            if (data != null && data instanceof TextItem) {
                final TextItem textItem = (TextItem) data;
                AChat achat = ChatManager.getInstance().getChat(textItem.getText());
                if (achat != null) {
                    // The deletion is reported before the delete request is made;
                    // DeleteChatCallback removes the chat locally only on success.
                    FireEventsManager.getInstance().onChatDeleted(achat);
                    ChatManager.getInstance().deleteChat(achat, new DeleteChatCallback(this, textItem, achat));
                }
            }
        }
        if (Objects.equals(type, "NOTIFY_CHATS_CHANGED")) {
            int chatTabIndex = indexOfTab(currentTab);
            if (mNavigationView != null)
                mNavigationView.setTabBadge("chats", ChatManager.getInstance().getPendingChatCount());

        }
        // data is a Boolean that must not be null. When online, the pane unblocks and the message
        // store refreshes if the user is logged in and no sync is running; when offline, the
        // failure view shows and the pane blocks. ensureServicesLoaded runs again in both cases.
        if (Objects.equals(type, "NETWORK_CHANGE")) {
            boolean status = (Boolean) data;
            if (status) {
                discoverView.ensureServicesLoaded();
                if (discoverView.closeListener != null)
                    discoverView.setBlocking(false);
                if (!ServiceManager.getInstance().messageStore.isSyncing() && Core.INSTANCE.isLoggedIn())
                    ServiceManager.getInstance().messageStore.refresh();
            } else {
                discoverView.updateFailureView(true);

                if (discoverView.closeListener != null)
                    discoverView.setBlocking(true);
            }
            discoverView.ensureServicesLoaded();
        }
        // These last checks form one chain, so at most one of them runs per event.
        if (Objects.equals(type, "DISCOVER_REFRESH")) {
            refreshDiscover();
        } else if (Objects.equals(type, "BOT_ANSWER_RECEIVED")) {
            if (mNavigationView != null)
                mNavigationView.setTabBadge("chats", ChatManager.getInstance().getPendingChatCount());
        } else if (Objects.equals(type, "DELETE_ACCOUNT")) {

        }
    }

    @Override
    public void onNotification(String type, Object data) {
        // While a pop animation runs, the event is retried once after 250 ms. retryBusEvent does
        // not check again, so the delayed event is handled even if popping is still going on.
        super.onNotification(type, data);
        if (mNavigationView != null && mNavigationView.isPopping()) {
            postDelayed(() -> retryBusEvent(type, data), 250);
        } else {
            dispatchBusEvent(type, data);
        }
    }

    /**
     * Redraws the tab bar, then clicks the current tab again so its pane and nav bar are rebuilt.
     * The settings modal calls it through onTabsRefreshed.
     */
    private void refreshTabs() {
        if (mNavigationView == null) return;
        final int tabIndex = indexOfTab(currentTab);
        mNavigationView.showTabsWithItems(getNumbersOfCallChats(), ChatManager.getInstance().getPendingChatCount(), discoverCount, getTabBarData(), tabIndex);
        this.onTabBarClick(tabIndex, getTabBarData().optJSONObject(tabIndex));
    }

    /**
     * The member-details response can arrive off the main thread, so handling is posted.
     */
    private void onSmilesPoints(JSONObject data) {
        postToMainThread(() -> refreshSmilesPoints(data));
    }

    private void refreshSmilesPoints(JSONObject data) {
        // The request has finished, so its handle is cleared. Points are saved and
        // REFRESH_SMILES_POINTS is sent only for a response that is not an error.
        refreshRequest = null;
        SmilesResponseModel response = new SmilesResponseModel();
        response.response = data;
        if (!response.isResponseError()) {
            ChatContactManager.getInstance().saveSmilesUserDetails(response.response);
            NotificationHub.notifyEvent("REFRESH_SMILES_POINTS");
        }
    }

    /**
     * Chats searches through the list overlay. Calls only hands over the phone contacts map.
     * Contacts filters by the search field text, or reloads everything when the field is empty.
     */
    private void searchCurrentTab() {
        if (currentTab != null && currentTab.equals("chats"))
            chatListView.searchOverlay.performSearch();
        if (currentTab != null && currentTab.equals("calls")) {
            callLogView.setContactData(phoneContactsMap);
        } else if (currentTab != null && currentTab.equals("contacts")) {
            String query = mNavigationView.navBar.searchBar.searchField.getText().toString();
            if (!query.isEmpty()) {
                contactsView.applySearch(query);
            } else {
                contactsView.refreshData(true, "ChatBaseView->search->");
            }
        }
    }

    private void handleDeepNavigation() {
        // Requests an in-app review once the discover pane is at least two levels deep;
        // hasPendingAction keeps it from being requested again while it stays set.
        if (discoverView.navigationDepth >= 2 && !discoverView.hasPendingAction) {
            ChatActionController.getInstance().requestInAppReview();
            discoverView.hasPendingAction = true;
        }
    }

    /**
     * Linear search over the ids in tabBarData. Null or an id that is not a tab gives 0; for
     * example "discover" gives 2, while "settings" and "camera" give 0, the chats tab.
     */
    protected int indexOfTab(String tabId) {
        if (tabId == null) return 0;
        JSONArray tabs = getTabBarData();
        String id;
        for (int i = 0; i < tabs.length(); i++) {
            id = tabs.optJSONObject(i).optString("id");
            if (id != null && id.equals(tabId)) return i;
        }
        return 0;
    }

    /**
     * Puts the nav bar back to the tab root state. The rewards button is only shown for chats and
     * calls, and the title is aligned to the start without room for a title icon.
     */
    protected void resetNavigationBar() {
        if (mNavigationView != null) {
            // The chat search overlay and chat list state are reset on every tab change, not only
            // for the chats tab.
            chatListView.searchOverlay.hide();
            chatListView.reset();
            mNavigationView.showArchiveButton();
            mNavigationView.clearButtonsTint();
            mNavigationView.showSearchButtonAt(dpToPx(8));
            if (currentTab != null && currentTab.equals("chats")) {
                boolean showSpark = ServiceManager.getInstance().backupManager.shouldShowSpark();
                mNavigationView.showRewardsButton(showSpark);
            }
            if (currentTab != null && currentTab.equals("calls")) {
                boolean showSpark = ServiceManager.getInstance().backupManager.shouldShowSpark();
                mNavigationView.showRewardsButton(showSpark);
            }
            mNavigationView.alignTitleStart(false);
            mNavigationView.showTabBar();
            // When settings sits second in the navigation stack, the navigation flag is cleared.
            if (settingsView != null && mNavigationView.isSecondView(settingsView)) {
                setNavigationFlag(false);
            }
        }
    }

    /**
     * Main-thread part of viewWillAppear. animated is true when the view comes back over the stack
     * and false on first show; the two paths differ in who sets the content: a direct tab click,
     * or updateNavBarForCurrentTab titles only.
     */
    private void onAppearing(Boolean animated) {
        // Sets the flags first, so the tab clicks below see this view as visible and not waiting
        // for settings.
        appearing = animated;
        settingsPending = false;
        setPlaceholderHidden(Boolean.TRUE);
        visible = true;
        mNavigationView.hideAllBars();
        // Panes need the navigation view before resetNavigationBar and the tab click below use it;
        // the same assignments are made again after the content is set up.
        callLogView.mNavigationView = mNavigationView;
        chatListView.mNavigationView = mNavigationView;
        discoverView.mNavigationView = mNavigationView;
        contactsView.mNavigationView = mNavigationView;
        // A new TabClickListener is installed on each appearance; it routes tab taps to
        // onTabBarClick.
        mNavigationView.tabBar.listener = new TabClickListener(this);
        callLogView.clearSelection();
        resetNavigationBar();
        // Records whether Smiles was open on the discover tab so it can be reopened after the tab
        // bar is rebuilt.
        int discoverFlag = 0;
        if (currentTab != null && currentTab.equalsIgnoreCase("discover")) {
            mNavigationView.hideSearchButton();
            mNavigationView.hideExtraButton();
            resetNavigationState();
            mNavigationView.navBar.setElevation(0);
            if (discoverView.isSmilesShown()) discoverFlag = 1;
        }
        mNavigationView.tabBar.setSelectedId("camera");
        JSONArray tabItems = getTabBarData();
        int badgeCount = getNumbersOfCallChats();
        getNumbersOfUnreadMsgs();
        // "camera" is not a tab in tabBarData, so returning from the camera selects chats.
        if (currentTab != null && currentTab.equals("camera"))
            currentTab = "chats";
        final int tabIndex = indexOfTab(currentTab);
        mNavigationView.showTabsWithItems(badgeCount, ChatManager.getInstance().getPendingChatCount(), discoverCount, tabItems, tabIndex);
        // On first show, a full tab click builds the content. When returning, only titles and the
        // VIP button are updated, and the pane keeps its state.
        if (!animated) {
            chatListView.onFirstAppear();
            onTabBarClick(tabIndex, tabItems.optJSONObject(tabIndex));
        } else {
            updateNavBarForCurrentTab();
        }
        navReady = true;
        chatsStale = true;
        callLogView.mNavigationView = mNavigationView;
        chatListView.mNavigationView = mNavigationView;
        discoverView.mNavigationView = mNavigationView;
        contactsView.mNavigationView = mNavigationView;
        // When returning, any leftover search text and chat highlight are cleared, so the list no
        // longer shows a filtered view.
        if (animated) {
            mNavigationView.showArchiveButton();
            chatListView.searchOverlay.hide();
            String searchText = mNavigationView.navBar.searchBar.searchField.getText().toString();
            if (!searchText.isEmpty()) {
                chatListView.chatsAdapter.selectedItem = null;
                ChatView.HIGHLIGHTED_TEXT = "";
                mNavigationView.navBar.searchBar.searchField.setText("");
            }
            mNavigationView.showTabBar();
            refreshIfDiscover(currentTab);
        } else if (!PermissionsManager.getInstance().hasContactsPermission()) {
            if (syncContacts) PermissionsManager.getInstance().requestContactsDefault();
        }
        mNavigationView.setTitleFont(5, 24);
        onOrientationChanged();
        // Listeners are added on each appearance because viewWillDisappear removes this view's
        // listeners.
        NotificationHub.addListener("CLEAR_CHAT", this);
        NotificationHub.addListener("DELETE_CHAT", this);
        NotificationHub.addListener("NOTIFY_CHATS_CHANGED", this);
        NotificationHub.addListener("NETWORK_CHANGE", this);
        NotificationHub.addListener("DISCOVER_REFRESH", this);
        NotificationHub.addListener("BOT_ANSWER_RECEIVED", this);
        if (discoverFlag != 0 && discoverView != null) {
            discoverView.setSmilesShownWithAction(true, false, animated, null);
        }
        if (discoverView != null && currentTab != null && currentTab.equalsIgnoreCase("discover")) {
            discoverView.viewWillAppear(animated);
        } else if (contactsView != null && currentTab != null && currentTab.equalsIgnoreCase("contacts")) {
            contactsView.viewWillAppear(animated);
        }
        // On a logged-in first show, the Smiles status check runs once; onPause clears the guard.
        if (ChatActionController.getInstance().isLoggedIn() && !animated && !smilesPromptShown) {
            smilesPromptShown = true;
            SmilesViewsRouter.getInstance().checkSmilesStatus();
        }
        if (animated) {
            handleDeepNavigation();
        }
    }

    private void refreshIfDiscover(String tab) {
        if (tab != null && tab.equalsIgnoreCase("discover")) {
            if (discoverView != null)
                discoverView.refreshViews();
        }
    }

    @Override
    public void onQueryChanged(String query) {
        mNavigationView.navBar.searchBar.setClearVisible(false);
        delayedRunner.cancelPending();
        final ChatBaseView chatBaseView = this;
        delayedRunner.scheduleDelayed(new Runnable() {
            @Override
            public void run() {
                chatBaseView.refreshSearch();
            }
        }, 250);
    }

    private void refreshSearch() {
        searchCurrentTab();
    }

    @Override
    public void onSearchBack() {
        if (currentTab != null) {
            switch (currentTab) {
                case "contacts": {
                    contactsView.refreshData(true, "onSearchBack->");
                    break;
                }
                case "chats": {
                    chatListView.chatsAdapter.selectedItem = null;
                    chatListView.searchOverlay.hide();
                    chatListView.resetSearchState();
                    break;
                }
            }
        }
    }

    @Override
    public void onSearchSubmit(boolean hasFocus) {
        if (hasFocus) {
            NotificationHub.notifyEvent("CLOSE_KEYBOARD");
        } else {
            NotificationHub.notifyEvent("SHOW_KEYBOARD");
        }
    }

    @Override
    public void setSearchActive(boolean showTabBar) {
        if (mNavigationView != null && mNavigationView.getCurrentView() instanceof ChatBaseView) {
            if (showTabBar) {
                mNavigationView.showTabBar();
            } else {
                mNavigationView.hideTabBar();
            }
        }
    }

    public void refreshDiscover() {
        // On the discover tab, items are marked seen without changing the badge. On any other tab,
        // the unseen count is recounted and shown on the discover badge.
        if (currentTab != null && "discover".equalsIgnoreCase(currentTab)) {
            DatabaseHub.tabsNotificationManager.markDiscoverAsSeen();
        } else {
            discoverCount = DatabaseHub.tabsNotificationManager.countUnseenDiscover();
            if (mNavigationView != null) mNavigationView.setTabBadge("discover", discoverCount);
        }
    }

    public void selectChatsTab() {
        int chatTab = indexOfTab("chats");
        JSONArray tabs = getTabBarData();
        this.onTabBarClick(chatTab, tabs.optJSONObject(chatTab));
    }

    public void clearChatSearch() {
        if (chatListView != null) chatListView.clearSearch();
    }

    public void focusChatAt(int position) {
        if (chatListView != null) chatListView.focusChat(position);
    }

    public void updateState(int position) {
        if (chatListView != null && chatListView.chatsAdapter != null) chatListView.chatsAdapter.notifyItemChanged(position);
    }

    public void removeChatAt(int index) {
        // An index outside the list is caught and logged, but notifyItemRemoved is still sent for
        // it.
        if (chatListView != null && (chatListView != null && chatListView.chatsAdapter != null)) {
            if (chatListView.chatsAdapter.chats != null) {
                try {
                    chatListView.chatsAdapter.chats.remove(index);
                } catch (Exception e) {
                    DebugLog.logError(e);
                }
            }
            chatListView.chatsAdapter.notifyItemRemoved(index);
        }
    }

    public void selectCallsTab() {
        // Sets the tab before the click; openMissedCalls sets it again.
        currentTab = "calls";
        int callsTab = indexOfTab("calls");
        JSONArray tabs = getTabBarData();
        this.onTabBarClick(callsTab, tabs.optJSONObject(callsTab));
    }

    public void handleDeepLink(String type, String data, String extra) {
        // A null or empty type is ignored, and so is any type not listed below.
        if (type != null && !type.isEmpty()) {
            switch (type) {
                case "vip": {
                    ChatActionController.getInstance().showVipList("Chats", data);
                    break;
                }
                case "discover": {
                    openDiscoverDeepLink(data, extra, "", "deeplink");
                    break;
                }
                case "bots": {
                    // data is the bot id for "bots", while "chatgpt" looks up the bot under the
                    // type string itself.
                    Bot bot = ServiceManager.getInstance().analyticsManager.getBot(data);
                    if (bot != null) {
                        BotChat botChat = new BotChat(bot);
                        ChatActionController.getInstance().openChat(botChat);
                    }
                    break;
                }
                case "chatgpt": {
                    Bot bot = ServiceManager.getInstance().analyticsManager.getBot(type);
                    if (bot != null) {
                        BotChat botChat = new BotChat(bot);
                        ChatActionController.getInstance().openChat(botChat);
                    }
                    break;
                }
                case "chats": {
                    currentTab = "chats";
                    showChats();
                    if (data != null && !data.isEmpty()) {
                        if (chatListView != null) {
                            switch (data) {
                                case "broadcast": {
                                    chatListView.showBroadcast();
                                    break;
                                }
                                case "archive": {
                                    // If the archive cannot be shown, the tab bar is redrawn with
                                    // chats selected.
                                    if (!chatListView.showArchive()) {
                                        final int saveTab = indexOfTab(currentTab);
                                        if (mNavigationView != null) {
                                            mNavigationView.showTabsWithItems(getNumbersOfCallChats(), ChatManager.getInstance().getPendingChatCount(), discoverCount, getTabBarData(), saveTab);
                                        }
                                    }
                                    break;
                                }
                                case "new_chat": {
                                    chatListView.openNewChat();
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
                case "calls": {
                    // Always opens the calls tab; a non-empty data also opens the call log's
                    // contacts view.
                    openMissedCalls();
                    if (data != null && !data.isEmpty()) showCallLogs();
                    break;
                }
                case "settings": {
                    // extra is stored so openProfileSettings gets it as the action, while data
                    // becomes the tab.
                    settingsSection = extra;
                    openSettings(true, data);
                    break;
                }
            }
        }
    }


    public void clearDiscoverState() {
        // Closes Smiles, stops loading, scrolls contacts up, then reloads discover services and
        // views.
        clearTransientState();
        if (discoverView != null) {
            discoverView.refreshServices();
            discoverView.refreshViews();
        }
    }

    public void updateNavBarForCurrentTab() {
        if (mNavigationView == null) return;
        // A null or unknown tab gets the discover title. The VIP button is shown only for VIP
        // users on chats or calls, and the discover case leaves it as it was.
        if (currentTab == null) {
            mNavigationView.setTitleWithFlag(localize("discover"), false);
        } else {
            switch (currentTab) {
                case "chats": {
                    mNavigationView.setTitleWithFlag(localize("chat"), false);
                    if (Core.INSTANCE.isVIPUser())
                        mNavigationView.showVipButton();
                    else mNavigationView.hideVipButton();
                    break;
                }
                case "calls": {
                    mNavigationView.setTitleWithFlag(localize("calls"), false);
                    if (Core.INSTANCE.isVIPUser())
                        mNavigationView.showVipButton();
                    else mNavigationView.hideVipButton();
                    break;
                }
                case "contacts": {
                    mNavigationView.setTitleWithFlag(localize("contacts"), false);
                    mNavigationView.hideVipButton();
                    break;
                }
                case "discover": {
                    mNavigationView.setTitleWithFlag(localize("discover"), false);
                    break;
                }
                default:
                    mNavigationView.setTitleWithFlag(localize("discover"), false);
                    mNavigationView.hideVipButton();
                    break;
            }
        }
    }

    protected void showCallLog() {
        // The call list request answers later as MESSAGE_GET_ALL_CALLS, which updates missedCalls.
        // Meanwhile the pane shows the calls CallLogManager2 already holds.
        BusSingleton.INSTANCE.postAction(ServiceMessages.getAllCalls());
        hideAllViews();
        callLogView.show();
        if (mNavigationView != null) {
            mNavigationView.setTitleWithFlag(localize("calls"), false);

            if (Core.INSTANCE.isVIPUser())
                mNavigationView.showVipButton();
            else mNavigationView.hideVipButton();
        }
        callLogView.viewWillAppear(false);
        callLogView.showCalls(CallLogManager2.getInstance().getCalls());
    }

    public void refreshCallLogs() {
        BusSingleton.INSTANCE.postAction(ServiceMessages.getAllCalls());
    }

    public void refreshCallLogsNow() {
        callLogView.refreshCalls();
    }

    public void showCallLogs() {
        if (callLogView != null) {
            callLogView.openContacts();
        }
    }

    protected void openMissedCalls() {
        // Opening calls clears the "missed_call" preference so getNumbersOfCallChats returns 0,
        // marks the stored missed calls as seen, and removes call notifications. The tab bar is
        // redrawn with a call badge of 0.
        currentTab = "calls";
        if (mNavigationView != null) {
            mNavigationView.hideBackButton();
            mNavigationView.clearButtonsTint();
            mNavigationView.showArchiveButton();
        }
        resetNavigationBar();
        showCallLog();
        PrefsStore.putString("missed_call", "");
        if (missedCalls != null) {
            CallLogManager2.getInstance().markCallsSeen(missedCalls);
            missedCalls.clear();
        }
        ETNotificationManager.INSTANCE.removeAllCallsNotifications();
        final int tabIndex = indexOfTab(currentTab);
        if (mNavigationView != null) {
            mNavigationView.showTabsWithItems(0, ChatManager.getInstance().getPendingChatCount(), discoverCount, getTabBarData(), tabIndex);
        }
        EventTracker.getInstance().trackEvent("CLICK_CALLS");
    }

    protected int getNumbersOfCallChats() {
        // The preference holds the missed-call badge as text: "3" gives 3, while null, "" or a
        // non-integer gives 0.
        String missedCalls = PrefsStore.getString("missed_call");
        if (missedCalls != null && !missedCalls.isEmpty() && JsonUtils.isInt(missedCalls))
            return Integer.parseInt(missedCalls);
        return 0;
    }

    protected JSONArray getNumbersOfUnreadMsgs() {
        return null;
    }

    protected JSONArray getTabBarData() {
        // Built only once, so titles localized at the first call stay fixed afterwards. The order
        // chats, calls, discover, contacts, more gives the indexes 0 to 4 that indexOfTab and the
        // tab clicks use.
        localize("chats");
        localize("calls");
        localize("camera");
        localize("settings");
        String[] tabTitle = {localize("chats"), localize("calls"), localize("discover"), localize("contacts"), localize("more")};
        String[] tabId = {"chats", "calls", "discover", "contacts", "more"};
        int[] tabImage = {ThemeHelper.getThemedIcon("chat_bubble"), ThemeHelper.getThemedIcon("call_bubble"), ThemeHelper.getThemedIcon("discover"), ThemeHelper.getThemedIcon("contacts"), ThemeHelper.getThemedIcon("more_tab")};

        if (tabBarData != null) return tabBarData;
        tabBarData = new JSONArray();
        for (int index = 0; index < tabTitle.length; index++) {

            JSONObject menuItem = new JSONObject();
            JsonUtils.putString(menuItem, "title", tabTitle[index]);
            JsonUtils.putInt(menuItem, "image", tabImage[index]);
            JsonUtils.putString(menuItem, "id", tabId[index]);
            tabBarData.put(menuItem);
        }
        return tabBarData;
    }

    public void showChats() {
        // Chats load asynchronously and arrive through showChatList. The pane is shown before the
        // list is filled.
        ChatManager.getInstance().loadChats(chats -> showChatList(chats));
        hideAllViews();
        if (mNavigationView != null) {
            mNavigationView.setTitleWithFlag(localize("chat"), false);
            if (Core.INSTANCE.isVIPUser())
                mNavigationView.showVipButton();
            else mNavigationView.hideVipButton();
            if (chatListView.mNavigationView == null) {
                chatListView.mNavigationView = mNavigationView;
            }
        }
        chatListView.show();
        chatListView.viewWillAppear(false);
    }

    private void showChatList(List<AChat> chats) {
        chatListView.setChatsDataSource(chats);
    }

    protected void showContacts() {
        // All bars are hidden for contacts; the contacts pane sets up its own.
        if (contactsView != null) {
            hideAllViews();
            if (mNavigationView != null) mNavigationView.hideAllBars();
            contactsView.show();
            contactsView.viewWillAppear(false);
        }
    }

    public void reloadDiscoverFeed(String query) {
        discoverView.setSmilesQuery(query);
    }

    public void reloadDiscoverFeed() {
        if (discoverView != null) discoverView.reload();
    }

    /**
     * The discover feed is refreshed at most once every five minutes (5 * 60 * 1000 = 300000 ms)
     * unless the message store is empty. On the first visit it refreshes only if
     * the store is empty, but the time is recorded either way.
     */
    protected void showDiscover() {
        if (discoverView != null) {
            // For example, a visit 4 minutes after the last load with a non-empty store does
            // nothing, while one at 6 minutes refreshes and resets lastDiscoverLoad.
            hideAllViews();
            if (mNavigationView != null) {
                mNavigationView.hideAllBars();
                mNavigationView.setTitleFont(5, 24);
                mNavigationView.setTitleWithFlag(localize("discover"), false);
            }
            resetNavigationState();
            discoverView.show();
            discoverView.viewWillAppear(false);
            if (lastDiscoverLoad == null) {
                lastDiscoverLoad = new Date();
                if (ServiceManager.getInstance().messageStore.isEmpty()) {
                    discoverView.refreshServices();
                    ServiceManager.getInstance().messageStore.refresh();
                }
            } else {
                Date now = new Date();
                Date feedTime = lastDiscoverLoad;
                long delta = now.getTime() - feedTime.getTime();
                int fiveMinutes = 1000 * 60 * 5;
                if (delta >= fiveMinutes || ServiceManager.getInstance().messageStore.isEmpty()) {
                    lastDiscoverLoad = now;
                    discoverView.refreshServices();
                    ServiceManager.getInstance().messageStore.refresh();
                }
            }
        }
    }

    public void openDiscoverDeepLink(String serviceId, String catId, String tabType, String source) {
        // The tab changes only when currentTab is set and is not discover; with a null currentTab,
        // the discover action still runs on the current pane.
        if (mNavigationView != null) {
            mNavigationView.hideSearchButton();
            mNavigationView.hideExtraButton();
        }
        if (currentTab != null && !currentTab.equals("discover")) {
            currentTab = "discover";
            final int discoverIndex = indexOfTab("discover");
            resetNavigationBar();
            showDiscover();
            mNavigationView.showTabsWithItems(getNumbersOfCallChats(), ChatManager.getInstance().getPendingChatCount(), discoverCount, getTabBarData(), discoverIndex);
            EventTracker.getInstance().trackEvent("Click_Discover");
        }
        discoverView.openDiscoverAction(serviceId, catId, tabType, source);
    }

    protected void resetNavigationState() {
        if (mNavigationView != null) {
            mNavigationView.clearButtonsTint();

        }
    }

    public void openProfileSettings(String tab, String action) {
        // Opens settings as a pushed, non-modal view and requests a fresh user profile before
        // pushing.
        settingsView.setModal(false, null);
        BusSingleton.INSTANCE.postAction(ServiceMessages.getUserProfile());
        mNavigationView.pushView(settingsView, false);
        EventTracker.getInstance().trackEvent("OPEN_SETTING_PROFILE");
        settingsView.handleSettingsAction(tab, action);
    }

    protected void openSettings(boolean push, final String tabbedAction) {
        // While the stack is popping or animating, the request is only recorded in settingsPending
        // and nothing opens.
        if (mNavigationView != null && (mNavigationView.isPopping() || mNavigationView.animating)) {
            settingsPending = true;
            return;
        }
        if (settingsView == null) {
            settingsView = ChatActionController.getInstance().getSettingsView();
            if (settingsView == null) return;
        }
        // With push, the profile is opened with the stored settingsSection. Without push, settings
        // opens as a modal tab whose listener routes tab taps back here, and nothing happens if
        // settings is already second in the stack.
        if (push) {
            openProfileSettings(tabbedAction, settingsSection);
        } else {
            hideAllViews();
            BusSingleton.INSTANCE.postAction(ServiceMessages.getUserProfile());
            if (mNavigationView != null && mNavigationView.isSecondView(settingsView)) return;
            settingsView.setModal(true, new TabSelectionListener() {
                @Override
                public void onTabSelected(int index, JSONObject item) {
                    onTabBarClick(index, item);
                    if (item != null && item.has("id")) {
                        String id = item.optString("id");
                        if (id != null && id.equalsIgnoreCase("discover")) {
                            resetDiscoverBadge();
                        }
                    }
                }

                @Override
                public void onTabsRefreshed() {
                    refreshTabs();
                }
            });
            setNavigationViewItemState(settingsView, false);
        }
    }

    public void resetDiscoverBadge() {
        // The badge is cleared and discover marked seen only while Smiles is not active.
        if (discoverView != null) {
            if (!discoverView.isSmilesActive()) {
                discoverCount = 0;
                DatabaseHub.tabsNotificationManager.markDiscoverAsSeen();
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // A focused search field is closed first. Each tab then handles back itself, or falls back
        // to another tab: discover to calls, calls to chats, settings to calls, and contacts to
        // discover once its search bar is hidden. All these cases report the press as handled,
        // except chats, which returns the chat list's answer.
        if (mNavigationView.navBar.searchBar.searchField.hasFocus()) {
            mNavigationView.navBar.searchBar.dismissSearch();
            return true;
        }
        if (currentTab == null) {
            return super.onBackPressed();
        }
        switch (currentTab) {
            case "discover": {
                if (chatListView.onBackPressed()) return true;
                boolean back = discoverView.onBackPressed();
                if (!back) {
                    final int tabIndex = indexOfTab("calls");
                    JSONArray tabs = getTabBarData();
                    this.onTabBarClick(tabIndex, tabs.optJSONObject(tabIndex));
                }
                return true;
            }
            case "chats": {
                return chatListView.onBackPressed();
            }
            case "calls": {
                boolean handled = callLogView.onBackPressed();
                if (!handled) {
                    final int tabIndex = indexOfTab("chats");
                    JSONArray tabs = getTabBarData();
                    this.onTabBarClick(tabIndex, tabs.optJSONObject(tabIndex));
                }
                return true;
            }
            case "settings": {
                settingsView.setModal(true, null);
                final int tabIndex = indexOfTab("calls");
                JSONArray tabs = getTabBarData();
                this.onTabBarClick(tabIndex, tabs.optJSONObject(tabIndex));
                return true;
            }
            case "contacts": {
                if (!mNavigationView.navBar.searchBar.isHidden()) {
                    mNavigationView.navBar.searchBar.dismissSearch();
                } else {
                    final int tabIndex = indexOfTab("discover");
                    JSONArray tabs = getTabBarData();
                    this.onTabBarClick(tabIndex, tabs.optJSONObject(tabIndex));
                }
                return true;
            }
        }

        return super.onBackPressed();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        onOrientationChanged();
    }

    @Override
    public void onNavBarClick(int tagOrId, JSONObject data) {
        // The search bar listener is set on every click so search events reach this view. Tag 3
        // opens search and tag 14 closes the main activity.
        if (chatListView != null) chatListView.dismissPopups();
        SearchBar searchBar = mNavigationView.navBar.searchBar;
        searchBar.listener = this;
        if (tagOrId == 3) {
            searchActive = true;
            if (!searchBar.getText().isEmpty()) {
                mNavigationView.setSearchInputText("");
            }
            mNavigationView.showSearchView();
            searchBar = mNavigationView.navBar.searchBar;
            searchBar.listener = this;
            searchBar.searchField.requestFocus();
            NotificationHub.notifyEvent("SHOW_KEYBOARD");
            setSearchActive(false);
            EventTracker.getInstance().trackEvent("PRESS_SEARCH");
        } else if (tagOrId == 14) {
            ChatActionController.getInstance().closeMainActivity();
        }
        if (currentTab != null) {
            // For tags 27 and 28, the current tab is added as "source" to the data, creating the
            // object if needed, before it is forwarded.
            if (tagOrId == 27 || tagOrId == 28) {
                if (data == null)
                    data = new JSONObject();
                JsonUtils.putString(data, "source", currentTab);
            }
            switch (currentTab) {
                case "chats": {
                    // On the chats tab only tags 27 and 28 reach the superclass; every tag is also
                    // passed to the chat list.
                    if (tagOrId == 27 || tagOrId == 28) super.onNavBarClick(tagOrId, data);
                    if (chatListView != null) chatListView.onNavBarClick(tagOrId, data);
                    break;
                }
                case "calls": {
                    callLogView.onNavBarClick(tagOrId, data);
                    break;
                }

                case "contacts": {
                    contactsView.onNavBarClick(tagOrId, data);
                    break;
                }
                case "discover": {
                    discoverView.onNavBarClick(tagOrId, data);
                    break;
                }
            }
        }
    }

    @Override
    public void onNavigationEnd() {
        // Chats deferred by setChatsDataSource while home was active are applied here and then
        // dropped.
        super.onNavigationEnd();
        if (pendingChats != null) {
            chatListView.setChatsDataSource(pendingChats);
            pendingChats = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (discoverView != null) discoverView.onPause();
        // Clearing the guard lets the next resume or first show run the Smiles status check again.
        smilesPromptShown = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        Core core = Core.INSTANCE;
        // The first logged-in resume sets lastResumeTime to now, so the difference is 0 and
        // nothing refreshes. A resume at least 300000 ms later refreshes and starts a new window.
        if (core.isLoggedIn()) {
            if (lastResumeTime == null) lastResumeTime = new Date();
            long timeDiff = new Date().getTime() - lastResumeTime.getTime();
            long threshold = 1000 * 60 * 5;
            if (timeDiff >= threshold) {
                lastResumeTime = new Date();
                ServiceManager.getInstance().messageManager.refreshWalletRegistration();

                if (!smilesPromptShown) {
                    smilesPromptShown = true;
                    SmilesViewsRouter.getInstance().checkSmilesStatus();
                }
                if (ChatContactManager.getInstance().hasSmilesAccount()) {
                    String contact = ChatContactManager.getInstance().getCurrentMsisdnNormalized();
                    // The handle is kept in refreshRequest until refreshSmilesPoints clears it.
                    refreshRequest = ServiceManager.getInstance().dataManager.getMemberDetails(contact, response -> onSmilesPoints(response));
                }
            }

            // Discover resumes every time; chats and contacts resume only while visible.
            if (discoverView != null) discoverView.onResume();
            if (chatListView != null && !chatListView.isHidden()) {
                chatListView.onResume();
            }

            if (contactsView != null && !contactsView.isHidden()) {

                contactsView.onResume();
            }
        }
    }

    @Override
    public void setNavigationFlag(boolean allowResize) {
        super.setNavigationFlag(allowResize);

    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        if (settingsView != null) {
            ProfileSettingsView settingsView2 = settingsView;
            settingsView2.onThemeChanged(ThemeHelper.theme);
        }
    }

    private void onOrientationChanged() {
        // Only tablets react, and only when the stored orientation differs from the current one.
        if (isTablet() && lastOrientation != getResources().getConfiguration().orientation) {
            lastOrientation = getResources().getConfiguration().orientation;
            if (currentTab != null) {
                switch (currentTab) {
                    case "chats": {
                        chatListView.relayout();
                        break;
                    }
                    case "calls": {
                        callLogView.refreshCalls();
                        break;
                    }
                }
            }
        }
    }

    public void switchToDiscover(boolean autoFocusSearch, String category) {
        final int discoverIndex = indexOfTab("discover");
        JSONArray tabs = getTabBarData();
        // firstAppear is set only for the tab click and cleared right after, before Smiles opens
        // with the query.
        discoverView.firstAppear = autoFocusSearch;
        if ((currentTab == null || (currentTab != null && !currentTab.equalsIgnoreCase("discover")))) {
            if (tabs != null) this.onTabBarClick(discoverIndex, tabs.optJSONObject(discoverIndex));
        }
        discoverView.firstAppear = false;
        discoverView.setSmilesShownWithQuery(true, autoFocusSearch, category);
    }

    @Override
    public void onTabBarClick(int tagOrId, JSONObject data) {
        // tagOrId is the tab index into tabBarData. An item without an id gives an empty id that
        // matches no case, and then only the review check runs.
        super.onTabBarClick(tagOrId, data);
        ForegroundTicker.getInstance().onForeground("onTabBarClick");
        chatListView.dismissPopups();

        // Fall back to the cached tab entry when the clicked item carries no id
        JSONObject fallbackItem = tabBarData.optJSONObject(tagOrId);
        String id = (data == null || !data.has("id") ? fallbackItem : data).optString("id");
        switch (id) {

            case "chats": {
                currentTab = id;
                if (mNavigationView != null) {
                    mNavigationView.hideBackButton();
                    mNavigationView.clearButtonsTint();
                }
                Date start = new Date();
                resetNavigationBar();
                // logTiming returns the new start time, so the second call times only showChats.
                start = Logger2.logTiming(start, "resetNavigationBar");
                showChats();
                Logger2.logTiming(start, "showChatListView");
                if (mNavigationView != null)
                    mNavigationView.showTabsWithItems(getNumbersOfCallChats(), ChatManager.getInstance().getPendingChatCount(), discoverCount, getTabBarData(), tagOrId);
                EventTracker.getInstance().trackEvent("CLICK_CHATS");
                break;
            }

            case "contacts": {
                currentTab = id;
                resetNavigationBar();
                showContacts();
                if (mNavigationView != null)
                    mNavigationView.showTabsWithItems(getNumbersOfCallChats(), ChatManager.getInstance().getPendingChatCount(), discoverCount, getTabBarData(), tagOrId);
                EventTracker.getInstance().trackEvent("Click_Contacts");

                break;
            }
            case "calls": {
                // openMissedCalls does the whole calls setup, including currentTab and the tab
                // bar.
                openMissedCalls();
                break;
            }
            case "discover": {
                currentTab = id;
                if (mNavigationView != null) {
                    mNavigationView.hideSearchButton();
                    mNavigationView.hideExtraButton();
                }
                resetNavigationBar();
                showDiscover();
                if (mNavigationView != null)
                    mNavigationView.showTabsWithItems(getNumbersOfCallChats(), ChatManager.getInstance().getPendingChatCount(), discoverCount, getTabBarData(), tagOrId);
                EventTracker.getInstance().trackEvent("Click_Discover");
                break;
            }
            case "camera": {
                // Removes all of this view's listeners, then listens only for
                // RECEIVE_PHOTO_FROM_CAMERA. The tab at currentTab's index is clicked again, so
                // with currentTab "chats" the camera opens and chats (index 0) stays selected.
                mNavigationView.showArchiveButton();
                onSearchSubmit(true);
                chatListView.chatsAdapter.selectedItem = null;
                NotificationHub.removeListener(this);
                NotificationHub.addListener("RECEIVE_PHOTO_FROM_CAMERA", this);
                NotificationHub.notifyEvent("OPEN_CAMERA");
                int camIndex = indexOfTab(currentTab);
                if (mNavigationView != null)
                    mNavigationView.showTabsWithItems(getNumbersOfCallChats(), 0, discoverCount, getTabBarData(), camIndex);

                this.onTabBarClick(tagOrId, getTabBarData().optJSONObject(camIndex));
                break;
            }
            case "settings": {
                currentTab = id;
                openSettings(false, null);
                break;
            }
            case "more": {
                // "more" closes the main activity instead of showing a pane.
                ChatActionController.getInstance().closeMainActivity();
                break;
            }
        }
        // Runs after every tab click, so a click can also trigger the review request.
        handleDeepNavigation();
    }

    public void saveCall(Call call) {
        // Saves the call, then reloads the visible call log if it exists.
        CallLogManager2.getInstance().saveCall(call);
        if (callLogView != null)
            callLogView.refreshCalls();
    }

    public void clearMissedCalls() {
        if (missedCalls != null) missedCalls.clear();
    }

    protected void setmSize(int missedCallSize) {
        this.size = missedCallSize;
    }

    @Override
    public void onNewBadgeReceived(int count) {
        super.onNewBadgeReceived(count);
    }

    public void collapseDiscover() {
        discoverView.close();
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        // Missing or null data leaves syncContacts as it was.
        if (data != null) syncContacts = data.optBoolean("syncContacts");
    }

    public void clearTransientState() {
        // Clears the Smiles guard, closes Smiles and stops discover loading, and scrolls contacts
        // to the top.
        smilesPromptShown = false;
        if (discoverView != null) {
            discoverView.closeSmiles();
            discoverView.cancelLoading();
        }
        if (contactsView != null)
            contactsView.scrollToTop();
    }

    private void onMessageReceived(String chatId, Message message) {
        chatListView.onRefreshChat(chatId, message);
    }

    @Override
    public void onRefreshChat(String chatId, Message message) {
        postToMainThread(() -> onMessageReceived(chatId, message));
    }

    public boolean isDiscoverActive() {
        return discoverView != null && discoverView.isSmilesActive();
    }

    public ChatListView getChatListView() {
        return chatListView;
    }

    public DiscoverView getDiscoverView() {
        return discoverView;
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        // UI setup is posted to the main thread. Any earlier contacts loader is interrupted and
        // replaced. The new thread parses the map only while phoneContactsMap is still null, so it
        // is loaded once.
        postToMainThread(() -> onAppearing(animated));
        if (contactsThread != null) {
            contactsThread.interrupt();
            contactsThread = null;
        }
        contactsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (phoneContactsMap == null) {
                    phoneContactsMap = JsonUtils.parseJsonObject(AppPreferences.instance.getJsonString("PHONE_CONTACTS_MAP"));
                }
            }
        });
        contactsThread.start();
        // An empty message store is refreshed on every appearance, separately from the discover
        // refresh limit.
        if (ServiceManager.getInstance().messageStore.isEmpty()) {
            ServiceManager.getInstance().messageStore.refresh();
        }
        // The launch event is sent on first show only, not when returning.
        if (Core.INSTANCE.isLoggedIn() && !animated) {
            AccountManager.getInstance().sendLaunchEvent();
        }
    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);
        // Resets the chat list, hides the tab bar and removes this view's listeners. Only the
        // discover or chats pane gets its own disappear call.
        chatListView.reset();
        if (mNavigationView != null) mNavigationView.hideTabBar();
        visible = false;
        settingsPending = false;
        NotificationHub.removeListener(this);
        if (currentTab != null && currentTab.equalsIgnoreCase("discover")) {
            if (discoverView != null)
                discoverView.viewWillDisappear(animated);
        } else if (currentTab != null && currentTab.equalsIgnoreCase("chats")) {
            chatListView.viewWillDisappear(animated);
        }
    }

    public AChat getChatAt(int position) {
        if (chatListView != null && chatListView.chatsAdapter != null) {
            return chatListView.chatsAdapter.getChatAt(position);
        } else {
            return null;
        }
    }

    public void setDiscoverSource(boolean filter) {
        switchToDiscover(filter, null);
    }

    private void dispatchBusEvent(String type, Object data) {
        postToMainThread(() -> handleBusEvent(type, data));
    }

    private void retryBusEvent(String type, Object data) {
        dispatchBusEvent(type, data);
    }

    public void setChatsDataSource(List<AChat> chats) {
        // While home is active, the list waits in pendingChats for onNavigationEnd; otherwise it
        // is applied at once. In both cases the chats pane is made visible if chats is the current
        // tab.
        chatsStale = false;
        if (ChatActionController.getInstance().isHomeActive()) {
            pendingChats = chats;
        } else {
            pendingChats = null;
            chatListView.setChatsDataSource(chats);
        }
        if (currentTab != null && currentTab.equals("chats")) {
            hideAllViews();
            chatListView.show();
        }
    }

    /**
     * Callbacks from the modal settings view: a tab tap, or a request to redraw the tabs.
     */
    public interface TabSelectionListener {
        void onTabSelected(int index, JSONObject item);

        void onTabsRefreshed();
    }
}
