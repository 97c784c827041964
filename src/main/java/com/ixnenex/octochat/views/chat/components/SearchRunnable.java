/*
 * Runs the server channel search for one query on the channel search thread and writes its results
 * into the search view. run turns a channel link into a bare id and passes it to the sync manager.
 * The callback drops the response if the search field no longer holds the query. Otherwise it
 * rebuilds channelResults, sets showNotFound and posts the results through notifyResultsReady.
 */
package com.ixnenex.octochat.views.chat.components;

import app.call2.RegistrationManager;
import app.contacts3.DatabaseHub;
import app.listener.JsonObjectListener;
import app.util.Logger2;

import com.ixnenex.core.sample.model.ChannelChat;
import com.ixnenex.model.Channel;
import com.ixnenex.octochat.backend.managers.ServiceManager;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

class SearchRunnable implements Runnable {
    final ChatSearchView2 searchView;
    final String query;

    @Override
    public void run() {
        String channelId = searchView.extractChannelId(query);

        ServiceManager.getInstance().syncManager.searchChannels(channelId, new JsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject object) {
                // Comparing with the live field text drops responses for searches the user has
                // already typed past.
                String text = searchView.mNavigationView.navBar.searchBar.searchField.getText().toString();
                if (text != null && !text.equals(query)) {
                    Logger2.debug(ChatSearchView2.TAG, "the searchedKey was '" + query + "' then changed to '" + text + "' so no need to display the old results");
                    return;
                }
                searchView.showNotFound = true;
                // A new list replaces any local channel results already added by processResults,
                // so only the server's channels are shown.
                searchView.channelResults = new ArrayList<>();
                if (object != null) {
                    JSONArray paging = object.optJSONArray("data");
                    if (paging != null && paging.length() > 0) {
                        int len = paging.length();
                        Channel channel;
                        JSONObject json;
                        Date date = RegistrationManager.getInstance().getRegistrationDate();
                        for (int index = 0; index < len; index++) {
                            json = paging.optJSONObject(index);
                            if (json == null)
                                continue;
                            channel = new Channel(json);
                            // A channel already in the cache is refreshed from the response and
                            // saved. The result list still uses the new Channel built from the
                            // JSON.
                            Channel ch = ServiceManager.getInstance().syncManager.getCachedChannel(channel.getId());
                            if (ch != null) {
                                ch.updateChannelObject(json);
                                DatabaseHub.channelRepository.saveChannel(ch);
                            }
                            ChannelChat chat = new ChannelChat(channel);
                            // Each result gets the registration date as its join time when one is
                            // known.
                            if (date != null)
                                chat.insertChannelJoinAt(date);
                            searchView.channelResults.add(chat);
                        }
                    }
                }
                searchView.notifyResultsReady(query);
            }
        });
    }

    SearchRunnable(ChatSearchView2 view, String query) {
        searchView = view;
        this.query = query;
    }
}
