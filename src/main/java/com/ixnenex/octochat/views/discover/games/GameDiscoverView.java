/*
 * Hosts a game page in the inherited web view, loading the game's url or, when that is empty, its
 * deeplink. setGameData stores the item and loads it, while viewWillAppear sets the title from the
 * same item. Back presses and nav event 0 go through a confirm popup before the parent close, and
 * event 10 shares the stored item. Both actions are tracked with categoryName and the game url.
 */
package com.ixnenex.octochat.views.discover.games;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import analytics.EventTracker;

import app.web.BaseWebPage;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.navigation.NavigationView;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;

import org.json.JSONObject;

public class GameDiscoverView extends BaseWebPage {

    /**
     * First parameter of the quit and share tracking events; null until setCategoryName is called.
     */
    public String categoryName;
    protected JSONObject gameData;

    public GameDiscoverView(@NonNull Context context) {
        super(context);
    }

    /**
     * Pushes both the web view and the failure view 56dp down, giving the same params object to
     * both.
     */
    private void applyContentOffset() {
        int offsetY = dpToPx(56);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0, offsetY, 0, 0);

        webView.setLayoutParams(params);
        failureView.setLayoutParams(params);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        failureView.setFailureMessage(localize("could_not_load_game"));

        // Network is checked once, at creation, to decide whether the failure message shows.
        if (ChatActionController.getInstance().isNetworkAvailable()) {
            failureView.hide();
        } else {
            failureView.show();
        }

        applyContentOffset();
    }

    /**
     * JavaScript and automatic image loading are enabled on every call, before the url is loaded.
     */
    public void loadGameUrl(String urlString) {
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webView.loadUrl(urlString);
    }

    @Override
    public void onNavBarClick(int event, JSONObject clickData) {
        switch (event)  {
            case 0:
                // Event 0 is back/close. The parent close runs only after the user confirms. On
                // the yes path a missing gameData is tracked with an empty url.
                PopupOverlay.getInstance().showAttachment(PopupFactory.createConfirmPopup(getContext())
                        .setContent(localize("exit_game"), localize("exit_game_question"), localize("yes"), localize("no"))
                        .setListener(new PopupFactory.PopupListener2() {
                    @Override
                    public void onItemSelected(PopupFactory.PopupItem item) {
                        if (webView != null) {
                            webView.stopLoading();
                        }
                        GameDiscoverView.super.onNavBarClick(event, clickData);
                        EventTracker.getInstance().trackEventWithParams("CLICK_DISCOVER_GAMES_SUBCATEGORY_ID_QUIT", new String[]{
                                categoryName,
                                gameData != null ? gameData.optString("url") : ""
                        });
                    }

                    @Override
                    public void onItemCancelled(PopupFactory.PopupItem item) {}
                }));
                break;
            // Share requires stored game data; without it the event is dropped and nothing is
            // tracked.
            case 10:
                if (gameData == null) {
                    return;
                }

                ChatActionController.getInstance().shareNewsItem(gameData, "games");
                EventTracker.getInstance().trackEventWithParams("CLICK_DISCOVER_GAMES_SUBCATEGORY_ID_SHARE", new String[]{
                        categoryName,
                        gameData.optString("url")
                });
                break;
            default:
                super.onNavBarClick(event, clickData);
        }
    }

    public void setGameData(JSONObject item) {
        this.gameData = item;
        String url = gameData.optString("url");
        if (url.isEmpty() && gameData.has("deeplink")) {
            url = gameData.optString("deeplink");
            String[] urlParts = url.split("/");
            if (urlParts.length > 2) {
                String brandName = urlParts[2];
                brandName = brandName.replace("www.", "");
                NavigationView navigationView = mNavigationView;
                if (navigationView != null) {
                    navigationView.setCenterTitle(brandName);
                }
            }
        }
        loadGameUrl(url);
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);

        mNavigationView.hideAllBars();
        // The title comes from the item's "title"; when that is empty, the deeplink host becomes
        // the centre title by the same rule as setGameData.
        if (gameData != null) {
            String title = gameData.optString("title");
            JSONObject name = gameData.optJSONObject("name");
            if (name != null && isRtlLayout()) {
                name.optString("ar").isEmpty();
            }
            mNavigationView.setTitleWithFlag(title, true);
            mNavigationView.setTitleFont(8, 20);
            if (title.isEmpty() && !gameData.optString("deeplink").isEmpty()) {
                String[] urlParts = gameData.optString("deeplink").split("/");
                if (urlParts.length > 2) {
                    String brandName = urlParts[2];
                    brandName = brandName.replace("www.", "");
                    NavigationView navigationView = mNavigationView;
                    if (navigationView != null) {
                        navigationView.setCenterTitle(brandName);
                    }
                }
            }
        }
        mNavigationView.showBackButton();
        mNavigationView.showShareButton();
    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);
    }

    /**
     * Routes the hardware back key through event 0 so it shows the same exit confirmation; returns
     * true so the press is consumed even before the user answers.
     */
    @Override
    public boolean onBackPressed() {
        onNavBarClick(0, data);
        return true;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }
}
