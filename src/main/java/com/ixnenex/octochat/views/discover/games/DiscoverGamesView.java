/*
 * Shows a games discovery screen: a category menu above a vertical list of rows, namely an
 * optional ad row, a featured carousel and a three-column game grid, all built from one games
 * payload. loadGames fetches that payload, indexes games by id, builds the menu from its
 * categories and gives every row the whole payload under "allGamesData". Each row then picks its
 * own games and passes them through buildGameList. Category selection and search never rebuild
 * rows directly: they set featuredGames or searchResults and call notifyDataSetChanged, so
 * rebinding re-filters every row. Network and ad broadcasts arrive through NotificationHub and are
 * handled on the main thread.
 */
package com.ixnenex.octochat.views.discover.games;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.SearchBar;
import com.ixnenex.octochat.views.discover.CategoryMenuView;
import com.ixnenex.octochat.views.discover.DiscoverBannerView;
import com.ixnenex.octochat.views.discover.DiscoverCardView;
import com.ixnenex.octochat.views.discover.DiscoverListView;
import com.ixnenex.octochat.views.discover.DiscoverRowView;
import com.ixnenex.octochat.views.discover.DiscoverSectionView;
import com.ixnenex.utils.MainThread;

import analytics.EventTracker;
import app.events2.NotificationHub;
import app.image.ImageLoader;
import app.image.RequestHandle;
import app.json.JsonUtils;
import app.listener.JsonObjectListener;
import ads.AdView;
import widgets.ErrorView;

import java.util.Iterator;
import java.util.TreeMap;

import net.gochat.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoverGamesView extends NavBarMenuView implements CategoryMenuView.MenuSelectionListener, DiscoverSectionView.DiscoverListener, SearchBar.SearchBarSubmitListener {

    /**
     * Each id becomes one top-level list row in loadGames. getItemViewType turns "grid" into the
     * grid row, and any other id, such as "featured_games", falls to the featured carousel type.
     */
    public static final String[] SECTION_IDS = new String[] {"featured_games", "grid"};
    private CategoryMenuView menuView;
    private RecyclerView recyclerView;
    private GamesAdapter adapter;
    protected ErrorView loadingView;
    /**
     * Non-null only while a fetch is in flight. It is cleared in the response callback and when
     * cancelled in viewWillDisappear, and the offline branch of handleBroadcast checks it to
     * decide what to cancel.
     */
    private RequestHandle pendingRequest_;
    /**
     * The raw "list" array from the last load that had games. Search scans it, and a null or empty
     * value makes handleBroadcast and viewWillAppear treat the screen as not yet loaded.
     */
    private JSONArray lastList;
    /**
     * Category id to select once data is loaded. It is set by selectCategoryAndGame or taken from
     * the deep-linked game's own "category" field, and loadGames compares it case-insensitively.
     */
    private String pendingCategory;
    /**
     * Game id to open after loading. loadGames and serviceDidFinishLoading open it, and loadGames
     * clears it once opened.
     */
    private String selectedGameId;

    /**
     * Lookup tables rebuilt on each load. categoryMap keeps server category objects by raw id.
     * categoriesById keeps menu item objects by lower-cased id, without "featured". gamesById
     * keeps full game objects by id, and rankById keeps each game's rank from category content.
     * selectedCategory is the current menu item, and searchResults, when non-null, holds the ids
     * that survive a search.
     */
    private JSONObject categoryMap, categoriesById, gamesById, selectedCategory, searchResults, rankById;
    /**
     * Ids of games in the last selected category's content. buildGameList uses it as a filter only
     * while searchResults is null.
     */
    private JSONObject featuredGames;

    /**
     * Gate for serviceDidFinishLoading. Unless something outside sets it to true, the deep-link
     * selection after loading is skipped.
     */
    public boolean ready = false;
    /**
     * Passed as the action to EventTracker.trackDiscover each time a non-null category is
     * selected.
     */
    public String discoverAction = "";

    public DiscoverGamesView(@NonNull Context context) {
        super(context);
    }

    /**
     * Filters a row's candidate games against the current view state and returns them in a new
     * array. With a search active, only ids in searchResults pass. Otherwise, once onSelected has
     * filled featuredGames, only ids in featuredGames pass. With neither set, every entry passes.
     * Example: with searchResults holding only "g2", input [g1, g2, g3] yields [g2], whatever
     * featuredGames holds.
     */
    private JSONArray buildGameList(JSONArray arr) {
        JSONArray respArray = new JSONArray();
        TreeMap<Integer, JSONArray> map = new TreeMap<>();

        if(arr != null) {
            String id;
            JSONObject favObj;
            int len = arr.length();
            int rank;
            for(int i = 0; i < len; i++) {
                favObj = arr.optJSONObject(i);
                // Entries that are not objects or lack an "id" key are dropped entirely rather
                // than passed through.
                if(favObj != null && favObj.has("id")) {
                    id = favObj.optString("id");
                    if(favObj.has("rank")) {
                        rank = favObj.optInt("rank");
                    } else if(rankById != null && rankById.has(id)) {
                        rank = rankById.optInt(id);
                    }

                    // The search filter wins because it is checked first. onSelected and
                    // onSearchDismissed set searchResults back to null, which lets the category
                    // filter apply again.
                    if(searchResults != null) {
                        if (searchResults.has(id)) {
                            respArray.put(favObj);
                        }
                    } else if(featuredGames != null) {
                        if (featuredGames.has(id)) {
                            respArray.put(favObj);
                        }
                    } else {
                        respArray.put(favObj);
                    }
                }
            }
        }

        Iterator<Integer> rankIt = map.keySet().iterator();
        JSONArray items;
        int key;
        int j, itemLen;
        JSONObject fObj;
        while(rankIt.hasNext()) {
            key = rankIt.next();
            items = map.get(key);
            if(items != null && items.length() > 0) {
                itemLen = items.length();
                for(j = 0; j < itemLen; j++) {
                    fObj = items.optJSONObject(j);
                    if(fObj != null) {
                        respArray.put(fObj);
                    }
                }
            }
        }

        return respArray;
    }

    /**
     * Handles the two subscribed broadcasts. For "NETWORK_CHANGE", the data is read as a boolean
     * online flag. Going offline cancels an in-flight fetch and shows the error view; with no
     * fetch running, the error view shows only if nothing was loaded, so loaded games stay usable.
     * Coming online hides the error view and reloads only when lastList is empty.
     */
    private void handleBroadcast(String aName, Object aData) {
        if(aName != null && aName.equalsIgnoreCase("NETWORK_CHANGE")) {
            boolean isOnline = (boolean) aData;
            if(!isOnline) {
                if(pendingRequest_ != null) {
                    pendingRequest_.cancel();
                    // loadGames hid the list behind a dimmer, so the list must be shown again
                    // after cancelling or the dimmer would stay up.
                    showGameList();
                    loadingView.show();
                } else {
                    if(lastList == null || lastList.length() == 0) {
                        showGameList();
                        loadingView.show();
                    }
                }
            } else {
                loadingView.hide();
                if(lastList == null || lastList.length() == 0) {
                    loadGames();
                }
            }
        } else if(aName != null && aName.equalsIgnoreCase("ADS_REFRESH")) {
            if(adapter != null && adapter.items != null && adapter.items.length() > 0) {
                JSONObject firstObj = adapter.items.optJSONObject(0);
                boolean hasAdsCell = firstObj.optString("id").equalsIgnoreCase("ads");
                if(!Core.INSTANCE.isAdsEnabled() && hasAdsCell) {
                    adapter.items.remove(0);
                    adapter.notifyDataSetChanged();
                } else if(Core.INSTANCE.isAdsEnabled() && !hasAdsCell) {
                    // JSONArray has no insert-at-index, so a new array is built with the ad entry
                    // first and the old items copied after it. For example, [featured_games, grid]
                    // becomes [ads, featured_games, grid].
                    JSONArray items = new JSONArray();
                    JSONObject adsObj = new JSONObject();
                    JsonUtils.putString(adsObj, "id", "ads");
                    items.put(adsObj);
                    for(int i = 0; i < adapter.items.length(); i++) {
                        items.put(adapter.items.optJSONObject(i));
                    }

                    adapter.items = items;
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stacks the children inside this frame using margins. The menu sits below the 56dp navigation
     * bar and is 48dp tall, so the list starts at 56dp + 48dp = 104dp (converted to pixels by
     * dpToPx) and fills the rest. The error view starts right under the navigation bar, covering
     * the menu area, with a 10dp bottom margin.
     */
    private void layoutChildren() {
        int navHeight = dpToPx(56);
        int menuHeight = dpToPx(48);
        int menuMargin = dpToPx(10);
        FrameLayout.LayoutParams menuParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, menuHeight);
        menuParams.setMargins(0, navHeight, 0, 0);
        menuView.setLayoutParams(menuParams);
        int height = menuParams.height + navHeight;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.topMargin = height;
        recyclerView.setLayoutParams(params);
        FrameLayout.LayoutParams loadingParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        loadingParams.setMargins(0, navHeight, 0, menuMargin);
        loadingView.setLayoutParams(loadingParams);
    }

    /**
     * Pushes a GameDiscoverView for the game through setNavigationViewItemState, passing aAlpha
     * through. A null object or one with an empty "url" opens nothing. Only when a category is
     * selected does its id go to the detail view and the subcategory click event get tracked.
     */
    private void openGame(JSONObject aObj, boolean aAlpha) {
        if(aObj == null) {
            return;
        }

        String appUrl = aObj.optString("url");
        if(appUrl.isEmpty()) {
            return;
        }

        GameDiscoverView discoverView = new GameDiscoverView(context);
        discoverView.setGameData(aObj);
        if(selectedCategory != null) {
            discoverView.setCategoryName(selectedCategory.optString("id"));
            EventTracker.getInstance().trackEventWithParams(
                    "CLICK_DISCOVER_GAMES_SUBCATEGORY_ID",
                    new String[] {selectedCategory.optString("id"), appUrl}
            );
        }

        setNavigationViewItemState(discoverView, aAlpha);
    }

    /**
     * Only an ad at position 0 that is currently laid out can be paused here. getAdView returns
     * null otherwise, and then the adapter's detach callback covers ads scrolled out of the
     * window.
     */
    private void pauseAdView() {
        AdView adView = getAdView();
        if(adView != null) {
            adView.onPause();
        }
    }

    /**
     * Searches the loaded games case-insensitively. Empty keywords or an empty lastList do nothing
     * and leave earlier results in place. If a category id contains the keywords, a normal
     * category is selected and shown, ending the search. A matching "featured" category instead
     * adds its content games to the results and stops the category scan. Then every game whose
     * title, category or rating contains the keywords is added to searchResults, and rows
     * re-filter on rebind.
     */
    private void filterGames(String aKeywords) {
        if(aKeywords == null || aKeywords.isEmpty()) {
            return;
        }

        if(lastList == null || lastList.length() == 0) {
            return;
        }

        int max = lastList.length();
        JSONArray filteredArray = new JSONArray();
        JSONObject itemObj;
        String name;
        String appCategory;
        String rating;
        aKeywords = aKeywords.toLowerCase();
        // A fresh map replaces earlier results, so consecutive searches don't accumulate. In the
        // normal-category branch below, onSelected sets it back to null.
        searchResults = new JSONObject();
        if(categoryMap != null && categoryMap.length() > 0) {
            Iterator<String> keysItr = categoryMap.keys();
            String categoryName;
            while(keysItr.hasNext()) {
                categoryName = keysItr.next();
                if(categoryName.toLowerCase().contains(aKeywords)) {
                    JSONObject categoryData = categoryMap.optJSONObject(categoryName);
                    if(categoryData != null) {
                        if(categoryData.optString("id").equalsIgnoreCase("featured") && categoryData.optJSONArray("content") != null) {
                            JSONArray featuredArray = categoryData.optJSONArray("content");
                            if(featuredArray != null && featuredArray.length() > 0) {
                                int len = featuredArray.length();
                                for(int j = 0; j < len; j++) {
                                    // Featured content entries only carry game ids. Each id is
                                    // looked up in gamesById so the full game object is stored,
                                    // and ids missing from gamesById are skipped.
                                    categoryName = featuredArray.optJSONObject(j).optString("id");
                                    if(gamesById != null && gamesById.has(categoryName)) {
                                        JsonUtils.putJsonObject(searchResults, categoryName, gamesById.optJSONObject(categoryName));
                                    }
                                }
                            }

                            break;
                        } else {
                            // A normal category match hands over to category selection and
                            // returns, so no title matching happens for that search. categoryData
                            // here is the server object from categoryMap, not the menu item stored
                            // in categoriesById.
                            menuView.selectById(categoryData);
                            onSelected(categoryData);
                            return;
                        }
                    }
                }
            }
        }

        for(int i = 0; i < max; i++) {
            itemObj = lastList.optJSONObject(i);
            if(itemObj != null) {
                name = itemObj.optString("title").toLowerCase();
                appCategory = itemObj.optString("category").toLowerCase();
                rating = itemObj.optString("rating").toLowerCase();
                // Example: keywords "puz" match a game titled "Puzzle Quest" or one with category
                // "puzzle". Rating is matched as text too, so "4" matches a rating of "4.5".
                if(name.contains(aKeywords) ||
                        appCategory.contains(aKeywords) ||
                        rating.contains(aKeywords)) {
                    filteredArray.put(itemObj);
                    JsonUtils.putJsonObject(searchResults, itemObj.optString("id"), itemObj);
                }
            }
        }

        // showHeader true makes onBindViewHolder collapse the featured carousel to zero height, so
        // results appear in the grid alone.
        adapter.showHeader = true;
        adapter.notifyDataSetChanged();
    }

    /**
     * Fetches the games payload and rebuilds the screen from it. The list is hidden behind a
     * dimmer during the request, and the handle is kept in pendingRequest_ so the request can be
     * cancelled. The callback switches to the main thread before touching views or fields. A
     * payload without a non-empty "list" still gets the ad and section rows, but it keeps the old
     * lookup tables, menu and lastList.
     */
    protected void loadGames() {
        loadingView.hide();
        hideGameList();

        pendingRequest_ = ServiceManager.getInstance().chatManager.fetchUserProfile(new JsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject jObj) {
                MainThread.INSTANCE.run(() -> {
                    pendingRequest_ = null;
                    // A null response is treated like a missing list and ends in the else branch
                    // below.
                    final JSONArray list = jObj != null ? jObj.optJSONArray("list") : null;
                    JSONObject sectionObj;
                    JSONArray items = new JSONArray();
                    // getAdView looks only at position 0 and ADS_REFRESH checks only index 0, so
                    // the ad entry must be first for either to find it.
                    if(Core.INSTANCE.isAdsEnabled()) {
                        JSONObject adsObj = new JSONObject();
                        JsonUtils.putString(adsObj, "id", "ads");
                        items.put(adsObj);
                    }

                    for(String sectionID: SECTION_IDS) {
                        sectionObj = new JSONObject();
                        JsonUtils.putString(sectionObj, "id", sectionID);
                        // Every section row gets the whole response object, and each row view
                        // extracts its own part in setData.
                        JsonUtils.putJsonObject(sectionObj, "allGamesData", jObj);
                        items.put(sectionObj);
                    }

                    if(list != null && list.length() > 0) {
                        JSONArray menuItemsArray = new JSONArray();
                        // The tables are replaced, not merged, so games or categories absent from
                        // the new payload disappear.
                        categoryMap = new JSONObject();
                        gamesById = new JSONObject();
                        rankById = new JSONObject();
                        int len = list.length();
                        int j;
                        JSONObject itemObj;
                        JSONObject selectedObj = null;
                        String id;
                        for(j = 0; j < len; j++) {
                            itemObj = list.optJSONObject(j);
                            if(itemObj != null && itemObj.has("id")) {
                                id = itemObj.optString("id");
                                // Remembers the deep-linked game, so its category can be
                                // pre-selected and the game opened after the menu is built.
                                if(selectedGameId != null && !selectedGameId.isEmpty() && id.equals(selectedGameId)) {
                                    selectedObj = itemObj;
                                }

                                JsonUtils.putJsonObject(gamesById, id, itemObj);
                            }
                        }

                        if(selectedObj != null) {
                            pendingCategory = selectedObj.optString("category");
                        }

                        JSONArray categories = jObj.optJSONArray("categories");
                        if(categories != null && categories.length() > 0) {
                            categoriesById = new JSONObject();
                            String categoryId;
                            JSONObject categoryObj;
                            JSONArray categoryArray;
                            len = categories.length();
                            int k, l;
                            String gameID;
                            int rank;
                            JSONObject gameObj;
                            JSONObject nameObj;
                            String appName;
                            for(j = 0; j < len; j++) {
                                categoryObj = categories.optJSONObject(j);
                                if(categoryObj != null) {
                                    categoryId = categoryObj.optString("id");
                                    // When category ids repeat, only the first occurrence is used.
                                    if(!categoryMap.has(categoryId)) {
                                        itemObj = new JSONObject();
                                        categoryArray = categoryObj.optJSONArray("content");
                                        if(categoryArray != null && categoryArray.length() > 0) {
                                            l = categoryArray.length();
                                            for(k = 0; k < l; k++) {
                                                gameObj = categoryArray.optJSONObject(k);
                                                if(gameObj == null) {
                                                    continue;
                                                }

                                                gameID = gameObj.optString("id");
                                                // Ranks from every category's content are gathered
                                                // into rankById. A game listed in several categories
                                                // ends up with the rank from the last one processed.
                                                rank = gameObj.optInt("rank");
                                                JsonUtils.putInt(rankById, gameID, rank);
                                            }
                                        }

                                        // The menu title is the "en" name, replaced by the "ar"
                                        // name in a right-to-left layout when that name is
                                        // non-empty. A category without a "name" object gets no
                                        // title.
                                        nameObj = categoryObj.optJSONObject("name");
                                        if(nameObj != null) {
                                            appName = nameObj.optString("en");
                                            if(isRtlLayout() && !nameObj.optString("ar").isEmpty()) {
                                                appName = nameObj.optString("ar");
                                            }

                                            JsonUtils.putString(itemObj, "title", appName);
                                        }

                                        JsonUtils.putString(itemObj, "id", categoryId);
                                        // "trending" starts as the selected menu item, matched
                                        // case-insensitively.
                                        JsonUtils.putObject(itemObj, "isSelected", categoryId.equalsIgnoreCase("trending"));
                                        JsonUtils.putObject(itemObj, "content", categoryArray);
                                        // "featured" feeds the carousel and search but not the
                                        // menu. It is left out of menuItemsArray and
                                        // categoriesById but still stored in categoryMap below,
                                        // where filterGames looks for it.
                                        if(!categoryId.toLowerCase().equalsIgnoreCase("featured")) {
                                            menuItemsArray.put(itemObj);
                                            JsonUtils.putJsonObject(categoriesById, categoryId.toLowerCase(), itemObj);
                                        }

                                        // The pending category is matched case-insensitively, and
                                        // the last matching menu item becomes selectedCategory.
                                        if(pendingCategory != null && categoryId.toLowerCase().equalsIgnoreCase(pendingCategory.toLowerCase())) {
                                            selectedCategory = itemObj;
                                        }

                                        JsonUtils.putJsonObject(categoryMap, categoryId, categoryObj);
                                    }
                                }
                            }

                            // This check needs the pending id to match the raw category id
                            // exactly. When it does, that server category object is flagged
                            // selected and "trending" is unflagged.
                            if(pendingCategory != null && !pendingCategory.isEmpty() && categoryMap.has(pendingCategory)) {
                                JsonUtils.putObject(categoryMap.optJSONObject(pendingCategory), "isSelected", true);
                                JsonUtils.putObject(categoryMap.optJSONObject("trending"), "isSelected", false);
                            }
                        }

                        adapter.items = items;
                        adapter.notifyDataSetChanged();
                        // With no categories fit for the menu, the menu is hidden. Otherwise an
                        // event is tracked for the first menu item.
                        if(menuItemsArray.length() == 0) {
                            menuView.hide();
                        } else {
                            menuView.setMenuArray(menuItemsArray);
                            menuView.show();
                            EventTracker.getInstance().trackEventWithParams(
                                    "CLICK_DISCOVER_GAMES_SUBCATEGORY",
                                    new String[] {menuItemsArray.optJSONObject(0).optString("id")}
                            );
                        }

                        // lastList only changes on a load that has games; it enables search and
                        // the search button.
                        lastList = list;
                        showGameList();
                        if(mNavigationView != null) {
                            mNavigationView.showSearchButtonAt(dpToPx(8));
                        }

                        // The deep-linked game is opened once and both pending fields are cleared,
                        // so serviceDidFinishLoading, called next, has nothing pending in this
                        // case.
                        if(selectedObj != null) {
                            openGame(selectedObj, false);
                            pendingCategory = null;
                            selectedGameId = null;
                        }

                        serviceDidFinishLoading();
                    } else {
                        showGameList();
                        adapter.items = items;
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Opens the game at once if loaded data already contains it, and in every case stores both
     * ids. The next loadGames and serviceDidFinishLoading can then select the category and open
     * the game. An unknown gameId simply stays pending.
     */
    public void selectCategoryAndGame(String categoryId, String gameId) {
        if(gamesById != null && gamesById.has(gameId)) {
            JSONObject gameObj = gamesById.optJSONObject(gameId);
            if (gameObj != null) {
                openGame(gameObj, false);
            }
        }

        pendingCategory = categoryId;
        selectedGameId = gameId;
    }

    /**
     * Counterpart of hideGameList: removes the shared PopupOverlay dimmer and makes the list
     * visible.
     */
    protected void showGameList() {
        PopupOverlay.getInstance().removeDimmer();
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Swaps in a fresh adapter that keeps the same items, so every row view is recreated with
     * current theme colors. The new adapter starts with showHeader false, so a collapsed featured
     * row reappears.
     */
    void refreshGameList() {
        if(adapter != null && adapter.items != null) {
            JSONArray gameList = adapter.items;
            createAdapter();
            adapter.items = gameList;
            adapter.notifyDataSetChanged();
        }
    }

    void applyThemeColors() {
        setBackgroundColor(getColor("bottom_sheet_bg"));
        menuView.setBackgroundColor(getColor("app_bg"));
    }

    /**
     * Builds the view tree in this order: menu, list, then error view on top. Loading starts right
     * away when the network is available; otherwise the list and the error view are shown. The
     * network and ad listeners registered here are removed in viewWillDisappear only when aAlpha
     * is false.
     */
    @Override
    protected void initContext(Context aContext){
        super.initContext(aContext);

        menuView = new CategoryMenuView(aContext);
        menuView.setElevation(dpToPx(8));
        addView(menuView);
        menuView.selectionListener = this;
        // Only one category can be selected at a time.
        menuView.singleSelect = true;
        recyclerView = new RecyclerView(aContext);
        LinearLayoutManager manager = new LinearLayoutManager(aContext,
                RecyclerView.VERTICAL,
                false);
        recyclerView.setLayoutManager(manager);
        createAdapter();
        addView(recyclerView);

        loadingView = new ErrorView(aContext);
        loadingView.setFailureMessage(localize("could_not_load_games"));
        addView(loadingView);

        if(!ChatActionController.getInstance().isNetworkAvailable()) {
            showGameList();
            loadingView.show();
        } else {
            loadingView.hide();
            loadGames();
        }

        NotificationHub.addListener("NETWORK_CHANGE", this);
        NotificationHub.addListener("ADS_REFRESH", this);

        applyThemeColors();

        layoutChildren();
    }

    /**
     * Called on init and from refreshGameList; the list background is re-read from the current
     * theme each time.
     */
    void createAdapter() {
        adapter = new GamesAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setBackgroundColor(getColor("bottom_sheet_bg"));
    }

    protected void hideGameList () {
        PopupOverlay.getInstance().showDimmer();
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * Drops the search filter and shows the last selected category again. With no category
     * selected, onSelected only rebinds rows, which then filter by featuredGames if a category was
     * ever chosen.
     */
    @Override
    public void onSearchDismissed() {
        searchResults = null;
        NotificationHub.notifyEvent("CLOSE_KEYBOARD");
        onSelected(selectedCategory);
    }

    /**
     * Opens the tapped card's game with aAlpha true. A tap with null data does nothing.
     */
    @Override
    public void onItemClick(BaseView aView, JSONObject aObj) {
        DiscoverCardView child;
        if ((child = (DiscoverCardView) aView) != null) {
            if(aObj == null) {
                return;
            }

            openGame(aObj, true);
        }
    }

    /**
     * The ad is found only when it is the first item and currently laid out, since
     * findViewByPosition returns null for positions not on screen. Callers skip the ad lifecycle
     * call on null.
     */
    protected AdView getAdView() {
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if(manager != null) {
            View v = manager.findViewByPosition(0);
            if(v instanceof AdView) {
                return (AdView) v;
            }
        }

        return null;
    }

    /**
     * Releases the ad at position 0 after the base teardown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AdView adView = getAdView();
        if(adView != null) {
            adView.onDestroy();
        }
    }

    /**
     * Position 3 opens the search field: it takes focus, the clear button is hidden and
     * suppressed, the text is emptied, and the keyboard is requested through NotificationHub.
     */
    @Override
    public void onNavBarClick(int aPos, JSONObject aObj) {
        super.onNavBarClick(aPos, aObj);
        if(aPos == 3) {
            mNavigationView.navBar.searchBar.requestFocus();
            mNavigationView.navBar.searchBar.setClearVisible(Boolean.FALSE);
            mNavigationView.navBar.searchBar.suppressClear = true;
            mNavigationView.navBar.searchBar.clearText();
            NotificationHub.notifyEvent("SHOW_KEYBOARD");
        }
    }

    @Override
    public void onNotification(String aName, Object aData) {
        super.onNotification(aName, aData);
        // handleBroadcast changes views and adapter state, so it is posted to run on the main
        // thread.
        postToMainThread(() -> handleBroadcast(aName, aData));
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseAdView();
    }

    @Override
    public void onResume() {
        super.onResume();

        AdView adView = getAdView();
        if(adView != null) {
            adView.onResume();
        }
    }

    /**
     * The menu is restyled first, then the rows are rebuilt with a new adapter, then this view's
     * and the menu's backgrounds are reset from the new theme.
     */
    @Override
    public void onThemeChanged(String aTheme) {
        super.onThemeChanged(aTheme);
        menuView.onThemeChanged(aTheme);
        refreshGameList();
        applyThemeColors();
    }

    @Override
    public void onSeeAll(String aSectionName, String aData, boolean aAlpha) {

    }

    /**
     * Applies a pending deep link after loading. It runs only when ready is true, the categories
     * and menu exist, and a category is pending. It selects that category in the menu, shows it
     * through onSelected, and opens the pending game if gamesById knows it. categoriesById keys
     * are lower-cased, so only a lower-case pending id finds its category. A pending game still
     * opens even if its category is not found.
     */
    protected void serviceDidFinishLoading() {
        if(!ready) {
            return;
        }

        if(categoriesById == null) {
            return;
        }

        if(menuView == null) {
            return;
        }

        if(pendingCategory != null && !pendingCategory.isEmpty()) {
            if(categoriesById.has(pendingCategory)) {
                JSONObject catObj = categoriesById.optJSONObject(pendingCategory);
                MainThread.INSTANCE.run(() -> {
                    showFeaturedCategory(catObj);
                });
                onSelected(catObj);
            }

            if (selectedGameId != null && !selectedGameId.isEmpty()) {
                if(gamesById != null && gamesById.has(selectedGameId)) {
                    JSONObject gameObj = gamesById.optJSONObject(selectedGameId);
                    if(gameObj != null) {
                        openGame(gameObj, false);
                    }
                }
            }
        }
    }

    /**
     * Only highlights the category in the menu; onSelected is what changes the rows.
     */
    private void showFeaturedCategory(JSONObject aCategory) {
        menuView.selectById(aCategory);
    }

    public void setDiscoverAction(String aAction) {
        discoverAction = aAction;
    }

    /**
     * Shows one category. The list is hidden during the update and shown afterwards. A null
     * category only rebinds rows and shows the list. Otherwise the search bar is closed and
     * cleared, the category becomes selectedCategory, and its "content" ids that exist in
     * gamesById are collected into featuredGames. buildGameList then filters rows with
     * featuredGames on rebind. The featured carousel stays visible only for "trending".
     */
    @Override
    public void onSelected(JSONObject aMenuObj) {
        hideGameList();
        adapter.showHeader = false;
        if(aMenuObj == null) {
            adapter.notifyDataSetChanged();
            showGameList();
            return;
        }

        EventTracker.trackDiscover(discoverAction, "games", aMenuObj.optString("id"), null);

        searchResults = null;
        if(mNavigationView != null && mNavigationView.navBar != null && mNavigationView.navBar.searchBar != null)
            mNavigationView.navBar.searchBar.close();

        selectedCategory = aMenuObj;

        adapter.notifyDataSetChanged();

        if(aMenuObj.has("id")) {
            final String id = aMenuObj.optString("id");
            EventTracker.getInstance().trackEventWithParams(
                    "CLICK_DISCOVER_GAMES_SUBCATEGORY",
                    new String[] {id}
            );

            if(id != null) {
                adapter.showHeader = true;
                if (id.equalsIgnoreCase("trending")) {
                    adapter.showHeader = false;
                }

                JSONArray items = new JSONArray();
                String childId;
                if (aMenuObj.has("content") && aMenuObj.optJSONArray("content") != null) {
                    JSONArray arr = aMenuObj.optJSONArray("content");
                    JSONObject itemObj;
                    // A new map for each selection replaces the previous category's filter. A
                    // category whose content is missing keeps the previous featuredGames.
                    featuredGames = new JSONObject();
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            itemObj = arr.optJSONObject(i);
                            childId = itemObj.optString("id");
                            if(childId == null) {
                                continue;
                            }

                            // Ids missing from gamesById are dropped, so the filter holds only
                            // games present in the loaded list.
                            if(gamesById != null && gamesById.has(childId)) {
                                itemObj = gamesById.optJSONObject(childId);
                                items.put(itemObj);
                                JsonUtils.putJsonObject(featuredGames, childId, itemObj);
                            }
                        }
                    }
                }

                adapter.notifyDataSetChanged();
                showGameList();
            }
        }
    }

    /**
     * Sets up the shared navigation bar each time this screen appears: title, font, back button
     * and a flat bar. The search button is styled and shown only once games have loaded, and this
     * view becomes the search bar's submit listener.
     */
    @Override
    public void viewWillAppear(Boolean aAlpha) {
        super.viewWillAppear(aAlpha);
        mNavigationView.hideAllBars();
        mNavigationView.navBar.setElevation(0);
        mNavigationView.setTitleWithFlag(localize("instant_games"), true);
        mNavigationView.setFontTitle(8);
        mNavigationView.showBackButton();
        if(lastList != null && lastList.length() > 0) {
            mNavigationView.showSearchButtonAt(dpToPx(8));
            mNavigationView.styleSearchView(getColor("about_color"), 0, 0);
        }
        mNavigationView.navBar.searchBar.submitListener = this;
        pauseAdView();
    }

    /**
     * Pauses the ad, cancels an in-flight load and shows the list again so its dimmer is removed.
     * With aAlpha false, it also unsubscribes from all broadcasts.
     */
    @Override
    public void viewWillDisappear(Boolean aAlpha) {
        super.viewWillDisappear(aAlpha);
        pauseAdView();
        if(pendingRequest_ != null) {
            pendingRequest_.cancel();
            pendingRequest_ = null;
            showGameList();
        }

        if(!aAlpha) {
            NotificationHub.removeListener(this);
        }
    }

    /**
     * Closes the keyboard, runs the search, then logs the query text.
     */
    @Override
    public void onSearchSubmitted(String aSearchText) {
        NotificationHub.notifyEvent("CLOSE_KEYBOARD");
        filterGames(aSearchText);
        EventTracker.getInstance().trackEventWithParams(
                "CLICK_DISCOVER_GAMES_SUBCATEGORY_SEARCH",
                new String[] {aSearchText}
        );
    }

    /**
     * Adapter over the top-level rows. items holds one JSON object per row, and each object's "id"
     * picks the row type.
     */
    public class GamesAdapter extends RecyclerView.Adapter<GamesAdapter.GamesViewHolder> {

        JSONArray items;
        /**
         * True after a search or when a category other than "trending" is selected. While true,
         * the featured carousel is collapsed.
         */
        boolean showHeader = false;

        public class GamesViewHolder extends RecyclerView.ViewHolder {
            protected DiscoverSectionView content;
            public GamesViewHolder(View v) {
                super(v);
                content = (DiscoverSectionView) v;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull GamesViewHolder holder, int position) {
            if(items == null) {
                return;
            }

            // The featured row is sized on every bind: zero height hides it, otherwise it gets its
            // frame height of 263dp.
            if(holder.content instanceof FeaturedRowView) {
                if (showHeader) {
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                    holder.content.setLayoutParams(params);
                } else {
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, holder.content.getFrameHeight());
                    holder.content.setLayoutParams(params);
                }
            }

            // optJSONObject returns null for an out-of-range position, and each row view's setData
            // decides what a null object does.
            JSONObject itemObj = items.optJSONObject(position);
            holder.content.setData(itemObj);
            // Every row reports item clicks back to this view's onItemClick.
            holder.content.listener = DiscoverGamesView.this;
        }

        @NonNull
        @Override
        public GamesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            GamesViewHolder holder;
            switch (viewType) {
                case 0:
                    BannerRowView bannerRowView = new BannerRowView(parent.getContext());
                    holder = new GamesViewHolder(bannerRowView);
                    break;
                case 1:
                    FeaturedRowView frowView = new FeaturedRowView(parent.getContext());
                    holder = new GamesViewHolder(frowView);
                    break;
                case 3:
                    GridRowView gridView = new GridRowView(parent.getContext());
                    holder = new GamesViewHolder(gridView);
                    break;
                case 4:
                    AdView adview = new AdView(parent.getContext());
                    adview.setAdPlacementName("games_page_banner");
                    holder = new GamesViewHolder(adview);
                    break;
                default:
                    DiscoverSectionView customView = new DiscoverSectionView(parent.getContext());
                    holder = new GamesViewHolder(customView);
                    break;
            }

            return holder;
        }

        @Override
        public void onViewAttachedToWindow(@NonNull GamesViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            if(holder.content instanceof AdView) {
                holder.content.onResume();
            }
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull GamesViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            if(holder.content instanceof AdView) {
                holder.content.onPause();
            }
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.length();
        }

        /**
         * Maps each row id to a type code: {"id":"grid"} gives 3, {"id":"ads"} gives 4,
         * {"id":"banners"} gives 0, and any other id, such as "featured_games", gives 1.
         */
        @Override
        public int getItemViewType(int position) {
            JSONObject itemObj = items.optJSONObject(position);
            String id = itemObj.optString("id");
            switch (id) {
                case "grid":
                    return 3;
                case "banners":
                    return 0;
                case "ads":
                    return 4;
            }

            return 1;
        }
    }

    /**
     * Banner carousel row, created for items whose id is "banners".
     */
    public class BannerRowView extends DiscoverBannerView {

        public BannerRowView(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context aContext) {
            // These are set before super.initContext, so they already hold these values while the
            // base setup runs.
            bannerElevation = dpToPx(15);
            bannerMargin = dpToPx(10);
            super.initContext(aContext);
            setBannerBackground(getColor("bottom_sheet_bg"));
        }

        @Override
        protected int getCellHeight() {
            return super.getCellHeight();
        }

        /**
         * Reads "banners" from the payload and keeps only entries whose id is in gamesById,
         * swapping in the full game object. Repeated ids keep the first one. The result is
         * filtered through buildGameList. With no banners, setDataSource is not called and the
         * previous content stays.
         */
        @Override
        public void setData(JSONObject aObj) {
            data = aObj;
            if(data != null && data.has("allGamesData")) {
                JSONObject jsonObject = data.optJSONObject("allGamesData");
                if(jsonObject != null && jsonObject.optJSONArray("banners") != null) {
                    JSONArray arr = jsonObject.optJSONArray("banners");
                    if(arr != null && arr.length() > 0) {
                        JSONObject favObj;
                        int len = arr.length();
                        JSONArray respArray = new JSONArray();
                        JSONObject map = new JSONObject();
                        for(int i = 0; i < len; i++) {
                            favObj = arr.optJSONObject(i);
                            if(favObj != null && favObj.has("id")) {
                                if(gamesById != null && gamesById.has(favObj.optString("id"))) {
                                    String id = favObj.optString("id");
                                    if(!map.has(id)) {
                                        favObj = gamesById.optJSONObject(id);
                                        JsonUtils.putJsonObject(map, id, favObj);
                                        respArray.put(favObj);
                                    }
                                }
                            }
                        }

                        setDataSource(buildGameList(respArray));
                    }
                }
            }
        }
    }

    /**
     * Horizontal featured carousel row with the "see all" button hidden and a fixed 263dp cell
     * height.
     */
    public class FeaturedRowView extends DiscoverRowView {

        public FeaturedRowView(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context aContext) {
            super.initContext(aContext);
            seeAllButton.hide();
        }

        /**
         * The header wraps its content, and the see-all button gets zero size. The title gets a
         * 16dp top margin only when ads are disabled. The carousel starts below the measured
         * header and is 263dp minus the header height plus 41dp tall; for example, a 60dp header
         * gives 244dp.
         */
        @Override
        public void layoutViews() {
            int margin = dpToPx(16);
            int height = getCellHeight();
            int titleHeight = dpToPx(40);
            FrameLayout.LayoutParams headerViewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            headerLayout.setLayoutParams(headerViewParams);
            FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            titleParams.setMarginStart(margin);
            titleParams.bottomMargin = dpToPx(12);
            if(!Core.INSTANCE.isAdsEnabled()) {
                titleParams.topMargin = dpToPx(16);
            }
            titleView.setLayoutParams(titleParams);
            FrameLayout.LayoutParams spacerParams = new FrameLayout.LayoutParams(0, 0);
            seeAllButton.setLayoutParams(spacerParams);

            // measure(0, 0) passes UNSPECIFIED specs, which gives the header's natural height
            // before the carousel is positioned.
            headerLayout.measure(0, 0);
            int headerHeight = headerLayout.getMeasuredHeight();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (height - headerHeight + dpToPx(41)));
            params.setMarginStart(margin);
            params.topMargin = headerHeight;
            recyclerView.setLayoutParams(params);
        }

        @Override
        protected int getCellHeight() {
            return dpToPx(263);
        }

        @Override
        public int getFrameHeight() {
            return getCellHeight();
        }

        /**
         * The title is the localized row id. Games come only from categories with id "featured".
         * Repeated ids are skipped, and each entry is replaced by the full object from gamesById
         * with the category rank written into it. The array then goes through buildGameList.
         * Because the rank is written into the shared gamesById object, the other rows see it too.
         */
        @Override
        public void setData(JSONObject aObj) {
            data = aObj;
            if(data != null) {
                TextView titleLabel = this.titleView;
                String titleString = data.optString("id");
                titleString = localize(titleString);
                titleLabel.setText(titleString);

                JSONObject gamesObj = this.data.optJSONObject("allGamesData");
                if (gamesObj != null && gamesObj.has("categories")) {
                    JSONArray arr = gamesObj.optJSONArray("categories");
                    if(arr != null && arr.length() > 0) {
                        int size = arr.length();
                        int len = 0;
                        int j = 0;
                        JSONObject favObj;
                        JSONArray gamesArray = new JSONArray();
                        JSONArray contentArray;
                        String id;
                        int rank;
                        JSONObject appObj;
                        JSONObject map = new JSONObject();
                        for (int i = 0; i < size; i++) {
                            favObj = arr.optJSONObject(i);
                            if (favObj != null && favObj.has("id") && favObj.optString("id").equalsIgnoreCase("featured")) {
                                contentArray = favObj.optJSONArray("content");

                                if (contentArray != null && contentArray.length() > 0) {
                                    len = contentArray.length();
                                    for (j = 0; j < len; j++) {
                                        favObj = contentArray.optJSONObject(j);
                                        if(favObj != null && favObj.has("id") && !map.has(favObj.optString("id"))) {
                                            id = favObj.optString("id");
                                            rank = favObj.optInt("rank");
                                            if(gamesById != null && gamesById.has(id)) {
                                                appObj = gamesById.optJSONObject(id);
                                                JsonUtils.putInt(appObj, "rank", rank);
                                                JsonUtils.putJsonObject(map, id, appObj);
                                                gamesArray.put(appObj);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        setDataArray(buildGameList(gamesArray));
                    }
                }
            }
        }

        @Override
        protected void applyTitleStyle() {
            applyFontWithSPSizeUnit(titleView, 5, 24, getColor("navigation_title"));
        }
    }

    /**
     * Three-column staggered grid of every game in the payload's "list", with no header.
     */
    protected class GridRowView extends DiscoverListView {

        private StaggeredGridLayoutManager manager;

        public GridRowView(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context aContext) {
            super.initContext(aContext);

            // The header is removed so the grid starts at the top of the row.
            this.removeViewFromParent(headerLayout);
        }

        @Override
        public void layoutViews() {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            int padding = dpToPx(8);
            params.setMarginStart(padding);
            params.setMarginEnd(padding);
            recyclerView.setLayoutParams(params);
            setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        /**
         * Replaces the base adapter with a vertical 3-span staggered grid backed by GridAdapter.
         */
        @Override
        protected void createAdapter() {
            int span = 3;

            manager = new StaggeredGridLayoutManager(span, StaggeredGridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(manager);

            adapter = new GridAdapter();
            recyclerView.setAdapter(adapter);
        }

        /**
         * Uses the whole "list" filtered through buildGameList, so the grid follows search and
         * category filters on each rebind. A payload without "list" leaves the previous items.
         */
        @Override
        public void setData(JSONObject aData) {
            data = aData;
            if(data != null && data.has("allGamesData")) {
                JSONObject tempData = data.optJSONObject("allGamesData");
                if(tempData != null && tempData.optJSONArray("list") != null) {
                    JSONArray items = tempData.optJSONArray("list");
                    setDataArray(buildGameList(items));
                }
            }
        }

        /**
         * Grid cell with a rounded logo, a two-line title and a rating badge. The leading view,
         * trailing view and divider are removed, and the category text is kept hidden.
         */
        protected class GridItemView extends DiscoverSectionView.ArticleCell {

            protected FrameLayout badge;

            protected ImageView starIcon;

            protected TextView ratingText;

            public GridItemView(@NonNull Context context) {
                super(context);
            }

            @Override
            protected void initContext(Context aContext) {
                super.initContext(aContext);
                this.removeView(leadingView);
                this.removeView(trailingView);
                imageView.setBackgroundColor(getColor("gochat_light_gray"));
                // The outline clip rounds the logo with a 28dp corner radius, computed from the
                // view's current size.
                imageView.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        int x = view.getWidth();
                        int y = view.getHeight();
                        outline.setRoundRect(new Rect(0, 0, x, y), dpToPx(28));
                    }
                });
                imageView.setClipToOutline(true);
                setBackgroundColor(Color.TRANSPARENT);
            }

            /**
             * The badge, star icon and rating text are created here after the base direction
             * handling, and layoutViews positions them. The title takes two lines and ends in an
             * ellipsis when longer.
             */
            @Override
            protected void applyTextDirection(Context aContext) {
                super.applyTextDirection(aContext);
                removeView(divider);
                badge = new FrameLayout(aContext);
                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(getColor("white_overlay"));
                drawable.setCornerRadius(dpToPx(2));
                badge.setBackground(drawable);
                addView(badge);
                starIcon = new ImageView(aContext);
                starIcon.setImageResource(R.drawable.star_gray);
                badge.addView(starIcon);
                ratingText = new TextView(aContext);
                applyFont(ratingText, 0, 16, getColor("about_color"));
                badge.addView(ratingText);
                applyFont(titleText, 0, 16, getColor("navigation_title"));
                applyFont(categoryText, 0, 16, getColor("about_color"));

                titleText.setLines(2);
                titleText.setMaxLines(2);
                titleText.setEllipsize(TextUtils.TruncateAt.END);
                titleText.setLetterSpacing(0.03f);

                categoryText.setLines(1);
                categoryText.setMaxLines(1);
                categoryText.setEllipsize(TextUtils.TruncateAt.END);
                categoryText.setVisibility(GONE);
            }

            @Override
            protected void layoutViews() {
                // The logo is a square sized from the screen width divided by 3.67; for example,
                // 1080px wide gives 294px. The title sits 16dp + logo size + 5dp from the top.
                int dim = (int) (((getScreenWidth(true)) / 3.67f));

                int margin = dpToPx(16);
                int spacing = dpToPx(16);
                FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(dim, dim);
                imgParams.topMargin = margin;
                imgParams.gravity = Gravity.CENTER_HORIZONTAL;
                imageView.setLayoutParams(imgParams);

                int top = margin + dim + dpToPx(5);

                FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                labelParams.topMargin = top;
                labelParams.gravity = (Gravity.START | Gravity.BOTTOM);
                titleText.setLayoutParams(labelParams);
                titleText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

                FrameLayout.LayoutParams cLabelParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);

                int badgeWidth = dpToPx(20);
                int iconWidth = dpToPx(15);
                int padding = dpToPx(5);
                // The badge is pinned top-end, 15dp from the end and 15dp + 5dp = 20dp from the
                // top. The rating text starts 15dp + 5dp + 5dp = 25dp in, so it clears the star
                // icon.
                FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, badgeWidth);
                badgeParams.gravity = Gravity.END;
                int rightMargin = dpToPx(15);
                badgeParams.rightMargin = rightMargin;
                rightMargin = dpToPx(15);
                top = rightMargin + padding;
                badgeParams.topMargin = top;
                badge.setLayoutParams(badgeParams);

                FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(iconWidth, iconWidth);
                iconParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                iconParams.leftMargin = padding;
                starIcon.setLayoutParams(iconParams);

                FrameLayout.LayoutParams ratingParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                ratingParams.leftMargin = iconWidth + padding + padding;
                ratingParams.rightMargin = padding;

                ratingText.setLayoutParams(ratingParams);
                ratingText.setGravity(Gravity.CENTER_VERTICAL);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.leftMargin = dpToPx(8);
                params.rightMargin = dpToPx(8);
                setLayoutParams(params);
            }

            /**
             * Null data leaves the cell as it was. The category gets a capitalized first letter,
             * so "puzzle" becomes "Puzzle", while one-character strings stay unchanged. The badge
             * is hidden when the rating is empty. The logo image is loaded, then the layout is
             * recomputed.
             */
            @Override
            public void setData(JSONObject aObj) {
                if(aObj == null) {
                    return;
                }

                data = aObj;
                String title = data.optString("title");

                data.optJSONObject("name");

                titleText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

                String category = data.optString("category");
                if(category.length() > 1) {
                    category = category.substring(0, 1).toUpperCase() + category.substring(1);
                }

                String rating = data.optString("rating");
                if(rating.isEmpty()) {
                    badge.setVisibility(View.GONE);
                } else {
                    badge.setVisibility(View.VISIBLE);
                }

                ratingText.setText(rating);
                titleText.setText(title);
                categoryText.setText(category);
                // Category text stays hidden
                categoryText.setVisibility(View.GONE);

                String bnUrl = data.optString("bannerImage");
                String imgUrl = data.optString("logoImage");
                ImageLoader.loadNoFlags(imgUrl, imageView);
                final String appUrl = data.optString("url");

                // The layout is recomputed on each bind from the current screen width.
                layoutViews();
            }
        }

        protected class GridAdapter extends DiscoverSectionView.DiscoverAdapter {
            @NonNull
            @Override
            public DiscoverViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Every grid cell is a GridItemView, whatever the view type.
                GridItemView gridItem = new GridItemView(parent.getContext());
                return new DiscoverViewHolder(gridItem);
            }

            @Override
            public int getItemCount() {
                return super.getItemCount();
            }
        }
    }
}
