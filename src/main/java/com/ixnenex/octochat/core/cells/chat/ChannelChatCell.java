/*
 * Builds a fixed-height list row for a channel: an avatar at the start, a vertical text column
 * with a title row (title plus verified badge), a subscriber line and a share-link line, an
 * optional "joined" label at the end, and a bottom separator. initContext creates and nests the
 * views, then applies theme fonts and colours. setChat fills them from a ChannelChat, shows or
 * hides each optional part, and finishes with updateLayout, whose end margin depends on whether
 * the joined label is showing. Touches go to the listener, the sheet hooks only toggle the
 * separator, and the remaining overrides are empty.
 */
package com.ixnenex.octochat.core.cells.chat;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import avatar.AvatarView;
import app.image.ImageLoader;
import app.config.ThemeHelper;

import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.ChannelChat;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.components.IconView;
import com.ixnenex.octochat.core.components.LabelComponent;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.channels.CountFormatter;
import com.ixnenex.utils.StringHelper;

/**
 * ChannelChatCell - Cellule de chat pour les canaux
 */
public class ChannelChatCell extends ChatCell2 {

    // Vues
    protected AvatarView avatar;
    /**
     * Vertical column placed right of the avatar, holding the title row, then the subscriber line,
     * then the link line.
     */
    protected LinearLayout textContainer;
    protected LinearLayout rowContainer;
    protected TextView titleText;
    /**
     * Sits in the title row after the title; setChat shows it only for verified channels.
     */
    protected IconView verifiedBadge;
    protected TextView subscribersText;
    protected TextView linkText;
    /**
     * Starts gone; while showing, its measured width is reserved as end margin on the text column.
     */
    protected LabelComponent joinedBadge;
    /**
     * Bottom divider whose visibility hideSheet and closeSheet switch.
     */
    private View separatorView;

    // Données
    protected ChannelChat channel = null;

    public ChannelChatCell(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        avatar = new AvatarView(context);
        addView(avatar);

        textContainer = new LinearLayout(context);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        textContainer.setGravity(android.view.Gravity.START);
        addView(textContainer);

        rowContainer = new LinearLayout(context);
        rowContainer.setOrientation(LinearLayout.HORIZONTAL);
        rowContainer.setGravity(android.view.Gravity.START);
        // Added first, so the title and badge sit above the subscriber and link lines.
        textContainer.addView(rowContainer);

        titleText = new TextView(context);
        titleText.setSingleLine(true);
        rowContainer.addView(titleText);

        verifiedBadge = new IconView(context);
        rowContainer.addView(verifiedBadge);

        // Limits the title to one line and cuts a long one with an ellipsis at the end.
        titleText.setMaxLines(1);
        titleText.setEllipsize(android.text.TextUtils.TruncateAt.END);

        subscribersText = new TextView(context);
        subscribersText.setSingleLine(false);
        subscribersText.setMaxLines(2);
        subscribersText.setEllipsize(android.text.TextUtils.TruncateAt.END);
        textContainer.addView(subscribersText);

        linkText = new TextView(context);
        linkText.setSingleLine(false);
        linkText.setMaxLines(2);
        linkText.setEllipsize(android.text.TextUtils.TruncateAt.END);
        textContainer.addView(linkText);

        joinedBadge = new LabelComponent(context);
        // The label text is set once here; applyTheme restyles it but does not set the text again.
        joinedBadge.setText(localize("joined"));
        joinedBadge.setVisibility(GONE);
        addView(joinedBadge);

        separatorView = new View(context);
        addView(separatorView);

        // Runs after every view exists, since it styles each of them.
        applyTheme();
    }

    @Override
    protected void updateLayout() {
        // Worked values: the avatar starts 16dp from the edge and is 40dp wide, so the text column
        // starts at 16 + 40 + 12 = 68dp.
        int padding = dpToPx(16);
        int badgeSize = dpToPx(16);
        int avatarSize = dpToPx(40);
        int paddingSide = dpToPx(10);

        FrameLayout.LayoutParams avatarParams = new FrameLayout.LayoutParams(avatarSize, avatarSize);
        avatarParams.gravity = android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL;
        avatarParams.setMarginStart(padding);
        avatar.setLayoutParams(avatarParams);

        FrameLayout.LayoutParams textContainerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        textContainerParams.gravity = android.view.Gravity.CENTER_VERTICAL;
        textContainerParams.setMarginStart(padding + avatarSize + dpToPx(12));
        // measure(0, 0) uses unspecified specs, so the label reports its natural width; a 50dp
        // label gives a 60dp end margin. When hidden, the fresh params carry no end margin and the
        // text runs to the cell edge.
        if (!joinedBadge.isHidden()) {
            joinedBadge.measure(0, 0);
            textContainerParams.setMarginEnd(joinedBadge.getMeasuredWidth() + dpToPx(10));
        }
        textContainer.setLayoutParams(textContainerParams);

        LinearLayout.LayoutParams rowContainerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        rowContainerParams.setMarginEnd(dpToPx(10));
        rowContainer.setLayoutParams(rowContainerParams);

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        titleText.setLayoutParams(titleParams);
        titleText.setGravity(android.view.Gravity.START);

        LinearLayout.LayoutParams verifiedParams = new LinearLayout.LayoutParams(badgeSize, badgeSize);
        // Half of the 16dp padding, an 8dp gap between the title and the badge.
        verifiedParams.setMarginStart(padding / 2);
        verifiedParams.setMarginEnd(dpToPx(10));
        verifiedParams.gravity = android.view.Gravity.CENTER;
        verifiedBadge.setLayoutParams(verifiedParams);

        LinearLayout.LayoutParams subscribersParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        subscribersParams.topMargin = dpToPx(2);
        subscribersText.setLayoutParams(subscribersParams);
        subscribersText.setGravity(android.view.Gravity.START);

        LinearLayout.LayoutParams linkParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        linkParams.topMargin = dpToPx(2);
        linkText.setLayoutParams(linkParams);
        linkText.setGravity(android.view.Gravity.START);

        FrameLayout.LayoutParams joinedParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        joinedParams.setMarginEnd(paddingSide);
        joinedParams.gravity = android.view.Gravity.END | android.view.Gravity.CENTER_VERTICAL;
        joinedBadge.setLayoutParams(joinedParams);

        FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                getSeparatorHeight()
        );
        lineParams.gravity = android.view.Gravity.BOTTOM;
        // The separator starts at 40 + 2 × 10 = 60dp, not at the text column's 68dp.
        lineParams.setMarginStart(avatarSize + paddingSide * 2);
        separatorView.setLayoutParams(lineParams);

        // The cell sets its own params as a FrameLayout child: full width and 79dp tall.
        FrameLayout.LayoutParams selfParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dpToPx(79)
        );
        setLayoutParams(selfParams);
    }

    @Override
    public boolean handleTouch(MotionEvent event, boolean sheetAvailable) {
        // Neither the event type nor sheetAvailable is read; every call notifies the listener and
        // returns true, consuming the event.
        if (listener != null) {
            listener.onTouched(this);
        }
        return true;
    }

    /**
     * Configure la cellule avec un objet de type Chat
     */
    @Override
    public void setChat(AChat chat) {
        // A non-channel chat makes this cast throw ClassCastException. A null chat is stored, and
        // the method returns with the views still showing the previous binding.
        this.channel = (ChannelChat) chat;

        if (channel == null) return;

        String title = channel.getTitle();
        String picUrl = channel.getPictureUrl();
        String link = channel.getChannelLink();

        // Hide first, then show only when verified, so a reused cell never keeps the badge from a
        // previous channel.
        verifiedBadge.hide();
        if (channel.isVerified()) {
            verifiedBadge.show();
        }

        titleText.setText(title);

        // Type "0" never shows a subscriber count; a negative count also hides the line. A null
        // type is treated as not "0".
        if (!"0".equals(channel.getChannelType())) {
            int subscribersCount = channel.getChannelSubscribers();
            // Zero still shows a formatted count; only a negative value hides the line.
            if (subscribersCount >= 0) {
                subscribersText.setVisibility(VISIBLE);
                subscribersText.setText(CountFormatter.formatSubscribers(subscribersCount));
            } else {
                subscribersText.setVisibility(GONE);
            }
        } else {
            subscribersText.setVisibility(GONE);
        }

        // A literal "null" string is treated like a missing link.
        if (StringHelper.isNullOrEmptyString(link) || link.equals("null")) {
            linkText.setVisibility(GONE);
        } else {
            // The stored link is turned into a share URL by the sync manager before it is
            // displayed.
            String finalLink = ServiceManager.getInstance().syncManager.getChannelShareUrl(link);
            linkText.setVisibility(VISIBLE);
            linkText.setText(finalLink);
        }

        String type = channel.getChannelType();
        // Types "0" and "1" use the official icon and "2" the business placeholder; null or any
        // other type keeps the generic channel icon.
        int placeholderResId = ThemeHelper.getChatTypeIcon(ChatModel.ChatType.CHANNEL);
        if (type != null && (type.equals("0") || type.equals("1"))) {
            placeholderResId = ThemeHelper.getThemedIcon("gochat_official");
        } else if (type != null && type.equals("2")) {
            placeholderResId = ThemeHelper.getThemedIcon("business_channel_placeholder");
        }

        // Without a picture URL the placeholder is set directly; otherwise the loader shows that
        // placeholder in place of the remote image.
        if (StringHelper.isNullOrEmptyString(picUrl)) {
            avatar.setImageResource(placeholderResId);
        } else {
            ImageLoader.loadWithPlaceholderOverride(picUrl, placeholderResId, avatar);
        }

        if (channel.isChannelJoined()) {
            joinedBadge.show();
        } else {
            joinedBadge.hide();
        }

        // Must come after the joined label's visibility is set, because the text column's end
        // margin is computed from it.
        updateLayout();
    }

    /**
     * Also resets the avatar to the person-type icon; the channel image set by setChat is not
     * restored here. Each view is null-checked before styling.
     */
    private void applyTheme() {
        if (avatar != null) {
            avatar.setImageResource(ThemeHelper.getChatTypeIcon(ChatModel.ChatType.PERSON));
        }

        if (separatorView != null) {
            separatorView.setBackgroundColor(getColor("separator_top"));
        }

        if (joinedBadge != null) {
            joinedBadge.applyLabelFont(12, 12, getColor("shortcut_bg_selected"));
            joinedBadge.setTextBackground(getColor("smiles_expire_bg"));
        }

        if (linkText != null) {
            applyFont(linkText, 0, 12, getColor("grey_color"));
        }
        if (subscribersText != null) {
            applyFont(subscribersText, 0, 12, getColor("grey_color"));
        }

        if (verifiedBadge != null) {
            verifiedBadge.setImageResource(ThemeHelper.getThemedIcon("blue_check"));
        }
        if (titleText != null) {
            applyFont(titleText, 0, 16, getColor("navigation_title"));
        }

        setBackgroundColor(getColor("bottom_sheet_bg"));
    }

    /**
     * Null before the first setChat and after a null chat is bound.
     */
    public ChannelChat getChannel() {
        return channel;
    }

    @Override
    public void hideSheet() {
        separatorView.setVisibility(VISIBLE);
    }

    @Override
    public void closeSheet() {
        // INVISIBLE keeps the separator's space, so the row does not shift when it reappears.
        separatorView.setVisibility(INVISIBLE);
    }

    @Override
    public void onThemeChanged(String newTheme) {
        // Restyles fonts and colours from the current theme; bound text and visibility stay as
        // they are.
        applyTheme();
    }

    /**
     * This and the following overrides are empty, so actions, attaching a touch listener, sheet
     * settling, swipe toggling and message binding do nothing for this cell.
     */
    @Override
    public void performAction(int action) {
    }

    @Override
    protected void attachTouchListener() {
    }

    @Override
    public void settleSheet() {
    }

    @Override
    public void setSheetSwipeEnabled(boolean enable) {
    }

    @Override
    public void bindChatWithMessage(AChat chat, Message msg) {
    }
}
