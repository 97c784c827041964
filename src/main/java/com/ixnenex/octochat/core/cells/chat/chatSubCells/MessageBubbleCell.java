/*
 * Renders the footer row of a chat bubble: star, broadcast, impression icon and count, time, and
 * delivery status. It can also show a rounded background layer behind the row and a copy button
 * above it. The setMessage overloads first hide the reused indicators and turn each one back on
 * from message fields. They finish with relayoutViews, which sizes every child from its current
 * visibility, so any other visibility change needs a relayoutViews call to take effect. Bubble
 * colours come from theme keys chosen by isOutgoing, and applyOverlayStyle replaces them with a
 * translucent overlay look.
 */
package com.ixnenex.octochat.core.cells.chat.chatSubCells;

import com.ixnenex.octochat.views.chat.ChatMessageManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixnenex.core.sample.model.AMessage;
import com.ixnenex.core.sample.model.StickerMessage;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.channels.CountFormatter;
import com.ixnenex.utils.StringHelper;

import java.util.Date;

import org.json.JSONObject;

import app.config.ThemeHelper;
import app.json.DateUtils2;

public class MessageBubbleCell extends BaseView {
    /**
     * Coloured backdrop, shown only for stickers or after applyOverlayStyle; it starts hidden.
     */
    protected FrameLayout backgroundLayer;
    public LinearLayout container;
    public TextView timeLabel;
    public ImageView statusIcon;
    public ImageView broadcastIcon;
    public ImageView starIcon;
    public ImageView impressionIcon;
    public TextView impressionLabel;
    protected IconButton copyButton;
    protected GradientDrawable background;
    /**
     * Last sender flag from setMessage(Message). onThemeChanged uses it to pick the bubble colour,
     * and the AMessage overload leaves it unchanged.
     */
    protected boolean isOutgoing;

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        backgroundLayer = new FrameLayout(context);
        setupBackgroundColor(getColor("bottom_sheet_bg"));
        // Children added in this order stack back to front: background, then copy button, then the
        // row.
        addView(backgroundLayer);
        backgroundLayer.setVisibility(GONE);

        copyButton = new IconButton(context);
        copyButton.setIconResource(ThemeHelper.getThemedIcon("bot_copy"), 0);
        copyButton.setVisibility(GONE);
        addView(copyButton);

        // Children join the row in start-to-end order: star, broadcast, impression icon,
        // impression label, time, status. Only the time label starts visible.
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        addView(container);

        starIcon = new ImageView(getContext());
        starIcon.setImageResource(ThemeHelper.getThemedIcon("star_indicator"));
        container.addView(starIcon);
        starIcon.setVisibility(GONE);

        broadcastIcon = new ImageView(getContext());
        broadcastIcon.setImageResource(ThemeHelper.getThemedIcon("gochat_broadcast_msg"));
        container.addView(broadcastIcon);
        broadcastIcon.setVisibility(GONE);

        impressionIcon = new ImageView(context);
        impressionIcon.setImageResource(ThemeHelper.getThemedIcon("impression_icon"));
        container.addView(impressionIcon);
        impressionIcon.setVisibility(GONE);

        impressionLabel = new TextView(context);
        impressionLabel.setSingleLine(true);
        applyFont(impressionLabel, 6, 10, ThemeHelper.noValue);
        container.addView(impressionLabel);
        impressionLabel.setVisibility(GONE);

        timeLabel = new TextView(context);
        timeLabel.setSingleLine(true);
        timeLabel.setEllipsize(TextUtils.TruncateAt.END);
        applyFont(timeLabel, 0, 10, ThemeHelper.noValue);
        container.addView(timeLabel);

        statusIcon = new ImageView(context);
        container.addView(statusIcon);
        statusIcon.setVisibility(GONE);

        relayoutViews();
    }

    /**
     * The flag works inverted: true hides the status icon and false shows it, and the row is then
     * relaid out.
     */
    public void setStatusVisible(boolean visible){
        if(visible) statusIcon.setVisibility(GONE);
        else statusIcon.setVisibility(VISIBLE);
        relayoutViews();
    }

    /**
     * Rebuilds each child's layout params from its current visibility, so it must run after any
     * visibility change. Hidden star, broadcast and status icons get 0 x 0 params as well as GONE,
     * while hidden impression views keep their old params.
     */
    public void relayoutViews(){
        int pt16 = dpToPx(16);
        int pt5 = dpToPx(5);
        int pt8 = dpToPx(8);

        FrameLayout.LayoutParams backgroundLParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        backgroundLParams.gravity = Gravity.END;
        backgroundLayer.setLayoutParams(backgroundLParams);

        int copyBtnSize = dpToPx(24);

        // The 24dp copy button sits at the top end, 5dp in from the end; its params are rebuilt
        // only while it is visible.
        if(copyButton != null && copyButton.getVisibility() == VISIBLE) {
            FrameLayout.LayoutParams copyBtnLParams = new FrameLayout.LayoutParams(copyBtnSize, copyBtnSize);
            copyBtnLParams.gravity = Gravity.END;
            copyBtnLParams.setMarginEnd(pt5);
            copyBtnLParams.bottomMargin = pt5;
            copyButton.setLayoutParams(copyBtnLParams);
        }

        FrameLayout.LayoutParams containerLParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Pushing the row down by the button's 24dp keeps the button and the row from overlapping.
        if(copyButton != null && copyButton.getVisibility() == VISIBLE) {
            containerLParams.topMargin = copyBtnSize;
        }
        container.setLayoutParams(containerLParams);
        container.setGravity(Gravity.END);

        LinearLayout.LayoutParams timeLabelLParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        timeLabelLParams.gravity = Gravity.BOTTOM | Gravity.START;
        timeLabelLParams.setMarginStart(pt5);
        timeLabel.setPaddingRelative(dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2));
        timeLabel.setLayoutParams(timeLabelLParams);

        if(impressionIcon != null && impressionIcon.getVisibility() == VISIBLE) {
            // The impression icon is 10dp square (twice 5dp), centred vertically, with 5dp before
            // it and 2dp between it and its count.
            LinearLayout.LayoutParams impressionIconParams = new LinearLayout.LayoutParams(2 * pt5, 2 * pt5);
            impressionIconParams.gravity = Gravity.CENTER_VERTICAL;
            impressionIconParams.setMarginEnd(dpToPx(2));
            impressionIconParams.setMarginStart(pt5);
            impressionIcon.setLayoutParams(impressionIconParams);
        }
        if(impressionLabel != null && impressionLabel.getVisibility() == VISIBLE){
            LinearLayout.LayoutParams impressionLabelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            impressionLabelParams.gravity = Gravity.BOTTOM | Gravity.START;
            impressionLabel.setLayoutParams(impressionLabelParams);
        }

        if(starIcon != null && starIcon.getVisibility() == VISIBLE) {
            LinearLayout.LayoutParams starIconParams = new LinearLayout.LayoutParams(pt8, pt8);
            starIconParams.gravity = Gravity.BOTTOM | Gravity.START;
            // Bottom margin is half of 5dp in pixels, rounded down by integer division.
            starIconParams.bottomMargin = pt5 / 2;
            starIconParams.setMarginStart(pt5);
            starIcon.setLayoutParams(starIconParams);
        }
        else if(starIcon != null) {
            LinearLayout.LayoutParams starIconParams = new LinearLayout.LayoutParams(0, 0);
            starIcon.setLayoutParams(starIconParams);
        }

        if(broadcastIcon != null && broadcastIcon.getVisibility() == VISIBLE) {
            LinearLayout.LayoutParams broadcastIconP = new LinearLayout.LayoutParams(pt8, pt8);
            broadcastIconP.gravity = Gravity.BOTTOM | Gravity.START;
            broadcastIconP.bottomMargin = pt5 / 2;
            broadcastIconP.setMarginStart(pt5);
            broadcastIcon.setLayoutParams(broadcastIconP);
        }
        else if(broadcastIcon != null) {
            LinearLayout.LayoutParams broadcastIconP = new LinearLayout.LayoutParams(0, 0);
            broadcastIcon.setLayoutParams(broadcastIconP);
        }

        LinearLayout.LayoutParams iconParams;

        if(statusIcon.getVisibility() == VISIBLE) {
            iconParams = new LinearLayout.LayoutParams(pt16, pt16);
            iconParams.gravity = Gravity.BOTTOM | Gravity.START;
            iconParams.setMarginStart(pt5);
        }
        else {
            iconParams = new LinearLayout.LayoutParams(0, 0);
        }
        statusIcon.setLayoutParams(iconParams);
    }

    /**
     * Uses a 2dp corner radius; setMessage(Message) and onThemeChanged reach it through the
     * boolean overload.
     */
    public void setupBackgroundColor(int color) {
        applyBackground(color, 2);
    }

    /**
     * Creates a new GradientDrawable on each call and replaces both the background field and the
     * layer's drawable. The layer's visibility is left as it is.
     */
    public void applyBackground(int color, int radiusDp) {
        background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(dpToPx(radiusDp));
        backgroundLayer.setBackground(background);
    }


    /**
     * Raises the star, the broadcast icon and the time label by 1dp of elevation.
     */
    public void setupImageColor(int color){
        int elev1dp = dpToPx(1);
        starIcon.setElevation(elev1dp);
        broadcastIcon.setElevation(elev1dp);
        timeLabel.setElevation(elev1dp);
    }


    /**
     * The backdrop shows only when the message type is "sticker" in any letter case; a null
     * message hides it.
     */
    private void updateStickerVisibility(Message message) {
        setBackgroundVisible(message != null && "sticker".equalsIgnoreCase(message.getMsgType()));
    }

    /**
     * instanceof is false for null, so a null AMessage hides the backdrop.
     */
    private void updateStickerVisibility(AMessage message) {
        setBackgroundVisible(message instanceof StickerMessage);
    }

    /**
     * The relayout moves the row below the newly visible button. Only the bot welcome case in
     * setMessage(Message) hides the button again.
     */
    public void showCopyButton() {
        copyButton.setVisibility(VISIBLE);
        relayoutViews();
    }

    public IconButton getCopyMessageButton(){
        return copyButton;
    }

    private void setBackgroundVisible(boolean bVisible) {
        if(bVisible) backgroundLayer.setVisibility(VISIBLE);
        else backgroundLayer.setVisibility(GONE);
    }

    /**
     * Picks the outgoing or incoming theme colour at the default 2dp radius, replacing any overlay
     * background.
     */
    private void setupBackgroundColor(boolean isSender) {
        if(isSender) setupBackgroundColor(getColor("chat_message_outgoing_bg"));
        else setupBackgroundColor(getColor("chat_message_incoming_bg"));
    }

    /**
     * Turns the time and impression text white and tints the impression icon white. It then shows
     * the backdrop in the 0.3f variant of the video_time_label colour at a 16dp radius.
     * setMessage(Message) recolours the backdrop and may hide it, and onThemeChanged recolours it
     * and the time label, so call this after them to keep the overlay look.
     */
    public void applyOverlayStyle() {
        int videoTimeLblColor = getColor("video_time_label", 0.3f);
        if (timeLabel != null) timeLabel.setTextColor(Color.WHITE);
        if (impressionLabel != null && impressionIcon !=  null) {
            impressionLabel.setTextColor(Color.WHITE);
            impressionIcon.setColorFilter(Color.WHITE);
        }
        applyBackground(videoTimeLblColor, 16);
        setBackgroundVisible(true);
    }

    /**
     * Switches the icon and the count together but does not relay out; setMessage(Message) calls
     * relayoutViews afterwards.
     */
    public void setImpressionVisible(boolean visible) {
        if(visible) {
            impressionIcon.setVisibility(VISIBLE);
            impressionLabel.setVisibility(VISIBLE);
        }
        else {
            impressionIcon.setVisibility(GONE);
            impressionLabel.setVisibility(GONE);
        }
    }

    @Override
    public void onThemeChanged(String themeName) {
        super.onThemeChanged(themeName);
        // Restores the bubble colour from the last sender flag and the time label colour from
        // ThemeHelper.noValue, which drops any overlay styling.
        setupBackgroundColor(isOutgoing);
        if(timeLabel != null) timeLabel.setTextColor(ThemeHelper.noValue);
    }

    /**
     * Indicators are reset to GONE first because the cell is reused; each flag below can only turn
     * one back on. Impressions are hidden unless the message is a channel message.
     */
    public void setMessage(Message message) {
        if (message == null) return;
        starIcon.setVisibility(GONE);
        statusIcon.setVisibility(GONE);
        broadcastIcon.setVisibility(GONE);

        updateStickerVisibility(message);

        // The time label changes only when a time parses, so a message without one keeps the text
        // left by the previous message.
        Date msgTime = MessageBodyHelper.parseMsgTime(message);
        if (msgTime != null){
            timeLabel.setText(DateUtils2.formatWithPattern(msgTime, "h:mm a"));
        }

        if(message.getFavourite()) {
            starIcon.setVisibility(VISIBLE);
        }

        // A null chat type is treated as not "chat", so no broadcast icon is shown for it.
        boolean isBroadcastIconVisible = message.isBroadcastMessage() && "chat".equalsIgnoreCase(message.getChatType());
        if(isBroadcastIconVisible){
            broadcastIcon.setVisibility(VISIBLE);
        }

        String chatType = message.getChatType();
        boolean statusVisbile = true;
        boolean impressionsVisible = false;

        // Unlike the broadcast test, this comparison is case-sensitive, so only an exact "channel"
        // swaps the status icon for impressions.
        if(chatType != null && chatType.equals("channel")) {
            // channel messages show impressions instead of a status icon
            statusVisbile = false;
            impressionsVisible = true;
        }

        String msgType = message.getMsgType();
        String messageStatus = message.getStatus();
        if(chatType != null && chatType.equals("bot")){
            // bot messages with status "A" don't show a status icon
            if(messageStatus != null && messageStatus.equals("A")) statusVisbile = false;
            // The copy button stays hidden until showCopyButton is called again, because no branch
            // here makes it visible.
            if(msgType != null && msgType.equals("bot_welcome_message")) copyButton.setVisibility(GONE);
        }

        JSONObject bodyJson = MessageBodyHelper.parseBody(message);
        if(statusVisbile && bodyJson != null) {
            // event reminders don't show status icon
            if (msgType != null && msgType.equalsIgnoreCase("event_message")) {
                JSONObject eventObj = bodyJson.optJSONObject("event_message");
                if (eventObj != null) {
                    String eventType = eventObj.optString("event_type");
                    if (eventType != null && eventType.equalsIgnoreCase("event_reminder")){
                        statusVisbile = false;
                    }
                }
            }
            // channel messages don't have status icon
            JSONObject channelObj = bodyJson.optJSONObject("channel_message");
            // Any non-empty channel_id under channel_message hides the status, even when the chat
            // type is not "channel".
            if (channelObj != null) {
                String channelId = channelObj.optString("channel_id");
                if(!StringHelper.isNullOrEmptyString(channelId)) {
                    statusVisbile = false;
                }
            }
        }

        // Recorded for onThemeChanged, and the bubble is recoloured for this sender right away.
        boolean bSender = message.getIsSender();
        isOutgoing = bSender;
        setupBackgroundColor(bSender);

        // The status icon needs four things: the status still allowed, a non-null status code, and
        // either an outgoing message or a group sender who is the current user. For example, a bot
        // message with status "A" was already ruled out above.
        if(statusVisbile && messageStatus != null && (bSender || ChatContactManager.getInstance().isCurrentUserId(message.getGroupChatSender()))){
            statusIcon.setVisibility(VISIBLE);
            ChatMessageManager.getInstance().setStatusIconFromCode(messageStatus, statusIcon);
        }

        if(impressionsVisible) {
            setImpressionVisible(true);
            // The count text is set only when impressions are shown, so hidden impressions keep
            // their old text.
            impressionLabel.setText(CountFormatter.formatCount(message.getImpressionsCount()));
        }
        else {
            setImpressionVisible(false);
        }

        relayoutViews();
    }

    /**
     * Unwraps to the stored database message. A null wrapper is ignored, and a null unwrapped
     * message stops at the start of the overload it calls.
     */
    public void setMessage(com.ixnenex.octochat.model.Message message) {
        if (message == null) return;
        setMessage(message.getOriginalDbMessage());
    }

    /**
     * Unlike setMessage(Message), this leaves the impression views, copy button, bubble colour and
     * isOutgoing untouched. Channel messages never show a status. Others show it when a status
     * exists and the owner is absent or is the current user.
     */
    public void setMessage(AMessage aMessage ){
        starIcon.setVisibility(GONE);
        statusIcon.setVisibility(GONE);
        broadcastIcon.setVisibility(GONE);

        updateStickerVisibility(aMessage);

        if(aMessage.isStarred()){
            starIcon.setVisibility(VISIBLE);
        }

        AMessage.MessageStatus statusCode;
        boolean isBroadcastIconVisible = aMessage.isBroadcastMessage() && "chat".equalsIgnoreCase(aMessage.getChatType());
        if(isBroadcastIconVisible){
            broadcastIcon.setVisibility(VISIBLE);
        }

        Date messageTime = aMessage.getDate();
        if(messageTime != null){
            timeLabel.setText(DateUtils2.formatWithPattern(messageTime, "h:mm a"));
        }

        statusCode = aMessage.getStatus();
        if(!aMessage.isChannelMessage()) {
            if (statusCode != null) {
                com.ixnenex.core.sample.model.Contact cuuid = aMessage.getOwner();
                if (cuuid == null || ChatContactManager.getInstance().isCurrentUser(cuuid)) {
                    statusIcon.setVisibility(VISIBLE);
                    ChatMessageManager.getInstance().setStatusIcon(statusCode, statusIcon);
                }
            }
        }
        relayoutViews();
    }

    public MessageBubbleCell(@NonNull Context context) {
        super(context);
    }

}
