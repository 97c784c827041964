/*
 * Shows a channel's detail screen on top of the shared chat-info layout, and changes its rows to
 * match the user's relationship to the channel. setData wraps the passed Channel in a ChannelChat
 * on chatModel and stores its name. viewWillAppear uses that name as the navigation title, so
 * setData has to run before the view appears. The block row works as a join or leave action.
 * blockOrLeaveChat either joins, or confirms and then calls leaveChannel. Their callbacks post UI
 * updates to the main thread and hide the shared loader popup.
 */
package com.ixnenex.octochat.views.channels;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixnenex.core.sample.model.ChannelChat;
import com.ixnenex.model.Channel;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.model.Message;
import com.ixnenex.octochat.views.common.LoaderPopupView;

import app.image.ImageLoader;
import app.callback.CompletionCallback;
import app.listener.JsonObjectListener;
import app.listener.MessagePairListener;
import analytics.EventTracker;
import app.events2.NotificationHub;

import org.json.JSONObject;

public class ChannelDetailView extends ChannelInfoView {

    protected String channelName;

    public ChannelDetailView(Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        // The block row starts in the delete color to match the leave label; setData recolors it
        // blue when it becomes a join action.
        blockRow.setTitleFont(1, 16, getColor("delete_button"));
    }

    @Override
    protected void applyLayoutParams() {
        super.applyLayoutParams();
        // This replaces the parent's top margin with 56dp. The cast requires contentLayout to sit
        // inside a FrameLayout.
        int topMargin = dpToPx(56);
        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
        params.topMargin = topMargin;
        contentLayout.setLayoutParams(params);

        // The first divider becomes full width and 3dp high. The LinearLayout params require it to
        // be a LinearLayout child.
        LinearLayout.LayoutParams blockParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dpToPx(3)
                );
        firstDividerView.setLayoutParams(blockParams);
    }

    @Override
    protected void blockOrLeaveChat() {
        ChannelChat channelChat = (ChannelChat) chatModel.mChat;
        Channel channel = channelChat.getChannel();
        // Without a channel there is nothing to join or leave, so the tap is ignored.
        if (channel == null) {
            return;
        }
        // An isJoined value of 0 takes the join path; any other value falls through to the leave
        // check.
        if (channel.isJoined() == 0) {
            joinChannel();
            return;
        }
        // Admins and owners get no popup and no action here. Only other members are offered leave,
        // and only after confirming; the title fills $channelName with the name stored by setData.
        if (!channel.isAdminOrOwner()) {
            ChatActionController.getInstance().showPopup(
                    localize("leave_name_channel").replace("$channelName", channelName),
                    localize("leave_channel_question"),
                    localize("leave").toUpperCase(),
                    localize("cancel"), new PopupFactory.PopupListener() {
                        @Override
                        public void onConfirm(PopupFactory.PopupButton button) {
                            leaveChannel();
                        }

                        // Cancelling only dismisses the popup; the channel state is unchanged.
                        @Override
                        public void onCancel(PopupFactory.PopupButton button) {

                        }
                    }
            );

        }
    }

    /**
     * Subscribes the user to the channel. On success the row turns into a leave action, and the
     * chat's channel is replaced with the sync manager's cached copy so later checks such as
     * isJoined see the new state.
     */
    private void joinChannel() {
        if (chatModel == null)
            return;
        ChatActionController.getInstance().subscribeToChannel(chatModel.getChannel(), true, new CompletionCallback() {
            @Override
            public void onSuccess() {
                // View changes from the subscribe result are posted to the main thread before they
                // touch any views.
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        EventTracker.trackChannelChat(chatModel.getChannel().getName(), "Join");
                        blockRow.setText(localize("leave_channel"));
                        blockRow.setTitleColor(getColor("delete_button"));
                        // Re-reads the channel from the cache by chat id. The instanceof check
                        // leaves other chat types untouched.
                        Channel channel = ServiceManager.getInstance().syncManager.getCachedChannel(chatModel.getId());
                        if (chatModel.mChat instanceof ChannelChat) {
                            ((ChannelChat) chatModel.mChat).setChannel(channel);
                        }
                        LoaderPopupView.getInstance().hide();
                    }
                });
            }
            @Override
            public void onError(int error) {
                // On failure only the loader is hidden, and the row keeps its join label.
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        LoaderPopupView.getInstance().hide();
                    }
                });
            }
        }, new MessagePairListener() {
            // The message pair produced by joining is broadcast as CHANNEL_USER_JOINED for other
            // listeners.
            @Override
            public void onMessagePair(Pair<Message, Message> msgPair) {
                NotificationHub.dispatch("CHANNEL_USER_JOINED", msgPair);
            }
        });
    }

    /**
     * Calls fetchChannel with the current channel and true. The handler only waits for the
     * response, then hides the loader and records a Leave event; the row label and the stored
     * channel are left as they were.
     */
    private void leaveChannel() {
        if (chatModel == null || chatModel.getChannel() == null)
            return;
        Channel channel = chatModel.getChannel();
        ChatActionController.getInstance().fetchChannel(channel, true, new JsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject object) {
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        LoaderPopupView.getInstance().hide();
                        EventTracker.trackChannelChat(chatModel.getChannel().getName(), "Leave");
                    }
                });
            }
        });
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        // Data with no "channel" key gets only the parent's setData.
        if (data != null && data.has("channel")) {
            Channel channel = (Channel) data.opt("channel");
            ChannelChat channelChat = new ChannelChat(channel);
            chatModel.mChat = channelChat;
            if (channel != null) {
                channelName = channel.getName();
            }
            String pictureUrl = channel.getPicture();
            if (pictureUrl != null && !pictureUrl.isEmpty()) {
                ImageLoader.loadWithEmptySignature(pictureUrl, profileImage);
                profileImage.setVisibility(View.VISIBLE);
            }
            if (!channel.isAdminOrOwner()) {
                // The parent check keeps repeated setData calls from adding the row and divider
                // twice; Android's addView throws if the child already has a parent.
                if (blockRow.getParent() == null) {
                    detailsContainer.addView(blockRow);
                    detailsContainer.addView(fifthDivider);
                }
            }
            // A type of "0" or a user role of "3" removes the join/leave row and its divider.
            // Otherwise the row reads leave for channel users and join for everyone else.
            if (!channel.getType().equals("0") && !channel.getUserRole().equals("3")) {
                if (channel.isChannelUser()) {
                    blockRow.setText(localize("leave_channel"));
                    blockRow.setTitleColor(getColor("delete_button"));
                } else {
                    // Non-members lose the mute row and its divider, and the row becomes a blue
                    // join action.
                    detailsContainer.removeView(muteRow);
                    detailsContainer.removeView(thirdDivider);
                    blockRow.setText(localize("join_channel"));
                    blockRow.setTitleColor(getColor("gochat_blue"));
                }
            } else {
                detailsContainer.removeView(blockRow);
                detailsContainer.removeView(fifthDivider);
            }
            // Layout params are reapplied after rows are added or removed.
            applyLayoutParams();
        }
    }

    /**
     * Resets the navigation bar each time the view appears. The edit button shows only for admins
     * or owners, and the title only once setData has supplied a name.
     */
    @Override
    public void viewWillAppear(Boolean fromBackground) {
        super.viewWillAppear(fromBackground);
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setNavigationBarBackgroundColor(getColor("app_bg"));
        mNavigationView.hideDoneLabel();
        if (chatModel.isAdminOrOwner()) {
            mNavigationView.showEditButton();
        }
        if (channelName != null) {
            mNavigationView.setTitleWithFlag(channelName, true);
        }
    }

}
