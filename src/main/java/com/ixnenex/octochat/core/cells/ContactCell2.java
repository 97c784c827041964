/*
 * Renders one contact row with an optional check icon, an avatar, a title row carrying a VIP
 * badge, a one-line subtitle and a bottom separator, all placed inside the BaseView frame.
 * initContext builds the child views once. setData fills them from a JSON contact object: it
 * resolves the display name, status, placeholder and picture, and dims the row for disabled or
 * blocked entries. layoutViews computes start margins from the check icon's visibility and narrows
 * the title when the badge would not fit, and setCheckVisible re-runs it. updateBlockedStatus
 * relies on the alpha that setData leaves behind.
 */
package com.ixnenex.octochat.core.cells;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.CommonUtils;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.backend.managers.ChatContactManager;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.vip.VipBadgeView;

import avatar.AvatarView;
import app.config.ThemeHelper;
import app.image.ImageLoader;
import app.call2.MediaTransfer;
import com.ixnenex.utils.StringHelper;

import org.json.JSONObject;

public class ContactCell2 extends BaseView {
    protected android.widget.ImageView checkIcon;
    protected AvatarView avatar;
    protected LinearLayout textColumn;
    protected TextView titleView;
    protected TextView subtitleView;
    protected View separator;
    protected VipBadgeView vipBadge;
    LinearLayout titleRow;

    public ContactCell2(Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // Check icon
        checkIcon = new ImageView(context);
        // Stretches the icon to fill the 22dp square that layoutViews gives it while visible.
        checkIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        this.addView(checkIcon);

        // Avatar
        avatar = new AvatarView(context);
        this.addView(avatar);

        // Text column (title + subtitle)
        textColumn = new LinearLayout(context);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        this.addView(textColumn);

        titleRow = new LinearLayout(context);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleView = new TextView(context);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        applyFont(titleView, 0, 16, getColor("text_color"));

        // Add VIP badge
        vipBadge = new VipBadgeView(context);

        titleRow.addView(titleView);
        titleRow.addView(vipBadge);
        // Inserted at index 0 so the title row stays above the subtitle, which is appended later.
        textColumn.addView(titleRow, 0);
        // The badge starts hidden. setData shows it only for isVip entries, and layoutViews gives
        // it zero size while hidden.
        vipBadge.hide();

        subtitleView = new TextView(context);
        subtitleView.setMaxLines(1);
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        applyFont(subtitleView, 0, 12, getColor("navigation_title"));
        // In right-to-left layouts both lines become right-to-left if their text has any strong
        // right-to-left character, and left-to-right otherwise.
        if (isRtlLayout()) {
            titleView.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
            subtitleView.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
        }
        textColumn.addView(subtitleView);

        // Separator
        separator = new View(context);
        separator.setBackgroundColor(getColor("gochat_separator"));
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{getColor("separator_top"), getColor("separator_bottom")});
        separator.setBackground(gradientDrawable);
        // The separator stays hidden until setData receives a non-null object.
        separator.setVisibility(GONE);
        this.addView(separator);

        this.setBackgroundColor(getColor("bottom_sheet_bg"));
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        // Null data leaves every child as it was; only the base class sees the null.
        if (data == null)
            return;
        separator.setVisibility(VISIBLE);
        // Looked up once and reused below: a contact who blocked this user gets no status line and
        // no remote picture.
        boolean isBlockedMe = ChatContactManager.getInstance().isBlockedMe(data.optString("id"));

        if(data.optBoolean("isChecked"))
        {
            checkIcon.clearColorFilter();
            checkIcon.setImageResource(ThemeHelper.getThemedIcon("blue_check"));
        }
        else
        {
            checkIcon.setImageResource(ThemeHelper.getThemedIcon("uncheck"));
        }
        // Use Octochat model field names: displayName, placeHolder, picture
        String nameFromDto = data.optString(data.has("displayName") ? "displayName" : "name");
        if(!nameFromDto.isEmpty() && CommonUtils.isPhoneLike(nameFromDto)){
            nameFromDto = CommonUtils.formatPhoneNumber(nameFromDto);
        }
        // If permission denied or local name missing, resolve the display name by phone
        String phoneForResolve = data.optString("phoneNumber");
        // The phone-based lookup also replaces a non-empty name when contacts permission is
        // missing. Without a phoneNumber the name is kept as it is, possibly empty.
        if (nameFromDto.isEmpty() || !PermissionsManager.getInstance().hasContactsPermission()) {
            if (!phoneForResolve.isEmpty()) {
                nameFromDto = com.ixnenex.octochat.model.ChatContactManager.getInstance().getDisplayName(phoneForResolve, data.optString("id"));
            }
        }
        final String title = nameFromDto;
        // set title
        titleView.setText(title);
        // hide vip badge
        vipBadge.hide();

        if(data.optBoolean("isVip"))
        {
            vipBadge.show();
        }
        // status -> subtitle
        subtitleView.setVisibility(VISIBLE);
        // The status is shown only when the key exists, its value is non-empty and the contact has
        // not blocked this user; every other case hides the subtitle.
        if (data.has("status") && !isBlockedMe) {
            if(!data.optString("status").isEmpty())
                subtitleView.setText(data.optString("status"));
            else
                subtitleView.setVisibility(GONE);
        } 
        else {
            subtitleView.setVisibility(GONE);
        }

        // placeholder resource - use Octochat model field: placeHolder
        int placeholderId = 0;
        // An explicit placeHolder resource id wins. Otherwise the icon follows the chat type,
        // where isBroadcast takes precedence over isGroupOrBroadcast and PERSON is the default.
        if(data.has("placeHolder")) {
            placeholderId = data.optInt("placeHolder");
        } else {
            // Use ThemeHelper to get chat type icon
            ChatModel.ChatType chatType = data.optBoolean("isBroadcast") ? ChatModel.ChatType.BROADCAST :
                                         data.optBoolean("isGroupOrBroadcast") ? ChatModel.ChatType.GROUP :
                                         ChatModel.ChatType.PERSON;
            placeholderId = ThemeHelper.getChatTypeIcon(chatType);
        }

        String username = Core.INSTANCE.getUsernameWithPhoneNumber(data.optString("phoneNumber"));
        if (StringHelper.isNullOrEmptyString(username)) {
            username = data.optString("phoneNumber");
        }

        // picture is preferred over image, and a non-empty value is turned into a full URL by
        // MediaTransfer.buildUrl.
        String picUrl = data.optString(data.has("picture") ? "picture" : "image");
        if (!picUrl.isEmpty()) {
            picUrl = MediaTransfer.buildUrl(picUrl);
        }
        avatar.invalidate();
        // The remote picture loads only when a URL exists and the contact has not blocked this
        // user. Otherwise the loader's image is cleared and the placeholder resource is set
        // directly.
        if (!StringHelper.isNullOrEmptyString(picUrl) && !isBlockedMe) {
            ImageLoader.loadWithPlaceholderOverride(picUrl, placeholderId, avatar);
        } else {
            ImageLoader.clearImage(avatar);
            avatar.setImageResource(placeholderId);
        }
        // Alpha persists on the view across setData calls, so it is reset here. Disabled rows are
        // dimmed to half and return early, so they never get the blocked subtitle.
        this.setAlpha(1f);
        if(data.optBoolean("disable")){
            this.setAlpha(0.5f);
            return;
        }
        // When ChatManager.isContactKnown returns true for the id, the subtitle is forced visible
        // with the localized blocked text and the row is dimmed, overriding the status chosen
        // above.
        if(data.has("id")){
            String contactNo = data.optString("id");
            boolean isBlocked = ChatManager.getInstance().isContactKnown(contactNo);
            if(isBlocked){
                subtitleView.setVisibility(VISIBLE);
                subtitleView.setText(localize("blocked_tap_unblock"));
                this.setAlpha(0.5f);
            }
        }
    }

    // Lays out the check icon, avatar, title/subtitle column and separator
    protected void layoutViews() {
        // Start positions derive from 16dp padding. With the check icon visible, the avatar starts
        // at 16+22+16 = 54dp and the text column at 54+40+12 = 106dp. In any other state the icon
        // gets a 0x0 size, the avatar starts at 16dp and the text at 68dp.
        int padding = dpToPx(16);
        int avatarSize = dpToPx(40);
        int separatorHeight = this.getSeparatorHeight();
        android.graphics.Point vipSize = new android.graphics.Point(0, 0);
        // A hidden badge keeps a 0x0 size so it takes no room in the title row.
        if(vipBadge != null && !vipBadge.isHidden())
            vipSize = new android.graphics.Point(dpToPx(42), dpToPx(18));
        int checkIconWidth = 0;
        int checkIconHeight = 0;
        int textColumnStart = padding;
        if (checkIcon.getVisibility() == VISIBLE) {
            checkIconWidth = dpToPx(22);
            checkIconHeight = dpToPx(22);
            textColumnStart = padding + checkIconWidth + padding;
        }

        int titleInset = textColumnStart + avatarSize + dpToPx(12);

        FrameLayout.LayoutParams checkLp = new FrameLayout.LayoutParams(checkIconWidth, checkIconHeight);
        checkLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        checkLp.setMarginStart(padding);
        checkIcon.setLayoutParams(checkLp);

        FrameLayout.LayoutParams avatarLp = new FrameLayout.LayoutParams(avatarSize, avatarSize);
        avatarLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        avatarLp.setMarginStart(textColumnStart);
        avatar.setLayoutParams(avatarLp);

        FrameLayout.LayoutParams textColumnLp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        textColumnLp.setMarginStart(titleInset);
        textColumnLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        textColumn.setLayoutParams(textColumnLp);

        LinearLayout.LayoutParams titleRowLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        titleRowLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        titleRow.setLayoutParams(titleRowLp);
        int badgeMargin  = dpToPx(10);
        int titleweight = LayoutParams.WRAP_CONTENT;
        // With the badge shown, the title is measured against the space after the inset. If inset
        // plus title would reach into the 42dp badge, the title shrinks by the badge plus its 10dp
        // margin. Example on a 360dp screen with a 68dp inset: a 280dp title gives 348 >= 318, so
        // it gets 280 - 52 = 228dp.
        if(!vipBadge.isHidden())
        {
            int maxTitleWidth = getScreenWidth() - titleInset;

            int titleWidth = View.MeasureSpec.makeMeasureSpec(maxTitleWidth, View.MeasureSpec.AT_MOST);
            int unspecifiedHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            titleView.measure(titleWidth, unspecifiedHeight);
            int measuredTitle = titleView.getMeasuredWidth();
            int totalTitle = titleInset + measuredTitle;
            if(totalTitle >= getScreenWidth() - vipSize.x)
            {
                titleweight = measuredTitle-(badgeMargin+vipSize.x);
            }
        }
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(titleweight, LayoutParams.WRAP_CONTENT);
        titleLp.setMarginEnd(badgeMargin);
        titleLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        titleView.setLayoutParams(titleLp);

        LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(vipSize.x, vipSize.y);
        badgeLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        vipBadge.setLayoutParams(badgeLp);

        LinearLayout.LayoutParams subtitleLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        subtitleView.setLayoutParams(subtitleLp);

        FrameLayout.LayoutParams sepLp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, separatorHeight);
        sepLp.gravity = Gravity.BOTTOM;
        // The separator starts at the title inset, so it underlines the text column but not the
        // avatar or check icon.
        sepLp.setMarginStart(titleInset);
        separator.setLayoutParams(sepLp);

        // The row itself always gets a fixed 60dp height.
        FrameLayout.LayoutParams rootLp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(60));
        this.setLayoutParams(rootLp);
    }

    /**
     * Hiding uses INVISIBLE, but layoutViews treats every non-VISIBLE state alike: the icon gets
     * zero size and the avatar moves back to the 16dp padding.
     */
    public void setCheckVisible(boolean visible) {
        if (visible) {
            checkIcon.setVisibility(VISIBLE);
            layoutViews();
        } else {
            checkIcon.setVisibility(INVISIBLE);
            layoutViews();
        }
    }

    // Update subtitle when blocked status changes
    public void updateBlockedStatus() {
        // Alpha below 1 is the marker setData leaves for disabled or blocked rows. Only the text
        // is swapped, so a subtitle that setData hid stays hidden.
        if (this.getAlpha() < 1.0f) {
            subtitleView.setText(localize("blocked_status"));
        }
    }

    @Override
    public JSONObject getData() {
        return super.getData();
    }
    
    /**
     * setData never resets the subtitle color, so a color set here stays until it is changed
     * again.
     */
    public void setSubtitleColor(int color){
        subtitleView.setTextColor(color);
    }


}
