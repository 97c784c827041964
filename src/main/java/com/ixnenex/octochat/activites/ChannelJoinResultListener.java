/*
 * Takes the channel-details reply and applies the join locally on the main thread, the second step
 * of joining a channel. A new channel record is built from the reply's data object, marked joined,
 * and stamped with the current time. It is given the welcome message the sync manager holds for
 * the original channel, then saved, added to recents and cached. Welcome messages are then created
 * and handed to the pair listener, and the loader is hidden before success is reported, even when
 * the reply carried no data.
 */
package com.ixnenex.octochat.activites;

import android.util.Pair;

import app.callback.CompletionCallback;

import com.ixnenex.model.Channel;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.model.Message;
import com.ixnenex.octochat.views.common.LoaderPopupView;

import java.util.Date;

import app.json.DateUtils2;

import app.listener.JsonObjectListener;
import app.listener.MessagePairListener;

import app.channel.ChannelMessageSender;

import org.json.JSONObject;

import app.contacts3.DatabaseHub;

class ChannelJoinResultListener implements JsonObjectListener {

    final ChannelJoinListener listener;

    ChannelJoinResultListener(ChannelJoinListener listener) {
        this.listener = listener;
    }

    private static void onJoinSuccess(JSONObject jsonobject, Channel channel, String channelId, MessagePairListener messagepairlistener, CompletionCallback completioncallback)
    {
        if(jsonobject != null)
        {
            JSONObject data = jsonobject.optJSONObject("data");
            // The join time is the local clock formatted as ISO 8601, not a value from the reply.
            String joinedAt = DateUtils2.formatIso8601(new Date());
            if(data != null)
            {
                Channel joinedChannel = new Channel(data);
                joinedChannel.setIsJoined(1);
                joinedChannel.setUserRole("0");
                joinedChannel.setJoinedAt(joinedAt);
                // The welcome message is looked up from the channel passed in at join time, not
                // from the freshly built record.
                JSONObject welcomeMessage = ServiceManager.getInstance().syncManager.getWelcomeMessage(channel);
                if(welcomeMessage != null)
                    joinedChannel.setWelcomeMessage(welcomeMessage.toString());
                DatabaseHub.channelRepository.saveChannel(joinedChannel);
                ChatManager.getInstance().addChannelToRecent(joinedChannel);
                ChatManager.getInstance().refreshChatsView();
                ServiceManager.getInstance().syncManager.cacheChannel(joinedChannel);
            }
        }
        // These steps run even when the reply was null or lacked data, so the caller still gets
        // its pair and its success callback.
        Pair<Message, Message> pair = ChannelMessageSender.getInstance().createWelcomeMessages(channelId);
        if(messagepairlistener != null)
            messagepairlistener.onMessagePair(pair);
        LoaderPopupView.getInstance().hide();
        if(completioncallback != null)
            completioncallback.onSuccess();
    }

    @Override
    public void onJsonObject(JSONObject data)
    {
        ChannelJoinListener joinListener = listener;
        ChatActionController controller = joinListener.controller;
        Channel channel = joinListener.channel;
        String channelId = joinListener.channelId;
        MessagePairListener pairListener = joinListener.listener;
        CompletionCallback responseHandler = joinListener.responseHandler;
        // All fields are read from the first-step listener before posting, so the work on the main
        // thread uses only captured locals.
        controller.runOnMainThread(() -> onJoinSuccess(data, channel, channelId, pairListener, responseHandler));
    }

}
