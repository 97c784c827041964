/*
 * Runs on the main thread once channel details arrive, the second step of leaving a channel. It
 * prefers a channel rebuilt from the reply's data and falls back to the one captured at leave
 * time. The channel is marked as not joined, then stored and cached. The chat and all its local
 * messages are dropped, and drafts and last-read state are reset. Finally the user is moved to the
 * channel list or the chat view.
 */
package com.ixnenex.octochat.activites;

import com.ixnenex.model.Channel;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.views.channels.ChannelListView;
import com.ixnenex.octochat.views.common.LoaderPopupView;

import app.listener.JsonObjectListener;

import app.channel.ChannelMessageSender;

import org.json.JSONObject;

import app.contacts3.DatabaseHub;

class ChannelLeaveResultListener implements JsonObjectListener {

    final ChannelLeaveListener listener;

    ChannelLeaveResultListener(ChannelLeaveListener listener) {
        this.listener = listener;
    }

    private void onLeaveSuccess(Channel channel, JSONObject response, String channelId, String draft, String lastDraft,
            JsonObjectListener callback)
    {
        if (response != null) {
            JSONObject data = response.optJSONObject("data");
            if (data != null) {
                // Replacing the parameter keeps the rest of the method working on one record,
                // whichever source it came from.
                channel = new Channel(data);
            }
        }
        // With a null reply or no data object, this works on the captured channel, which must then
        // be non-null.
        channel.setIsJoined(0);
        channel.setUserRole("-1");
        DatabaseHub.channelRepository.updateChannel(channel);
        ChatManager.getInstance().removeChatById(channelId);
        ServiceManager.getInstance().syncManager.cacheChannel(channel);
        DatabaseHub.channelMessageRepository.deleteAll(channelId);
        // Both writes use the same channel id, so the value left afterwards is lastDraft.
        ChannelMessageSender.getInstance().setChatDraft(channelId, draft);
        ChannelMessageSender.getInstance().setChatDraft(channelId, lastDraft);
        LoaderPopupView.getInstance().hide();
        ChatManager.getInstance().refreshChatsView();
        ServiceManager.getInstance().syncManager.clearLastRead(channelId);
        // The channel list is shown if the navigator already holds one. With no navigator or no
        // such view, the controller singleton switches to the chat view instead.
        if (listener.controller.activity.navigator != null) {
            BaseView view = listener.controller.activity.navigator.findViewByClass(ChannelListView.class);
            if (view != null) {
                listener.controller.activity.navigator.setNavigationViewItem(view, true);
            } else {
                ChatActionController.getInstance().toggleChatViewOn();
            }
        } else {
            ChatActionController.getInstance().toggleChatViewOn();
        }
        // The callback gets an empty object, the same value used on the failure path.
        if (callback != null) {
            callback.onJsonObject(new JSONObject());
        }
    }

    @Override
    public void onJsonObject(JSONObject response)
    {
        ChannelLeaveListener leaveListener = listener;
        ChatActionController controller = leaveListener.controller;
        Channel channel = leaveListener.channel;
        String channelId = leaveListener.channelId;
        String draft = leaveListener.draft;
        String lastDraft = leaveListener.lastDraft;
        JsonObjectListener callback = leaveListener.listener;
        controller.runOnMainThread(() -> onLeaveSuccess(channel, response, channelId, draft, lastDraft, callback));
    }

}
