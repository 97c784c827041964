/*
 * Builds a 65dp list row for a contact: an avatar, a text column with a name row (name plus an
 * optional VIP badge) above a presentation line, an info icon at the end, and a bottom separator.
 * The row can be bound from a Contact model through setContact or from a JSON object through
 * setData. Both paths pick a display name and choose a remote picture or the person placeholder,
 * using the placeholder when isBlockedMe reports true. Both then set the VIP badge and call
 * updateLayout, which caps the name's width from the screen width so the badge stays in the row.
 */
package com.ixnenex.octochat.core.cells.chat;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import avatar.AvatarView;
import app.image.ImageLoader;
import app.call2.MediaTransfer;
import app.config.ThemeHelper;

import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.backend.managers.ChatContactManager;
import com.ixnenex.octochat.core.components.IconView;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.vip.VipBadgeView;

import org.json.JSONObject;

/**
 * ContactChatCell - Cellule de chat pour les contacts
 */
public class ContactChatCell extends ChatCell2 {

    // Vues
    protected AvatarView avatar;
    /**
     * Vertical column right of the avatar, with the name row above the presentation line.
     */
    protected LinearLayout textContainer;
    protected LinearLayout rowContainer;
    protected TextView nameText;
    protected TextView presentationText;
    protected IconView infoIcon;
    /**
     * Hidden from creation; updateLayout gives it a zero size while hidden.
     */
    protected VipBadgeView vipBadge;
    private View separatorView;

    // Données
    private com.ixnenex.core.sample.model.Contact contact = null;

    public ContactChatCell(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        avatar = new AvatarView(context);
        // Sets the placeholder at creation, so the avatar shows an icon before any binding.
        avatar.setImageResource(ThemeHelper.getChatTypeIcon(ChatModel.ChatType.PERSON));
        addView(avatar);

        textContainer = new LinearLayout(context);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        textContainer.setGravity(android.view.Gravity.START);
        addView(textContainer);

        rowContainer = new LinearLayout(context);
        rowContainer.setOrientation(LinearLayout.HORIZONTAL);
        // Index 0 keeps the name row above the presentation line added later.
        textContainer.addView(rowContainer, 0);

        nameText = new TextView(context);
        nameText.setSingleLine(true);
        nameText.setMaxLines(1);
        nameText.setEllipsize(android.text.TextUtils.TruncateAt.END);
        rowContainer.addView(nameText);

        vipBadge = new VipBadgeView(context);
        rowContainer.addView(vipBadge);
        vipBadge.hide();

        presentationText = new TextView(context);
        presentationText.setSingleLine(false);
        presentationText.setMaxLines(2);
        presentationText.setEllipsize(android.text.TextUtils.TruncateAt.END);
        textContainer.addView(presentationText);

        infoIcon = new IconView(context);
        addView(infoIcon);

        separatorView = new View(context);
        addView(separatorView);

        // Runs after the views exist, since it styles them.
        applyTheme();
    }

    @Override
    protected void updateLayout() {
        int padding = dpToPx(16);
        int paddingSide = dpToPx(10);
        int paddingLeft = dpToPx(12);
        int avatarSize = dpToPx(40);
        int infoSize = dpToPx(20);
        int paddingRight = dpToPx(16);
        int nameWidth = LinearLayout.LayoutParams.WRAP_CONTENT;

        // Width left for the name row after fixed spacing and icons. On a 360dp screen that is 360
        // − 10 − 12 − 16 − 16 − 20 − 40 = 246dp.
        int avail = getScreenWidth() - paddingSide - paddingLeft - padding - paddingRight - infoSize - avatarSize;
        Point badgeSizePt = new Point(0, 0);
        // A shown badge reserves a fixed 42×18dp; a hidden one reserves nothing.
        if (vipBadge != null && !vipBadge.isHidden()) {
            badgeSizePt = new Point(dpToPx(42), dpToPx(18));
        }

        FrameLayout.LayoutParams avatarParams = new FrameLayout.LayoutParams(avatarSize, avatarSize);
        avatarParams.gravity = android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL;
        avatarParams.setMarginStart(padding);
        avatar.setLayoutParams(avatarParams);

        FrameLayout.LayoutParams textContainerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        textContainerParams.gravity = android.view.Gravity.CENTER_VERTICAL;
        textContainerParams.setMarginStart(padding + avatarSize + paddingLeft);
        textContainer.setLayoutParams(textContainerParams);

        // An unspecified measure gives the text's full single-line width, so the name must be set
        // before this runs; both bind methods set it first.
        nameText.measure(0, 0);
        int wip = nameText.getMeasuredWidth();

        LinearLayout.LayoutParams rowContainerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        rowContainerParams.gravity = android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL;
        rowContainerParams.setMarginEnd(paddingSide);
        rowContainer.setLayoutParams(rowContainerParams);

        // Limite la largeur du nom pour laisser la place au badge VIP
        if (wip > avail - badgeSizePt.x) {
            nameWidth = avail - badgeSizePt.x;
        }

        // The name keeps WRAP_CONTENT unless it is too wide. For example, a 300dp name with the
        // badge showing on a 360dp screen is capped at 246 − 42 = 204dp, and the end ellipsis
        // trims the rest.
        LinearLayout.LayoutParams nameTextParams = new LinearLayout.LayoutParams(nameWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        nameText.setLayoutParams(nameTextParams);
        nameText.setGravity(android.view.Gravity.START);

        // Zero width and height while hidden, so the badge takes no room in the row.
        LinearLayout.LayoutParams vipBadgeParams = new LinearLayout.LayoutParams(badgeSizePt.x, badgeSizePt.y);
        vipBadgeParams.gravity = android.view.Gravity.END | android.view.Gravity.CENTER_VERTICAL;
        vipBadge.setLayoutParams(vipBadgeParams);

        LinearLayout.LayoutParams presentationTextParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        presentationTextParams.topMargin = dpToPx(2);
        // Keeps the presentation text clear of the info icon at the row's end by an avatar-width
        // margin.
        presentationTextParams.setMarginEnd(avatarSize);
        presentationText.setLayoutParams(presentationTextParams);
        presentationText.setGravity(android.view.Gravity.START);

        FrameLayout.LayoutParams infoIconParams = new FrameLayout.LayoutParams(infoSize, infoSize);
        infoIconParams.setMarginEnd(paddingRight);
        infoIconParams.gravity = android.view.Gravity.END | android.view.Gravity.CENTER_VERTICAL;
        infoIcon.setLayoutParams(infoIconParams);

        FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                getSeparatorHeight()
        );
        lineParams.gravity = android.view.Gravity.BOTTOM;
        lineParams.setMarginStart(avatarSize + paddingSide * 2);
        separatorView.setLayoutParams(lineParams);

        // The cell sets its own params as a FrameLayout child: full width and 65dp tall.
        FrameLayout.LayoutParams selfParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dpToPx(65)
        );
        setLayoutParams(selfParams);
    }

    @Override
    public boolean handleTouch(MotionEvent event, boolean sheetAvailable) {
        // Every touch notifies the listener and is consumed, whatever its type.
        if (listener != null) {
            listener.onTouched(this);
        }
        return true;
    }

    @Override
    public void setContact(com.ixnenex.core.sample.model.Contact contact) {
        // A null contact is stored, and the method returns with the views still showing the
        // previous binding.
        this.contact = contact;

        if (contact == null) return;

        String name = contact.getName();
        String phone = contact.getPhoneNumber();
        // The username form replaces the phone number when one is returned; null keeps the raw
        // number.
        String withUsername = com.ixnenex.core.Core.INSTANCE.getPhoneNumberWithUsername(phone);
        if (withUsername != null) phone = withUsername;

        // Looked up by contact id; when true, the picture URL is blanked so the placeholder shows.
        boolean blocked = ChatContactManager.getInstance().isBlockedMe(contact.getId());
        // If the name is empty, the phone number (or username) is shown instead.
        String displayName = (name == null || name.isEmpty()) ? phone : name;

        nameText.setText(displayName);

        int placeholderId = ThemeHelper.getChatTypeIcon(ChatModel.ChatType.PERSON);
        String pictureUrl = blocked ? "" : contact.getPictureUrl();
        if (pictureUrl != null && !pictureUrl.isEmpty()) {
            ImageLoader.loadWithPlaceholderOverride(pictureUrl, placeholderId, avatar);
        } else {
            avatar.setImageResource(placeholderId);
        }

        presentationText.setText(contact.getPresentationSentence());

        // Hide, then show only for VIP contacts, so a reused cell never keeps a stale badge.
        vipBadge.hide();
        if (contact.isVip()) {
            vipBadge.show();
        }

        // Runs last because the name width and the badge size both depend on the text and
        // visibility set above.
        updateLayout();
    }

    @Override
    public void setData(JSONObject data) {
        // The superclass handles the data first; a null object then stops all binding here.
        super.setData(data);

        if (data == null) return;

        // optString returns an empty string for a missing key, so the emptiness checks below need
        // no null guards.
        String name = data.optString("displayName");
        String phone = data.optString("mobileNumber");
        String username = data.optString("username");
        String presentation = data.optString("description");
        // Unlike setContact, the blocked check here is keyed by username, not id.
        boolean blocked = ChatContactManager.getInstance().isBlockedMe(username);
        String imageUrl = data.optString("image");

        // A path not starting with "http" is expanded to a full URL by MediaTransfer; an http or
        // https URL is used as is.
        if (!imageUrl.isEmpty() && !imageUrl.startsWith("http")) {
            imageUrl = MediaTransfer.buildUrl(imageUrl);
        }

        // An empty displayName falls back to the mobile number.
        String displayName = name.isEmpty() ? phone : name;

        nameText.setText(displayName);

        int placeholderId = ThemeHelper.getChatTypeIcon(ChatModel.ChatType.PERSON);
        if (blocked) imageUrl = "";
        if (imageUrl != null && !imageUrl.isEmpty()) {
            ImageLoader.loadWithPlaceholderOverride(imageUrl, placeholderId, avatar);
        } else {
            avatar.setImageResource(placeholderId);
        }

        presentationText.setText(presentation);

        vipBadge.hide();
        // optBoolean yields false for a missing key, leaving the badge hidden.
        if (data.optBoolean("isVip")) {
            vipBadge.show();
        }

        // Recomputes widths for the new name and badge state; contact is not set by this path.
        updateLayout();
    }

    /**
     * Styles the separator, texts, info icon and background; the avatar and VIP badge are not
     * touched.
     */
    private void applyTheme() {
        if (separatorView != null) {
            separatorView.setBackgroundColor(getColor("separator_top"));
        }

        if (nameText != null) {
            applyFont(nameText, 0, 16, getColor("navigation_title"));
        }
        if (presentationText != null) {
            applyFont(presentationText, 0, 12, getColor("grey_color"));
        }

        if (infoIcon != null) {
            infoIcon.setImageResource(ThemeHelper.getThemedIcon("info_orange"));
        }

        setBackgroundColor(getColor("bottom_sheet_bg"));
    }

    /**
     * Null until setContact binds one; binding through setData leaves it unchanged.
     */
    public com.ixnenex.core.sample.model.Contact getContact() {
        return contact;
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
        // Restyles from the current theme without touching bound text or images.
        applyTheme();
    }

    /**
     * This and the following overrides are empty, so message binding, actions, attaching a touch
     * listener, sheet settling and swipe toggling have no effect on this cell.
     */
    @Override
    public void bindChatWithMessage(AChat chat, Message msg) {
    }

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
}
