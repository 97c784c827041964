/*
 * A sticker shop screen with a banner, a single-select category menu, a vertical sticker list and
 * an error view, all built in initContext. Data loads through two chained requests. The second
 * answer is handled on the main thread: it indexes the categories, picks a default category,
 * optionally drops VIP entries, builds the banner and stores the full sticker list. onSelected and
 * the search methods then build filtered arrays from that list and hand them to showStickers,
 * which adds or removes a leading ad placeholder that StickerAdapter draws as an AdView. Hub
 * notifications are posted to the main thread and dispatched in handleEvent. restoreSelection may
 * run before loading finishes; its arguments are then kept and applied after the load.
 */
package com.ixnenex.octochat.views.discover.stickers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.LabelContainerView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.common.SearchBar;
import com.ixnenex.octochat.views.discover.CategoryMenuView;
import com.ixnenex.octochat.views.discover.DiscoverBannerView;
import com.ixnenex.octochat.views.vip.VipView;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.MainThread;

import app.image.RequestHandle;
import app.listener.JsonArrayListener;
import app.listener.JsonObjectListener;
import app.loader.FreePackLoader;
import app.touch.RecyclerTouchListener;
import analytics.EventTracker;
import app.events2.NotificationHub;
import billing.BillingManager;
import ads.AdView;
import widgets.ErrorView;
import app.config.ThemeHelper;
import app.json.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class StickerShopView extends NavBarMenuView implements SearchBar.SearchBarSubmitListener, CategoryMenuView.MenuSelectionListener, DiscoverBannerView.OnBannerClickListener, SearchBar.SearchBarListener {

    // ========== FIELDS ==========

    private DiscoverBannerView banner;
    /**
     * Category menu; picking an entry calls onSelected, which filters the list to that category.
     */
    private CategoryMenuView menu2;
    private RecyclerView stickerList;
    protected ErrorView loadingView;
    private StickerAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Unfiltered list from the last successful load; category and search results are built from
     * it, and reloads are triggered only while it is null or empty.
     */
    private JSONArray stickers;
    /**
     * Public and set from outside. If its data is non-null when initContext runs, that data is
     * shown without a request, and each successful load writes the new list back into it.
     */
    public FreePackLoader stickerCache;
    private JSONObject selectedCategory;
    /**
     * Lower-cased category id mapped to its category object, rebuilt on every load and read by
     * restoreSelection.
     */
    private JSONObject categoriesById;
    /**
     * Last banner data, reapplied to the banner in viewWillAppear when the keyboard flag is set.
     */
    private JSONObject bannerCategory;
    /**
     * Handle of the request in flight, or null when none. It is cancelled on network loss and on
     * full disappearance, and viewWillAppear reads it as a sign that loading is still running.
     */
    private RequestHandle pendingRequest;
    private boolean searchActive = false; // true while the search bar is in use
    /**
     * Passed on to each StickerPackView opened from a list tap.
     */
    protected boolean fromVipSubscription = false;

    // Category and package to restore once the stickers are loaded
    private String pendingCategoryId;
    /**
     * Both are null when nothing is waiting; restoreSelection both sets and clears them.
     */
    private String pendingPackageId;

    // ========== CONSTRUCTOR ==========

    public StickerShopView(@NonNull Context context) {
        super(context);
    }

    // ========== PUBLIC METHODS ==========

    public void setFromVIPSubscription(boolean fromVIPSubscription) {
        this.fromVipSubscription = fromVIPSubscription;
    }

    // ========== PRIVATE METHODS ==========

    /**
     * Filter the stickers array by query string and display the result.
     * Resets to show all stickers when query is empty.
     */
    private void filterByQuery(String query) {
        if (query == null || query.isEmpty()) {
            showStickers(stickers);
            return;
        }
        // Before any load there is nothing to search, so the list keeps whatever it shows.
        if (stickers == null || stickers.length() <= 0) return;

        int total = stickers.length();
        JSONArray out = new JSONArray();
        String lowerCaseQuery = query.toLowerCase();
        // "trending" in any case shows the whole list instead of matching names. For example, the
        // query "Cat" becomes "cat" and keeps packs named "Happy Cats" and "CATERPILLAR"; a pack
        // without a name gives "" and never matches.
        if ("trending".equalsIgnoreCase(lowerCaseQuery)) {
            out = stickers;
        } else {
            for (int i = 0; i < total; i++) {
                JSONObject item = stickers.optJSONObject(i);
                if (item != null && item.optString("name").toLowerCase().contains(lowerCaseQuery)) {
                    out.put(item);
                }
            }
        }
        showStickers(out);
    }

    /**
     * Runs on the main thread through onNotification. A NETWORK_CHANGE event must carry a non-null
     * Boolean, because its extra is cast and unboxed.
     */
    private void handleEvent(String eventID, Object extra) {
        if (eventID != null && eventID.equalsIgnoreCase("NETWORK_CHANGE")) {
            if ((Boolean) extra) {
                loadingView.hide();
                // When the network comes back, a reload happens only if nothing has been loaded
                // yet.
                if (stickers == null || stickers.length() == 0) {
                    getStickersData();
                }

            } else {
                // When the network is lost, an in-flight load is cancelled and the error view is
                // shown over the content. If no load is pending but stickers already exist, they
                // stay visible.
                if (pendingRequest != null) {
                    pendingRequest.cancel();
                    showContent();
                    loadingView.show();
                } else if (stickers == null || stickers.length() == 0) {
                    showContent();
                    loadingView.show();
                }
            }
        } else if (eventID != null && !eventID.isEmpty()) {
            switch (eventID) {
                case "PURCHASE_NOT_ACKNOWLEDGED":
                case "PURCHASE_CANCELLED":
                    LabelContainerView.getInstance().hide();
                    break;
                case "PURCHASE_COMPLETED":
                    LabelContainerView.getInstance().hide();
                    if (extra instanceof Purchase) {
                        // Records the purchase on chatListManager under its product id, then
                        // rebinds every row.
                        ServiceManager.getInstance().chatListManager.addPurchase(
                                App.instance.getBillingLifecycle().getProductId((Purchase) extra), (Purchase) extra);
                    }
                    adapter.notifyDataSetChanged();
                    break;
                case "PURCHASE_OWNED":
                    LabelContainerView.getInstance().hide();
                    showContent();
                    adapter.notifyDataSetChanged();
                    break;
                case "ADS_REFRESH":
                    // Re-runs the current list through showStickers, so the ad slot is added or
                    // removed to match the current ad setting.
                    showStickers(adapter.stickers);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Lays out the banner, menu, list and error view; while searching the banner space is skipped.
     */
    protected void layoutViews(boolean searchActive) {
        // MATCH_PARENT, so the banner, menu and list all span the full width.
        int width = FrameLayout.LayoutParams.MATCH_PARENT;
        int menuH = dpToPx(48);
        int unit = dpToPx(15);
        // Worked example in dp: the banner top is 15 + 56 = 71. With a 150 dp banner the menu sits
        // at 71 + 150 + 7 = 228 and the list at 228 + 48 - 9 = 267, overlapping the menu by 9.
        // While searching, the menu moves up to 71 and the list to 110.
        int bannerH = this.banner.getViewHeight();
        FrameLayout.LayoutParams bannerLp = new FrameLayout.LayoutParams(width, bannerH);
        bannerLp.topMargin = unit + dpToPx(56);
        this.banner.setLayoutParams(bannerLp);
        int y = bannerLp.topMargin + bannerH + dpToPx(7);
        if (searchActive) {
            y = bannerLp.topMargin;
        }
        FrameLayout.LayoutParams menu2Lp = new FrameLayout.LayoutParams(width, menuH);
        menu2Lp.leftMargin = unit;
        menu2Lp.topMargin = y;
        this.menu2.setLayoutParams(menu2Lp);
        int listTop = y + (menuH - dpToPx(9));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.topMargin = listTop;
        lp.leftMargin = unit;
        lp.rightMargin = unit;
        this.stickerList.setLayoutParams(lp);
        FrameLayout.LayoutParams errorLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The error view fills the area below the 56 dp navigation bar and keeps a 15 dp gap at
        // the bottom.
        errorLp.setMargins(0, dpToPx(56), 0, unit);
        this.loadingView.setLayoutParams(errorLp);
    }

    public void showStickers(JSONArray array) {
        if (adapter != null && array != null) {
            boolean hasGoogleAd = false; // first position already holds an ad slot
            // Only index 0 is checked, because the placeholder is only ever inserted there.
            if (array.optJSONObject(0) != null && array.optJSONObject(0).has("ads")) {
                hasGoogleAd = true;
            }
            // With ads on, [A, B] becomes a new array [ad, A, B]. With ads off, [ad, A, B] loses
            // index 0 through JSONArray.remove, which changes the caller's array in place.
            if (Core.INSTANCE.isAdsEnabled() && !hasGoogleAd) {

                JSONArray newStickerArray = new JSONArray();
                JSONObject adPlaceholder = new JSONObject();
                JsonUtils.putString(adPlaceholder, "ads", "ads");
                newStickerArray.put(adPlaceholder);

                for (int i = 0; i < array.length(); i++) {
                    newStickerArray.put(array.optJSONObject(i));
                }

                array = newStickerArray;

                // Ads are disabled but an ad slot is still present, remove it
            } else if (!Core.INSTANCE.isAdsEnabled() && hasGoogleAd) {
                array.remove(0);
            }

            // The adapter keeps a reference to this array and does not copy it.
            adapter.stickers = array;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onQueryChanged(String query) {
        // Only filter while a search is active.
        if (!searchActive) return;
        // The first query typed during a search hides the banner and relays out once, with the
        // menu moved to the banner's position.
        if (banner != null && !banner.isHidden()) {
            banner.hide();
            layoutViews(true);
        }
        filterByQuery(query);
    }

    public void refreshAdapter() {
        if (adapter != null) {
            // A new adapter makes the RecyclerView create all its rows again, for example after a
            // theme change, while the current list, ad slot included, is kept.
            JSONArray tempStickers = adapter.stickers;
            resetAdapter();
            if (tempStickers != null) {
                adapter.stickers = tempStickers;
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onSearchSubmit(boolean show) {

        if (show) {
            NotificationHub.notifyEvent("CLOSE_KEYBOARD");

        } else {
            NotificationHub.notifyEvent("SHOW_KEYBOARD");
        }
    }

    public void resetAdapter() {
        // Replaces the adapter with an empty one. The previous list is lost unless the caller puts
        // it back, as refreshAdapter does.
        adapter = new StickerAdapter();
        stickerList.setAdapter(adapter);
    }

    protected void hideContent() {
        // Dims the screen and hides the content while loading; showContent undoes both.
        PopupOverlay.getInstance().showDimmer();
        menu2.setVisibility(GONE);
        banner.setVisibility(GONE);
        stickerList.setVisibility(GONE);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        banner = new DiscoverBannerView(context);
        banner.setBannerDelegate(this);
        addView(banner);
        menu2 = new CategoryMenuView(context);
        menu2.selectionListener = this;
        // Only one category can be selected at a time.
        menu2.singleSelect = true;
        menu2.setBackgroundColor(getColor("bottom_sheet_bg"));
        addView(menu2);
        stickerList = new RecyclerView(context);
        this.layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        stickerList.setLayoutManager((LinearLayoutManager) this.layoutManager);

        // Opens the sticker pack page for a tapped item
        stickerList.addOnItemTouchListener(new RecyclerTouchListener(context, stickerList, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                JSONObject data = ((BaseView) view).getData();

                if (data != null) {
                    StickerPackView sp = new StickerPackView(getContext());
                    sp.setFromVIPSubscription(fromVipSubscription);
                    sp.setPackageData(data);
                    sp.setCategoryName(selectedCategory.optString("id"));
                    setNavigationViewItemState(sp, true);

                    String packageID = data.optString("id");
                    EventTracker.getInstance().trackEventWithParams("CLICK_DISCOVER_STICKERS_SUBCATEGORY_ID", new String[]{selectedCategory.optString("id"), packageID});
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        // The adapter must exist before any data is shown, because showStickers does nothing while
        // the adapter is null.
        resetAdapter();
        addView(stickerList);
        loadingView = new ErrorView(context);
        loadingView.setFailureMessage(localize("could_not_load_stickers"));
        addView(loadingView);

        // Offline at creation: the content and the error view are shown and no request is made.
        // Online: cached data is shown directly, and otherwise a load starts.
        if (!ChatActionController.getInstance().isNetworkAvailable()) {
            showContent();
            loadingView.show();
        } else {
            loadingView.hide();
            if (stickerCache != null) {
                if (stickerCache.data != null)
                    showStickers(stickerCache.data);
                else
                    getStickersData();
            } else {
                getStickersData();
            }
        }
        // These two listeners are added only here. viewWillDisappear calls removeListener(this),
        // and viewWillAppear re-adds only the purchase events.
        NotificationHub.addListener("NETWORK_CHANGE", this);
        NotificationHub.addListener("ADS_REFRESH", this);

        // The first layout reserves space for the banner.
        layoutViews(false);
    }

    @Override
    public void onSearchDismissed() {
        searchActive = false;
        // Re-applying the current category shows the banner again and replaces any search results
        // with that category's packs.
        onSelected(selectedCategory);
    }

    protected AdView getAdView() {

        RecyclerView.LayoutManager lm = stickerList.getLayoutManager();

        AdView adView = null;
        if (lm != null) {
            // The ad is found only while row 0 is laid out. Once it is scrolled away this returns
            // null, and the pause, resume and destroy calls skip it.
            View header = lm.findViewByPosition(0);
            if (header instanceof AdView) {
                adView = (AdView) header;
            }
        }

        return adView;
    }

    public void getStickersData() {
        // Dims the content, clears the billing cache and refreshes purchases before the network
        // requests start.
        hideContent();
        loadingView.hide();
        BillingManager.getInstance().clearCache();
        App.instance.getBillingLifecycle().refreshPurchases();
        // The second request starts inside the first one's callback. pendingRequest always points
        // at whichever request is running, so a cancel reaches the active one.
        pendingRequest = ServiceManager.getInstance().chatListManager.fetchPackages(new JsonArrayListener() {
            @Override
            public void onJsonArray(final JSONArray array) {
                pendingRequest = null;
                pendingRequest = ServiceManager.getInstance().userManager.fetchPackList(new JsonObjectListener() {
                    @Override
                    public void onJsonObject(JSONObject jsonObject) {
                        // The response is handled on the main thread because it updates views.
                        MainThread.INSTANCE.run(() -> handleResponse(jsonObject));
                    }

                    private void handleResponse(JSONObject response) {
                        pendingRequest = null;
                        showContent();
                        if (response != null) {
                            JSONArray jsonArrayMenu = response.optJSONArray("categories");
                            if (jsonArrayMenu == null) jsonArrayMenu = new JSONArray();
                            categoriesById = new JSONObject();
                            // Select the VIP category by default when a VIP screen is open
                            boolean vipExists = ChatActionController.getInstance().findScreen(VipView.class) != null;
                            int productsIndex = -1;

                            // Drop the VIP category when the flag is set
                            if (ApiUrls.featureEnabled) {
                                for (int i = 0; i < jsonArrayMenu.length(); i++) {
                                    JSONObject cat = jsonArrayMenu.optJSONObject(i);
                                    if (cat != null && cat.has("id")) {
                                        String catId = cat.optString("id");
                                        if ("VIP".equals(catId)) {
                                            jsonArrayMenu.remove(i);
                                            break;
                                        }
                                    }
                                }
                            }

                            for (int i = 0; i < jsonArrayMenu.length(); i++) {
                                JSONObject catObj = jsonArrayMenu.optJSONObject(i);
                                if (catObj != null && catObj.has("id")) {
                                    String catId = catObj.optString("id");
                                    // Keys are lower-cased, so a category "Art" is stored under
                                    // "art".
                                    JsonUtils.putJsonObject(categoriesById, catId.toLowerCase(), catObj);
                                    if (vipExists && "VIP".equals(catId)) {
                                        // If several categories have the id "VIP", the last one
                                        // wins.
                                        productsIndex = i;
                                    }
                                }
                            }

                            JSONObject productsObj;
                            int selectedIdx;
                            // The VIP category is selected when a VIP screen is open and the
                            // category exists; otherwise the first one is. An empty menu gives a
                            // fresh empty object, so selectedCategory is never null afterwards but
                            // may have no id.
                            if (vipExists && productsIndex >= 0) {
                                productsObj = JsonUtils.getJsonObjectAt(jsonArrayMenu, productsIndex);
                                selectedIdx = productsIndex;
                            } else {
                                productsObj = JsonUtils.getJsonObjectAt(jsonArrayMenu, 0);
                                selectedIdx = 0;
                                if (productsObj == null) productsObj = new JSONObject();
                            }
                            // The flag is set in the menu data before setMenuArray, so the menu
                            // draws that entry as selected.
                            JsonUtils.putObject(productsObj, "isSelected", true);
                            menu2.setMenuArray(jsonArrayMenu);
                            menu2.postScrollToPosition(selectedIdx);
                            selectedCategory = productsObj;

                            EventTracker.getInstance().trackEventWithParams("CLICK_DISCOVER_STICKERS_SUBCATEGORY", new String[]{selectedCategory.optString("id")});

                            JSONArray stickersArray = response.optJSONArray("list");

                            JSONArray validStickers = new JSONArray();

                            // Exclude VIP packs when the flag is set
                            if (ApiUrls.featureEnabled && stickersArray != null) {
                                // This runs only when "list" is present; a missing list leaves the
                                // shop empty.
                                for (int i = 0; i < stickersArray.length(); i++) {
                                    JSONObject sticker = stickersArray.optJSONObject(i);
                                    if (sticker != null && !"VIP".equals(sticker.optString("type"))) {
                                        validStickers.put(sticker);
                                    }
                                }

                                stickersArray = validStickers;
                            }

                            // When the list is missing or empty, stickers keeps its old value,
                            // nothing is re-filtered and any pending selection stays pending.
                            if (stickersArray != null && stickersArray.length() > 0) {
                                JSONArray bannersArray = response.optJSONArray("banners");

                                if(bannersArray != null && bannersArray.length() > 0) {
                                    JSONArray validBanners = new JSONArray();
                                    // Keeps the stickers whose id matches a banner id, in sticker
                                    // order. A sticker matched by two banner entries is added
                                    // twice.
                                    for (int i = 0; i < stickersArray.length(); i++) {
                                        JSONObject sticker = stickersArray.optJSONObject(i);

                                        String stickerID = sticker.optString("id");

                                        for (int j = 0; j < bannersArray.length(); j++) {
                                            JSONObject banner = bannersArray.optJSONObject(j);
                                            String bannerID = banner.optString("id");

                                            if (stickerID.equals(bannerID)) {
                                                validBanners.put(sticker);
                                            }
                                        }
                                    }

                                    String bannerName = ThemeHelper.getString("banners").toUpperCase();
                                    JSONObject bannerCategory = new JSONObject();
                                    JsonUtils.putString(bannerCategory, "title", bannerName);
                                    JsonUtils.putString(bannerCategory, "id", "banners");
                                    JsonUtils.putObject(bannerCategory, "value", validBanners);

                                    // The local variable hides the field, so the field is set
                                    // through the outer instance.
                                    StickerShopView.this.bannerCategory = bannerCategory;

                                    banner.setData(bannerCategory);
                                }

                                // Update the shared cache, if any
                                if (stickerCache != null) stickerCache.data = stickersArray;

                                stickers = stickersArray;
                                // Shows the default category first; a selection requested before
                                // loading then overrides it.
                                onSelected(selectedCategory);
                                // Apply a selection that was requested before the stickers were loaded
                                if (pendingCategoryId != null) {
                                    restoreSelection(pendingCategoryId, pendingPackageId);
                                }
                            }
                        }
                    }
                });
            }
        });

    }

    // ========== OVERRIDE METHODS ==========

    @Override
    public void onDestroy() {
        super.onDestroy();

        AdView adView = getAdView();

        if (adView != null) {
            adView.onDestroy();
        }
    }

    @Override
    public void onNavBarClick(int id, JSONObject data) {
        super.onNavBarClick(id, data);
        // 3: search, 13: settings
        if (id == 3) {
            searchActive = true;
            mNavigationView.navBar.searchBar.requestFocus();
            mNavigationView.navBar.searchBar.setClearVisible(false);
            mNavigationView.navBar.searchBar.suppressClear = true;
            mNavigationView.navBar.searchBar.clearText();
            NotificationHub.notifyEvent("SHOW_KEYBOARD");
        }
        if (id == 13) {
            MyStickerPacksView view = new MyStickerPacksView(getContext());
            view.setPacks(ServiceManager.getInstance().userManager.getAvailablePacks(true));
            setNavigationViewItemState(view, true);
            EventTracker.getInstance().trackEvent("CLICK_DISCOVER_STICKERS_SUBCATEGORY_SETTINGS");
        }
    }

    @Override
    public void onNotification(final String eventID, final Object extra) {
        super.onNotification(eventID, extra);
        // The event is handled on the main thread, where the view updates it causes must happen.
        postToMainThread(() -> handleEvent(eventID, extra));
    }

    @Override
    public void onPause() {
        super.onPause();

        AdView adView = getAdView();

        if (adView != null) {
            adView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AdView adView = getAdView();

        if (adView != null) {
            adView.onResume();
        }
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        menu2.onThemeChanged(theme);
        menu2.setBackgroundColor(getColor("bottom_sheet_bg"));
        // Rebuilds the rows so that they pick up the new theme.
        refreshAdapter();
        mNavigationView.showBackButton();

    }

    // ========== INTERFACE METHODS ==========

    @Override
    public void onBannerSelected(JSONObject jsonObject) {
        if (jsonObject != null) {
            StickerPackView pack = new StickerPackView(getContext());
            pack.setPackageData(jsonObject);
            setNavigationViewItemState(pack, true);
        }
    }

    @Override
    public void onSelected(JSONObject category) {
        // A null category is ignored, and so is the layout pass.
        if (category == null) return;
        // Selecting a category ends search mode, shows the banner and closes the search bar.
        searchActive = false;
        banner.show();
        if (mNavigationView != null && mNavigationView.navBar != null && mNavigationView.navBar.searchBar != null)
            mNavigationView.navBar.searchBar.close();
        selectedCategory = category;
        if (category.has("id")) {
            EventTracker.getInstance().trackEventWithParams("CLICK_DISCOVER_STICKERS_SUBCATEGORY", new String[]{category.optString("id")});

            String categoryId = category.optString("id").toLowerCase();
            JSONArray stickerArray = category.optJSONArray("content");

            if (categoryId != null) {

                JSONArray arr = new JSONArray();

                // Example: content [{id:"p2"}, {id:"p9"}] with stickers [p1, p2, p3] gives [p2].
                // The order follows stickers, and when nothing is loaded an empty list is shown.
                if (stickers != null && stickers.length() > 0) {
                    if (categoryId.equals("trending")) {
                        showStickers(stickers);
                        layoutViews(false);
                        return;
                    } else {
                        for (int i = 0; i < stickers.length(); i++) {
                            JSONObject sticker = stickers.optJSONObject(i);

                            String stickerID = sticker.optString("id");

                            // Any category other than trending is expected to carry a "content"
                            // array; it is read without a null check.
                            for (int j = 0; j < stickerArray.length(); j++) {
                                JSONObject object = stickerArray.optJSONObject(j);
                                String id = object.optString("id");

                                if (stickerID.equals(id)) {
                                    arr.put(sticker);
                                }
                            }
                        }
                    }
                }
                showStickers(arr);
            }
        }

        // A category without an id skips the filtering and only relays out.
        layoutViews(false);
    }

    /**
     * Restores a category selection, or opens a sticker package once the stickers are loaded.
     * While no stickers are loaded yet, both values are kept and applied later.
     *
     * @param categoryID The category to select (e.g. "art")
     * @param packageID  The package to open (optional, may be null or empty)
     */
    public void restoreSelection(String categoryID, String packageID) {

        // A category without a package, once the stickers are loaded: just select and filter that category.
        if (categoryID != null && !categoryID.isEmpty() && (packageID == null || packageID.isEmpty()) && stickers != null && stickers.length() > 0) {

            // An unknown category is ignored, but the pending values are still cleared below.
            if (categoriesById != null && categoriesById.has(categoryID.toLowerCase())) {
                // Keys are lower case, so the check and the lookup both use the lower-cased id.
                JSONObject category = categoriesById.optJSONObject(categoryID.toLowerCase());
                JsonUtils.putObject(category,"isSelected", true);
                // The menu highlight is applied through MainThread, while the filtering runs at
                // once.
                MainThread.INSTANCE.run(() -> selectMenuItem(category));
                onSelected(category);
            }
            pendingCategoryId = null;
            pendingPackageId = null;
            return;
        }

        // Before loading, both values are stored and handleResponse calls this method again once
        // stickers arrive.
        if (stickers == null || stickers.length() <= 0) {

            // Keep them until the stickers are loaded
            pendingCategoryId = categoryID;
            pendingPackageId = packageID;
            return;
        }

        // Clear any pending selection
        pendingCategoryId = null;
        pendingPackageId = null;

        int count = stickers.length();

        // if there are "?" in packageID then it needs to be removed to find the package with the id.
        if (packageID != null && packageID.contains("?")) {
            // Example: "pack42?src=push" becomes "pack42". "?abc" has an empty first part and is
            // left unchanged.
            String[] searchId = packageID.split("\\?");

            if (!searchId[0].isEmpty()) {
                packageID = searchId[0];
            }
        }
        for (int i = 0; i < count; i++)
        {
            JSONObject item = stickers.optJSONObject(i);

            // The first id that matches, ignoring case, opens. A null packageID never matches, and
            // the category in use is the current selectedCategory, not categoryID.
            if (item != null && item.optString("id").equalsIgnoreCase(packageID))
            {
                // find the object and open with selected category
                StickerPackView view = new StickerPackView(getContext());
                view.setPackageData(item);
                view.setCategoryName(selectedCategory.optString("id"));
                // The page is pushed 600 ms later, through pushPackagePage, which passes false to
                // setNavigationViewItemState.
                postDelayed(() -> pushPackagePage(view),600);

                EventTracker.getInstance().trackEventWithParams("CLICK_DISCOVER_STICKERS_SUBCATEGORY_ID", new String[]{selectedCategory.optString("id"), item.optString("id")});
                return;
            }
        }
    }

    @Override
    public void viewWillAppear(Boolean keyboardVisible) {
        super.viewWillAppear(keyboardVisible);

        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("sticker_shop"), true);
        mNavigationView.setTitleFont(8, 20);
        mNavigationView.showSettingsButtonAt(dpToPx(8), ThemeHelper.getThemedIcon("settings_icon"));
        mNavigationView.showSearchButtonAt(dpToPx(48));
        mNavigationView.styleSearchView(getColor("about_color"), dpToPx(88), 0);

        mNavigationView.navBar.searchBar.submitListener = this;
        mNavigationView.navBar.searchBar.listener = this;
        // With the keyboard flag set, the stored banner is reapplied and the rows are rebound.
        // Otherwise, if a load is still running while online, the content is dimmed again.
        if (keyboardVisible) {
            if (bannerCategory != null)
                banner.setData(bannerCategory);
            adapter.notifyDataSetChanged();
        } else if (ChatActionController.getInstance().isNetworkAvailable() && pendingRequest != null) {
            hideContent();
        }
        if (!keyboardVisible) {
            // The purchase listeners are added on each appearance without the keyboard flag, since
            // a full disappearance removes them.
            NotificationHub.addListener("PURCHASE_COMPLETED", this);
            NotificationHub.addListener("PURCHASE_CANCELLED", this);
            NotificationHub.addListener("PURCHASE_OWNED", this);
            NotificationHub.addListener("PURCHASE_NOT_ACKNOWLEDGED", this);
            EventTracker.trackAdjustEvent("yx3436");
        }

    }

    @Override
    public void onSearchSubmitted(String query) {
        // A submitted search hides the banner, closes the keyboard, filters by name and moves the
        // menu and list up.
        banner.hide();
        NotificationHub.notifyEvent("CLOSE_KEYBOARD");
        filterByQuery(query);
        layoutViews(true);
        EventTracker.getInstance().trackEventWithParams("CLICK_DISCOVER_STICKERS_SUBCATEGORY_SEARCH", new String[]{query});
    }

    @Override
    public void viewWillDisappear(Boolean keyboardVisible) {
        super.viewWillDisappear(keyboardVisible);
        // Only a disappearance without the keyboard flag cancels loading and removes every
        // listener of this view.
        if (!keyboardVisible) {
            if (pendingRequest != null) {
                pendingRequest.cancel();
                pendingRequest = null;
            }
            NotificationHub.removeListener(this);
        }
    }

    protected void showContent() {
        // Undoes hideContent and also hides the shared loader popup.
        LoaderPopupView.getInstance().hide();
        PopupOverlay.getInstance().removeDimmer();
        menu2.setVisibility(VISIBLE);
        banner.setVisibility(VISIBLE);
        stickerList.setVisibility(VISIBLE);
    }

    @Override
    public void setSearchActive(boolean hasFocus) {
    }

    @Override
    public void onSearchBack() {
        // Only leaves search mode; the filtered results stay on screen until a category is
        // selected.
        searchActive = false;
    }

    /**
     * Select the corresponding menu item
     */
    private void selectMenuItem(JSONObject obj) {
        menu2.selectById(obj);
    }

    /**
     * Push the package page after the category page has loaded
     *
     * @param packPage The package page to be loaded
     */
    private void pushPackagePage(StickerPackView packPage) {
        setNavigationViewItemState(packPage, false);
    }

    // ========== INNER CLASS ==========

    public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerViewHolder> {
        /**
         * The list being shown, which may start with the ad placeholder.
         */
        JSONArray stickers;
        /**
         * Type 1 marks the ad row; all other rows use the base adapter's default type.
         */
        protected final int viewType = 1;

        public StickerAdapter() {
            super();
        }

        @NonNull
        @Override
        public StickerViewHolder onCreateViewHolder(final @NonNull ViewGroup parent, int viewType1) {
            if (viewType1 == viewType) {
                AdView adView = new AdView(parent.getContext());
                adView.setAdPlacementName("stickers_page_banner");
                return new StickerViewHolder(adView, true);
            } else {
                return new StickerViewHolder(new StickerItemView(parent.getContext()), false);
            }
        }

        @Override
        public void onBindViewHolder(final @NonNull StickerViewHolder holder, int position) {

            // Ad holders have adView set and sticker holders have stickerView set, so a null
            // adView means a sticker row.
            if (holder.adView == null) {
                JSONObject stickerJson = stickers.optJSONObject(position);
                holder.stickerView.setData(stickerJson);
                holder.stickerView.setCategoryName(selectedCategory.optString("id"));
                holder.stickerView.mIndex = position;
                // BillingManager's pendingStatus names a row position. When that row is bound, its
                // pending download is checked once and the status is reset to -1.
                if (position == BillingManager.getInstance().pendingStatus) {
                    holder.stickerView.checkPendingDownload();
                    BillingManager.getInstance().pendingStatus = -1;
                }
            } else {
                // The ad is resumed on every bind.
                holder.adView.onResume();
            }
        }

        @Override
        public int getItemCount() {
            return stickers == null ? 0 : stickers.length();
        }

        @Override
        public int getItemViewType(int position) {

            JSONObject item = stickers.optJSONObject(position);

            // Only the "ads" key matters; its value is not read.
            if (item.has("ads")) {
                return viewType;
            } else {
                return super.getItemViewType(position);
            }
        }

        public class StickerViewHolder extends RecyclerView.ViewHolder {
            protected StickerItemView stickerView;
            protected AdView adView = null;

            public StickerViewHolder(final View itemView, boolean isAd) {
                super(itemView);

                // isAd must match the view's real type, since the view is cast without a check.
                if (isAd) {
                    adView = (AdView) itemView;
                } else {
                    stickerView = (StickerItemView) itemView;
                }
            }
        }
    }

}
