/*
 * Builds an outgoing action-link message from a JSON object with "image", "description",
 * "button_label" and "url", and shows it as a preview bubble. A send tap first uploads the image
 * if there is one, swaps the remote URL into the message body, and then sends through
 * ChannelMessageSender. The result goes to SendActionLinkDelegate. chatModel must be set before
 * setData, which reads its id and chat type. setData must run before a send tap, because the send
 * path reads the actionLink and message it builds.
 */
package com.ixnenex.octochat.views.channels;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import app.call2.MediaTransfer;
import app.callback.DetailsCallback;
import app.channel.ChannelMessageSender;
import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.ActionLinkModel;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.cells.chat.ETChatIncomingMessage;
import com.ixnenex.octochat.core.components.ThemedButton;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.MessageFactory;
import com.ixnenex.utils.StringHelper;

import java.util.Date;

import okhttp3.Call;

import org.json.JSONObject;

public class ActionLinkPreviewView extends NavBarMenuView {
    protected FrameLayout contentLayout;
    protected ScrollView scrollView;
    protected ETChatIncomingMessage messageView;
    protected ThemedButton sendButton;
    private ActionLinkModel actionLink;
    private Message message;
    public ChatModel chatModel;
    private SendActionLinkDelegate sendDelegate;
    /**
     * The image fetch in flight, if any. It is cancelled before a new one starts, so repeated taps
     * keep at most one fetch alive; each callback clears it when done.
     */
    private Call imageCall;

    public ActionLinkPreviewView(Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        scrollView = new ScrollView(context);
        addView(scrollView);
        contentLayout = new FrameLayout(context);
        scrollView.addView(contentLayout);

        messageView = new ETChatIncomingMessage(context);
        messageView.applyOutgoingStyle();
        messageView.setElevation(dpToPx(10));
        contentLayout.addView(messageView);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(getColor("gochat_blue"));
        drawable.setCornerRadius(dpToPx(8));

        sendButton = new ThemedButton(context);
        sendButton.setFont(0, 16, getColor("white"));
        sendButton.setText(localize("send_broadcast"));
        sendButton.setElevation(1);
        sendButton.setBackground(drawable);
        sendButton.setOnTapListener(view -> onSendTapped(view));
        addView(sendButton);
        setClipToPadding(false);

        layoutViews();
    }

    /**
     * Converts the stored message into the bubble's model. msgTime holds microseconds, so dividing
     * by 1000 gives the milliseconds Date expects: "5000000" becomes 5000 ms. A non-numeric time
     * makes Long.parseLong throw.
     */
    protected com.ixnenex.octochat.model.Message toChatMessage(Message dbMessage) {
        com.ixnenex.octochat.model.Message chatMessage = new com.ixnenex.octochat.model.Message();
        chatMessage.setId(dbMessage.getMid());
        chatMessage.setAuthor(null);
        chatMessage.setCreatedAt(new Date(Long.parseLong(dbMessage.getMsgTime()) / 1000));
        chatMessage.setType(ChatModel.MessageType.ACTION_LINK);
        chatMessage.setOriginalDbMessage(dbMessage);
        return chatMessage;
    }

    protected void layoutViews() {

        // The scroll area starts 56dp from the top, below the navigation bar. Its bottom margin
        // reserves 24 + 50 + 5 = 79dp, so the send button pinned to the bottom does not cover the
        // preview.
        int buttonHeight = dpToPx(50);
        int itemPadding = dpToPx(24);
        int spacing = dpToPx(5);
        int margin = dpToPx(16);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.topMargin = dpToPx(56);
        layoutParams.bottomMargin = itemPadding + buttonHeight + spacing;
        scrollView.setLayoutParams(layoutParams);

        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        contentLayout.setLayoutParams(layoutParams);

        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.topMargin = dpToPx(itemPadding);
        messageView.setLayoutParams(layoutParams);

        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, buttonHeight);
        layoutParams.bottomMargin = itemPadding;
        layoutParams.setMarginEnd(margin);
        layoutParams.setMarginStart(margin);
        layoutParams.gravity = Gravity.BOTTOM;
        sendButton.setLayoutParams(layoutParams);
    }

    private void onSendTapped(BaseView target) {
        this.uploadActionLinkImage();
    }

    /**
     * With no image URL the message is sent as built in setData. Otherwise a loader is shown and
     * the image is fetched for this chat; only a successful fetch leads to a send.
     */
    protected void uploadActionLinkImage() {
        if (this.imageCall != null) {
            this.imageCall.cancel();
            this.imageCall = null;
        }
        String imageUrl = this.actionLink.getActionLinkImage();
        if (imageUrl == null || imageUrl.isEmpty() == true) {
            this.sendActionLink();
            return;
        }

        LoaderPopupView.getInstance().showOnMainThread(null);
        this.imageCall = MediaTransfer.getInstance().fetchImage(imageUrl, null, "", true, true, this.chatModel.getId(), new DetailsCallback() {
            @Override
            public void onDetailsLoaded(String remoteUrl, String mediaId, String userId, int localType) {
                postToMainThread(() -> {
                    MediaTransfer.getInstance().clearCaches(imageUrl);
                    imageCall = null;
                    // The body is parsed back from the message rather than rebuilt, so the message
                    // type set in setData is kept. Only the action-link model, now carrying the
                    // remote image URL, is replaced before re-serialising.
                    MessageDetail detail = MessageFactory.createGson().fromJson(message.getMsgBody(),MessageDetail.class);
                    actionLink.setActionLinkImage(remoteUrl);
                    detail.setActionLinkModel(actionLink);
                    String bodyText = MessageFactory.createGson().toJson(detail);
                    message.setMsgBody(bodyText);
                    sendActionLink();
                });
            }

            @Override
            public void onError(int errorCode) {
                // On failure the loader is hidden and an alert is shown; nothing is sent and the
                // message keeps its local image value.
                imageCall = null;
                postToMainThread(() -> {
                    LoaderPopupView.getInstance().hide();
                    App.instance.showAlertPopup(localize("creation_failed_due_to_event_image"));
                });
            }

            @Override
            public void onIdReceived(String s) {

            }
        });
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);

        if (data == null) {
            return;
        }

        // Missing keys become "" through optString. An absent image is therefore empty, and
        // uploadActionLinkImage takes the direct-send path.
        Date now = new Date();
        actionLink = new ActionLinkModel();
        actionLink.setActionLinkImage(data.optString("image"));
        actionLink.setActionLinkDescription(data.optString("description"));
        actionLink.setActionLinkTitle(data.optString("button_label"));
        actionLink.setActionLinkUrl(data.optString("url"));
        message = new Message();
        MessageDetail detail = new MessageDetail();
        detail.setActionLinkModel(actionLink);
        // Message time is kept in microseconds.
        message.setMsgTime(String.valueOf(now.getTime() * 1000));
        message.setMid(Core.INSTANCE.getMessageId());
        // "N" marks the message as not yet sent; sendActionLink changes it to "A" only after a
        // successful send with a non-empty id.
        message.setStatus("N");
        // Both sender and chat user are the channel's id, so the message is addressed to the
        // channel itself.
        message.setGroupChatSender(this.chatModel.getId());
        message.setChatUser(this.chatModel.getId());
        message.setChatType(this.chatModel.getTrueChatType());
        message.setMsgType("action_link_message");
        detail.setMessageType("action_link_message");
        String bodyText = MessageFactory.createGson().toJson(detail);
        message.setMsgBody(bodyText);

        // The preview is drawn from the same Message object that will be sent.
        messageView.setupMessage(toChatMessage(message));
        messageView.hideForwardView();
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);

        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("preview_action_link"), true);
    }

    /**
     * The delegate gets the message after a send error, with status still "N", and after a success
     * with a non-empty id, with status "A". A success with an empty id reaches no delegate. All
     * callbacks switch to the main thread before touching the message.
     */
    protected void sendActionLink() {

        ChannelMessageSender.getInstance().sendChannelMessage(message, this.chatModel, new ChannelMessageSender.SendListener() {
            @Override
            public void onMessageSent(String messageId) {
                postToMainThread(() -> {
                    if (StringHelper.isNullOrEmptyString(messageId) != true) {
                        message.setStatus("A");
                        deliverMessage();
                    }
                });
            }

            @Override
            public void onError(int status, String details) {
                postToMainThread(() -> {
                    deliverMessage();
                });
            }

            private void deliverMessage() {
                // If no delegate is registered, the outcome is dropped silently.
                if (sendDelegate != null && message != null) {
                    sendDelegate.onActionLinkSent(message);
                }
            }
        });
    }

    public interface SendActionLinkDelegate {
        public void onActionLinkSent(Message message);
    }

    public void setSendActionLinkDelegate(SendActionLinkDelegate delegate) {
        this.sendDelegate = delegate;
    }
}
