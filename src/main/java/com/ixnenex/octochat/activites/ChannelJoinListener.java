/*
 * Handles the server's reply to a join request, the first step of joining a channel. A reply with
 * status 0 leads to a channel-details fetch, whose answer ChannelJoinResultListener handles using
 * the controller, ids, channel and callbacks held here. Any other reply, or null, ends the join on
 * the main thread with an alert and an error callback.
 */
package com.ixnenex.octochat.activites;

import app.callback.CompletionCallback;

import com.ixnenex.model.Channel;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.views.common.LoaderPopupView;

import app.listener.JsonObjectListener;
import app.listener.MessagePairListener;

import org.json.JSONObject;

class ChannelJoinListener implements JsonObjectListener {

    final ChatActionController controller;

    final String channelId;

    final Channel channel;

    final MessagePairListener listener;

    final CompletionCallback responseHandler;

    ChannelJoinListener(ChatActionController controller, String channelId, Channel channel, MessagePairListener listener, CompletionCallback responseHandler) {
        this.controller = controller;
        this.channelId = channelId;
        this.channel = channel;
        this.listener = listener;
        this.responseHandler = responseHandler;
    }

    /**
     * The loader is hidden first; the server's message, when present, is shown as an alert, and
     * the callback receives -1 as its error code.
     */
    private static void onJoinError(JSONObject jsonobject, CompletionCallback completioncallback)
    {
        LoaderPopupView.getInstance().hide();
        if(jsonobject != null && jsonobject.has("message"))
        {
            App.instance.showAlertPopup(jsonobject.optString("message"));
        }
        if(completioncallback != null)
            completioncallback.onError(-1);
    }

    @Override
    public void onJsonObject(JSONObject jsonObject)
    {
        // optInt returns 0 when status is missing, so a reply without a status field also counts
        // as success.
        if(jsonObject != null && jsonObject.optInt("status") == 0)
        {
            ServiceManager.getInstance().syncManager.getChannelDetails(channelId, new ChannelJoinResultListener(this));
        } else
        {
            controller.runOnMainThread(() -> onJoinError(jsonObject, responseHandler));
        }
    }

}
