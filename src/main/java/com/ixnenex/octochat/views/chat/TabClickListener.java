/*
 * Forwards tab bar selections to ChatBaseView.onTabBarClick, first clearing the discover badge
 * when the item's id is "discover" in any letter case.
 */
package com.ixnenex.octochat.views.chat;

import com.ixnenex.octochat.core.navigation.NavigationTabBar;

import org.json.JSONObject;

class TabClickListener implements NavigationTabBar.TabSelectListener {
    final ChatBaseView baseView;

    @Override
    public void onTabSelected(int index, JSONObject item) {
        if (item != null && item.has("id")) {
            String id = item.optString("id");
            if (id != null && id.equalsIgnoreCase("discover")) {
                baseView.resetDiscoverBadge();
            }
        }
        baseView.onTabBarClick(index, item);
    }

    TabClickListener(ChatBaseView base) {
        baseView = base;
    }
}
