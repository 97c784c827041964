/*
 * Shows calendar entries as a single-select category menu above a web view that displays the
 * selected entry's page, with an error view and a centered spinner over the same content area.
 * Entries are fetched when a network-available notification finds none loaded. populateMenu
 * normalizes them into title, id, url and isSelected and hands them to the menu. onSelected
 * records selectedId, stops the current load and loads about:blank. The page-finished callback
 * then looks selectedId up in items and loads that entry's url, so the blank page must finish
 * before the real page is requested.
 */
package com.ixnenex.octochat.views.discover.calendar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.ixnenex.octochat.activites.BaseActivity;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.discover.CategoryMenuView;

import widgets.ErrorView;

import im.delight.android.webview.AdvancedWebView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.listener.JsonArrayListener;

import analytics.EventTracker;
import app.events2.NotificationHub;

import app.json.JsonUtils;

public class CalendarScreen extends NavBarMenuView implements CategoryMenuView.MenuSelectionListener {
    protected ErrorView errorView;
    protected android.widget.ProgressBar progressBar;

    private CategoryMenuView menuView;
    private AdvancedWebView webView;

    private JSONArray items;
    private HashMap<String, JSONObject> itemsById;

    private boolean reloadPending;
    /**
     * "-1" means nothing is selected; any id other than "-1" differs from it, so the first
     * selection of such an id passes onSelected's change check.
     */
    private String selectedId = "-1";
    private String discoverAction;

    public CalendarScreen(Context context) {
        super(context);
    }

    /**
     * Places the menu 56dp from the top and makes it 48dp tall. The web view and error view start
     * at 56 + 48 = 104dp, below the menu, and the spinner is a 25dp square centered in the frame.
     */
    private void applyLayoutParams() {
        int menuTopMargin = dpToPx(56);
        int menuHeight = dpToPx(48);
        int progressBarSize = dpToPx(25);

        FrameLayout.LayoutParams menuParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, menuHeight);
        menuParams.topMargin = menuTopMargin;

        menuView.setLayoutParams(menuParams);

        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        contentParams.topMargin = menuTopMargin + menuHeight;

        webView.setLayoutParams(contentParams);
        errorView.setLayoutParams(contentParams);

        FrameLayout.LayoutParams loaderParams = new FrameLayout.LayoutParams(progressBarSize, progressBarSize);
        loaderParams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(loaderParams);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // Children are added in this order, so later ones draw on top in the frame: menu, error
        // view, web view, then spinner; the menu's 15dp elevation also lifts it above the rest.
        menuView = new CategoryMenuView(context);
        menuView.selectionListener = this;
        menuView.setBackgroundColor(getColor("app_bg"));
        menuView.singleSelect = true;
        menuView.setElevation(dpToPx(15));
        addView(menuView);

        errorView = new ErrorView(context);
        errorView.setFailureMessage(localize("could_not_load_content"));
        addView(errorView);

        webView = new AdvancedWebView(context);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.clearFormData();

        // Only the page-finished callback acts; downloads, page errors and external page requests
        // are ignored.
        webView.setListener((BaseActivity) getContext(), new AdvancedWebView.Listener() {
            @Override
            public void onDownloadRequested(
                    final String url, final String userAgent, final String contentDisposition, final long contentLength,
                    final String mimeType, final String encoding
            ) {

            }

            @Override
            public void onPageStarted(final String url, final Bitmap favicon) {

            }

            @Override
            public void onPageError(final int error, final String message, final String url) {

            }

            @Override
            public void onExternalPageRequest(final String url) {

            }

            @Override
            public void onPageFinished(final String url) {
                // The blank page clears the previous content; the selected item's page is loaded after it
                if (url != null && url.equals("about:blank") && items != null) {
                    int index = indexOfId(selectedId);
                    if (index != -1) {
                        JSONObject item = items.optJSONObject(index);
                        if (item != null) {
                            String eventUrl = item.optString("url");
                            // An entry with no url resets selectedId to "-1", so choosing that
                            // entry again passes onSelected's change check instead of being
                            // ignored; the web view is shown in both branches.
                            if (!eventUrl.equals("")) {
                                webView.loadUrl(eventUrl);
                            }
                            else {
                                selectedId = "-1";
                            }

                            webView.setVisibility(VISIBLE);
                            progressBar.setVisibility(GONE);
                        }
                    }
                }
            }
        });
        webView.setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        addView(webView);

        // The spinner is created after the listener that refers to it, which works because that
        // callback only runs once a page finishes loading.
        progressBar = new ProgressBar(context);
        progressBar.setVisibility(GONE);
        addView(progressBar);

        reloadPending = false;
        // Needs every child view to exist already. With items still null this hides the menu, and
        // it shows the error view when the network is unavailable at creation.
        updateVisibility(!ChatActionController.getInstance().isNetworkAvailable());
        // onNotification, reached through this registration, is what fetches the entries once the
        // network is available.
        NotificationHub.addListener("NETWORK_CHANGE", this);

        // Must come after all views are created, since it sets layout params on each of them.
        applyLayoutParams();
    }

    /**
     * Returns the position of the first entry whose id matches ignoring case, or -1 when items is
     * null or nothing matches. Entries come from populateMenu, which appends an object for every
     * input row.
     */
    public int indexOfId(String id) {
        int index = -1;
        if (items != null) {
            for (index = 0; index < items.length(); ++index) {
                JSONObject cell = items.optJSONObject(index);
                if (cell.optString("id").equalsIgnoreCase(id)) {
                    return index;
                }
            }
        }
        return -1;
    }

    @Override
    public void onNavBarClick(int index, JSONObject button) {
        super.onNavBarClick(index, button);
        // For nav-bar index 10 the selected entry is shared. If selectedId matches no entry, pos
        // is -1, optJSONObject returns null, and null is passed on as the item.
        if (index == 10) {
            if (items == null) { return; }

            int pos = indexOfId(selectedId);
            JSONObject calendarItem = items.optJSONObject(pos);
            ChatActionController.getInstance().shareNewsItem(calendarItem, "calendar");
        }
    }

    @Override
    public void onNotification(String name, Object obj) {
        super.onNotification(name, obj);

        if (name != null && name.equalsIgnoreCase("NETWORK_CHANGE")) {
            // The payload is expected to be a Boolean; it is unboxed by the test below.
            Boolean isAvailable = (Boolean) obj;
            if (isAvailable) {
                // With no entries yet, they are fetched and applied on the main thread. The
                // current selectedId is passed in so an earlier choice is kept when it still
                // exists.
                if (items == null || items.length() == 0) {
                    ServiceManager.getInstance().messageStore.fetchBanners(new JsonArrayListener() {
                        private void applyArray(JSONArray json) {
                            populateMenu(json, selectedId);
                            updateVisibility(false);
                        }

                        @Override
                        public void onJsonArray(JSONArray json) {
                            postToMainThread(() -> applyArray(json));
                        }
                    });
                }
                else {
                    errorView.hide();

                    // reloadPending is cleared before reloading so the reload happens only once.
                    if (reloadPending) {
                        reloadPending = false;
                        if (webView != null) { webView.reload(); }
                    }
                    else if (itemsById != null && itemsById.containsKey(selectedId)) {
                        JSONObject item = itemsById.get(selectedId);
                        selectedId = "";
                        onSelected(item);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the menu from raw entries. The title uses name_ar under right-to-left layout and
     * name_en otherwise, falling back to name when that one is empty. The selectedId parameter
     * shadows the field: when non-empty, every row matching it ignoring case is flagged and the
     * last such row wins; when null or empty, row 0 is chosen. Example: "7" over ids "3","7" picks
     * the second row, while "9" matches nothing and row 0 is flagged afterwards.
     */
    public void populateMenu(JSONArray json, String selectedId) {
        JSONObject selectedObject = null;
        JSONArray cleanJson = new JSONArray();

        // itemsById is kept across calls and never cleared here. Ids from earlier lists stay, and
        // a later row with the same id replaces the earlier one.
        if (itemsById == null) { itemsById = new HashMap<>(); }

        if (json != null) {
            String source;
            String jsonId = "";
            for (int i = 0; i < json.length(); i++) {
                JSONObject jsonObject = json.optJSONObject(i);

                JSONObject cleanObject = new JSONObject();
                if (jsonObject != null) {
                    String name_en = jsonObject.optString("name_en");
                    String name_ar = jsonObject.optString("name_ar");
                    String name = jsonObject.optString("name");

                    if (isRtlLayout()) {
                        source = (name_ar.isEmpty()) ? name : name_ar;
                    }
                    else {
                        source = (name_en.isEmpty()) ? name : name_en;
                    }

                    JsonUtils.putString(cleanObject, "title", source);
                    // An entry without an id keeps the id of the entry before it
                    if (jsonObject.has("id")) {
                        jsonId = jsonObject.optString("id");
                    }
                    JsonUtils.putString(cleanObject, "id", jsonId);
                    JsonUtils.putString(cleanObject, "url", jsonObject.optString("url"));

                    boolean isSelected = false;
                    if (selectedId != null && !selectedId.isEmpty()) {
                        isSelected = selectedId.equalsIgnoreCase(jsonId);
                    }
                    else {
                        isSelected = i == 0;
                    }

                    if (isSelected) { selectedObject = cleanObject; }

                    JsonUtils.putObject(cleanObject, "isSelected", isSelected);
                    itemsById.put(jsonId, cleanObject);
                }

                // A null input row still adds an empty object, keeping positions aligned with the
                // input array.
                JsonUtils.appendObject(cleanJson, cleanObject);
            }
        }

        // An empty or null input leaves items, the menu and the selection unchanged.
        if (cleanJson.length() > 0) {
            items = cleanJson;

            if (selectedObject == null) {
                selectedObject = cleanJson.optJSONObject(0);
                JsonUtils.putObject(selectedObject, "isSelected", Boolean.TRUE);
            }

            menuView.setMenuArray(cleanJson);
            // onSelected loads only when the chosen id differs from the field selectedId, so
            // repopulating with the already selected entry does not reload the page.
            onSelected(selectedObject);
            updateVisibility(false);
        }
    }

    protected void updateVisibility(boolean showFailure) {
        // The spinner is always hidden here; onSelected shows it again after this call when it
        // starts a load.
        progressBar.setVisibility(GONE);

        if (showFailure) {
            errorView.show();
        }
        else {
            errorView.hide();
        }

        if (items != null && items.length() != 0) {
            menuView.show();
        }
        else {
            menuView.hide();
        }
    }

    @Override
    public void onSelected(JSONObject scrollObject) {
        if (scrollObject != null && scrollObject.has("id")) {
            String id = scrollObject.optString("id");

            // Before the view has appeared, only a deeplink action is tracked; once it has
            // appeared, every selection is tracked with the current action.
            if (!appeared) {
                if (discoverAction != null && discoverAction.equalsIgnoreCase("deeplink")) {
                    EventTracker.trackDiscover(discoverAction, "calendar", id, null);
                }
            }
            else {
                EventTracker.trackDiscover(discoverAction, "calendar", id, null);
            }

            // Choosing the already selected id does nothing beyond tracking. Otherwise the menu
            // scroll is delayed 250ms, the web view is hidden, and the current load is stopped
            // before the blank page is requested.
            if (selectedId != null && !selectedId.equalsIgnoreCase(id)) {
                postDelayed(()->scrollMenuTo(id), 250);
                webView.setVisibility(INVISIBLE);
                selectedId = id;
                webView.stopLoading();

                if (!ChatActionController.getInstance().isNetworkAvailable()) {
                    updateVisibility(true);
                }
                else {
                    updateVisibility(false);
                    progressBar.setVisibility(VISIBLE);
                    // onPageFinished reacts to this blank page by loading the url of the new
                    // selectedId.
                    webView.loadUrl("about:blank");
                }
            }
        }
    }

    @Override
    public void viewWillAppear(Boolean restored) {
        super.viewWillAppear(restored);

        // The tracking event fires only on an appearance that is not restored.
        if (!restored) {
            EventTracker.trackAdjustEvent("ljq8kc");
        }

        mNavigationView.hideAllBars();
        mNavigationView.navBar.setElevation(0);
        mNavigationView.showBackButton();

        String source = localize("uae_calendar");
        mNavigationView.setTitleWithFlag(source, true);

        mNavigationView.showShareButton();
    }

    @Override
    public void viewWillDisappear(Boolean restored) {
        super.viewWillDisappear(restored);

        if (webView != null) { webView.stopLoading(); }

        // Unregistering on a non-restored disappearance stops network notifications from fetching
        // or reloading content.
        if (!restored) {
            NotificationHub.removeListener(this);
        }
    }

    private void scrollMenuTo(String id) {
        // indexOfId may return -1, which is passed to the menu unchanged.
        menuView.postScrollToPosition(indexOfId(id));
    }

    public void setDiscoverAction(String action) {
        discoverAction = action;
    }
}
