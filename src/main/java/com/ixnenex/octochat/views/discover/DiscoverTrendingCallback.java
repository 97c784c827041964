/*
 * Handles the metadata lookup for a trending-news link from the discover screen. It clears the
 * screen's pending request handle, then works on the main thread: a returned item is shown as a
 * news data view, and a null result opens the trending news list instead.
 */
package com.ixnenex.octochat.views.discover;

import com.ixnenex.octochat.activites.ChatActionController;

import org.json.JSONObject;

import app.listener.JsonObjectListener;

class DiscoverTrendingCallback implements JsonObjectListener {

    final DiscoverView discoverView;

    DiscoverTrendingCallback(DiscoverView discoverView) {
        this.discoverView = discoverView;
    }

    private void openTrendingNews(JSONObject json) {
        if (json != null) {
            ChatActionController.getInstance().showDataView(json, "news");
        } else {
            TrendingNewsView newsView = new TrendingNewsView(discoverView.getContext());
            // Unlike the news callback, this fallback list is not counted in the screen's
            // navigation depth.
            discoverView.setNavigationViewItemState(newsView, true);
        }
    }

    @Override
    public void onJsonObject(JSONObject jsonObject) {
        discoverView.pendingRequest = null;
        discoverView.postToMainThread(() -> openTrendingNews(jsonObject));
    }
}
