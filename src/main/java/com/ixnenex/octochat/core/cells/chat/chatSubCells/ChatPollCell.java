package com.ixnenex.octochat.core.cells.chat.chatSubCells;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.call2.MediaTransfer;
import app.config.ThemeHelper;
import app.image.ImageLoader;
import app.json.JsonUtils;
import app.util.CommonUtils;

import avatar.AvatarView;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.sample.model.PollMessage;
import com.ixnenex.model.Message;
import com.ixnenex.model.Poll;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.utils.DateHelper;
import com.ixnenex.utils.MessageHelper;

import org.json.JSONObject;

/**
 * Header of a poll: the creator's avatar and name, how long ago the poll was created, how long it
 * still runs, and a "poll" button at the end that opens it. Creation times are in microseconds and
 * end dates in milliseconds, as the poll messages carry them.
 */
public class ChatPollCell extends BaseView {

    protected int avatarSize;
    protected AvatarView avatarView;
    protected LinearLayout textContainer;
    protected TextView titleView;
    protected TextView createdView;
    protected TextView statusView;
    protected TextView detailsButton;
    protected GradientDrawable detailsBackground;

    protected Message message;
    protected Poll poll;
    protected long createdMicros = -1;
    protected String endDate;

    public ChatPollCell(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        if (avatarSize == 0) {
            avatarSize = dpToPx(36);
        }

        avatarView = new AvatarView(context);
        addView(avatarView);

        textContainer = new LinearLayout(context);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        addView(textContainer);

        titleView = new TextView(context);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        textContainer.addView(titleView);

        createdView = new TextView(context);
        createdView.setSingleLine(true);
        textContainer.addView(createdView);

        statusView = new TextView(context);
        statusView.setSingleLine(true);
        textContainer.addView(statusView);

        detailsButton = new TextView(context);
        detailsButton.setText(localize("poll"));
        detailsButton.setOnClickListener(v -> openPoll());
        addView(detailsButton);

        applyColors();
        layoutViews();
    }

    private void applyColors() {
        applyFont(titleView, Typeface.BOLD, 15, getColor("navigation_title"));
        applyFont(createdView, Typeface.NORMAL, 12, getColor("about_color"));
        applyFont(statusView, Typeface.NORMAL, 12, getColor("gochat_orange"));
        applyFont(detailsButton, Typeface.NORMAL, 10, getColor("shortcut_bg_selected"));
        detailsBackground = new GradientDrawable();
        detailsBackground.setCornerRadius(dpToPx(8));
        detailsBackground.setColor(getColor("poll_indicator_bg"));
        detailsButton.setBackground(detailsBackground);
    }

    protected int getIndicatorWidth() {
        return dpToPx(50);
    }

    protected void layoutViews() {
        int margin = dpToPx(16);

        FrameLayout.LayoutParams avatarParams = new FrameLayout.LayoutParams(avatarSize, avatarSize);
        avatarParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        avatarParams.setMarginStart(margin);
        avatarView.setLayoutParams(avatarParams);

        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        textParams.setMarginStart(margin + avatarSize + dpToPx(10));
        textParams.setMarginEnd(margin + getIndicatorWidth() + dpToPx(8));
        textContainer.setLayoutParams(textParams);

        FrameLayout.LayoutParams detailsParams = new FrameLayout.LayoutParams(getIndicatorWidth(), dpToPx(24));
        detailsParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        detailsParams.setMarginEnd(margin);
        detailsButton.setLayoutParams(detailsParams);
        detailsButton.setGravity(Gravity.CENTER);
    }

    /**
     * Turns the button into a plain "poll" marker that does nothing on tap.
     */
    public void styleAsPollButton() {
        detailsButton.setOnClickListener(null);
        detailsButton.setText(localize("poll"));
        detailsBackground = new GradientDrawable();
        detailsBackground.setCornerRadius(dpToPx(8));
        detailsBackground.setColor(getColor("poll_indicator_bg"));
        detailsButton.setBackground(detailsBackground);
    }

    public void setDetailsHidden(boolean hidden) {
        detailsButton.setVisibility(hidden ? GONE : VISIBLE);
    }

    public void bindMessage(Message message) {
        this.message = message;
        this.poll = null;
        if (message == null) return;
        JSONObject body = MessageBodyHelper.parseBody(message);
        String created = body != null ? body.optString("poll_createDate") : "";
        if (created.isEmpty()) created = message.getMsgTime();
        createdMicros = parseLong(created);
        endDate = body != null ? body.optString("poll_endDate") : null;
        bindCreator(body != null ? body.optString("poll_creator") : null);
        refreshInfo();
    }

    public void bindPollMessage(PollMessage pollMessage) {
        this.message = null;
        this.poll = null;
        if (pollMessage == null) return;
        createdMicros = pollMessage.getPollCreationDate() != null ? pollMessage.getPollCreationDate().getTime() * 1000 : -1;
        endDate = pollMessage.getPollEndDate();
        String creator = pollMessage.getPollCreator();
        bindCreator(creator == null || creator.isEmpty() ? pollMessage.getPollSender() : creator);
        refreshInfo();
    }

    public void setPoll(Poll poll) {
        this.poll = poll;
        this.message = null;
        if (poll == null) return;
        createdMicros = parseLong(poll.getPollCreationDate());
        endDate = poll.getPollEndDate();
        bindCreator(poll.getPollCreator());
        refreshInfo();
    }

    private static long parseLong(String value) {
        if (JsonUtils.isLong(value)) return Long.parseLong(value);
        if (JsonUtils.isDouble(value)) return Double.valueOf(value).longValue();
        return -1;
    }

    /**
     * The creator is a user id with or without the chat domain. The current user is shown as
     * "you" with the profile picture kept in the preferences.
     */
    protected void bindCreator(String creator) {
        String username = MessageHelper.stripDomain(creator != null ? creator : "");
        String from = username + "@" + Core.INSTANCE.getXmppDomainName();
        String name = "";
        String imagePath = "";
        if (username.isEmpty() || ChatContactManager.getInstance().isCurrentUserId(from)) {
            name = localize("you");
            JSONObject json = JsonUtils.parseJsonObject(AppPreferences.instance.getJsonString("user_info"));
            if (json != null) {
                imagePath = MediaTransfer.buildUrl(json.optString("image"));
            }
        } else {
            Contact sender = ContactManager.INSTANCE.getContactFromId(from);
            if (sender != null) {
                imagePath = sender.getPictureUrl();
                name = ChatActionController.getInstance().getContactName(getContext(), sender.getPhoneNumber());
                if (name == null || name.isEmpty()) {
                    name = CommonUtils.formatPhoneNumber(sender.getPhoneNumber());
                }
            }
        }
        ImageLoader.loadWithPlaceholderOverride(imagePath, ThemeHelper.getThemedIcon("user"), avatarView);
        titleView.setText(name);
    }

    /**
     * Rewrites the created and time-left lines against the current time; the poll ticker calls it
     * so both keep counting.
     */
    public void refreshInfo() {
        long now = System.currentTimeMillis();
        if (createdMicros > 0) {
            createdView.setText(localize("created") + " " + DateHelper.getRelativeTime(createdMicros, now));
            createdView.setVisibility(VISIBLE);
        } else {
            createdView.setVisibility(GONE);
        }

        long endMillis = parseLong(endDate);
        if (endMillis <= now) {
            statusView.setVisibility(INVISIBLE);
            return;
        }
        long minutes = (endMillis - now) / 60000;
        long hours = minutes / 60;
        long days = hours / 24;
        String text = localize("ends_in");
        if (days > 0) text += " " + CommonUtils.formatLong(days) + " " + localize(days == 1 ? "day" : "days");
        if (hours % 24 > 0) text += " " + CommonUtils.formatLong(hours % 24) + " " + localize(hours % 24 == 1 ? "hour" : "hours");
        if (minutes % 60 > 0 || hours == 0) text += " " + CommonUtils.formatLong(minutes % 60) + " " + localize(minutes % 60 == 1 ? "minute" : "minutes");
        statusView.setText(text);
        statusView.setVisibility(VISIBLE);
    }

    private void openPoll() {
        ChatView chatView = ChatContactManager.getInstance().chatView;
        ChatModel model = chatView != null ? chatView.getChatModel() : null;
        if (poll != null) {
            ChatActionController.getInstance().openPoll(poll, model);
        } else if (message != null) {
            ChatActionController.getInstance().openPollForMessage(message, model);
        }
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        applyColors();
    }
}
