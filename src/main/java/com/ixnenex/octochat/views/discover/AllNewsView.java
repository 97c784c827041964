/*
 * Runs a news screen with a category menu across the top, a scrolling list of news cards below it,
 * and an error view that covers both while offline. loadMenu fetches the categories and picks one:
 * the requested target, otherwise the entry whose originalId is things_to_do (unless
 * skipThingsToDo), otherwise the first. It passes that pick to loadCategory, which fetches the
 * category's news, may put an ad placeholder row in front, stores the array in cachedNews and
 * binds it to NewsList. Search results replace the list contents but leave cachedNews alone, so
 * restoreNews can bring the category back. refreshRunnable, posted on MainThread, reloads the
 * selected category after a stored delay and is cancelled on pause. NewsList and its NewsAdapter
 * build ad rows and NewsCell cards, and each card arranges its children one way for grid mode and
 * another for list mode.
 */
package com.ixnenex.octochat.views.discover;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.CircleTextView;
import com.ixnenex.octochat.core.RefreshScheduler;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.popup.PopupFactory.PopupBuilder;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.MessageOptionsView;
import com.ixnenex.octochat.views.common.SearchBar;
import com.ixnenex.utils.MainThread;

import app.image.ImageLoader;
import app.image.RequestHandle;
import app.util.PrefsStore;
import app.json.DateUtils2;
import app.json.JsonUtils;
import app.config.ThemeHelper;
import app.listener.JsonArrayListener;
import app.events2.NotificationHub;
import app.error.DebugLog;
import analytics.EventTracker;
import avatar.AvatarView;
import ads.AdView;
import widgets.ErrorView;

import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

import net.gochat.app.R;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllNewsView extends NavBarMenuView implements CategoryMenuView.MenuSelectionListener, DiscoverSectionView.DiscoverListener, SearchBar.SearchBarSubmitListener {

    /**
     * Category last passed to loadCategory, kept even when the fetch is skipped because the device
     * is offline. reloadCategory and restoreNews reuse it, and when it is null reloadCategory
     * falls back to loadMenu.
     */
    protected JSONObject selectedCategory;
    protected ErrorView errorView;
    /**
     * Category news fetch currently in flight. The previous one is cancelled before a new fetch
     * starts, bindNewsResult clears it to null on arrival, and onNetworkStateChanged treats a
     * non-null value as a fetch still pending.
     */
    protected RequestHandle request;
    /**
     * Search fetch handle. viewWillDisappear cancels it when the view is not finishing.
     */
    protected RequestHandle searchRequest;
    protected NewsList newsList;
    protected CategoryMenuView menuView;
    /**
     * Last category result as bound to the list, including the ad placeholder when addAdsToList
     * did the caching. Search results never write here, so restoreNews can put the category back
     * after a search. onNetworkStateChanged and restoreNews treat a null or empty value as having
     * nothing cached.
     */
    protected JSONArray cachedNews;
    /**
     * Set to false in viewWillAppear and to true in viewWillDisappear.
     */
    protected boolean hidden;
    /**
     * When true, loadMenu skips its preference for the things_to_do category, so with no target
     * the first category is selected.
     */
    protected boolean skipThingsToDo;
    /**
     * Current display mode, where true means grid. initContext starts it as true, nav bar button
     * 11 flips it, and NewsList.setCompactMode writes it directly.
     */
    protected boolean gridView;
    protected PopupMenu popupMenu;
    /**
     * Options view of the most recently opened card menu. onThemeChanged checks whether it is
     * still showing.
     */
    protected MessageOptionsView messageOptions;
    /**
     * Builder of the most recent card popup. Every cell writes this one field, so only the last
     * opened menu is tracked for dismissal.
     */
    PopupBuilder popupBuilder;
    /**
     * One fixed instance, so the runnable that scheduleRefresh and onPause remove is the same one
     * that was posted.
     */
    protected Runnable refreshRunnable = this::onRefreshTimer;
    /**
     * Deep-link category set by selectCategory. loadMenu matches it against both id and
     * originalId. bindNewsResult clears it once the target news item is opened, and
     * viewWillDisappear clears it when not finishing.
     */
    protected String targetCategoryId;
    /**
     * Deep-link news id. After a category loads, bindNewsResult opens the first item whose id
     * matches case-insensitively, then clears this field. If no item matches, it stays set for the
     * next load.
     */
    protected String targetNewsId;
    /**
     * Mode that the adapter hands to each NewsCell on bind. initContext sets LIST, but the
     * applyViewMode(true) call right after it switches it to GRID.
     */
    private NewsCellType cellType;

    /**
     * The two card arrangements a NewsCell can use, picked in setData and layoutViews.
     */
    public enum NewsCellType {
        LIST,
        GRID
    }

    /**
     * Card menu entries keyed by display order. The TreeMap keeps the keys sorted, so showMenu and
     * createMenuData walk them as 0, 1, 2. Each value is both the localization key for the title
     * and the action key that handleMenuAction switches on.
     */
    public static final TreeMap<Integer, String> MENU_ITEMS;

    static {
        MENU_ITEMS = new TreeMap<>();
        MENU_ITEMS.put(0, "share");
        MENU_ITEMS.put(1, "hide");
        MENU_ITEMS.put(2, "cancel_small");
    }

    public AllNewsView(@NonNull Context context) {
        super(context);
    }

    /**
     * Adds the menu, the list and the error view in that order, so the error view is the last
     * child and is drawn over the others. It then sets the initial online or offline state, starts
     * the category fetch, subscribes to network and ad notifications, switches the list to grid
     * mode and applies the stacked margins.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        menuView = new CategoryMenuView(context);
        menuView.setBackgroundColor(getColor("app_bg"));
        addView(menuView);
        // Taps on a category reach onSelected through this listener. singleSelect lets only one
        // category be selected at a time.
        menuView.selectionListener = this;
        menuView.singleSelect = true;

        newsList = new NewsList(context);
        addView(newsList);
        // The recycler view takes focus only when none of its child cells want it.
        newsList.recyclerView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        newsList.listener = this;

        errorView = new ErrorView(context);
        errorView.setFailureMessage(localize("page_could_not_be_loaded"));
        addView(errorView);

        // Online: hide the error, lift the menu with an 8dp shadow, and enter the loading state,
        // in which dismissPopups shows the dimmer and hides the list. Offline: remove the dimmer,
        // show the list area with the error view over it, and flatten the menu.
        if (ChatActionController.getInstance().isNetworkAvailable()) {
            errorView.hide();
            menuView.setElevation(dpToPx(8));
            dismissPopups();
        } else {
            showNewsList();
            errorView.show();
            menuView.setElevation(0);
        }

        // The category fetch runs whether or not the network is up. Its callback selects a
        // category and loads its news.
        loadMenu();

        NotificationHub.addListener("NETWORK_CHANGE", this);
        NotificationHub.addListener("ADS_REFRESH", this);

        setBackgroundColor(getColor("bottom_sheet_bg"));
        // The list-mode value set here is replaced right away by applyViewMode(true), which sets
        // GRID together with the grid layout manager.
        cellType = NewsCellType.LIST;
        gridView = true;
        newsList.applyViewMode(gridView);

        applyLayoutParams();
    }


    /**
     * On disconnect with a fetch pending, that fetch is cancelled and the error view is shown.
     * With no fetch pending, the error appears only when nothing is cached, so cached news stays
     * readable offline. On reconnect the error hides, and the menu is fetched again only when
     * there is no cached news.
     */
    protected void onNetworkStateChanged(final boolean isConnected) {
        if (!isConnected) {
            if (request != null) {
                request.cancel();
                showNewsList();
                errorView.show();
            } else if (cachedNews == null || cachedNews.length() == 0) {
                showNewsList();
                errorView.show();
            }
        } else {
            errorView.hide();
            if (cachedNews == null || cachedNews.length() == 0) {
                loadMenu();
            }
        }
    }

    /**
     * Removes the ad placeholder, which addAdsToList only ever puts at index 0, from the given
     * array and tells the adapter that row 0 is gone. An array whose first item has no ads key is
     * left as it is.
     */
    public void removeAdsFromList(JSONArray jArray) {
        if (jArray != null && jArray.length() > 0 && jArray.optJSONObject(0).has("ads")) {
            jArray.remove(0);
            newsList.adapter.notifyItemRemoved(0);
        }
    }

    /**
     * Does not remove the popup itself. When the builder is attached to a parent, it registers
     * removeAttachedPopup as the dismiss callback, so removal happens once the popup is dismissed.
     */
    private void dismissPopupIfAttached() {
        if (popupBuilder != null && popupBuilder.getParent() != null) {
            popupBuilder.setOnDismiss(this::removeAttachedPopup);
        }
    }

    private void removeAttachedPopup() {
        PopupOverlay.getInstance().removePopup(popupBuilder);
    }

    /**
     * Runs when the refresh delay expires. The reload goes through loadCategory, which calls
     * scheduleRefresh again, so the timer keeps re-arming for as long as it is not removed.
     */
    private void onRefreshTimer() {
        reloadCategory();
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    /**
     * NewsList.getAdView only finds an ad at position 0, which is the only place addAdsToList puts
     * one, and only while that row is laid out.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AdView adView = newsList.getAdView();
        if (adView != null) {
            adView.onDestroy();
        }
    }

    @Override
    public void onNavBarClick(int id, JSONObject idObj) {
        super.onNavBarClick(id, idObj);

        if (id == 3) { // search
            // Search button: the bar takes focus, any earlier query is cleared with the clear
            // button hidden and suppressClear set, and the keyboard is requested through a
            // notification.
            mNavigationView.navBar.searchBar.requestFocus();
            mNavigationView.navBar.searchBar.setClearVisible(false);
            mNavigationView.navBar.searchBar.suppressClear = true;
            mNavigationView.navBar.searchBar.clearText();
            NotificationHub.notifyEvent("SHOW_KEYBOARD");

        } else if (id == 11) { // grid / list toggle
            // applyViewMode rebuilds the adapter, so every card is created again in the new mode.
            gridView = !gridView;
            mNavigationView.setGridIcon(gridView);
            newsList.applyViewMode(gridView);

        } else if (id == 12) { // news language
            // Toggles between ar and en. Any stored value other than ar, including no value at
            // all, switches to ar. resetToMenu then enters the loading state and fetches the
            // categories again.
            String lang = PrefsStore.getString("NEWS_LANG");
            if (lang != null && lang.equalsIgnoreCase("ar")) {
                PrefsStore.putString("NEWS_LANG", "en");
                EventTracker.getInstance().trackEvent("CLICK_DISCOVER_NEWS_SUBCATEGORY_LANGUAGE_ENGLISH");
            } else {
                PrefsStore.putString("NEWS_LANG", "ar");
                EventTracker.getInstance().trackEvent("CLICK_DISCOVER_NEWS_SUBCATEGORY_LANGUAGE_ARABIC");
            }
            resetToMenu();
        }
    }

    @Override
    public void onNotification(final String name, final Object object) {
        super.onNotification(name, object);
        if (name == null) return;
        if (name.equalsIgnoreCase("NETWORK_CHANGE")) {
            // The NETWORK_CHANGE payload must be a Boolean for this cast and unboxing to succeed.
            boolean available =  (boolean)object;
            onNetworkStateChanged(available);
        } else if (name.equalsIgnoreCase("ADS_REFRESH")) {
            refreshAds();
        }
    }

    /**
     * Removes the pending refresh first so it cannot fire while the view is paused. onPostResume
     * arms it again.
     */
    @Override
    public void onPause() {
        MainThread.INSTANCE.removeCallbacks(refreshRunnable);
        super.onPause();
        AdView adView = newsList.getAdView();
        if (adView != null) {
            adView.onPause();
        }
    }

    /**
     * Reloads at once when no last refresh date is stored (and stores the current time) or when
     * more than the delay has passed since the stored time. It then re-arms the timer. The delay
     * is in milliseconds and defaults to one hour, 3,600,000. Example: stored 1,000,000 and now
     * 4,700,000 gives 3,700,000 > 3,600,000, so it reloads. Both stored strings must parse as
     * long, or Long.parseLong throws. The date is written only when none is stored.
     */
    @Override
    public void onPostResume() {
        String strRefresh = PrefsStore.getString("NEWS_LAST_REFRESH_DATE");
        Date now = new Date();
        long lTime = now.getTime();
        long refreshDelay;

        String strDelay = PrefsStore.getString("NEWS_REFRESH_DELAY");
        if (!StringUtils.isNullOrEmpty(strDelay)) {
            refreshDelay = Long.parseLong(strDelay);
        } else {
            refreshDelay = 60 * 60 * 1000; //1 hr delay
        }

        if (strRefresh == null || strRefresh.isEmpty()) {
            PrefsStore.putString("NEWS_LAST_REFRESH_DATE", String.valueOf(lTime));
            reloadCategory();
        } else if ((lTime - Long.parseLong(strRefresh)) > refreshDelay) {
            reloadCategory();
        }

        scheduleRefresh();
    }

    /**
     * Removes any pending run before posting, so repeated calls leave exactly one scheduled
     * refresh and restart its countdown. It uses the same stored delay and one-hour default as
     * onPostResume.
     */
    public void scheduleRefresh() {
        String strDelay = PrefsStore.getString("NEWS_REFRESH_DELAY");
        long lDelay;
        if (!StringUtils.isNullOrEmpty(strDelay)) {
            lDelay = Long.parseLong(strDelay);
        } else {
            lDelay = 60 * 60 * 1000; //1 hr delay
        }

        MainThread.INSTANCE.removeCallbacks(refreshRunnable);
        MainThread.INSTANCE.runDelayed(refreshRunnable, lDelay);
    }

    @Override
    public void onResume() {
        super.onResume();
        AdView adView = newsList.getAdView();
        if (adView != null) {
            adView.onResume();
        }
    }

    /**
     * Picks the screen background by mode: background_color for grid and bottom_sheet_bg for list,
     * the same colors applyViewMode sets on the list.
     */
    @Override
    public void onThemeChanged(final String theme) {
        super.onThemeChanged(theme);
        if (gridView) {
            setBackgroundColor(getColor("background_color"));
        } else {
            setBackgroundColor(getColor("bottom_sheet_bg"));
        }
        newsList.onThemeChanged(theme);
        menuView.onThemeChanged(theme);

        // When a card options popup is showing, it is set up to be removed on dismissal rather
        // than restyled for the new theme.
        if (messageOptions != null && !messageOptions.isHidden()) {
            if (popupBuilder != null) {
                dismissPopupIfAttached();
            }
        }
    }

    /**
     * Shows the overlay dimmer and hides the list. This is the loading state entered before
     * fetches, and showNewsList reverses both steps.
     */
    protected void dismissPopups() {
        PopupOverlay.getInstance().showDimmer();
        newsList.hide();
    }

    protected void showNewsList() {
        PopupOverlay.getInstance().removeDimmer();
        newsList.show();
    }

    /**
     * Passes dismiss as true, so the dimmed loading state covers the list while the category
     * loads.
     */
    @Override
    public void onSelected(final JSONObject item) {
        loadCategory(item, true);
    }

    /**
     * Enters the loading state, resets the nav bar label, hides the category bar and fetches
     * categories again. bindNewsResult shows the menu once the chosen category's news arrives.
     */
    protected void resetToMenu() {
        dismissPopups();
        mNavigationView.setActionLabelText(ThemeHelper.getNavBarName());
        menuView.hide();
        loadMenu();
    }

    /**
     * Reloads without the dimmed loading state, so the current list stays visible during a timed
     * refresh.
     */
    protected void reloadCategory() {
        if (selectedCategory != null) {
            loadCategory(selectedCategory, false);
        } else {
            loadMenu();
        }
    }

    /**
     * Arms the refresh timer and records the category before the offline check, so a later
     * reloadCategory retries the same category. A null category only removes the loading state.
     * Only a category with an id starts a fetch. The analytics event is logged as soon as the
     * request is issued, not when it completes.
     */
    public void loadCategory(JSONObject category, boolean dismiss) {
        scheduleRefresh();
        selectedCategory = category;
        if (mNavigationView != null) {
            mNavigationView.hideSearchView();
        }
        if (!ChatActionController.getInstance().isNetworkAvailable()) {
            errorView.show();
            return;
        }
        errorView.hide();
        if (dismiss) {
            dismissPopups();
        }

        if (category == null) {
            showNewsList();
            return;
        }

        if (category.has("id")) {
            newsList.scrollToTop();
            String categoryId = category.optString("id");
            if (categoryId != null) {

                // Only the latest category fetch is kept in request. Any earlier one is cancelled
                // first.
                if (request != null) {
                    request.cancel();
                    request = null;
                }

                request = ServiceManager.getInstance().pushManager.fetchCategoryNews(categoryId, new JsonArrayListener() {

                    // Runs on the main thread once news arrives. Clearing request first tells
                    // onNetworkStateChanged that no fetch is pending any more.
                    private void bindNewsResult(JSONArray result, JSONObject category) {
                        request = null;
                        // With ads on and a non-empty result, addAdsToList does the caching (with
                        // the ad row included); otherwise the raw result is cached here.
                        if (Core.INSTANCE.isAdsEnabled() && result != null && result.length() > 0) {
                            addAdsToList(result, true);
                        } else {
                            newsList.setDataArray(result);
                            cachedNews = result;
                        }
                        menuView.show();
                        // Opens a deep-linked item only after its category list is bound. The loop
                        // checks the raw result, not the array with the ad row, so indexes line up
                        // with the news items.
                        if (targetNewsId != null && !targetNewsId.isEmpty()) {
                            // Open the news item that was requested before the category loaded
                            if (result != null) {
                                int count = result.length();
                                for (int i = 0; i < count; i++) {
                                    JSONObject news = result.optJSONObject(i);
                                    if (news != null && news.optString("id").equalsIgnoreCase(targetNewsId)) {
                                        ChatActionController.getInstance().showDataView(news, "news");
                                        // Analytics uses the item's first category entry as the
                                        // subcategory, or an empty string when there is no
                                        // category array.
                                        String subCat = news.optJSONArray("category") != null ? news.optJSONArray("category").optString(0) : "";
                                        String link = news.optString("link");

                                        EventTracker.getInstance().trackEventWithParams("CLICK_DISCOVER_NEWS_SUBCATEGORY_ID", new String[]{ subCat, link });
                                        targetNewsId = null;
                                        targetCategoryId = null;
                                        break;
                                    }
                                }
                            }
                        }
                        showNewsList();
                    }

                    // Binding is handed to MainThread so that views are only touched on the UI
                    // thread.
                    @Override
                    public void onJsonArray(final JSONArray result) {
                        MainThread.INSTANCE.run(() -> bindNewsResult(result, category));
                    }
                });
                String categoryName = category.optString("name");
                //Analytics - Discover - News - Category Clicks
                EventTracker.getInstance().trackEventWithParams("CLICK_DISCOVER_NEWS_SUBCATEGORY", new String[]{ categoryName });
            }
        }
    }

    /**
     * Builds a new array with an {"ads":"ads"} placeholder first and the news after it. It binds
     * that array, caches it when asked, and makes the placeholder span a full grid row. The input
     * array is not changed. An array that already starts with a placeholder is skipped, so a
     * second call never adds a second ad. Example: three news items become four rows, with row 0
     * as the ad. Null or empty input does nothing.
     */
    public void addAdsToList(JSONArray jArray, boolean cache) {
        if (jArray == null || jArray.length() <= 0) return;
        JSONObject firstItem = jArray.optJSONObject(0);

        if (!firstItem.has("ads")) {
            // Put an ad placeholder in front of the news items
            JSONObject adPlaceholder = new JSONObject();
            JsonUtils.putString(adPlaceholder, "ads", "ads");
            JSONArray jArr = new JSONArray();
            jArr.put(adPlaceholder);
            for (int i = 0; i < jArray.length(); i++) {
                jArr.put(jArray.optJSONObject(i));
            }

            newsList.setDataArray(jArr);

            if (cache) {
                cachedNews = jArr;
            }

            // With three columns, row 0 (the ad) spans all 3 and every news row spans 1. The
            // lookup reads the adapter's current items by position, so it follows whatever array
            // is bound later, including search results.
            newsList.gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int spanSize;
                    JSONObject item = newsList.adapter.getItem(position);
                    if (item.has("ads")) {
                        spanSize = newsList.gridLayoutManager.getSpanCount();
                    } else {
                        spanSize = 1;
                    }
                    return spanSize;
                }
            });
        }
    }

    /**
     * Applies the current ad setting to whatever the list shows. With ads on, a placeholder is
     * added and the new array is cached, which also caches search results if a search is showing.
     * With ads off, the placeholder is removed. A full dataset refresh follows in both cases.
     */
    protected void refreshAds() {
        Core core = Core.INSTANCE;
        if (core.isAdsEnabled()) {
            addAdsToList(newsList.dataArray, true);
        } else if (!core.isAdsEnabled()) {
            removeAdsFromList(newsList.dataArray);
        }
        newsList.adapter.notifyDataSetChanged();
    }

    /**
     * Stores the deep-link target. If the menu already has entries, it marks the matching category
     * as selected and loads it at once. With an empty menu or no match nothing loads now, but the
     * stored target steers the selection the next time loadMenu's result arrives. A null or empty
     * categoryId is ignored and stores nothing.
     */
    public void selectCategory(String categoryId, String newsId) {
        if (categoryId != null && !categoryId.isEmpty()) {
            targetCategoryId = categoryId;
            targetNewsId = newsId;
            JSONArray menuArray = menuView.getMenuArray();
            if (menuArray != null && menuArray.length() > 0) {
                int count = menuArray.length();
                for (int i = 0; i < count; i++) {
                    JSONObject menuItem = menuArray.optJSONObject(i);
                    if (menuItem != null && menuItem.optString("id").equalsIgnoreCase(categoryId)) {
                        JsonUtils.putValue(menuItem, "isSelected", Boolean.TRUE);
                        onSelected(menuItem);
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void onSeeAll(String title, String url, boolean isAd) {

    }

    /**
     * Rebuilds the nav bar each time the view appears. The tracking event fires only on a first
     * appearance. The bar loses its shadow only while no error is shown. The action label is
     * offset by twice 40dp plus an unscaled 14. This view also becomes the search bar's submit
     * listener.
     */
    @Override
    public void viewWillAppear(Boolean reappearing) {
        super.viewWillAppear(reappearing);
        if (!reappearing) {
            trackAdjust("kftyoo");
        }
        mNavigationView.hideAllBars();
        if (errorView.isHidden()) {
            mNavigationView.navBar.setElevation(0);
        }
        mNavigationView.showBackButton();
        mNavigationView.showSearchButtonAt(dpToPx(48));

        mNavigationView.styleSearchView(getColor("about_color"), dpToPx(128), 0);

        mNavigationView.showGridButton(dpToPx(8));

        mNavigationView.setGridIcon(gridView);
        mNavigationView.showActionLabel(dpToPx(40) * 2 + 14);
        mNavigationView.setActionLabelText(ThemeHelper.getNavBarName());

        String localizedTitle = localize("news");
        mNavigationView.setTitleWithFlag(localizedTitle, true);

        mNavigationView.setTitleFont(8, 20);
        mNavigationView.navBar.searchBar.submitListener = this;
        hidden = false;
    }

    /**
     * Cancels both fetches, stops listening to notifications, removes the refresh timer and
     * forgets the deep-link targets only when the view is not finishing. The popup menu is
     * dismissed and hidden is set in both cases.
     */
    @Override
    public void viewWillDisappear(Boolean finish) {
        super.viewWillDisappear(finish);
        RefreshScheduler.getInstance().release();
        if (!finish) {
            if (request != null) {
                request.cancel();
                request = null;
            }
            if (searchRequest != null) {
                searchRequest.cancel();
                searchRequest = null;
            }
        }
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
        hidden = true;
        if (!finish) {
            NotificationHub.removeListener(this);
            MainThread.INSTANCE.removeCallbacks(refreshRunnable);
            targetNewsId = null;
            targetCategoryId = null;
        }
    }

    /**
     * A null or empty query restores the cached category instead of searching. Offline, only the
     * error view is shown. Otherwise the list enters the loading state and the results replace it
     * without touching cachedNews. When nothing is found, the cache is restored and an alert shows
     * the localized message with $searchKey replaced by the query.
     */
    @Override
    public void onSearchSubmitted(String query) {
        NotificationHub.notifyEvent("CLOSE_KEYBOARD");
        if (query != null && !query.isEmpty()) {
            if (ChatActionController.getInstance().isNetworkAvailable()) {
                errorView.hide();
            } else {
                errorView.show();
                return;
            }

            dismissPopups();
            //Analytics - Discover - News - Search
            EventTracker.getInstance().trackEventWithParams("CLICK_DISCOVER_NEWS_SUBCATEGORY_SEARCH", new String[]{ query });

            searchRequest = ServiceManager.getInstance().pushManager.searchNews(query, new JsonArrayListener() {
                private void showSearchResults(JSONArray arr, String searchKey) {
                    showNewsList();
                    if (arr != null && arr.length() > 0) {
                        newsList.scrollToTop();
                        if (Core.INSTANCE.isAdsEnabled()) {
                            addAdsToList(arr, false);
                        } else {
                            newsList.setDataArray(arr);
                        }
                    } else {
                        restoreNews();
                        String localizedKey = localize("no_data_for_key");
                        String errorMsg = localizedKey.replace("$searchKey", searchKey);
                        App.instance.showAlertPopup(errorMsg);
                    }
                }

                @Override
                public void onJsonArray(JSONArray result) {
                    // Results are handled on the main thread, with the submitted query captured
                    // for the empty-result message.
                    postToMainThread(() -> showSearchResults(result, query));
                }
            });

            return;
        }
        restoreNews();
    }

    /**
     * Scrolls to the top before restoring, so the category list opens at its first row.
     */
    @Override
    public void onSearchDismissed() {
        newsList.scrollToTop();
        NotificationHub.notifyEvent("CLOSE_KEYBOARD");
        restoreNews();
    }

    /**
     * With a non-empty cache, rebinds it without any fetch. Otherwise it reloads the selected
     * category through onSelected. With a null selection that ends in loadCategory's null branch,
     * which only shows the list.
     */
    protected void restoreNews() {
        if (cachedNews != null && cachedNews.length() > 0) {
            errorView.hide();
            newsList.setDataArray(cachedNews);
        } else {
            onSelected(selectedCategory);
        }
    }

    /**
     * Opens the item's detail view, then logs its first category and link. Null data, or a null
     * cell, returns before anything opens.
     */
    @Override
    public void onItemClick(BaseView dataItem, JSONObject data) {
        DiscoverCardView cell = (DiscoverCardView)dataItem;
        if (cell == null || data == null) return;

        openNewsDetails(data);

        String subCat = data.optJSONArray("category") != null ? data.optJSONArray("category").optString(0) : "";
        String link = data.optString("link");
        EventTracker.getInstance().trackEventWithParams("CLICK_DISCOVER_NEWS_SUBCATEGORY_ID", new String[]{ subCat, link });
    }

    protected void openNewsDetails(final JSONObject data) {
        ChatActionController.getInstance().showDataView(data, "news");
    }


    protected void trackAdjust(String event) {
        EventTracker.trackAdjustEvent(event);
    }

    /**
     * Stacks the views under a 56dp nav bar. The 48dp menu starts at 56dp. The list starts at
     * 112dp (56 + 56), leaving 8dp between the menu's bottom at 104dp and the list. The error view
     * fills everything below 56dp, so it covers both the menu and the list.
     */
    protected void applyLayoutParams() {
        int marginTop = dpToPx(56);
        LayoutParams categoryParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(48));
        categoryParams.setMargins(0, marginTop, 0, 0);
        menuView.setLayoutParams(categoryParams);

        marginTop += dpToPx(56);

        LayoutParams newsParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        newsParams.setMargins(0, marginTop, 0, 0);
        newsList.setLayoutParams(newsParams);

        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.topMargin = dpToPx(56);
        errorView.setLayoutParams(params);
    }

    protected void shareNews(JSONObject news) {
        ChatActionController.getInstance().shareNewsItem(news, "news");
    }

    /**
     * Finds the first row whose id matches case-insensitively, removes it from the adapter's own
     * array, rebuilds cachedNews through withoutHidden, then animates the removal. Items with an
     * empty id, and ids not found, change nothing. In handleMenuAction, hideNews is called before
     * this method.
     */
    protected void removeNewsItem(JSONObject news) {
        if (news == null || news.optString("id").isEmpty()) return;
        JSONArray dataSource = newsList.getDataSource();
        if (dataSource == null || dataSource.length() <= 0) return;
        int index = -1;
        int count = dataSource.length();
        for (int i = 0; i < count; i++) {
            JSONObject item = dataSource.optJSONObject(i);
            if (item != null && item.optString("id").equalsIgnoreCase(news.optString("id"))) {
                index = i;
                break;
            }
        }

        if (index >= 0) {
            dataSource.remove(index);
            cachedNews = ServiceManager.getInstance().pushManager.withoutHidden(cachedNews);
            newsList.removeItemAt(index);
        }
    }

    /**
     * Fetches the category list and selects one category on the main thread. That selection goes
     * through onSelected, so the category's news starts loading right away.
     */
    protected void loadMenu() {
        ServiceManager.getInstance().pushManager.fetchCategories(new JsonArrayListener() {
            private void showMenuResult(JSONArray result) {
                // A null or empty category list only removes the loading state, and no category is
                // selected.
                if (result != null && result.length() > 0) {
                    int selectIndex = 0;
                    JSONObject selectedMenu = result.optJSONObject(0);

                    // Prefer the requested category, otherwise "things_to_do", otherwise the first one
                    if (targetCategoryId != null) {
                        int count = result.length();
                        for (int i = 0; i < count; i++) {
                            JSONObject menuItem = result.optJSONObject(i);
                            if (menuItem != null && (menuItem.optString("id").equalsIgnoreCase(targetCategoryId) || menuItem.optString("originalId").equalsIgnoreCase(targetCategoryId))) {
                                selectedMenu = menuItem;
                                selectIndex = i;
                                break;
                            }
                        }
                    } else if (!skipThingsToDo) {
                        int count = result.length();
                        for (int i = 0; i < count; i++) {
                            JSONObject menuItem = result.optJSONObject(i);
                            if (menuItem != null && menuItem.optString("originalId").equalsIgnoreCase("things_to_do")) {
                                selectedMenu = menuItem;
                                selectIndex = i;
                                break;
                            }
                        }
                    }

                    // The chosen entry is flagged isSelected before the menu binds the array, so
                    // the menu marks it.
                    try {
                        selectedMenu.put("isSelected", true);
                    } catch (JSONException e) {
                        DebugLog.logError(e);
                    }

                    // Reverses the menu when the news language's direction differs from the
                    // layout's: Arabic news in a left-to-right layout, or other news in a
                    // right-to-left layout.
                    boolean isRightToLeft = ThemeHelper.isNewsArabic() != isRtlLayout();
                    menuView.setReverseLayout(isRightToLeft);
                    menuView.setMenuArray(result);
                    menuView.postScrollToPosition(selectIndex);
                    // Loading through onSelected shows the dimmed state while this category's news
                    // is fetched.
                    onSelected(selectedMenu);
                } else {
                    showNewsList();
                }
            }

            @Override
            public void onJsonArray(JSONArray newsArray) {
                MainThread.INSTANCE.run(() -> showMenuResult(newsArray));
            }
        });
    }

    /**
     * List widget for this screen: a recycler view that swaps between a grid and a linear layout
     * manager, an empty label drawn behind it, and an adapter that serves ad rows and NewsCell
     * cards.
     */
    public class NewsList extends DiscoverListView {

        /**
         * Target grid column width in dp. Zero is reset to 250.
         */
        private int columnWidth = 250;
        protected LabelView emptyView;


        public NewsList(@NonNull final Context context) {
            super(context);
        }

        /**
         * Returns the child at adapter position 0 only when it is currently laid out and is an
         * AdView. It returns null when that row is scrolled away, not yet created, or a news card.
         */
        protected AdView getAdView() {
            View view;
            AdView adView = null;
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager != null) {
                view = layoutManager.findViewByPosition(0);
                if (view instanceof AdView) {
                    adView = (AdView)view;
                }
            }
            return adView;
        }

        /**
         * Uses two columns unless half the screen is wider than one column, in which case it uses
         * as many whole columns as fit. Example: 250dp at density 2 is 500px. A 1080px screen has
         * a half of 540 > 500, so 1080 / 500 = 2 columns. A 1600px screen gives 3.
         */
        private int getNumOfColumns() {
            int width = getScreenWidth(isPortrait());
            int half = width / 2;

            if (columnWidth == 0) {
                columnWidth = 250;
            }

            int colWidth = dpToPx(columnWidth);
            int numColumns = 2;
            if (colWidth > 0 && half > colWidth) {
                numColumns = width / colWidth;
            }

            return numColumns;
        }

        /**
         * Kept for the life of the list. applyViewMode only updates its span count, and
         * addAdsToList replaces its span lookup.
         */
        private GridLayoutManager gridLayoutManager;

        @Override
        protected void initContext(final Context context) {
            // The grid manager is built before the inherited setup, using the column count for the
            // current screen width and orientation.
            gridLayoutManager = new GridLayoutManager(context, getNumOfColumns());

            super.initContext(context);
            // The inherited header is detached, so the list shows no header.
            removeViewFromParent(headerLayout);

            // Sits behind the list, so it shows only where no cell covers it.
            emptyView = new LabelView(context);
            emptyView.setText(localize("no_matches"));
            emptyView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            addView(emptyView, 0);
        }

        /**
         * Writes the outer view's gridView, so the nav bar toggle later flips from this state.
         * compact set to true means list mode.
         */
        public void setCompactMode(boolean compact) {
            gridView = !compact;
            applyViewMode(gridView);
        }

        /**
         * Both the recycler view and the list itself are set to fill their parent.
         */
        @Override
        public void layoutViews() {
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            recyclerView.setLayoutParams(params);

            setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        /**
         * Each call makes a new NewsAdapter, so applyViewMode throws away every existing card view
         * on each switch.
         */
        @Override
        protected void createAdapter() {
            adapter = new NewsAdapter();
            recyclerView.setAdapter((NewsAdapter)adapter);
        }

        /**
         * Copies the current items before creating the new adapter, then picks the layout manager,
         * sets the outer cellType and background, and puts the items back on the new adapter.
         * Every call logs a grid or list analytics event, including the first call from
         * initContext and each theme change.
         */
        public void applyViewMode(boolean isGridView) {

            JSONArray dataArray = JsonUtils.copyJsonObjects(adapter.items);
            createAdapter();

            if (isGridView) {
                setBackgroundColor(getColor("background_color"));
                cellType = NewsCellType.GRID;
                int nCols = getNumOfColumns();
                gridLayoutManager.setSpanCount(nCols);
                recyclerView.setLayoutManager(gridLayoutManager);
                EventTracker.getInstance().trackEvent("CLICK_DISCOVER_NEWS_SUBCATEGORY_GRID_VIEW");
            } else {
                setBackgroundColor(getColor("bottom_sheet_bg"));
                cellType = NewsCellType.LIST;
                recyclerView.setLayoutManager(layoutManager);
                EventTracker.getInstance().trackEvent("CLICK_DISCOVER_NEWS_SUBCATEGORY_LIST_VIEW");
            }

            adapter.items = dataArray;
            adapter.notifyDataSetChanged();
        }

        /**
         * Re-applies the outer view's current mode, which rebuilds the adapter so each card is
         * created again with the new theme's colors.
         */
        @Override
        public void onThemeChanged(String theme) {
            super.onThemeChanged(theme);
            applyViewMode(AllNewsView.this.gridView);
        }

        /**
         * Returns the adapter's live array, not a copy. removeNewsItem removes from it directly.
         */
        public JSONArray getDataSource() {
            return adapter.items;
        }

        /**
         * Only notifies the adapter. The caller must already have removed the element from
         * getDataSource().
         */
        public void removeItemAt(int index) {
            adapter.notifyItemRemoved(index);
        }

        public void scrollToTop() {
            recyclerView.scrollToPosition(0);
        }

        /**
         * Any item with an ads key becomes an AdView row. All other items become NewsCell cards.
         */
        protected class NewsAdapter extends DiscoverSectionView.DiscoverAdapter {

            /**
             * Type code that getItemViewType returns for ad rows and that onCreateViewHolder
             * checks.
             */
            protected final int adViewType = 1;

            /**
             * Ad rows are resumed instead of bound. News rows get the current cellType before the
             * inherited bind runs, so the mode is already in place when the card lays itself out.
             */
            @Override
            public void onBindViewHolder(@NonNull DiscoverSectionView.DiscoverAdapter.DiscoverViewHolder holder, final int position) {
                BaseView child = holder.cell;
                if (child instanceof AdView) {
                    child.onResume();
                } else {
                    NewsCell cell = (NewsCell)child;
                    cell.setCellType(cellType);
                    super.onBindViewHolder(holder, position);
                }
            }

            /**
             * Each ad row gets a new AdView with its own placement name. Every other type gets a
             * new NewsCell.
             */
            @NonNull
            @Override
            public DiscoverSectionView.DiscoverAdapter.DiscoverViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                if (viewType == adViewType) {
                    AdView adView = new AdView(parent.getContext());
                    adView.setAdPlacementName("news_page_banner");

                    return new NewsAdapter.DiscoverViewHolder(adView);
                } else {
                    return new NewsAdapter.DiscoverViewHolder(new NewsCell(parent.getContext()));
                }
            }

            /**
             * An item counts as an ad row when it has the ads key, whatever the key's value.
             */
            @Override
            public int getItemViewType(int position) {
                JSONObject news = items.optJSONObject(position);
                if (news != null && news.has("ads")) {
                    return adViewType;
                }

                return super.getItemViewType(position);
            }

            @Override
            public int getItemCount() {
                return super.getItemCount();
            }
        }

        /**
         * Card for one news item. It moves the source label, source icon and more button between
         * the card itself and a text panel depending on the mode, then places every child with
         * explicit margins in layoutViews.
         */
        protected class NewsCell extends DiscoverSectionView.ArticleCell {

            private TextView tagView;
            private GradientDrawable tagBackground;
            protected IconButton moreButton;
            protected FrameLayout textContainer;
            protected CircleTextView sourceBadge;
            protected FrameLayout iconContainer;
            protected GradientDrawable iconBackground;
            protected AvatarView avatar;
            /**
             * Per-card copy of the mode, set by the adapter on each bind. It hides the outer field
             * of the same name inside this class.
             */
            private NewsCellType cellType;

            public NewsCell(@NonNull Context context) {
                super(context);
            }

            /**
             * The icon container and its rounded background are set up before the inherited setup.
             * Afterwards the inherited top bar is removed and the image gets 16dp rounded corners.
             * clipToOutline makes that outline clip the image's drawing.
             */
            @Override
            protected void initContext(Context context) {
                iconContainer = new FrameLayout(context);
                iconBackground = new GradientDrawable();
                iconBackground.setColor(getColor("bottom_sheet_bg"));
                iconContainer.setBackground(iconBackground);
                iconContainer.setElevation(dpToPx(5));

                super.initContext(context);

                removeView(topBar);
                imageView.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), dpToPx(16));
                    }
                });
                imageView.setClipToOutline(true);
                setBackgroundColor(getColor("bottom_sheet_bg"));
            }

            /**
             * Empties iconContainer first so another call does not stack a second avatar and
             * badge. It then adds the container, the avatar and the initials badge inside it, and
             * a new more button. The title, date and divider move from the card into
             * textContainer, which gives applyGridLayout and applyListLayout a fixed panel to
             * rearrange.
             */
            @Override
            protected void applyTextDirection(final Context context) {
                super.applyTextDirection(context);

                iconContainer.removeAllViews();

                addView(iconContainer);
                avatar = new AvatarView(context);
                iconContainer.addView(avatar);

                sourceBadge = new CircleTextView(context);
                iconContainer.addView(sourceBadge);

                moreButton = new IconButton(context);
                moreButton.setIconResource(ThemeHelper.getThemedIcon("more_tab"), 0);
                moreButton.setFilterColor(getColor("gochat_orange"));
                moreButton.setOnTapListener(new IconButton.OnTapListener() {
                    @Override
                    public void onTap(BaseView buttonView) {
                        // Taps before any data is bound are ignored.
                        if (data == null) {
                            return;
                        }
                        showMenu();
                    }
                });

                moreButton.setElevation(dpToPx(5));
                addView(moreButton);

                tagView = new TextView(context);
                tagView.setSingleLine(false);
                tagView.setMaxLines(2);
                applyFont(tagView, 2, 14, getColor("gochat_blue"));
                tagBackground = new GradientDrawable();
                tagBackground.setColor(Color.GRAY);
                tagView.setBackground(tagBackground);
                tagView.setGravity(Gravity.CENTER_VERTICAL);

                removeView(titleText);
                removeView(dateText);
                removeView(divider);

                textContainer = new FrameLayout(context);
                addView(textContainer);
                textContainer.addView(titleText);
                textContainer.addView(dateText);
                textContainer.addView(divider);
                textContainer.setBackgroundColor(getColor("bottom_sheet_bg"));

                titleText.setSingleLine(false);
                titleText.setEllipsize(TextUtils.TruncateAt.END);
                InputFilter.LengthFilter filter = new InputFilter.LengthFilter(60);
            }

            /**
             * Sizes every child from fixed dp values and the bound data. The image is 150dp tall
             * (300dp halved) unless the item has no image. Left and right placement follows the
             * news language, not the layout direction.
             */
            @Override
            protected void layoutViews() {
                int imageHeight = (dpToPx(300) * 1) / 2;
                int padding = dpToPx(10);
                int moreIconSize = dpToPx(40);
                int iconImage = dpToPx(40);
                int iconSize = dpToPx(16);
                int sH = getSeparatorHeight();
                int halfPadding = padding / 2;
                int metaHeight = dpToPx(30);
                int imgPadding = dpToPx(16);
                boolean isArabic = ThemeHelper.isNewsArabic();

                if (cellType == NewsCellType.GRID) {
                    int avatarSize = dpToPx(20);
                    int moreIconPadded = dpToPx(30);
                    int newBodyHeight = imageHeight;
                    int avatarTopMargin = halfPadding;
                    LayoutParams imageParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, newBodyHeight);
                    // In grid mode, an item without an image key collapses the image to zero
                    // height, and the text panel moves up with it.
                    if (data != null && !data.has("image")) {
                        imageParams.height = 0;
                    }
                    if (imageParams.height == 0) {
                        imageHeight = 0;
                    }

                    // The text panel overlaps the bottom of the image: 150 - 20 + 5 = 135dp from
                    // the top. With no image it starts at 5dp.
                    int textHeight;
                    int textGap = padding * 2;
                    if (imageHeight > textGap) {
                        textHeight = (imageHeight - textGap) + halfPadding;
                    } else {
                        textHeight = halfPadding;
                    }

                    imageView.setLayoutParams(imageParams);
                    if (textContainer != null) {
                        LayoutParams textParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        textParams.topMargin = textHeight;
                        textContainer.setLayoutParams(textParams);
                    }

                    LayoutParams avatarContainerParams = new LayoutParams(avatarSize, avatarSize);
                    if (isArabic) {
                        avatarContainerParams.gravity = Gravity.RIGHT;
                        avatarContainerParams.rightMargin = padding;
                    } else {
                        avatarContainerParams.gravity = Gravity.LEFT;
                        avatarContainerParams.leftMargin = padding;
                    }
                    avatarContainerParams.topMargin = avatarTopMargin;
                    iconBackground.setCornerRadius(avatarSize / 2);
                    iconContainer.setLayoutParams(avatarContainerParams);

                    LayoutParams imageContainerParams = new LayoutParams(avatarSize, avatarSize);
                    avatar.setLayoutParams(imageContainerParams);

                    LayoutParams sourceBadgeParams = new LayoutParams(avatarSize, avatarSize);

                    sourceBadge.setSize(avatarSize);
                    sourceBadge.setLayoutParams(sourceBadgeParams);


                    LayoutParams moreContainerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, avatarSize);
                    if (isArabic) {
                        moreContainerParams.gravity = Gravity.RIGHT;
                        moreContainerParams.rightMargin = padding + avatarSize + padding;
                        moreContainerParams.leftMargin = padding;
                    } else {
                        moreContainerParams.gravity = Gravity.LEFT;
                        moreContainerParams.leftMargin = padding + avatarSize + padding;
                        moreContainerParams.rightMargin = padding;
                    }
                    moreContainerParams.topMargin = avatarTopMargin;
                    // A hidden source label collapses to zero height, so it takes no space.
                    if (sourceText.getVisibility() != View.VISIBLE) {
                        moreContainerParams.height = 0;
                    }
                    sourceText.setLayoutParams(moreContainerParams);
                    sourceText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

                    LayoutParams textParams;
                    // measure(0, 0) measures both axes as UNSPECIFIED, so the height is that of
                    // the text without a width limit. The title box is at least 75dp tall.
                    titleText.measure(0, 0);
                    int actualTitleHeight = titleText.getMeasuredHeight();

                    int minTitleHeight = dpToPx(75);
                    int titleHeight = actualTitleHeight > minTitleHeight ? actualTitleHeight : minTitleHeight;

                    textParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, titleHeight);
                    textParams.topMargin = avatarSize + padding;
                    textParams.bottomMargin = metaHeight + padding + sH;
                    textParams.gravity = Gravity.START;
                    textParams.leftMargin = padding;
                    textParams.rightMargin = padding;
                    titleText.setLayoutParams(textParams);

                    titleText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    titleText.setTextDirection(isArabic ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);

                    LayoutParams metaParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, metaHeight);
                    int bottomMargin = metaParams.bottomMargin = padding + sH; //Use this margin for more options button also
                    if (isArabic) {
                        metaParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                        metaParams.rightMargin = padding;
                        metaParams.leftMargin = moreIconPadded + padding;
                    } else {
                        metaParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                        metaParams.leftMargin = padding;
                        metaParams.rightMargin = moreIconPadded + padding;
                    }
                    dateText.setLayoutParams(metaParams);

                    dateText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

                    // The 30dp more button sits in the bottom corner opposite the date and shares
                    // its bottom margin, so the two line up.
                    LayoutParams moreButtonParams = new LayoutParams(moreIconPadded, moreIconPadded);
                    if (isArabic) {
                        moreButtonParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                        moreButtonParams.leftMargin = halfPadding;
                    } else {
                        moreButtonParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                        moreButtonParams.rightMargin = halfPadding;
                    }

                    moreButtonParams.bottomMargin = bottomMargin;
                    moreButton.setLayoutParams(moreButtonParams);
                    moreButton.setIconSize(iconSize, iconSize, Gravity.CENTER);

                    LayoutParams dividerParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, sH);
                    dividerParams.gravity = Gravity.BOTTOM;
                    dividerParams.bottomMargin = padding;
                    dividerParams.leftMargin = padding;
                    dividerParams.rightMargin = padding;
                    divider.setLayoutParams(dividerParams);

                    // Half padding on each side and 10dp on top keep neighboring grid cards apart.
                    LayoutParams rootLayout = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    rootLayout.setMarginStart(halfPadding);
                    rootLayout.setMarginEnd(halfPadding);
                    rootLayout.topMargin = padding;
                    setLayoutParams(rootLayout);

                } else { // List
                    // List mode: a 40dp source icon at the top, the source label beside it, the
                    // image 10dp below the icon row, then the text, with a 35dp-tall date row at
                    // the bottom.
                    int imageSize = dpToPx(35);
                    LayoutParams imageContainerParams = new LayoutParams(iconImage, iconImage);
                    if (isArabic) {
                        imageContainerParams.gravity = Gravity.RIGHT;
                        imageContainerParams.rightMargin = padding;
                    } else {
                        imageContainerParams.gravity = Gravity.LEFT;
                        imageContainerParams.leftMargin = padding;
                    }

                    imageContainerParams.topMargin = halfPadding;
                    iconBackground.setCornerRadius(iconImage / 2);
                    iconContainer.setLayoutParams(imageContainerParams);

                    LayoutParams imageViewParams = new LayoutParams(iconImage, iconImage);
                    avatar.setLayoutParams(imageViewParams);

                    LayoutParams sourceLayoutParams = new LayoutParams(iconImage, iconImage);
                    sourceBadge.setSize(iconImage);
                    sourceBadge.setLayoutParams(sourceLayoutParams);

                    LayoutParams moreContainerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, iconImage);
                    moreContainerParams.topMargin = halfPadding;
                    if (isArabic) {
                        moreContainerParams.gravity = Gravity.RIGHT;
                        moreContainerParams.rightMargin = imgPadding + iconImage + padding;
                        moreContainerParams.leftMargin = padding;
                    } else {
                        moreContainerParams.gravity = Gravity.LEFT;
                        moreContainerParams.leftMargin = imgPadding + iconImage + padding;
                        moreContainerParams.rightMargin = padding;
                    }

                    if (sourceText.getVisibility() != View.VISIBLE) {
                        moreContainerParams.height = 0;
                    }
                    sourceText.setLayoutParams(moreContainerParams);
                    sourceText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

                    // The image starts below the icon row: 5 + 40 + 10 = 55dp from the top.
                    int imageTopMargin = halfPadding + iconImage + dpToPx(10);
                    String imageUrl = data != null ? data.optString("image") : null;
                    // An empty image string hides the image. optString returns an empty string for
                    // a missing key, so a missing key hides it too. Null data leaves the full
                    // height.
                    if (imageUrl != null && imageUrl.isEmpty()) {
                        imageHeight = 0;
                    }

                    LayoutParams imageParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imageHeight);
                    imageParams.topMargin = imageTopMargin;
                    imageParams.rightMargin = imgPadding;
                    imageParams.leftMargin = imgPadding;
                    imageView.setLayoutParams(imageParams);

                    // With an image, the text starts 150 + 10dp further down: 55 + 160 = 215dp.
                    if (imageHeight > 0) {
                        imageTopMargin += imageHeight + padding;
                    }
                    if (textContainer != null) {
                        LayoutParams textParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        textParams.topMargin = imageTopMargin;
                        textContainer.setLayoutParams(textParams);
                    }

                    LayoutParams textParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // The bottom margin leaves room for the 35dp date row, the padding and the
                    // divider under the title.
                    textParams.bottomMargin = imageSize + padding + sH;

                    if (isArabic) {
                        textParams.gravity = Gravity.RIGHT;
                        titleText.setTextDirection(View.TEXT_DIRECTION_RTL);
                    } else {
                        textParams.gravity = Gravity.LEFT;
                        titleText.setTextDirection(View.TEXT_DIRECTION_LTR);
                    }
                    textParams.leftMargin = imgPadding;
                    textParams.rightMargin = imgPadding;
                    titleText.setLayoutParams(textParams);
                    titleText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

                    LayoutParams metaParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, imageSize);
                    if (isArabic) {
                        metaParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                    } else {
                        metaParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                    }

                    metaParams.bottomMargin = padding + sH;
                    metaParams.leftMargin = imgPadding;
                    metaParams.rightMargin = imgPadding;
                    dateText.setLayoutParams(metaParams);
                    dateText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

                    LayoutParams moreButtonParams = new LayoutParams(moreIconSize, moreIconSize);
                    if (isArabic) {
                        moreButtonParams.gravity = Gravity.LEFT;
                        moreButtonParams.leftMargin = dpToPx(6);
                    } else {
                        moreButtonParams.gravity = Gravity.RIGHT;
                        moreButtonParams.rightMargin = dpToPx(6);
                    }

                    moreButton.setLayoutParams(moreButtonParams);
                    moreButton.setIconSize(iconSize, iconSize, Gravity.CENTER);

                    LayoutParams dividerParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, sH);
                    dividerParams.gravity = Gravity.BOTTOM;
                    dividerParams.bottomMargin = padding;
                    dividerParams.leftMargin = imgPadding;
                    dividerParams.rightMargin = imgPadding;
                    divider.setLayoutParams(dividerParams);

                    LayoutParams rootParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    setLayoutParams(rootParams);
                }

            }

            /**
             * Moves the source label, icon and more button into textContainer so they sit on the
             * rounded text panel. Both the panel and the card are clipped to 16dp corners, while
             * the image loses its own rounding.
             */
            protected void applyGridLayout() {
                removeViewFromParent(sourceText);
                removeViewFromParent(iconContainer);
                removeViewFromParent(moreButton);
                textContainer.addView(sourceText);
                textContainer.addView(iconContainer);
                textContainer.addView(moreButton);
                textContainer.setBackgroundColor(getColor("app_bg"));
                sourceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                sourceText.setTextColor(getColor("about_color"));

                divider.setVisibility(GONE);

                imageView.setOutlineProvider(null);
                imageView.setClipToOutline(false);

                textContainer.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), dpToPx(16));
                    }
                });

                textContainer.setClipToOutline(true);
                setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), dpToPx(16));
                    }
                });
                setClipToOutline(true);

                tagView.setElevation(dpToPx(1));

                divider.setVisibility(GONE);
                setElevation(0);
                imageView.setElevation(0);
                titleText.setMaxLines(3);
                textContainer.setElevation(dpToPx(2));
                // Binding a card in grid mode hides the list's empty label, and binding one in
                // list mode shows it again. The label only changes when a card is bound.
                NewsList.this.emptyView.hide();
            }

            /**
             * Undoes applyGridLayout: the three views go back onto the card itself, the image gets
             * 15dp corners, the tag is hidden, the divider returns and the title is limited to two
             * lines.
             */
            protected void applyListLayout() {
                removeViewFromParent(sourceText);
                removeViewFromParent(iconContainer);
                removeViewFromParent(moreButton);
                addView(sourceText);
                addView(iconContainer);
                addView(moreButton);
                sourceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                sourceText.setTextColor(getColor("navigation_title"));
                tagView.setVisibility(View.GONE);
                imageView.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), dpToPx(15));
                    }
                });
                imageView.setClipToOutline(true);
                divider.setVisibility(VISIBLE);
                setElevation(0);
                imageView.setElevation(1.0F);
                titleText.setMaxLines(2);
                textContainer.setElevation(0);
                textContainer.setBackgroundColor(getColor("bottom_sheet_bg"));
                NewsList.this.emptyView.show();
            }

            /**
             * Stores the mode for the next setData. The panel background set here is later
             * overridden by applyListLayout in list mode.
             */
            public void setCellType(NewsCellType cellType) {
                this.cellType = cellType;
                textContainer.setBackgroundColor(getColor("app_bg"));
            }

            /**
             * Rebuilds the menu from scratch in key order, using each value as a localization key
             * in the news language. Null or empty input returns null and leaves the menu
             * untouched.
             */
            @Override
            public Menu createMenuData(TreeMap<Integer, String> menuItems, Menu menu) {
                if (menu == null || menuItems == null || menuItems.size() == 0) {
                    return null;
                }

                menu.clear();

                String lang = ThemeHelper.getNewsLanguage();
                for (int id : menuItems.keySet()) {
                    String title = menuItems.get(id);
                    String lTitle = localize(title, lang);
                    menu.add(Menu.NONE, id, 0, lTitle);
                }

                return menu;
            }

            // Initials of the source name, shown when there is no icon
            private String getSourceTitle() {
                String srcTitle = "";
                String tag = "";
                if (data == null || data.optString("source").isEmpty()) {
                    return tag;
                }

                // Splits on single spaces and takes the uppercase first character of each
                // non-empty word, so extra spaces add nothing. Example: daily news gives DN. There
                // is no limit on the number of letters.
                String[] words = data.optString("source").split(" ");
                if (words.length > 0) {
                    for (String word : words) {
                        if (word.length() > 0) {
                            String firstLetter = word.substring(0, 1);
                            srcTitle += firstLetter.toUpperCase();
                        }
                    }
                }

                return srcTitle;
            }

            /**
             * Only recomputes the relative date text. A zero or missing created time leaves the
             * previous text in place.
             */
            @Override
            public void refresh() {
                if (data != null) {
                    long timeStamp = data.optLong("created");

                    String lang = ThemeHelper.isNewsArabic() ? "ar" : "en";
                    Locale os = Locale.forLanguageTag(lang);
                    if (timeStamp != 0) {
                        String timeString = DateUtils2.formatRelativeTime(new Date(timeStamp), new Date(), ThemeHelper.isNewsArabic());
                        dateText.setText(timeString);
                    }
                }
            }

            /**
             * Acts on the card's bound data field, not on the data argument from the options view.
             * Keys other than share and hide, such as cancel_small, only reach the popup handling
             * at the end.
             */
            private void handleMenuAction(String key, JSONObject data) {
                switch (key) {
                    case "share":
                        shareNews(this.data);
                        break;

                    case "hide":
                        if (this.data != null && this.data.has("id")) {
                            String id = this.data.optString("id");
                            // hideNews is called before the row is removed from the list and the
                            // cache.
                            ServiceManager.getInstance().pushManager.hideNews(id);
                            removeNewsItem(this.data);

                            String subCat = this.data.optJSONArray("category") != null ? this.data.optJSONArray("category").optString(0) : "";
                            String link = this.data.optString("link");
                            EventTracker.getInstance().trackEventWithParams("CLICK_DISCOVER_NEWS_SUBCATEGORY_ID_HIDE", new String[]{ subCat, link });
                        }
                        break;
                }

                dismissPopupIfAttached();
            }

            /**
             * Null input is ignored and the previous content stays. It sets the source and the
             * relative date, and replaces titles longer than 60 characters with their first 60
             * plus an ellipsis. Titles of 60 characters or fewer are not set here and keep
             * whatever the inherited setData gave them.
             */
            @Override
            public void setData(JSONObject obj) {
                if (obj == null) {
                    return;
                }

                super.setData(obj);

                String title = obj.optString("title");
                String srcTitle = obj.optString("source");
                sourceText.setText(srcTitle);
                sourceText.setVisibility(View.VISIBLE);
                long lTime = data.optLong("created");
                if (lTime != 0) {
                    Date writtenDate = new Date(lTime);
                    Date now = new Date();
                    String lang = ThemeHelper.isNewsArabic() ? "ar" : "en";
                    Locale os = Locale.forLanguageTag(lang);
                    String pastDuration = DateUtils2.formatRelativeTime(writtenDate, now, ThemeHelper.isNewsArabic());
                    dateText.setText(pastDuration);
                }

                if (title.length() > 60) {
                    title = title.substring(0, 60);
                    title += "...";
                    titleText.setText(title);
                }

                // Avatar choice: a bundled drawable for one particular source name (compared
                // case-insensitively) that has no icon, then a loaded icon with a round
                // placeholder, then the initials badge.
                if (srcTitle.equalsIgnoreCase("uae barq") && !obj.has("icon")) {
                    avatar.setImageResource(R.drawable.barq);
                    sourceBadge.setVisibility(View.GONE);
                } else if (obj.has("icon")) {
                    ImageLoader.loadWithPlaceholderResource(obj.optString("icon"), R.drawable.round_placeholder, avatar);
                    sourceBadge.setVisibility(View.GONE);
                } else { // No icon: show the source initials instead
                    sourceBadge.setVisibility(View.VISIBLE);
                    String letters = getSourceTitle();
                    sourceBadge.setText(letters);
                }

                // The arrangement must run before layoutViews, because it decides which parent the
                // source label, icon and more button sit in.
                if (cellType == NewsCellType.GRID) {
                    applyGridLayout();
                } else {
                    applyListLayout();
                }

                layoutViews();
            }

            /**
             * Builds one options row per MENU_ITEMS entry with a localized title, a text color and
             * a separator color. The cancel row is blue and has no separator. Each call puts a new
             * options view and popup builder into the outer fields, then shows the popup through
             * the overlay.
             */
            public void showMenu() {
                String lang = ThemeHelper.getNewsLanguage();

                JSONArray menuData = new JSONArray();
                Set<Integer> ids = MENU_ITEMS.keySet();
                for (int id : ids) {
                    String key = MENU_ITEMS.get(id);
                    String name = ThemeHelper.getStringFormat(key, lang);
                    int color = getColor("navigation_title");
                    int separatorColor = getColor("separator_top");
                    if (key != null) {
                        if (key.equalsIgnoreCase("cancel_small")) {
                            color = getColor("gochat_blue");
                            separatorColor = Color.TRANSPARENT;
                        }
                        JSONObject category = new JSONObject();
                        JsonUtils.putString(category, "key", key);
                        JsonUtils.putString(category, "id", key);
                        JsonUtils.putString(category, "title", name);
                        JsonUtils.putInt(category, "color", color);
                        JsonUtils.putInt(category, "separator_color", separatorColor);

                        menuData.put(category);
                    }
                }

                messageOptions = new MessageOptionsView(getContext());
                messageOptions.listener = new MessageOptionsView.OptionSelectedListener() {
                    @Override
                    public void onOptionSelected(final String key, final JSONObject data) {
                        handleMenuAction(key, data);
                    }
                };
                messageOptions.setDataSource(menuData);
                popupBuilder = new PopupBuilder(getContext());
                popupBuilder.setContent(messageOptions);
                PopupOverlay.getInstance().showAttachment(popupBuilder.build());
            }

            // Intentionally left empty.
            protected void updateStyles() {
            }
        }
    }
}
