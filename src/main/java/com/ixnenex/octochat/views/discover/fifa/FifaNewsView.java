/*
 * Shows football news on top of the general news view, with the category menu collapsed to zero
 * height and the list in compact mode. reloadCategory and loadMenu replace category loading with
 * one localized fetch. Its result, with hidden items filtered out, is cached and shown. The fetch
 * runs on each appearance that is not restored.
 */
package com.ixnenex.octochat.views.discover.fifa;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.views.discover.AllNewsView;

import org.json.JSONArray;
import org.json.JSONObject;

import app.listener.JsonArrayListener;

public class FifaNewsView extends AllNewsView {


    public FifaNewsView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        newsList.setCompactMode(true);
    }

    @Override
    public void viewWillAppear(Boolean restored) {
        super.viewWillAppear(restored);
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();

        int padding = dpToPx(8);
        mNavigationView.showSearchButtonAt(padding);

        String title = localize("football_news");
        mNavigationView.setTitleWithFlag(title, true);

        // A restored view keeps its cached list instead of fetching again.
        if (!restored) {
            reloadCategory();
        }
    }

    @Override
    protected void reloadCategory() {
        loadMenu();
    }

    @Override
    protected void loadMenu() {
        // The handle goes in the base request field, which the base class cancels on disappear.
        request = ServiceManager.getInstance().mediaManager.fetchLocalized(new JsonArrayListener() {
            @Override
            public void onJsonArray(JSONArray json) {
                // Hidden items are removed before caching, so cachedNews and the displayed list
                // hold the same filtered array.
                cachedNews = ServiceManager.getInstance().pushManager.withoutHidden(json);

                showNewsList();
                newsList.setDataArray(cachedNews);
            }
        });
    }

    protected void setNewsType(String type) {

    }

    protected void handleCategoryChange(String category) {

    }

    /**
     * Opening details and sharing both pass "go_football" as the source.
     */
    @Override
    protected void openNewsDetails(JSONObject json) {
        ChatActionController.getInstance().showDataView(json, "go_football");
    }

    @Override
    protected void shareNews(JSONObject cell) {
        ChatActionController.getInstance().shareNewsItem(cell, "go_football");
    }

    protected void loadMore() {

    }

    @Override
    protected void applyLayoutParams() {
        super.applyLayoutParams();

        FrameLayout.LayoutParams headerParams = (FrameLayout.LayoutParams) menuView.getLayoutParams();
        // Zero height collapses the menu while it stays in the layout.
        headerParams.height = 0;
        menuView.setLayoutParams(headerParams);

        FrameLayout.LayoutParams listParams = (FrameLayout.LayoutParams) newsList.getLayoutParams();
        // Moves the list up by 56dp and back down by 10dp, so it starts a net 46dp higher than the
        // base layout placed it.
        listParams.topMargin -= dpToPx(56);
        listParams.topMargin += dpToPx(10);

        newsList.setLayoutParams(listParams);
    }
}
