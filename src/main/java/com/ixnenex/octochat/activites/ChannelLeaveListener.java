/*
 * Handles the server's reply to a leave request, the first step of leaving a channel. Status 0,
 * which is also the value when the field is missing, leads to a channel-details fetch.
 * ChannelLeaveResultListener handles that fetch using the channel, ids, drafts and callback kept
 * in these fields. Any other reply, or null, ends on the main thread: the loader is hidden, the
 * server's message is shown if present, and the callback still receives an empty JSON object.
 */
package com.ixnenex.octochat.activites;

import com.ixnenex.model.Channel;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.views.common.LoaderPopupView;

import app.listener.JsonObjectListener;

import org.json.JSONObject;

class ChannelLeaveListener implements JsonObjectListener {

    final ChatActionController controller;

    final String channelId;

    final Channel channel;

    final String draft;

    final String lastDraft;

    final JsonObjectListener listener;

    ChannelLeaveListener(ChatActionController controller, String channelId, Channel channel, String draft, String lastDraft, JsonObjectListener listener) {
        this.controller = controller;
        this.channelId = channelId;
        this.channel = channel;
        this.draft = draft;
        this.lastDraft = lastDraft;
        this.listener = listener;
    }

    private static void onLeaveError(JSONObject jsonobject, JsonObjectListener jsonobjectlistener)
    {
        LoaderPopupView.getInstance().hide();
        if(jsonobject != null && jsonobject.has("message"))
        {
            App.instance.showAlertPopup(jsonobject.optString("message"));
        }
        // Failure is reported with the same empty object that ChannelLeaveResultListener passes on
        // success, so the callback cannot tell the two apart from its argument.
        if(jsonobjectlistener != null)
            jsonobjectlistener.onJsonObject(new JSONObject());
    }

    @Override
    public void onJsonObject(JSONObject jsonObject)
    {
        if(jsonObject != null && jsonObject.optInt("status") == 0)
        {
            ServiceManager.getInstance().syncManager.getChannelDetails(channelId, new ChannelLeaveResultListener(this));
        } else
        {
            controller.runOnMainThread(() -> onLeaveError(jsonObject, listener));
        }
    }

}
