/*
 * Main Smiles screen with a three-tab bar (vouchers, my vouchers, transactions) above stacked
 * sections, of which selectTab keeps one visible, plus a dismissible help banner pinned to the
 * bottom. On appearing it configures the nav bar, starts the offers service and calls loadOffers,
 * which fills the vouchers section at once with placeholder data and fetches active vouchers for
 * My Vouchers. When the service finishes, onOffersLoaded passes the fetched offers on and retries
 * any pending voucher search. The points balance is read from SmilesCore and pushed to all
 * sections. Points are re-fetched by ticker polling while shown and by earned-points badge
 * notifications. Request handles live in fields so viewWillDisappear can cancel them, and
 * notifications and network callbacks are re-posted to the main thread before touching views.
 */
package com.ixnenex.octochat.views.smiles;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.util.ForegroundTicker;
import app.events2.NotificationHub;
import app.image.RequestHandle;
import app.json.JsonUtils;
import app.contacts3.DatabaseHub;
import app.listener.JsonObjectListener;
import app.loader.DataLoader;
import app.loader.OffersLoader;
import app.smiles.SmilesResponseModel;
import app.widgets.SmilesWelcomeView;
import analytics.EventTracker;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.chat.components.AttachmentTabBar;
import com.ixnenex.octochat.views.smiles.main_view_sections.SmilesMainView2;
import com.ixnenex.octochat.views.smiles.main_view_sections.VouchersSection;
import com.ixnenex.octochat.views.smiles.main_view_sections.transactions.TransactionsSectionView;
import com.ixnenex.utils.AppPreferences;

import com.ixnenex.octochat.views.discover.DiscoverView;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmilesView extends NavBarMenuView implements
        AttachmentTabBar.TabSelectionListener,
        DataLoader.Listener,
        ForegroundTicker.Tickable {

    /**
     * Implemented by the owner of this view: setBlocking(true) is called when the network is
     * unavailable, close when the close nav item is tapped, and onWillAppear on every appearance.
     */
    public interface SmilesHost {
        void setBlocking(boolean hide);
        void close();
        void onWillAppear(boolean wasShown);
    }

    /**
     * Notified when a voucher search started by findOfferAndShow completes. Both shown
     * implementations ignore the status and clear searchText.
     */
    public interface CompletionListener {
        void onCompleted(boolean status);
    }

    /**
     * Loader whose data array holds the fetched offers once the tutorial has ended. viewWillAppear
     * calls service.load() on its online path, so setService must have supplied a loader before
     * then.
     */
    public OffersLoader service;
    public SmilesHost host;

    /**
     * Pending request handles: non-null means a request is in flight. Each result callback sets
     * its handle back to null, and viewWillDisappear cancels and clears all three. tick skips
     * polling while pointsRequest is set.
     */
    protected RequestHandle offersRequest;
    protected RequestHandle transactionsRequest;
    protected RequestHandle pointsRequest;

    protected LinearLayout container;
    protected AttachmentTabBar toggleMenu;
    protected SmilesMainView2 vouchersSection;
    protected VouchersSection myVouchersSection;
    protected TransactionsSectionView transactionsSection;
    protected SmilesWelcomeView helpBanner;

    /**
     * Menu items last built by getToggleMenuData. setTabNew and updateToggleSelection edit this
     * array and push it back to the tab bar.
     */
    protected JSONArray toggleMenuItems;
    protected SmilesResponseModel pointsState;
    private boolean showHowTo = false;
    /**
     * Keyword still waiting for a search. It stays set when offers are not yet available, so
     * onOffersLoaded can retry it, and completion callbacks set it to null.
     */
    protected String searchText = "";
    private String discoverAction;
    /**
     * Index 0 to 2 of the visible section. getToggleMenuData uses it to mark which item is
     * selected.
     */
    protected int selectedTab;
    /**
     * Set only at the end of the online path of viewWillAppear and cleared in viewWillDisappear.
     * It gates both points polling and tracking of the vouchers tab.
     */
    protected boolean isShown;
    /**
     * Number of ticks counted since the last poll attempt while the view is shown.
     */
    protected int pollCounter = 0;

    public SmilesView(Context context) { super(context); }

    /**
     * Runs on the main thread because onNotification re-posts it. Badge notifications matter only
     * when their JSON payload has subCategory earned_points. An add starts a points fetch and
     * reloads transactions; both add and remove then recount the transactions badge.
     */
    private void handleNotification(String key, Object param) {
        if (key.equalsIgnoreCase("REFRESH_SMILES_POINTS")) {
            refreshSmilesPoints();
        } else if (key.equalsIgnoreCase("ADD_TAB_BADGE")
                || key.equalsIgnoreCase("REMOVE_TAB_BADGE")) {
            // Payloads that are not JSONObjects, including null, are ignored.
            if (param == null || !(param instanceof JSONObject)) return;
            JSONObject tabBadgePayload = (JSONObject) param;
            if (tabBadgePayload.optString("subCategory").equalsIgnoreCase("earned_points")) {
                if (key.equalsIgnoreCase("ADD_TAB_BADGE")) {
                    startPointsPolling();
                    transactionsSection.reloadTransactions();
                    // If the user is already looking at the earned_points tab of the transactions
                    // section, the new entry is marked opened at once, so the recount below does
                    // not include it.
                    if (transactionsSection != null && !transactionsSection.isHidden()
                            && transactionsSection.getActiveTab().equalsIgnoreCase("earned_points")) {
                        DatabaseHub.tabsNotificationManager.markOpened("smiles","earned_points");
                    }
                }
                updateEarnedPointsBadge();
            }
        } else if (key.equalsIgnoreCase("ADS_REFRESH")) {
            // An ADS_REFRESH notification only arrives after viewWillAppear has registered for it.
            if (vouchersSection != null) vouchersSection.restoreState();
        }
    }

    /**
     * Result of a ticker poll. The model created for that tick receives the raw response. Clearing
     * pointsRequest first lets a later tick poll again even if the response is an error; only a
     * successful response is saved and shown.
     */
    private void onPointsPoll(final SmilesResponseModel state, final JSONObject response) {
        pointsRequest = null;
        state.response = response;
        if (!state.isResponseError()) {
            ChatContactManager.getInstance().saveSmilesUserDetails(state.response);
            refreshSmilesPoints();
        }
    }

    /**
     * Result of startPointsPolling, handled like onPointsPoll but with a fresh response model.
     */
    private void onPointsFetched(final JSONObject response) {
        pointsRequest = null;
        SmilesResponseModel responseModel = new SmilesResponseModel();
        responseModel.response = response;
        if (!responseModel.isResponseError()) {
            ChatContactManager.getInstance().saveSmilesUserDetails(responseModel.response);
            refreshSmilesPoints();
        }
    }

    private void setOffersData(JSONObject offers) {
        vouchersSection.setData(offers);
    }

    /**
     * Does nothing until the tutorial has ended. offers_fetched TRUE marks the data as real, in
     * contrast to the FALSE placeholder that loadOffers sets.
     */
    private void onOffersLoaded() {
        if (SmilesCore.INSTANCE.didEndSmilesTutorial()) {
            JSONObject data = new JSONObject();
            JSONObject offers = new JSONObject();
            JsonUtils.putObject(data, "offers", this.service.data);
            JsonUtils.putObject(data, "offers_fetched", Boolean.TRUE);
            vouchersSection.setData(data);

            // A keyword stored by searchVouchers before the offers arrived is searched now.
            // VoucherSearchCallback clears it once the search completes.
            if (searchText != null && !searchText.isEmpty()
                    && service != null && service.data != null) {
                SmilesViewsRouter.getInstance().findOfferAndShow(
                        getContext(),
                        searchText,
                        service.data,
                        SmilesViewsRouter.SourceView.SMILES_MAIN_VOUCHER_VIEW,
                        new VoucherSearchCallback(this),
                        discoverAction);
            }
        }
    }

    /**
     * Both empty-state buttons send the user back to the first tab. The selection is posted to the
     * main thread and then goes through the tab bar's own selection handling.
     */
    private void onTransactionsTap(BaseView v) { postToMainThread(() -> onTransactionsBack()); }
    private void onTransactionsBack() { toggleMenu.selectFirstItem(); }

    private void onVouchersTap(BaseView v) { postToMainThread(() -> onToggleTap()); }
    private void onToggleTap()  { toggleMenu.selectFirstItem(); }

    @Override
    protected void initContext(final Context context) {
        super.initContext(context);

        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        // Passing a null listener still makes the view clickable, so touches on empty areas stop
        // here instead of reaching views behind it.
        setOnClickListener(null);

        pointsState = new SmilesResponseModel();

        toggleMenu = new AttachmentTabBar(context);
        toggleMenu.setCellType(AttachmentTabBar.TabBarCellType.MEDIA_TEXT);
        // selectedTab is still 0 here, so the vouchers item starts out selected.
        toggleMenu.setDataArray(getToggleMenuData());
        toggleMenu.show();
        toggleMenu.selectionListener = this;
        toggleMenu.setBackgroundColor(getColor("app_bg"));
        toggleMenu.setElevation(dpToPx(8));

        vouchersSection = new SmilesMainView2(context);
        myVouchersSection = new VouchersSection(context);

        vouchersSection.setLoadingState(true);
        myVouchersSection.emptyStateView.button.setOnTapListener(this::onVouchersTap);

        transactionsSection = new TransactionsSectionView(context);
        transactionsSection.setLoadingState(true);
        transactionsSection.emptyStateView.button.setOnTapListener(this::onTransactionsTap);
        myVouchersSection.hide();
        transactionsSection.hide();

        container.addView(toggleMenu);
        container.addView(vouchersSection);
        container.addView(myVouchersSection);
        container.addView(transactionsSection);

        addView(container);

        helpBanner = new SmilesWelcomeView(context);
        // Both dismiss paths store SMILES_SHOW_HELP and call updateLayout again, so the
        // container's 10dp bottom margin goes away once the banner is hidden.
        helpBanner.clearButton.setOnTapListener(new IconButton.OnTapListener() {
            @Override
            public void onTap(BaseView v) {
                helpBanner.hide();
                AppPreferences.instance.putBoolean("SMILES_SHOW_HELP", true);
                updateLayout();
            }
        });
        helpBanner.learnLink.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView v) {
                helpBanner.hide();
                AppPreferences.instance.putBoolean("SMILES_SHOW_HELP", true);
                // Unlike the clear button, the learn link also opens the e-wallet promotion
                // screen.
                SmilesViewsRouter.getInstance().showEWalletPromotion(getContext());
                updateLayout();
            }
        });
        helpBanner.hide();
        addView(helpBanner);

        applyColors();
        updateLayout();
        // Registers for ticks and the three notifications for the rest of the view's life.
        // ADS_REFRESH is registered separately in viewWillAppear.
        ForegroundTicker.getInstance().addTickable(this);
        NotificationHub.addListener("REFRESH_SMILES_POINTS", this);
        NotificationHub.addListener("ADD_TAB_BADGE", this);
        NotificationHub.addListener("REMOVE_TAB_BADGE", this);
    }

    /**
     * The container fills the frame, with a 10dp bottom margin only while the help banner is
     * visible. The banner is 104dp high and pinned to the bottom, over the container.
     */
    private void updateLayout() {
        dpToPx(56);
        FrameLayout.LayoutParams containerLayout = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        containerLayout.gravity = Gravity.TOP;
        if (helpBanner != null && !helpBanner.isHidden()) {
            containerLayout.bottomMargin = dpToPx(10);
        } else {
            containerLayout.bottomMargin = 0;
        }
        this.container.setLayoutParams(containerLayout);

        LinearLayout.LayoutParams toggleLayout = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        toggleMenu.setLayoutParams(toggleLayout);

        LinearLayout.LayoutParams sectionLayout = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        vouchersSection.setLayoutParams(sectionLayout);

        if (this.helpBanner != null) {
            FrameLayout.LayoutParams bannerLayout = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, dpToPx(104));
            bannerLayout.gravity = Gravity.BOTTOM;
            this.helpBanner.setLayoutParams(bannerLayout);
        }

        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Shows placeholder offers immediately: sample offers before the tutorial has ended, otherwise
     * the service's current data, otherwise an empty array. The vouchers section therefore always
     * receives an "offers" array, marked offers_fetched FALSE. The active-vouchers request then
     * fills My Vouchers.
     */
    private void loadOffers() {
        refreshSmilesPoints();
        JSONArray offers = null;
        if (!SmilesCore.INSTANCE.didEndSmilesTutorial()) {
            offers = ServiceManager.getInstance().dataManager.getSampleOffers();
        } else if(this.service != null) {
            offers = service.data;
        }

        if (offers == null) {
            offers = new JSONArray();
        }

        JSONObject data = new JSONObject();
        JsonUtils.putObject(data, "offers", offers);
        JsonUtils.putObject(data, "offers_fetched", Boolean.FALSE);
        postToMainThread(() -> setOffersData(data));
        offersRequest = ServiceManager.getInstance().dataManager.getActiveVouchers((JsonObjectListener) new JsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject response) {
                postToMainThread(() -> this.deliverOffers(response));
            }

            private void deliverOffers(final JSONObject response) {
                // A null response leaves the My Vouchers section as it was, but the handle is
                // still cleared.
                offersRequest = null;
                if (response != null) {
                    myVouchersSection.setData(response);
                }
            }
        });
    }

    private void refreshSmilesPoints() {
        // The same points string from SmilesCore goes to every section, which uses it to filter
        // voucher cells or to display the balance.
        String pointsString = SmilesCore.INSTANCE.getSmilesPoints(true);
        vouchersSection.filterCells(pointsString);

        myVouchersSection.smilesGrid.setPoints(pointsString);

        transactionsSection.setCellFilter(pointsString);
        transactionsSection.smilesGrid.setPoints(pointsString);
    }

    /**
     * Shows the banner until SmilesCore reports the help as shown, then relays out so the
     * container margin matches.
     */
    public void updateHelpBanner() {
        if (!SmilesCore.INSTANCE.didShowSmilesHelp()) {
            helpBanner.show();
        } else {
            helpBanner.hide();
        }
        updateLayout();
    }

    /**
     * Tab 0 shows vouchers, tab 1 shows My Vouchers (optionally preselecting a status) and tab 2
     * shows transactions. Any other value only changes selectedTab. The view background becomes
     * background_color for tab 1 and bottom_sheet_bg for tab 2; tab 0 colors only its own section.
     */
    protected void selectTab(int tab, String status) {
        selectedTab = tab;
        int bgColor = getColor("background_color");
        switch (tab) {
            case 0:
                // The vouchers section's isMenuLoaded follows showHowTo each time this tab is
                // shown.
                vouchersSection.isMenuLoaded = showHowTo;
                vouchersSection.show();
                myVouchersSection.hide();
                transactionsSection.hide();
                vouchersSection.setBackgroundColor(getColor("bottom_sheet_bg"));
                vouchersSection.setDiscoverAction(discoverAction);

                // Tab 0 is tracked only after the view has appeared or when discoverAction is
                // deeplink. Tabs 1 and 2 are tracked on every selection.
                if (isShown || (discoverAction != null
                        && discoverAction.equalsIgnoreCase("deeplink"))) {
                    EventTracker.trackDiscover(
                            discoverAction,"Smiles", "Vouchers", null);
                }
                break;
            case 1:
                setBackgroundColor(bgColor);
                vouchersSection.hide();
                myVouchersSection.setDiscoverAction(discoverAction);
                myVouchersSection.show();
                transactionsSection.hide();
                // With a null or empty status, My Vouchers keeps whatever status and menu it
                // already had.
                if (status != null && !status.isEmpty()) {
                    myVouchersSection.selectStatus(status);
                    myVouchersSection.selectMenu(status);
                }
                EventTracker.trackDiscover(
                        discoverAction,"Smiles", "MyVouchers", null);
                break;
            case 2:
                setBackgroundColor(getColor("bottom_sheet_bg"));
                vouchersSection.hide();
                myVouchersSection.hide();
                transactionsSection.show();
                EventTracker.trackDiscover(
                        discoverAction,"Smiles", "Transactions", null);
                break;
        }
    }

    /**
     * Maps "my_vouchers" to 1 and "transactions" to 2; any other key selects tab 0, and a null key
     * makes the string switch throw NullPointerException. selectTab only swaps sections, so
     * updateToggleSelection is needed to move the highlight in the bar.
     */
    public void selectTabByKey(String key) {
        int tab = 0;
        switch (key) {
            case "my_vouchers":
                tab = 1;
                break;
            case "transactions":
                tab = 2;
                break;
        }
        selectTab(tab, null);
        this.updateToggleSelection(tab);
    }

    public void reloadTransactions() {
        if (transactionsSection != null) {
            transactionsSection.reloadTransactions();
        }
    }

    /**
     * With a keyword and loaded offers, the search runs now. Otherwise the keyword waits in
     * searchText for onOffersLoaded. The completion clears it whether or not an offer was found.
     */
    public void searchVouchers(String keyword) {
        searchText = keyword;
        if (searchText != null && !searchText.isEmpty()
                    && service != null && service.data != null) {
            SmilesViewsRouter.getInstance().findOfferAndShow(
                    getContext(),
                    searchText,
                    service.data,
                    SmilesViewsRouter.SourceView.SMILES_MAIN_VOUCHER_VIEW,
                    new CompletionListener() {
                        @Override
                        public void onCompleted(boolean status) {
                            searchText = null;
                        }
                    },
                    discoverAction);
        }
    }

    private void trackScreen(String group) {
        EventTracker.trackDiscover(discoverAction, "Smiles", group, null);
    }

    /**
     * Rebuilds the three items from scratch on each call and replaces toggleMenuItems, so isNew
     * flags set by setTabNew are not kept. With selectedTab 2, for example, ids 0 and 1 get
     * isselected false and id 2 gets true.
     */
    protected JSONArray getToggleMenuData() {
        String[] keys = {
                this.localize("vouchers").toUpperCase(),
                this.localize("my_vouchers").toUpperCase(),
                this.localize("transactions").toUpperCase()
        };
        this.toggleMenuItems = new JSONArray();

        for (int i = 0; i < keys.length; i++) {
            JSONObject menuItem = new JSONObject();
            if (i == selectedTab) {
                JsonUtils.putObject(menuItem, "isselected", true);
            } else {
                JsonUtils.putObject(menuItem, "isselected", false);
            }
            JsonUtils.putString(menuItem, "title", keys[i]);
            JsonUtils.putInt(menuItem, "id", i);
            JsonUtils.putInt(menuItem, "fontSize", 12);
            JsonUtils.putInt(menuItem, "fontFamily", 1);

            this.toggleMenuItems.put(menuItem);
        }
        return this.toggleMenuItems;
    }

    @Override
    public void onItemSelected(BaseView tabBar, JSONObject item) {
        if (item == null) return;
        int position = item.optInt("id");
        this.selectTab(position, null);
    }

    /**
     * Counts ticks only while the view is shown, and on every 300th tick resets the counter and
     * tries to poll member details. The attempt is skipped when there is no normalized number or a
     * points request is still pending, but the counter resets either way. For example, if a
     * request is still in flight at tick 300, the next attempt comes at tick 600.
     */
    @Override
    public void tick() {
        // do not update points while the view is not shown.
        if (!this.isShown) return;

        pollCounter++;
        // A new response model is made on each tick, and the one captured by the callback is the
        // one whose result onPointsPoll fills in.
        SmilesResponseModel pointsState = new SmilesResponseModel();

        if (pollCounter < 300) return;
        pollCounter = 0;

        String msisdn = ChatContactManager.getInstance().getCurrentMsisdnNormalized();
        if (msisdn == null || msisdn.isEmpty()) return;
        if (pointsRequest != null) return;

        pointsRequest = ServiceManager.getInstance().dataManager.getMemberDetails(
                msisdn, o -> this.onPointsPollResult(pointsState, o));
    }

    private void onPointsPollResult(SmilesResponseModel cartState, JSONObject response) {
        // The request callback may not run on the main thread, so the UI update is re-posted.
        postToMainThread(() -> this.onPointsPoll(cartState, response));
    }

    /**
     * Fetches member details at once, without the shown-state or pending-request checks that tick
     * uses, and only for users with a Smiles account.
     */
    private void startPointsPolling() {
        if (ChatContactManager.getInstance().hasSmilesAccount()) {
            String msisdn = ChatContactManager.getInstance().getCurrentMsisdnNormalized();
            pointsRequest = ServiceManager.getInstance().dataManager.getMemberDetails(
                    msisdn, o -> SmilesView.this.onPointsRequestDone(o));
        }
    }

    private void onPointsRequestDone(JSONObject response) {
        postToMainThread(() -> this.onPointsFetched(response));
    }

    /**
     * A count above zero flags the transactions tab as new and sets the earned_points badge. A
     * zero count clears the tab flag but leaves the section badge unchanged here.
     */
    private void updateEarnedPointsBadge() {
        if (transactionsSection == null) return;
        int earnedCount = DatabaseHub.tabsNotificationManager.countUnopened(
                "smiles","earned_points");
        setTabNew(2, earnedCount > 0);
        if (earnedCount > 0) {
            transactionsSection.setBadgeCount("earned_points", earnedCount);
        }
    }

    /**
     * Matches the item whose id, read as a string, equals the position; for example, type 2
     * matches the item with id 2. The flag is stored on the cached items, which are then pushed
     * back to the bar.
     */
    private void setTabNew(int type, boolean status) {
        int position = type;
        JSONArray menuItems = this.toggleMenuItems;
        if (menuItems != null && menuItems.length() > 0) {
            int len = menuItems.length();
            for (int i = 0; i < len; i++) {
                JSONObject item = menuItems.optJSONObject(i);
                if (item.optString("id").equalsIgnoreCase(String.valueOf(position))) {
                    JsonUtils.putObject(item, "isNew", status);
                }
            }
        }
        this.toggleMenu.setDataArray(menuItems);
    }

    @Override
    public String getTickTag() { return null; }

    public AttachmentTabBar getToggleMenuView() { return toggleMenu; }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
    }

    /**
     * A null service is ignored and any earlier loader is kept. The view registers itself as the
     * loader's listener, so serviceDidFinishLoading fires here.
     */
    public void setService(OffersLoader service) {
        if (service != null) {
            this.service = service;
            service.addListener(this);
        }
    }

    /**
     * Sets the flag on all three sections at once. selectTab later copies it to the vouchers
     * section again.
     */
    public void setShowHowTo(boolean show) {
        this.showHowTo = show;
        this.myVouchersSection.isMenuLoaded = show;
        this.vouchersSection.isMenuLoaded = show;
        this.transactionsSection.isMenuLoaded = show;
    }

    /**
     * Rebuilds the items through getToggleMenuData and then marks only selectedPos as selected. An
     * out-of-range position leaves every item unselected and passes a null selection to the bar.
     */
    public void updateToggleSelection(int selectedPos) {
        int len = 0;
        JSONArray menuItems = getToggleMenuData();
        JSONObject selectedObj = null;
        if (menuItems == null || menuItems.length() <= 0) {
            this.toggleMenu.setSelectedItem(selectedObj);
            this.toggleMenu.setDataArray(menuItems);
            return;
        }

        len = menuItems.length();
        for (int i = 0; i < len; i++) {
            JSONObject item = menuItems.optJSONObject(i);
            if (i == selectedPos) {
                JsonUtils.putObject(item, "isselected", true);
                selectedObj = item;
            } else {
                JsonUtils.putObject(item, "isselected", false);
            }
        }
        this.toggleMenu.setSelectedItem(selectedObj);
        this.toggleMenu.setDataArray(menuItems);
    }

    public void reloadSections() {
        vouchersSection.resetMenuSelection();
        myVouchersSection.resetMenuSelection();
        transactionsSection.resetMenuSelection();
    }

    @Override
    public void viewWillAppear(Boolean wasShown) {
        super.viewWillAppear(wasShown);

        if (!wasShown) {
            EventTracker.trackHomepageView("Smiles", null);
            EventTracker.trackAdjustEvent("ycldp1");
        }
        if (!isHidden()) {
            mNavigationView.showArchiveButton();
            mNavigationView.navBar.setElevation(0);
            mNavigationView.showBackButton();
            mNavigationView.showInfoButton();
            mNavigationView.setTitleWithFlag(localize("smiles"),true);
        }

        reloadSections();

        if (host != null) {
            host.onWillAppear(wasShown);

            if (!ChatActionController.getInstance().isNetworkAvailable()) {
                host.setBlocking(true);
                loadOffers();
                return;
            }
        }

        service.load();
        vouchersSection.resetMenuSelection();

        updateHelpBanner();
        loadOffers();
        isShown = true;

        if (!wasShown) {
            // The tutorial is scheduled only on first appearance with showHowTo set. The
            // tutorial-ended flag is reset afterwards, so loadOffers above still treats the
            // tutorial as finished on this pass.
            if (showHowTo) {
                vouchersSection.scheduleTutorial();
                SmilesCore.INSTANCE.setDidEndSmilesTutorialState(false);
            }
        }
        updateEarnedPointsBadge();
        // Registered again on every full appearance.
        NotificationHub.addListener("ADS_REFRESH", this);
    }

    @Override
    public void viewWillDisappear(Boolean willDisappear) {
        super.viewWillDisappear(willDisappear);

        if (this.offersRequest != null) {
            this.offersRequest.cancel();
            this.offersRequest = null;
        }

        if (this.transactionsRequest != null) {
            this.transactionsRequest.cancel();
            this.transactionsRequest = null;
        }

        if (this.pointsRequest != null) {
            this.pointsRequest.cancel();
            this.pointsRequest = null;
        }

        if (!willDisappear) {
            isShown = false;
            pollCounter = 0;
        }
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        this.applyColors();
        this.helpBanner.onThemeChanged(theme);
        if (toggleMenu != null) toggleMenu.onThemeChanged(theme);
        if (vouchersSection != null) this.vouchersSection.onThemeChanged(theme);
        if (myVouchersSection != null) myVouchersSection.onThemeChanged(theme);
        if (transactionsSection != null) transactionsSection.onThemeChanged(theme);
    }

    /**
     * When the transactions section is visible, the view background switches to bottom_sheet_bg,
     * the same color selectTab uses for tab 2.
     */
    public void applyColors() {
        int bgColor = getColor("background_color");
        setBackgroundColor(bgColor);
        toggleMenu.setBackgroundColor(getColor("app_bg"));
        vouchersSection.setBackgroundColor(bgColor);
        myVouchersSection.setBackgroundColor(bgColor);
        transactionsSection.setBackgroundColor(getColor("bottom_sheet_bg"));
        if (!transactionsSection.isHidden()) {
            setBackgroundColor(getColor("bottom_sheet_bg"));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        vouchersSection.onDestroy();
    }

    @Override
    public void onNavBarClick(int position, JSONObject context) {
        if (position == 0) { // close
            if (this.host != null) this.host.close();
        } else if (position == 20) { // discover
            DiscoverView discover = new DiscoverView(getContext());
            discover.setDiscoverAction(discoverAction);
            ChatActionController.getInstance().pushView(discover, true);
            this.trackScreen("i");
        }
    }

    @Override
    public void onNotification(String key, Object param) {
        super.onNotification(key, param);
        if (key == null) return;
        postToMainThread(()-> this.handleNotification(key, param));
    }

    @Override
    public void serviceDataUpdate() {}

    @Override
    public void serviceDidFinishLoading() { postToMainThread(() -> this.onOffersLoaded());}

    @Override
    public void serviceWillStartLoading() {}

    @Override
    public void onPause() { super.onPause();vouchersSection.onPause(); }

    @Override
    public void onResume() {
        super.onResume();
        vouchersSection.onResume();
    }

    /**
     * Despite the name, it checks whether any section is currently showing its tutorial.
     */
    public boolean isAnySectionShown() {
        if (vouchersSection != null && vouchersSection.isTutorialShown()) {
            return true;
        }
        if (myVouchersSection != null && myVouchersSection.isTutorialShown()) {
            return true;
        }
        if (transactionsSection != null && transactionsSection.isTutorialShown()) {
            return true;
        }
        return false;
    }

    public void setDiscoverAction(String discoverAction) {
        this.discoverAction = discoverAction;
    }

    /**
     * Selects My Vouchers with the given status but does not move the tab bar highlight, unlike
     * selectTabByKey.
     */
    public void openMyVouchers(String status){
        selectTab(1,status);
    }

}
