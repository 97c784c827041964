package com.ixnenex.octochat.core.cells.chat;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import avatar.AvatarView;
import app.config.ThemeHelper;
import app.image.ImageLoader;

import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.BotChat;
import com.ixnenex.core.sample.model.BroadcastChat;
import com.ixnenex.core.sample.model.ChannelChat;
import com.ixnenex.core.sample.model.GroupChat;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconView;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.MessageBodyHelper;

import java.text.DateFormat;
import java.util.Date;

/**
 * The sliding front sheet of a chat list row: avatar, title, last message, its time, the unread
 * count and the muted mark. It covers the shortcuts row of ChatCell2 until it is moved aside.
 */
public class ChatCell extends BaseView {
    protected AvatarView avatar;
    protected TextView titleText;
    protected TextView messageText;
    protected TextView timeText;
    protected TextView unreadText;
    protected IconView muteIcon;
    protected View separatorView;
    protected boolean archived;

    public ChatCell(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        int padding = dpToPx(16);
        int avatarSize = dpToPx(48);
        int textStart = padding + avatarSize + dpToPx(12);
        int endSlot = dpToPx(72);

        avatar = new AvatarView(context);
        FrameLayout.LayoutParams avatarParams = new FrameLayout.LayoutParams(avatarSize, avatarSize);
        avatarParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        avatarParams.setMarginStart(padding);
        avatar.setLayoutParams(avatarParams);
        addView(avatar);

        titleText = new TextView(context);
        titleText.setSingleLine(true);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.START | Gravity.TOP;
        titleParams.setMargins(0, dpToPx(14), 0, 0);
        titleParams.setMarginStart(textStart);
        titleParams.setMarginEnd(endSlot);
        titleText.setLayoutParams(titleParams);
        addView(titleText);

        messageText = new TextView(context);
        messageText.setSingleLine(true);
        messageText.setEllipsize(TextUtils.TruncateAt.END);
        FrameLayout.LayoutParams messageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        messageParams.gravity = Gravity.START | Gravity.BOTTOM;
        messageParams.setMargins(0, 0, 0, dpToPx(14));
        messageParams.setMarginStart(textStart);
        messageParams.setMarginEnd(endSlot);
        messageText.setLayoutParams(messageParams);
        addView(messageText);

        timeText = new TextView(context);
        timeText.setSingleLine(true);
        FrameLayout.LayoutParams timeParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        timeParams.gravity = Gravity.END | Gravity.TOP;
        timeParams.setMargins(0, dpToPx(16), 0, 0);
        timeParams.setMarginEnd(padding);
        timeText.setLayoutParams(timeParams);
        addView(timeText);

        unreadText = new TextView(context);
        unreadText.setGravity(Gravity.CENTER);
        unreadText.setMinWidth(dpToPx(20));
        unreadText.setPadding(dpToPx(5), 0, dpToPx(5), 0);
        FrameLayout.LayoutParams unreadParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, dpToPx(20));
        unreadParams.gravity = Gravity.END | Gravity.BOTTOM;
        unreadParams.setMargins(0, 0, 0, dpToPx(14));
        unreadParams.setMarginEnd(padding);
        unreadText.setLayoutParams(unreadParams);
        addView(unreadText);

        muteIcon = new IconView(context);
        FrameLayout.LayoutParams muteParams = new FrameLayout.LayoutParams(dpToPx(16), dpToPx(16));
        muteParams.gravity = Gravity.END | Gravity.BOTTOM;
        muteParams.setMargins(0, 0, 0, dpToPx(16));
        muteParams.setMarginEnd(padding + dpToPx(28));
        muteIcon.setLayoutParams(muteParams);
        addView(muteIcon);

        separatorView = new View(context);
        FrameLayout.LayoutParams separatorParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(1));
        separatorParams.gravity = Gravity.BOTTOM;
        separatorParams.setMarginStart(textStart);
        separatorView.setLayoutParams(separatorParams);
        addView(separatorView);

        onThemeChanged(ThemeHelper.theme);
    }

    /**
     * Shows the chat; the message, when given, is shown as the last one, otherwise the chat's
     * last stored message is used.
     */
    public void bind(AChat chat, Message message) {
        if (chat == null) return;
        setTranslationX(0);

        titleText.setText(chat.getTitle());

        int placeholder = ThemeHelper.getChatTypeIcon(chatType(chat));
        String picture = chat.getPictureUrl();
        if (picture == null || picture.isEmpty()) {
            avatar.setImageResource(placeholder);
        } else {
            ImageLoader.loadWithPlaceholder(picture, placeholder, avatar);
        }

        Message last = message != null ? message : chat.getLastDbMessage();
        String typing = chat.getTypingUser();
        if (typing != null && !typing.isEmpty()) {
            messageText.setText(localize("typing"));
        } else if (last != null) {
            String text = MessageBodyHelper.getMessageText(last);
            messageText.setText(text != null ? text : "");
        } else {
            messageText.setText("");
        }

        timeText.setText(last != null ? formatTime(last.getMsgTime()) : "");

        int unread = chat.getUnreadCount();
        if (unread > 0) {
            unreadText.setText(unread > 99 ? "99+" : String.valueOf(unread));
            unreadText.setVisibility(VISIBLE);
        } else {
            unreadText.setVisibility(GONE);
        }

        muteIcon.setVisibility(chat.isMute() ? VISIBLE : GONE);
    }

    /**
     * Message times are stored in microseconds.
     */
    protected String formatTime(String msgTime) {
        if (msgTime == null || msgTime.isEmpty()) return "";
        try {
            long micros = Long.parseLong(msgTime);
            return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(micros / 1000L));
        } catch (NumberFormatException e) {
            return "";
        }
    }

    protected ChatModel.ChatType chatType(AChat chat) {
        if (chat instanceof BotChat) return ChatModel.ChatType.BOT;
        if (chat instanceof ChannelChat) return ChatModel.ChatType.CHANNEL;
        if (chat instanceof BroadcastChat) return ChatModel.ChatType.BROADCAST;
        if (chat instanceof GroupChat) return ChatModel.ChatType.GROUP;
        return ChatModel.ChatType.PERSON;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    /**
     * Puts the sheet back over the shortcuts at once.
     */
    public void hideSheet() {
        animate().cancel();
        setTranslationX(0);
    }

    /**
     * Slides the sheet back over the shortcuts.
     */
    public void closeSheet() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, TRANSLATION_X, 0);
        animator.setDuration(200);
        animator.start();
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        applyFont(titleText, 1, 16, getColor("navigation_title"));
        applyFont(messageText, 0, 14, getColor("grey_color"));
        applyFont(timeText, 0, 12, getColor("grey_color"));
        applyFont(unreadText, 1, 11, getColor("white"));
        unreadText.setBackground(roundedBackground(getColor("gochat_orange")));
        muteIcon.setImageResource(ThemeHelper.getThemedIcon("mute"));
        muteIcon.setFilterColor(getColor("grey_color"));
        separatorView.setBackgroundColor(getColor("separator_top"));
    }

    private GradientDrawable roundedBackground(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dpToPx(10));
        drawable.setColor(color);
        return drawable;
    }
}
