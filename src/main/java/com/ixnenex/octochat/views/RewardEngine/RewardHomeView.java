/*
 * Builds the rewards home screen: a header image that shrinks as the list scrolls, a vertical list
 * of three reward sections, and a two-step onboarding popup that points at the first and second
 * rows. The sections start as placeholders in initContext. They are rebuilt from the data passed
 * to onRewardClaimed, which also runs any action queued by setPendingAction and then either shows
 * expired coins or starts onboarding. Onboarding is driven by the onboardingPending flag, the
 * stored REWARD_POPOVER_ONBOARDING setting, and the appeared and userScrolling guards in
 * setPopupData; scrolling closes the popup and re-arms it, and it restarts once scrolling goes
 * idle. NotificationHub messages refresh the summary or redo the margins and the popup anchor.
 */
package com.ixnenex.octochat.views.RewardEngine;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.EventTracker;

import app.config.ThemeHelper;
import app.events2.NotificationHub;
import app.image.RequestHandle;
import app.json.JsonUtils;
import app.listener.JsonObjectListener;
import app.loader.ObjectLoader;
import app.loader.ProfileLoader;
import app.loader.VersionedObjectLoader;
import app.rewards.RewardsManager;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.RewardEngine.overlay.Bubble;
import com.ixnenex.octochat.views.RewardEngine.overlay.PopupContentView;
import com.ixnenex.octochat.views.RewardEngine.overlay.PopupOverlayView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.discover.DiscoverSectionView;
import com.ixnenex.utils.MainThread;
import com.ixnenex.utils.StringHelper;

import app.contacts3.DatabaseHub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RewardHomeView extends NavBarMenuView implements DiscoverSectionView.DiscoverListener, RewardsManager.RewardListener,RewardsManager.CompleteListener {
   /**
    * Declared as an ImageView but built in initContext as an app.widget.ImageBannerView;
    * adjustHeaderHeight resizes it as the list scrolls.
    */
   private ImageView topImage;
    private RecyclerView recyclerView;
    private RewardListAdapter adapter;
    private LinearLayoutManager layoutManager;

    /**
     * Default order of the three sections. buildSections keeps this order unless data supplies
     * ranks, and uses these ids as the keys it reads ranks from.
     */
    private static final String[] sectionIds = new String[] {
            "reward_token", "ways_to_earn_coins", "redeem_coins"
    };
    /**
     * The two onboarding steps built in buildPopupItems; popupIndex is the step on screen, where 0
     * points at the first row and 1 at the second.
     */
    protected List<JSONObject> popupItems;
    protected int popupIndex = 0;
    protected PopupOverlayView popupOverlay;
    /**
     * Anchor view and vertical offset of the last shown step, kept so repositionPopup can
     * re-anchor after the nav bar is rearranged.
     */
    private View anchorView;
    private int anchorHeight;
    /**
     * Cache returned by buildSections; it must be set to null before new data can rebuild the
     * sections.
     */
    private JSONArray sectionsData;

    public RewardHomeView(@NonNull Context context) {
        super(context);
    }

    /* -------------------------------------------------------------------------
     * Scroll / layout
     * ------------------------------------------------------------------------- */

    private int scrollOffset = 0;

    /**
     * scrollOffset is the running sum of every dy. The height is the maximum (28% of the screen)
     * minus that sum, capped at the maximum when the sum is negative and floored at 56 dp plus the
     * status bar. Example: a 2000 px screen gives a 560 px maximum, so 300 px of scroll gives 260
     * px; with a 200 px floor, 400 px of scroll gives 160 px, which is raised to 200. Outline
     * clipping is off only at the floor.
     */
    private void adjustHeaderHeight(int dy) {
        scrollOffset += dy;

        int minHeight=dpToPx(56)+getStatusBarHeight();
        int maxHeight = (int) (getScreenHeight() * 0.28);
        int newHeight = Math.min(maxHeight - scrollOffset, maxHeight);
        if (newHeight < minHeight) newHeight = minHeight;

        topImage.setClipToOutline(newHeight != minHeight);
        ViewGroup.LayoutParams params = topImage.getLayoutParams();
        params.height = newHeight;
        topImage.setLayoutParams(params);
    }

    /* -------------------------------------------------------------------------
     * Onboarding
     * ------------------------------------------------------------------------- */

    private boolean userScrolling = false;

    /** True while onboarding is waiting to be shown. */
    private boolean onboardingPending = false;

    /**
     * Resets the header to its full 28% height. The list fills the view below a 56 dp top bar,
     * plus the status bar height when the navigation view reports the status banner hidden, and
     * above the bottom nav bar.
     */
    protected void updateLayoutMargins() {
        int screenHeight = getScreenHeight();
        int statusBarH = getStatusBarHeight();

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int)(screenHeight * 0.28));
        topImage.setLayoutParams(params);

        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        boolean hasStatusBanner=mNavigationView!=null && mNavigationView.isStatusBannerHidden();
        params2.topMargin = hasStatusBanner?dpToPx(56) + statusBarH: dpToPx(56);
        params2.bottomMargin = getBottomNavBarHeight();

        recyclerView.setLayoutParams(params2);
    }

    /**
     * Re-anchors the popup with the stored anchorView and anchorHeight after a 20 ms delay. It
     * does nothing before any step has been shown, since only the two show methods set anchorView.
     */
    public void repositionPopup() {
        if (popupOverlay == null || anchorView == null) return;
        MainThread.INSTANCE.runDelayed(() -> updatePopupAnchor(),20);
    }

    /* -------------------------------------------------------------------------
     * Adapter setup
     * ------------------------------------------------------------------------- */

    protected void setupAdapter() {
        // The adapter must exist before setupSectionsData writes its items; clicks and see-all
        // requests come back to this view through the item listener.
        adapter = new RewardListAdapter();
        adapter.setItemListener(this);
        recyclerView.setAdapter(adapter);
    }

    /* -------------------------------------------------------------------------
     * BaseView lifecycle
     * ------------------------------------------------------------------------- */

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        topImage = new app.widget.ImageBannerView(context);
        topImage.setImageResource(ThemeHelper.getThemedIcon("reward_top_bg"));
        this.addView(topImage);

        recyclerView = new RecyclerView(context);
        layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
                super.onScrollStateChanged(rv, newState);
                // While the user drags, setPopupData refuses to show a step; when scrolling
                // settles, a re-armed onboarding restarts from step 0.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    userScrolling = true;
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    userScrolling = false;
                    if (onboardingPending) {
                        // User stopped scrolling — start onboarding
                        setPopupData(0);
                    }
                }
            }
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                // The header follows every scroll delta, including the smooth scrolls started by
                // scrollToPositionThen.
                adjustHeaderHeight(dy);
                // Any scroll movement can dismiss the popup, and that re-arms onboarding through
                // hideOnboarding().
                dismissPopupOnScroll();
            }
        });
        // Added after the header image, so the list is drawn over it.
        this.addView(recyclerView);
        setBackgroundColor(getColor("reward_bg"));

        // Order matters: the overlay must exist before any setPopupData call, and the adapter
        // before setupSectionsData(null) fills it with three placeholder sections that have no
        // rank or service.
        buildPopupItems();
        setupAdapter();
        setupSectionsData(null);
        // Registers this view for onComplete, which runs the onboarding start check.
        ServiceManager.getInstance().backupManager.setCompleteListener(this);
        // Listeners
        NotificationHub.addListener("NETWORK_CHANGE", this);
        NotificationHub.addListener("REARRANGE_NAV_BAR", this);
        NotificationHub.addListener("REWARD_REDEEMED_REFRESH", this);
    }


    /* -------------------------------------------------------------------------
     * DiscoverListener
     * ------------------------------------------------------------------------- */

    @Override
    public void onItemClick(BaseView item, JSONObject data) {
        // Only RewardCardView clicks are handled; clicks from other item types are ignored.
        if (item instanceof RewardCardView) {
            ServiceManager.getInstance().backupManager.handleFooterPopup(data);
        }
    }

    /**
     * Handle of the in-flight getInfo call; while it is non-null, further requests are dropped
     * until the response callback clears it.
     */
    private RequestHandle rewardInfoRequest = null;

    /* -------------------------------------------------------------------------
     * Nav bar
     * ------------------------------------------------------------------------- */

    @Override
    public boolean onBackPressed() {
        // While the tab bar menu is open, Back closes the menu and is consumed instead of leaving
        // the screen.
        if (ChatActionController.getInstance().isTabBarVisible()) {
            ChatActionController.getInstance().hideMenu();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onNavBarClick(int id, JSONObject data) {
        super.onNavBarClick(id, data);
        // A click with id 31 loads reward info through getRewardInfo; other ids only reach the
        // superclass.
        if (id == 31) {
            getRewardInfo();
        }
    }

    /* -------------------------------------------------------------------------
     * Notifications
     * ------------------------------------------------------------------------- */

    @Override
    public void onNotification(String notification, Object param) {
        super.onNotification(notification, param);
        switch (notification) {
            case "NETWORK_CHANGE":
                // The summary is fetched again only when the parameter is Boolean true; other
                // values, including null, are ignored.
                if ((param instanceof Boolean) && (Boolean) param) {
                    ServiceManager.getInstance().backupManager.getSummary(this);
                }
                break;
            case "REWARD_REDEEMED_REFRESH":
                ServiceManager.getInstance().backupManager.getSummary(this);
                break;
            case "REARRANGE_NAV_BAR":
                // A nav bar rearrangement changes the list margins, so the popup anchor is
                // recomputed after them.
                updateLayoutMargins();
                repositionPopup();
                break;
        }
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        if (mNavigationView != null) {
            mNavigationView.showTabBar();
        }
    }

    /* -------------------------------------------------------------------------
     * PopupOverlay
     * ------------------------------------------------------------------------- */

    private void buildPopupItems() {
        // Each step holds a title and a description keyed by "ar" and "en", and both languages get
        // the same localized string. One overlay is created here and reused for both steps;
        // setPopupData swaps its content and anchor.
        popupItems = new ArrayList<>();

        JSONObject item1 = new JSONObject();
        JSONObject title1 = new JSONObject();
        JsonUtils.putString(title1, "ar", localize("token_balance_redeem"));
        JsonUtils.putString(title1, "en", localize("token_balance_redeem"));
        JsonUtils.putJsonObject(item1, "title", title1);
        JSONObject desc1 = new JSONObject();
        JsonUtils.putString(desc1, "ar", localize("token_balance_redeem_desc"));
        JsonUtils.putString(desc1, "en", localize("token_balance_redeem_desc"));
        JsonUtils.putJsonObject(item1, "description", desc1);
        popupItems.add(item1);

        JSONObject item2 = new JSONObject();
        JSONObject title2 = new JSONObject();
        JsonUtils.putString(title2, "ar", localize("earn_coins_unlock_rewards"));
        JsonUtils.putString(title2, "en", localize("earn_coins_unlock_rewards"));
        JsonUtils.putJsonObject(item2, "title", title2);
        JSONObject desc2 = new JSONObject();
        JsonUtils.putString(desc2, "ar", localize("earn_coins_unlock_rewards_desc"));
        JsonUtils.putString(desc2, "en", localize("earn_coins_unlock_rewards_desc"));
        JsonUtils.putJsonObject(item2, "description", desc2);
        popupItems.add(item2);

        popupOverlay = new PopupOverlayView(getContext())
                .setPosition(PopupOverlayView.PopupPosition.CENTER_BOTTOM)
                .setMaxWidth(328)
                .setArrowPosition(Bubble.ArrowPosition.CENTER)
                .setCornerRadius(dpToPx(12))
                .setItemCount(2)
                .setSelectedDataIndex(popupIndex)
                .setPopupData(item2)
                .setOverlayColor(getColor("reward_overlay_transparent"))
                .setDelegate(new PopupContentView.PopupContentDelegate() {
                    // Next and Previous go through setPopupData, whose bounds check ignores a move
                    // past either end: Next on step 1 asks for index 2 and returns.
                    @Override public void onNext() { setPopupData(popupIndex + 1); }
                    @Override public void onPrevious() { setPopupData(popupIndex - 1); }
                    @Override public void onClose() { popupOverlay.onBubbleClick(); }
                });

        // Any dismissal clears onboardingPending, so scroll-idle or a reopen will not show the
        // popup again unless hideOnboarding sets the flag afterward.
        popupOverlay.setDismissListener(new PopupOverlayView.DismissListener() {
            @Override
            public void onDismiss() {
                onboardingPending = false;
            }
        });
    }

    /**
     * Points step 1 at the second laid-out child of the list, offset down by the third child's
     * height: a WaysToEarnView's view height, or a RedeemCoinsView's cell height plus 16 dp. If
     * the second child is neither type, nothing is shown; if only the third is neither,
     * anchorHeight keeps its earlier value.
     */
    private void showPopupForSecondRow() {
        if (recyclerView == null) return;
        ChatActionController.getInstance().hideMenu();
        View section2View = recyclerView.getChildAt(1);
        View section3View = recyclerView.getChildAt(2);
        if (section2View instanceof WaysToEarnView || section2View instanceof RedeemCoinsView) {
            if(section3View instanceof WaysToEarnView){
                anchorHeight=((WaysToEarnView) section3View).getViewHeight();
            }else if(section3View instanceof RedeemCoinsView){
                anchorHeight=((RedeemCoinsView) section3View).getCellHeight()+dpToPx(16);
            }
            anchorView = section2View;
            popupOverlay
                    .setCornerRadius(0)
                    .anchorWithOffsets(anchorView, 0, anchorHeight)
                    .setPosition(PopupOverlayView.PopupPosition.CENTER_TOP)
                    .show();
        }
    }

    /**
     * Points step 0 below the content of the first laid-out child when that child is a
     * RewardCoinsView. anchorHeight is reset to 0, so a later repositionPopup adds no offset.
     */
    private void showPopupForFirstRow() {
        if (recyclerView == null) return;
        ChatActionController.getInstance().hideMenu();
        View section1View = recyclerView.getChildAt(0);
        if (section1View instanceof RewardCoinsView) {
            anchorView = ((RewardCoinsView) section1View).content;
            anchorHeight = 0;
            popupOverlay
                    .setCornerRadius(dpToPx(12))
                    .anchorWithOffset(anchorView, 0)
                    .setPosition(PopupOverlayView.PopupPosition.CENTER_BOTTOM)
                    .show();
        }
    }

    private void getRewardInfo() {
        if (rewardInfoRequest != null) return;
        if (!ChatActionController.getInstance().isNetworkAvailable()) {
            // When offline, any loader is hidden on the main thread and a toast is shown, and no
            // request is sent.
            postToMainThread(RewardHomeView::hideLoadingOverlay);
            ChatActionController.getInstance().showToast(ThemeHelper.getString("no_connection_found_services"));
            return;
        }
        // The loader hides itself after 20 seconds if no response has hidden it first.
        LoaderPopupView.getInstance().showInPopupQueue(new LoaderPopupView.DismissCallback() {
            @Override
            public void onTimeout() {
                LoaderPopupView.getInstance().hide();
            }
        }, 20000);
        rewardInfoRequest = ServiceManager.getInstance().backupManager.getInfo(new JsonObjectListener() {
            private void handleResponse(JSONObject object) {
                LoaderPopupView.getInstance().hide();
                // Help is shown only for a response with success set to true and a data field; any
                // other response just hides the loader.
                if (object != null && object.has("success") && object.optBoolean("success") && object.has("data")) {
                    JSONObject data = object.optJSONObject("data");
                    ChatActionController.getInstance().showRewardHelp(true, data);
                }
            }
            @Override
            public void onJsonObject(JSONObject object) {
                // The guard is cleared on the callback's thread before the UI work is posted, so a
                // new request can start at once.
                rewardInfoRequest = null;
                postToMainThread(() -> handleResponse(object));
            }
        });
    }

    /**
     * Runs action now if targetPosition is fully visible, otherwise scrolls
     * to it and runs action after a short delay.
     */
    private void scrollToPositionThen(int targetPosition, Runnable action) {
        // If no item is completely visible, the action is dropped without scrolling. Example: with
        // items 0 to 2 fully visible and target 1, the action runs now; with only item 2 visible
        // and target 0, the list scrolls and the action runs 300 ms later, without a check that
        // the scroll has ended.
        LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (lm == null) return;
        int first = lm.findFirstCompletelyVisibleItemPosition();
        int last  = lm.findLastCompletelyVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION) return;

        if (targetPosition >= first && targetPosition <= last) {
            action.run();
        } else {
            recyclerView.smoothScrollToPosition(targetPosition);
            MainThread.INSTANCE.runDelayed(action, 300);
        }
    }

    void setPopupData(int index) {
        // Indexes outside 0 to size minus 1 are ignored. So are calls while the user drags or
        // before the view has appeared, and these leave popupIndex and the pending flag unchanged.
        if (index < 0 || index > popupItems.size() - 1) return;
        if (userScrolling || !appeared) return;

        popupIndex = index;

        // The buttons follow the index: on step 0 only Next is enabled, and on step 1 only
        // Previous.
        popupOverlay
                .setNextEnabled(popupIndex < popupItems.size() - 1)
                .setPreviousEnabled(popupIndex > 0)
                .setSelectedDataIndex(popupIndex)
                .setPopupData(popupItems.get(popupIndex));

        ChatActionController.getInstance().hideMenu();

        if (index == 0) {
            scrollToPositionThen(0, () -> showPopupForFirstRow());
        } else if (index == 1) {
            scrollToPositionThen(1, () -> showPopupForSecondRow());
        }
        // Once the guards pass, onboarding is stored as seen and no longer pending, even though
        // the show runs later and only if its row is laid out.
        DatabaseHub.settingsManager.putSetting("REWARD_POPOVER_ONBOARDING","seen");
        onboardingPending = false;
    }

    /* -------------------------------------------------------------------------
     * Section data
     * ------------------------------------------------------------------------- */

    public void setupSectionsData(JSONObject dataObj) {
        // buildSections returns its cache when one is present, so this rebuilds only when
        // sectionsData is null; otherwise it shows the same array again.
        adapter.items = buildSections(dataObj);
        adapter.notifyDataSetChanged();
    }

    /* -------------------------------------------------------------------------
     * viewWillAppear / viewWillDisappear
     * ------------------------------------------------------------------------- */

    @Override
    public void viewWillAppear(Boolean reopen) {
        super.viewWillAppear(reopen);

        // The nav bar is reset on each appearance: only the navigation bar and the info button are
        // shown, on a transparent background, under a coloured coins title.
        mNavigationView.hideAllBars();
        mNavigationView.showInfoOptionButton();
        mNavigationView.showNavigationBar();
        mNavigationView.setColoredTitle(localize("coins"), getColor("rewards_title"));
        mNavigationView.navBar.setBackgroundColor(Color.TRANSPARENT);
        toggleStatusBar(true);
        updateLayoutMargins();

        // On a first appearance the spark state is reset, the page view is tracked and the summary
        // is requested with this view as listener. On a reopen, a pending onboarding is replayed
        // after one second.
        if (!reopen) {
            ServiceManager.getInstance().backupManager.saveSparkState("0");
            EventTracker.trackHomepageView("reward_home_page",null);
            ServiceManager.getInstance().backupManager.getSummary(this);
        } else {
            // Re-show onboarding if it was active before leaving
            if (onboardingPending) {
                MainThread.INSTANCE.runDelayed(this::showFirstPopup, 1000);
            }
        }
    }

    @Override
    public void viewWillDisappear(Boolean closing) {
        super.viewWillDisappear(closing);
        toggleStatusBar(false);
        // Listeners are removed only when the view is hidden without closing.
        if (!closing) {
            NotificationHub.removeListener(this);
        }
        // A visible popup is closed through the same call its close button uses.
        if (popupOverlay != null && popupOverlay.isShown()) {
            popupOverlay.onBubbleClick();
        }
        ChatActionController.getInstance().hideMenu();
    }

    /* -------------------------------------------------------------------------
     * DiscoverListener — see-all
     * ------------------------------------------------------------------------- */

    @Override
    public void onSeeAll(String sectionId, String title, boolean isV2Card) {
        // A null id is ignored; "reward_token" and any other id have no see-all target.
        if (sectionId == null) return;
        switch (sectionId) {
            case "ways_to_earn_coins":
                RewardsPage earning = new RewardsPage(getContext());
                ChatActionController.getInstance().pushView(earning, true);
                break;
            case "redeem_coins":
                setNavigationViewItemState(new RewardsScreen(getContext()), true);
                break;
        }
    }

    /* -------------------------------------------------------------------------
     * External / pending action
     * ------------------------------------------------------------------------- */

    private String pendingAction = null;
    /**
     * Set once summary data has been applied; until then setPendingAction only stores the action.
     */
    private boolean dataLoaded = false;

    /**
     * Runs the action now if data is loaded; otherwise applyRewardData runs it later. A new action
     * replaces one not yet handled, and null is ignored.
     */
    public void setPendingAction(String action) {
        if (action == null) return;
        pendingAction = action;
        if (dataLoaded) {
            handlePendingAction();
        }
    }

    private void handlePendingAction() {
        if (pendingAction == null) return;
        // "daily_limit" and "dailyLimit" are treated alike. The field is cleared before the switch
        // so each action runs at most once, and unknown actions are dropped.
        String action = pendingAction.equals("daily_limit") ? "dailyLimit" : pendingAction;
        pendingAction = null;
        switch (action) {
            case "redeem":
                setNavigationViewItemState(new RewardsScreen(getContext()), true);
                break;
            case "dailyLimit":
                if (recyclerView != null) {
                    // The action goes to the laid-out RewardCoinsView, if one is present.
                    for (int i = 0; i < recyclerView.getChildCount(); i++) {
                        View child = recyclerView.getChildAt(i);
                        if (child instanceof RewardCoinsView) {
                            ((RewardCoinsView) child).refreshLimit(action);
                            break;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Each section object gets an empty title, its id, a balance of "0", a rank when dataObj holds
     * that id, and a loader under "service" that depends on the id, but only when dataObj is
     * non-null. For example, dataObj {"redeem_coins": 1} gives the redeem section rank 1 and the
     * others no rank. With data the array is reordered by rank through JsonUtils; with null data
     * the placeholders keep the sectionIds order.
     */
    protected JSONArray buildSections(JSONObject dataObj) {
        if (sectionsData != null) return sectionsData;

        sectionsData = new JSONArray();
        for (int i = 0; i < sectionIds.length; i++) {
            String sectionId = sectionIds[i];
            JSONObject section = new JSONObject();
            JsonUtils.putString(section, "title", "");
            JsonUtils.putString(section, "id", sectionId);
            JsonUtils.putString(section, "balance", "0");
            if (dataObj != null && dataObj.has(sectionId)) {
                JsonUtils.putInt(section, "rank", dataObj.optInt(sectionId));
            }
            if (dataObj != null) {
                switch (sectionId) {
                    case "reward_token":
                        JsonUtils.putObject(section, "service", new ProfileLoader());
                        break;
                    case "ways_to_earn_coins":
                        JsonUtils.putObject(section, "service", new VersionedObjectLoader());
                        break;
                    case "redeem_coins":
                        JsonUtils.putObject(section, "service", new ObjectLoader());
                        break;
                }
            }
            sectionsData.put(section);
        }
        if (dataObj != null) {
            sectionsData = JsonUtils.sortByStringKeyAscending(sectionsData, "rank");
        }
        return sectionsData;
    }

    @Override
    public void onRewardClaimed(JSONObject data) {
        // The update is posted to the main thread because it changes the adapter and views.
        postToMainThread(() -> applyRewardData(data));
    }

    private void applyRewardData(JSONObject data) {
        // Clearing the cache makes buildSections rebuild from the new data; dataLoaded lets later
        // setPendingAction calls run at once.
        sectionsData = null;
        dataLoaded = true;
        setupSectionsData(data);
        handlePendingAction();
        loadRewardsOrOnboard();
    }

    private void loadRewardsOrOnboard() {
        // When expired coins are pending they are shown instead of starting onboarding here;
        // onComplete is the other path that starts it.
        if(ServiceManager.getInstance().backupManager.hasPendingExpired()){
            ServiceManager.getInstance().backupManager.showNextExpiredCoins();
        }else {
            startOnboarding();
        }
    }

    private void hideOnboarding() {
        // Closes the popup and re-arms onboarding by setting the flag and deleting the seen
        // setting, so the next idle scroll state restarts from step 0. The flag is set after
        // onBubbleClick, so it stays true even if the dismiss listener, which clears it, runs
        // during that call.
        popupOverlay.onBubbleClick();
        onboardingPending = true;
        DatabaseHub.settingsManager.removeSetting("REWARD_POPOVER_ONBOARDING");
    }

    private void maybeShowOnboarding() {
        // The guards are checked again because this runs on a timer. If one fails, the flag stays
        // set, and the scroll-idle handler or a reopen can still start onboarding.
        if (onboardingPending && appeared && !userScrolling) {
            setPopupData(0);
        }
    }

    /**
     * Static so it can be passed as a method reference to postToMainThread.
     */
    private static void hideLoadingOverlay() {
        LoaderPopupView.getInstance().hide();
    }

    private void updatePopupAnchor() {
        // anchorWithOffsets serves both steps; after the first row anchorHeight is 0, which gives
        // no offset.
        popupOverlay.anchorWithOffsets(anchorView, 0, anchorHeight);
    }

    @Override
    public void onComplete() {
        // Completion callback registered with the backup manager in initContext; it runs the same
        // start check as the path taken after data loads.
        startOnboarding();
    }

    private void startOnboarding(){
        // Onboarding is pending only when the setting is null or empty; any stored value, such as
        // the "seen" written by setPopupData, suppresses it.
        String hasSeen = DatabaseHub.settingsManager.getSetting("REWARD_POPOVER_ONBOARDING");
        onboardingPending = StringHelper.isNullOrEmptyString(hasSeen);
        // wait till the screen exists.
        MainThread.INSTANCE.runDelayed(this::maybeShowOnboarding, 1000);
    }

    /**
     * Acts only while the tab bar is visible; otherwise scrolling leaves the popup and the pending
     * flag as they are.
     */
    private void dismissPopupOnScroll() {
        if (ChatActionController.getInstance().isTabBarVisible()) {
            hideOnboarding();
        }
    }

    /**
     * Wrapper used as the method reference for the delayed replay in viewWillAppear.
     */
    private void showFirstPopup() {
        setPopupData(0);
    }

    @Override
    public void onThemeChanged(String previousTheme) {
        super.onThemeChanged(previousTheme);
    }
}
