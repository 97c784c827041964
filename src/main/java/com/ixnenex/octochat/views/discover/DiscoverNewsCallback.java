/*
 * Handles the metadata lookup for a news or things-to-do link opened from the discover screen. It
 * first clears the screen's pending request handle, then works on the main thread. If an item came
 * back, it is shown as a news data view; otherwise a full news list opens, preselected with the
 * stored category and path.
 */
package com.ixnenex.octochat.views.discover;

import com.ixnenex.octochat.activites.ChatActionController;

import org.json.JSONObject;

import app.listener.JsonObjectListener;

class DiscoverNewsCallback implements JsonObjectListener {

    final DiscoverView discoverView;
    final String category;
    final String path;

    DiscoverNewsCallback(DiscoverView discoverView, String category, String path) {
        this.discoverView = discoverView;
        this.category = category;
        this.path = path;
    }

    private void openNewsDetails(JSONObject json, String category, String path) {
        if (json != null) {
            ChatActionController.getInstance().showDataView(json, "news");
        } else {
            AllNewsView newsView = new AllNewsView(discoverView.getContext());
            newsView.selectCategory(category, path);
            discoverView.setNavigationViewItemState(newsView, true);
            discoverView.incrementNavigationDepth();
        }
    }

    @Override
    public void onJsonObject(JSONObject jsonObject) {
        // Cleared before posting so that viewWillDisappear no longer tries to cancel this finished
        // request.
        discoverView.pendingRequest = null;
        discoverView.postToMainThread(() -> openNewsDetails(jsonObject, category, path));
    }
}
