/*
 * Shows the user's transaction history in three tabs (all, purchases, earned points), loading it
 * in six-month windows and paging further back when the list is scrolled to its bottom. show()
 * clears the date range and calls fetchTransactions, which stores the raw list in allTransactions.
 * groupTransactionsByType then buckets it into transactionsByType, and showTransactions renders
 * the active tab's bucket or that tab's empty state. onSelected switches between buckets, and
 * loadMoreTransactions asks for the six months before fromDate, merges the new page by
 * transactionRefId and regroups. Tapping a row pushes a VoucherTransactionView for that
 * transaction.
 */
package com.ixnenex.octochat.views.smiles.main_view_sections.transactions;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.views.discover.CategoryMenuView;
import com.ixnenex.octochat.views.discover.DiscoverSectionView;
import com.ixnenex.octochat.views.smiles.main_view_sections.SmilesMainView;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.ThemeHelper;
import app.contacts3.DatabaseHub;
import app.events2.NotificationHub;
import app.image.RequestHandle;
import app.json.DateUtils2;
import app.json.JsonUtils;
import app.listener.JsonObjectListener;
import app.smiles.SmilesResponseModel;
import app.util.Logger2;

public class TransactionsSectionView extends SmilesMainView implements CategoryMenuView.MenuSelectionListener , DiscoverSectionView.DiscoverListener {


    /**
     * Set to true when a paging request returns no transactions; while true, loadMoreTransactions
     * returns at once, and each fetchTransactions sets it back to false.
     */
    private boolean reachedEnd ;

    /**
     * Array order sets each tab's menu position, id and order, and index 0 ("all") starts
     * selected; the values are also the itemIds and the keys of transactionsByType.
     */
    private static final String[] tabIds = {
            "all",
            "purchases",
            "earned_points"
    };

    /**
     * Key of the bucket in transactionsByType that is on screen; onSelected overwrites it with the
     * chosen menu item's itemId.
     */
    protected  String activeTab = "all";
    protected RequestHandle pendingRequest;
    /**
     * Rebuilt from allTransactions by groupTransactionsByType; besides the three tab keys it can
     * hold other lowercased transaction type values.
     */
    protected HashMap<String, JSONArray> transactionsByType;
    protected SmilesResponseModel responseParser;
    protected JSONArray menuItems;

    /**
     * Last non-empty array handed to the overlay; fetchTransactions shows the loader only while
     * this is null or empty, so a refresh over existing rows keeps them visible.
     */
    protected JSONArray displayedItems;
    /**
     * Every transaction loaded so far, in order; a full fetch replaces it and paging appends to
     * it.
     */
    protected JSONArray allTransactions;
    /**
     * Lower bound of the loaded range, and the end of the next paging window; while it is null,
     * loadMoreTransactions does nothing.
     */
    protected Date fromDate;
    protected Date toDate;

    /**
     * Recreates the adapter and hands it the active tab's bucket again, so the rows are rebuilt
     * with the new theme.
     */
    @Override
    public void onThemeChanged(String themeId) {
        super.onThemeChanged(themeId);

        if (overlayView != null) {
            overlayView.createAdapter();
            if (transactionsByType != null) {
                JSONArray currentData = transactionsByType.get(activeTab);
                showTransactions(currentData);
            }

        }
    }



    public TransactionsSectionView(Context context) {
        super(context);
    }



    @Override
    protected  void initContext(Context context){
        responseParser = new SmilesResponseModel();

        // The tab ids are put into EMPTY_STRINGS before the base setup runs.
        EMPTY_STRINGS = tabIds;
        super.initContext(context);

        menuView.selectionListener = this;

        refreshMenu();

        overlayView.listener = this;
        // Cell type 4 matches the local_cell_type value that groupTransactionsByType writes into
        // every transaction.
        overlayView.setCellType(4);
        overlayView.setIsNeedStaticSection(true);

        emptyStateView.button.show();
        emptyStateView.button.setText(localize("explore_vouchers"));

        emptyStateView.setIllustrationResource(ThemeHelper.getThemedIcon("no_smiles_transactions"));
        emptyStateView.setTitleDescription(
                this.localize("no_transactions"),
                this.localize("smiles_no_transactions_desc")
        );


        // scroll listener
        overlayView.addScrollListener(new RecyclerView.OnScrollListener() {

            // Fires only once scrolling has stopped; canScrollVertically(1) being false means the
            // list cannot move further down, so the bottom has been reached. loadMoreTransactions
            // itself drops calls while a request is in flight.
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                    Logger2.debug("-----","end");
                    if (!recyclerView.canScrollVertically(1)) {
                        loadMoreTransactions();
                    }
                }
            }
        });


        // Tab taps on the overlay's menu are forwarded to this view's onSelected, so both menus
        // share one selection path.
        overlayView.menuSelectionListener = new CategoryMenuView.MenuSelectionListener() {
            @Override
            public void onSelected(JSONObject tabItem) {
                TransactionsSectionView.this.onSelected(tabItem);
            }
        };



        // The grid and the old menu are taken out of contentLayout, and the empty state view is
        // moved onto this view, where layoutChildren places it below the overlay.
        contentLayout.removeView(smilesGrid);
        contentLayout.removeView(menuView);
        emptyStateView.removeFromParent();
        addView(emptyStateView);
        layoutChildren();

    }

    /**
     * A new detail view is built and pushed on every tap; null items are ignored.
     */
    @Override
    public void onItemClick(BaseView view, JSONObject item) {
        // open the transaction detail screen for the tapped item

        if (item != null) {
                VoucherTransactionView transactionView = new VoucherTransactionView(getContext());
                transactionView.setData(item);
                ChatActionController.getInstance().pushView(transactionView, true);
        }



    }

    public void setCellFilter(String filterKey){
        overlayView.setPoints(filterKey);
    }

    /**
     * Clears isNew on the menu item whose itemId matches, ignoring case, then pushes the menu back
     * to the overlay. REMOVE_TAB_BADGE is dispatched with the id as subCategory even when no item
     * matched.
     */
    public void clearNewBadge(String tankItemId){
        JSONArray row = getMenuArray();
        if (row != null) {
            if (row.length() > 0)
                for (int i = 0, l = row.length(); i < l; i++) {
                    JSONObject item = row.optJSONObject(i);
                    String itemIdValue = item.optString("itemId");
                    if (itemIdValue.equalsIgnoreCase(tankItemId)) {
                        JsonUtils.putObject(item,"isNew", false);
                    }
                }
            overlayView.setMenuArray(row);
            JSONObject notificationData = new JSONObject();
            JsonUtils.putString(notificationData,"catrgory","smiles");
            JsonUtils.putString(notificationData,"subCategory",tankItemId);
            NotificationHub.dispatch("REMOVE_TAB_BADGE",notificationData);
        }
    }


    /**
     * Drops the shown array, the buckets and both dates; with fromDate null, paging stays off
     * until the next fetch sets it again.
     */
    @Override
    public void clearData(){
        super.clearData();

        if (displayedItems != null) {
            displayedItems = null;
        }
        if (transactionsByType != null) {
            transactionsByType.clear();
        }
fromDate= null;
toDate = null;

    }


    /**
     * The overlay gets a 16dp top margin. measure(0,0) uses unspecified specs, so it returns the
     * overlay's natural height, and the empty state is pushed below it. For example, at density 3,
     * 16dp is 48px; with a 200px overlay, the empty state's top margin is 248px.
     */
    @Override
    protected  void layoutChildren(){
        super.layoutChildren();

        int menuSize =  dpToPx(16);
        FrameLayout.LayoutParams menuParams =  new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        menuParams.topMargin = menuSize;


        if (overlayView!=null){
            overlayView.setLayoutParams(menuParams);
        }


        overlayView.measure(0,0);


        int menuHeight = overlayView.getMeasuredHeight();
        FrameLayout.LayoutParams emptyStateViewParams =  new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        emptyStateViewParams.topMargin = menuSize + menuHeight;
        emptyStateViewParams.gravity = Gravity.CENTER_HORIZONTAL;
        emptyStateView.setLayoutParams(emptyStateViewParams);

    }

    /**
     * Built once and cached, so badge flags written later into these objects stay across calls.
     * For i = 1 it gives title localize("purchases"), order 1, id 1, isSelected false and itemId
     * "purchases".
     */
    @Override
    protected JSONArray getMenuArray() {

        if (menuItems != null) return menuItems;

        menuItems = new JSONArray();
        for (int i = 0, l = tabIds.length; i < l; i++) {

            String tabTitle = tabIds[i];
            JSONObject tabItem = new JSONObject();
            JsonUtils.putString(tabItem, "title", localize(tabTitle));
            JsonUtils.putInt(tabItem, "order", i);
            JsonUtils.putInt(tabItem, "id", i);
            JsonUtils.putObject(tabItem, "isSelected", i == 0);
            JsonUtils.putString(tabItem, "itemId",tabTitle);

               menuItems.put(tabItem);


        }

        return menuItems;
    }

    /**
     * Marks the matching tab (ids compared ignoring case) as new and stores its count; the menu is
     * pushed to the overlay even when nothing matched.
     */
    public void setBadgeCount(String itemID, int count) {

        JSONArray row = getMenuArray();
        if (row != null) {
            if (row.length() > 0)
                for (int i = 0, l = row.length(); i < l; i++) {
                    JSONObject item = row.optJSONObject(i);

                    String itemIdValue = item.optString("itemId");

                    if (itemIdValue.equalsIgnoreCase(itemID)) {
                        JsonUtils.putObject(item,"isNew", true);
                        JsonUtils.putInt(item,"count", count);
                    }
                }
            overlayView.setMenuArray(row);
        }

    }

    /**
     * Whether the loader is being shown or hidden, the menu and the empty state are hidden;
     * showTransactions and applyVisibility bring them back afterwards.
     */
    @Override
    public void setLoadingVisible(boolean visible){
        super.setLoadingVisible(visible);
        if (menuView != null) {
            menuView.hide();
        }
        if (emptyStateView != null) {
            emptyStateView.hide();
        }
    }

    /**
     * Clearing both dates makes fetchTransactions start its window from the current time rather
     * than from an earlier page.
     */
    @Override
    public  void show(){
        super.show();
        if (this.activeTab == null){
            this.activeTab = "all";
        }
        // reset datas and show loader and fetch data
        this.fromDate = null;
        this.toDate = null;
        fetchTransactions();
        showEarnedPointsBadge();
        resetTabSelection();

    }

    /**
     * Reads the unopened count for the earned points tab; a count of zero leaves any existing
     * badge as it is.
     */
    private void showEarnedPointsBadge() {
        int pointsBadgeCount = DatabaseHub.tabsNotificationManager.countUnopened("smiles", "earned_points");
        if (pointsBadgeCount > 0) {
            setBadgeCount("earned_points", pointsBadgeCount);
        }
    }

    @Override
    public void hide(){
        super.hide();
    }

    /**
     * When activeTab is not the "all" literal, the overlay child at position 1 is taken as the tab
     * row and moved back to its first tab. The != here compares references, not string contents.
     */
    public void resetTabSelection() {
        if (overlayView != null && this.activeTab !="all") {
            // the tab menu is the row at position 1
            BaseView tabMenu = (BaseView) overlayView.getChildAtSafe(1);
            if (tabMenu instanceof CategoryMenuView) {
                CategoryMenuView categoryView = (CategoryMenuView) tabMenu;

                categoryView.selectPosition( 0 );

            }
        }
    }

    @Override
    public void setData(JSONObject value){
        super.setData(value);
    }

    @Override
    public void viewWillAppear(Boolean isClose){
        super.viewWillAppear(isClose);
        mNavigationView.navBar.show();

    }

    @Override
    public void viewWillDisappear(Boolean isClose){
        super.viewWillDisappear(isClose);
    }


    public String getActiveTab() {
        return this.activeTab;
    }


    /**
     * Only toDate is cleared, so the next window ends now; fetchTransactions works out fromDate
     * again from it.
     */
    public void reloadTransactions() {
        // force date reset
        this.toDate = null;
        fetchTransactions();


    }

    /**
     * Requests the six months ending at toDate, or ending now when toDate is null, with both dates
     * sent as dd-MM-yyyy in the English locale.
     */
    protected void fetchTransactions() {

        if (displayedItems == null || displayedItems.length() == 0)
            setLoadingVisible(true);


        if (this.toDate == null) {
            this.toDate = new Date();
        }
        // A fresh load makes paging possible again after an earlier empty page.
        reachedEnd = false;

        // fromDate is stored before the response arrives, so the first loadMoreTransactions window
        // ends exactly where this one begins.
        Date from = this.fromDate = DateUtils2.addMonths(this.toDate, -6);

        String startDate = DateUtils2.formatDate(from, "dd-MM-yyyy", Locale.ENGLISH);
        String endDate = DateUtils2.formatDate(this.toDate, "dd-MM-yyyy", Locale.ENGLISH);
        // Make API call to fetch transactions
         pendingRequest = ServiceManager.getInstance().dataManager.listTransactions(startDate, endDate, new JsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject jsonObject) {
                // The response is handled on the main thread; pendingRequest is cleared first so
                // that later paging is not blocked.
                postToMainThread(() -> {
                    pendingRequest = null;
                    setLoadingVisible(false);


                     if (jsonObject != null) {
                        SmilesResponseModel response = new SmilesResponseModel();
                        response.response = jsonObject;
                         // A full fetch replaces allTransactions, so pages loaded earlier are
                         // dropped.
                         allTransactions = response.getTransactionList();
                         groupTransactionsByType();

                         // If the list came back empty, grouping returns early; on a first load
                         // transactionsByType is then still null, and the empty state is shown.
                         if (transactionsByType != null) {
                             // Update overlayView with transactions array
                             JSONArray currentData = transactionsByType.get(activeTab);
                             showTransactions(currentData);
                         } else {
                             showEmptyState( false, true, true );
                         }

                    }else {
                        showEmptyState( false, true, true );
                    }

                });

            }
        });

    }

    @Override
    public void onSeeAll(String title, String offerKey , boolean isBrand){

    }

    /**
     * The three tab arrays are rebuilt from scratch on each call. Purchase or redemption goes to
     * purchases and all, accrual or earning goes to earned_points and all, and any other non-empty
     * type is filed under its lowercased value and left out of all. For example, types Purchase,
     * accrual and refund give all 2 rows, purchases 1, earned_points 1 and "refund" 1; a
     * transaction with no transactionType object is in no bucket.
     */
    protected void groupTransactionsByType() {

        if (allTransactions == null || allTransactions.length() <= 0)
            return;
        int allTransactionsCount = allTransactions.length();
        JSONObject transaction;
        String transactionType;



        if (transactionsByType == null)
            transactionsByType = new HashMap<>();


        JSONArray allViewTransactions = new JSONArray();
        transactionsByType.put("all", allViewTransactions);

        JSONArray paidViewTransactions = new JSONArray();
        transactionsByType.put("purchases",paidViewTransactions);

        JSONArray earnedPointsViewTransactions = new JSONArray();
        transactionsByType.put("earned_points",earnedPointsViewTransactions);

        for (int i=0;i<allTransactionsCount;i++) {

            transaction = allTransactions.optJSONObject(i);

            if (transaction == null) continue;

            JSONObject encodedJSON = transaction.optJSONObject("transactionType");
            if (encodedJSON != null) {

                transactionType = encodedJSON.optString("value");

                if (!transactionType.isEmpty()) {

                    transactionType = transactionType.toLowerCase();


                    // purchases and earnings are also added to "all"
                    if (transactionType.equalsIgnoreCase("purchase") || transactionType.equalsIgnoreCase("redemption")) {
                        paidViewTransactions.put(transaction);
                        allViewTransactions.put(transaction);
                    } else if (transactionType.equalsIgnoreCase("accrual") || transactionType.equalsIgnoreCase("earning")) {
                        earnedPointsViewTransactions.put(transaction);
                        allViewTransactions.put(transaction);
                    }
                     else {
                        JSONArray transactionArray = transactionsByType.get(transactionType);
                        if (transactionArray == null)
                            transactionArray = new JSONArray();

                        transactionArray.put(transaction);

                        transactionsByType.put(transactionType, transactionArray);
                    }
                }
            }

            // Every non-null transaction gets cell type 4, whether or not it landed in a bucket.
            JsonUtils.putInt(transaction, "local_cell_type", 4);
        }
    }

    /**
     * activeTab changes even when no bucket exists for the id; in that case the previous rows stay
     * on screen. The badge is marked opened and cleared only when the item's isNew is true.
     */
    @Override
    public void onSelected(JSONObject object) {
        if (object == null) return;

        String category = object.optString("itemId");
        this.activeTab = category;


        if (transactionsByType != null && transactionsByType.containsKey(category.toLowerCase()))
            showTransactions(transactionsByType.get(category.toLowerCase()));
        if (object.has("isNew")) {
            boolean isNew = object.optBoolean("isNew");
            if (isNew) {
                DatabaseHub.tabsNotificationManager.markOpened("smiles", category);
                clearNewBadge(category);
            }
        }


    }

    /**
     * A non-empty array replaces the overlay data and is remembered in displayedItems. Otherwise
     * the empty state gets the active tab's text and icon: "all" keeps the overlay's category, and
     * the other two tabs reset it without one. An activeTab outside the three ids matches no case,
     * so it leaves icon 0 and empty strings. layoutChildren runs at the end because the overlay's
     * height may have changed.
     */
    protected void showTransactions(JSONArray transactionArray) {
        if (transactionArray != null && transactionArray.length() != 0) {
            // Hide empty state and show overlay view

            overlayView.setDataArray(transactionArray);
            overlayView.setMenuArray(getMenuArray());
            displayedItems  = transactionArray;
            overlayView.show();
            menuView.show();

            emptyStateView.hide();

        } else {

            // Show empty state view

            String tabTitle = "";
            String emptyDescription = "";
            int emptyIconResId = 0;

            switch (this.activeTab) {
                case "all":
                    tabTitle = localize("no_transactions");
                    emptyDescription = localize("smiles_no_transactions_desc");
                    emptyIconResId = ThemeHelper.getThemedIcon("no_smiles_transactions");
                    this.showEmptyState( false, true, true );
                    break;
                case "purchases":
                    tabTitle = localize("no_purchases");
                    emptyDescription = localize("have_not_purchased_nany_vouchers");
                    emptyIconResId = ThemeHelper.getThemedIcon("no_vouchers");
                    this.showEmptyState( false,  true, false );

                    break;
                case "earned_points":
                    tabTitle = localize("smiles_points");
                    emptyDescription = localize("invite_friend_and_earn_points");
                    emptyIconResId = ThemeHelper.getThemedIcon("gochat_smiles_illustration_big");
                    this.showEmptyState( false,  true, false );
                    break;
            }

            emptyStateView.setIllustrationResource(  emptyIconResId );

            emptyStateView.setTitleDescription(
                    tabTitle,
                    emptyDescription
            );

        }
        layoutChildren();

    }

    /**
     * The change is posted to the main thread, so it takes effect after the current call returns;
     * the arguments are reordered to match applyVisibility's signature.
     */
    private void showEmptyState(boolean hideEmptyState, boolean hideOverlay, boolean showOverlay) {
        postToMainThread(() -> {
            applyVisibility(hideOverlay, showOverlay, hideEmptyState);
        });
    }

    /**
     * When hideOverlay and showOverlay are both true, the overlay is reset without its category
     * and then with it, so showOverlay decides the final state. The menu array is applied again
     * afterwards.
     */
    private void applyVisibility(boolean hideOverlay, boolean showOverlay, boolean hideEmptyState) {
        if (hideOverlay)
            overlayView.resetItemsWithoutCategory();
        if (showOverlay)
            overlayView.resetItemsWithCategory();
        else
            overlayView.resetItemsWithoutCategory();
        if (hideEmptyState)
            emptyStateView.hide();
        else
            emptyStateView.show();
        layoutChildren();
        overlayView.setMenuArray(getMenuArray());
    }


    /**
     * Asks for the six months ending at fromDate, which is the window just before everything
     * loaded so far.
     */
    protected void loadMoreTransactions() {
        // Don't load if already loading, reached end, or data and dates aren't set
        if (pendingRequest != null ||  reachedEnd
                || allTransactions == null || this.fromDate == null) {
            return;
        }

        Date endDate = this.fromDate;
        Date startDate = DateUtils2.addMonths(endDate, -6);

        String startDateStr = DateUtils2.formatDate(startDate, "dd-MM-yyyy", Locale.ENGLISH);
        String endDateStr = DateUtils2.formatDate(endDate, "dd-MM-yyyy", Locale.ENGLISH);


        pendingRequest = ServiceManager.getInstance().dataManager.listTransactions(startDateStr, endDateStr, new JsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject jsonObject) {
                postToMainThread(() -> {
                    // Cleared before any other check, so a null or failed response does not block
                    // later scrolls.
                    pendingRequest = null;


                    if (jsonObject == null) {
                        return;
                    }

                    SmilesResponseModel response = new SmilesResponseModel();
                    response.response = jsonObject;

                    JSONObject apiStatus = response.getApiStatus();
                    if (apiStatus != null) {
                        String statusCode = apiStatus.optString("statusCode");
                        // A non-zero statusCode ends the handling before the dates move, so the
                        // same window is requested again on the next scroll; a missing status
                        // object counts as success.
                        if (!statusCode.equalsIgnoreCase("0")) {
                            return;
                        }
                    }

                    // Store the current date range
                    TransactionsSectionView.this.fromDate = startDate;
                    TransactionsSectionView.this.toDate = endDate;


                    JSONArray newTransactions = response.getTransactionList();

                    // transactions already in the list, keyed by reference id
                    JSONObject transactionsMap = new JSONObject();

                    if (newTransactions != null && newTransactions.length() > 0) {
                        JSONArray mergedTransactions = new JSONArray();
                        if (allTransactions != null && allTransactions.length() > 0) {
                            int allTransactionsCount = allTransactions.length();
                            for (int i=0;i<allTransactionsCount;i++) {
                                // Add existing transactions to the new array
                                JSONObject transaction = allTransactions.optJSONObject(i);
                                if (transaction != null) {
                                    String transactionId = transaction.optString("transactionRefId");
                                    JsonUtils.putJsonObject(transactionsMap, transactionId, transaction);

                                    // Existing transactions keep their order, and new ones are
                                    // added after them.
                                    mergedTransactions.put(transaction);
                                }
                            }
                        }

                        int newTransactionsCount = newTransactions.length();
                        for (int i=0;i<newTransactionsCount;i++) {

                            JSONObject newTransaction = newTransactions.optJSONObject(i);
                            if (newTransaction == null) continue;

                            String transactionRefId = newTransaction.optString("transactionRefId");
                            if (transactionsMap.has(transactionRefId)) {
                                continue;
                            }

                            mergedTransactions.put(newTransaction);
                            JsonUtils.putJsonObject(transactionsMap, transactionRefId, newTransaction);
                        }

                        // Update the main transactions array
                        TransactionsSectionView.this.allTransactions = mergedTransactions;

                        // Re-group transactions by type
                        groupTransactionsByType();

                        // Update current view if needed
                        if (transactionsByType != null && transactionsByType.containsKey(activeTab)) {
                            JSONArray updatedView = transactionsByType.get(activeTab);
                            showTransactions(updatedView);
                        }
                    }
                    else {
                        // An empty or missing transaction list marks the end, and no further pages
                        // are requested until the list is fetched again.
                        reachedEnd = true;
                    }

                });
            }
        });
    }

}
