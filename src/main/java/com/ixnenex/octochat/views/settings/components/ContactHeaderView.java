/*
 * Builds a contact profile header by giving each child an absolute top margin computed in code,
 * instead of relying on a stacking layout. initContext creates and styles the name, status,
 * divider and blocked-badge views, adds them, then runs one layout pass. Later mutators for
 * badges, the action row, styles and visibility each end by calling requestLayout(boolean), which
 * reruns layoutViews and refreshes contentHeight. The VIP badge and the action row are created on
 * demand, and layoutViews reserves room on the end side for them when they are showing. Taps on
 * labels, icons and the VIP badge go to the optional ProfileHeaderListener as name, status or
 * option-id callbacks.
 */
package com.ixnenex.octochat.views.settings.components;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;
import app.util.StringUtils2;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.ThemedButton;
import com.ixnenex.octochat.views.vip.VipBadgeView;

/**
 * Header block for a contact profile: name label with sub-label, divider,
 * status label with sub-label, a blocked badge, an optional VIP badge and an
 * optional row of chat / audio call / video call icons.
 */

public class ContactHeaderView extends BaseView {

    // ── Views ─────────────────────────────────────────────────────────────────

    protected TextView      nameLabel;
    protected TextView      nameSubLabel;

    protected View          divider;
    protected LinearLayout  statusContainer;
    protected TextView      statusLabel;
    protected TextView      statusSubLabel;
    protected VipBadgeView  vipBadge;

    /**
     * Sits at the end of the status block. While it is shown, its measured label width is taken
     * off the end of both status labels.
     */
    protected ThemedButton  blockedBadge;
    /**
     * Null until showActionRow runs. layoutViews reserves space for it only while it exists and is
     * VISIBLE, so setting it INVISIBLE frees the end margin of the name.
     */
    protected LinearLayout  actionRow;
    protected ImageView     chatIcon;
    protected ImageView     audioCallIcon;
    protected ImageView     videoCallIcon;

    // ── Listener ──────────────────────────────────────────────────────────────

    public ProfileHeaderListener listener;

    /**
     * Content height computed by {@link #layoutViews}.
     */
    public int contentHeight;
    /**
     * Read once in initContext. When true, the four labels are forced to RTL text direction and
     * every text setter adds an LTR mark.
     */
    private boolean rtl;
    // ── Constructor ───────────────────────────────────────────────────────────

    public ContactHeaderView(@NonNull Context context) {
        super(context);
    }

    // ── Initialisation ────────────────────────────────────────────────────────
    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        // Must be set before the RTL text-direction block below, which reads it.
        rtl= isRtlLayout();
        // Starting value only; the requestLayout call at the end of this method replaces it with
        // the computed height.
        contentHeight = dpToPx(153);

        nameLabel = new TextView(context);
        nameLabel.setSingleLine(true);
        nameLabel.setEllipsize(TextUtils.TruncateAt.END);
        nameLabel.setOnClickListener(this::onNameLabelClicked);
        applyFont(nameLabel, 5, 22, getColor("navigation_title"));
        setLineHeight(nameLabel, 28);
        nameLabel.setText(localize("name"));

        nameSubLabel = new TextView(context);
        nameSubLabel.setOnClickListener(this::onNameSubLabelClicked);
        applyFont(nameSubLabel, Typeface.NORMAL, 12, getColor("about_color"));
        setLineHeight(nameSubLabel, 16);

        divider = new View(context);
        divider.setBackgroundColor(getColor("separator_bottom"));

        statusContainer = new LinearLayout(context);
        statusContainer.setOrientation(LinearLayout.VERTICAL);

        statusLabel = new TextView(context);
        statusLabel.setOnClickListener(this::onStatusLabelClicked);
        applyFont(statusLabel, Typeface.NORMAL, 12, getColor("about_color"));
        setLineHeight(statusLabel, 16);
        statusLabel.setText(localize("status"));

        statusSubLabel = new TextView(context);
        statusSubLabel.setOnClickListener(this::onStatusSubLabelClicked);
        applyFont(statusSubLabel, Typeface.NORMAL, 14, getColor("navigation_title"));
        statusSubLabel.setLineSpacing(spToPx(6), 1);
        statusSubLabel.setLetterSpacing(0.01f);
        setLineHeight(statusSubLabel, 20);
        statusSubLabel.setText(localize("hey_there"));

        blockedBadge = new ThemedButton(context);
        blockedBadge.setClickable(false);
        // Any periods in the localized blocked string are removed before it becomes the badge
        // text.
        blockedBadge.setText(ThemeHelper.getString("blocked_status").replace(".", ""));
        blockedBadge.applyColors(getColor("delete_button"),getColor("delete_button"),getColor("white"));
        applyFont(blockedBadge.getLabel(), Typeface.NORMAL, 12,  getColor("white"));
        // Starts hidden, so the first layout pass leaves blockedBadgeDim at 0,0 and the status
        // labels lose no width to it.
        blockedBadge.hide();

        if(rtl){
            nameLabel.setTextDirection(View.TEXT_DIRECTION_RTL);
            nameSubLabel.setTextDirection(View.TEXT_DIRECTION_RTL);
            statusLabel.setTextDirection(View.TEXT_DIRECTION_RTL);
            statusSubLabel.setTextDirection(View.TEXT_DIRECTION_RTL);
        }
        // Children must be attached before the layout pass, because that pass sets layout params
        // on them and measures the status container.
        addChildViews();
        // GET FOCUS
        setFocusable(true);
        setFocusableInTouchMode(true);
        // The false becomes the compactSecondLabel argument of layoutViews. The first pass
        // therefore takes the non-compact branch and keeps the status sub-label on one line.
        requestLayout(false);
    }

    /**
     * The two status labels go inside the vertical statusContainer rather than into the header
     * directly. Their LinearLayout params are assigned later in layoutViews.
     */
    protected void addChildViews(){
        addView(nameLabel);
        addView(nameSubLabel);
        addView(divider);
        addView(statusContainer);
        statusContainer.addView(statusLabel);
        statusContainer.addView(statusSubLabel);
        addView(blockedBadge);
    }


    // ── Second-label visibility ───────────────────────────────────────────────

    public void showSecondLabels() {
        // Does not relayout. The status block counts toward contentHeight only once both labels
        // are VISIBLE and a later layout pass runs.
        statusLabel.setVisibility(VISIBLE);
        statusSubLabel.setVisibility(VISIBLE);
    }

    public void hideSecondLabels() {
        statusLabel.setVisibility(GONE);
        statusSubLabel.setVisibility(GONE);
    }

    /**
     * INVISIBLE keeps the divider's height in the cursor arithmetic. With both status labels GONE,
     * the status block drops out of contentHeight.
     */
    public void hideSecondLabelsAndDivider(boolean forceLayout) {
        statusLabel.setVisibility(GONE);
        statusSubLabel.setVisibility(GONE);
        divider.setVisibility(INVISIBLE);
        requestLayout(forceLayout);
    }

    public void showBlockedBadge(boolean visible, boolean forceLayout) {
        // Visibility decides whether layoutViews reserves the badge label's width at the end of
        // the status lines.
        if (visible) { blockedBadge.show(); } else { blockedBadge.hide(); }
        requestLayout(forceLayout);
    }

    // ── VIP badge ─────────────────────────────────────────────────────────────

    public void showVipBadge(boolean large, boolean visible) {
        // The badge is created only once, so the large flag from the first call fixes the icon for
        // all later calls.
        if (vipBadge == null) {
            vipBadge = new VipBadgeView(getContext());
            if (large) {
                vipBadge.setImageResource(ThemeHelper.getThemedIcon("vip_icon"));
            } else {
                vipBadge.setImageResource(ThemeHelper.getThemedIcon("vip_small_icon"));
            }
            vipBadge.setOnTapListener(this::onVipTapped);
            addView(vipBadge);
        }
        if (visible) { vipBadge.show(); } else { vipBadge.hide(); }
        requestLayout(false);
    }

    public void hideVipBadge() {
        // Does not relayout, so any width the name lost to the badge stays narrowed until the next
        // requestLayout.
        if (vipBadge != null) vipBadge.hide();
    }

    // ── Action row ────────────────────────────────────────────────────────────

    public void showActionRow(boolean forceLayout) {
        // Every call builds a new row with three new icons and adds it to the header; the fields
        // then refer to the newest ones.
        actionRow = new LinearLayout(getContext());
        actionRow.setOrientation(LinearLayout.HORIZONTAL);
        actionRow.setVisibility(VISIBLE);

        chatIcon       = new ImageView(getContext());
        audioCallIcon  = new ImageView(getContext());
        videoCallIcon  = new ImageView(getContext());

        chatIcon.setImageResource(ThemeHelper.getThemedIcon("profile_write_chat"));
        audioCallIcon.setImageResource(ThemeHelper.getThemedIcon("profile_audio_call"));
        videoCallIcon.setImageResource(ThemeHelper.getThemedIcon("profile_video_call"));

        // Child order from the start side is video call, chat, then audio call.
        actionRow.addView(videoCallIcon);
        actionRow.addView(chatIcon);
        actionRow.addView(audioCallIcon);

        chatIcon.setOnClickListener(this::onChatClicked);
        audioCallIcon.setOnClickListener(this::onAudioCallClicked);
        videoCallIcon.setOnClickListener(this::onVideoCallClicked);

        addView(actionRow);
        requestLayout(forceLayout);
    }

    /** Status title at 14dp, status body at 12dp, then lays out without compact second label. */
    public void applyCompactStyle() {
        statusLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        statusLabel.setTextColor(getColor("navigation_title"));
        statusSubLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        statusSubLabel.setTextColor(getColor("about_color"));
        nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        requestLayout(false);
    }

    /** Status title at 12dp, status body at 14dp, then lays out with compact second label. */
    public void applyExpandedStyle() {
        statusLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        statusLabel.setTextColor(getColor("about_color"));
        statusSubLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        statusSubLabel.setTextColor(getColor("navigation_title"));
        nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        requestLayout(true);
    }

    // ── Layout ────────────────────────────────────────────────────────────────

    public void requestLayout(boolean forceLayout) {
        // The subLabelPadding argument is always -1 here, so the non-compact branch puts the
        // status sub-label on one line.
        layoutViews(forceLayout, -1);
    }

    /**
     * Walks a running cursorY down the header, sets each child's top margin from it, and stores
     * the final value in contentHeight. The name row is 32dp. A visible name sub-label adds 16dp
     * plus a 24dp gap. The separator adds its height plus 8dp. When both status labels are
     * VISIBLE, their measured container adds its height plus 12dp.
     */
    public void layoutViews(boolean compactSecondLabel, int subLabelPadding) {

        int paddingForName, paddingForSecondSub;
        int defaultPadding  = dpToPx(16);
        int minPadding      = defaultPadding;
        int smallPadding    = dpToPx(16);
        int largePadding    = dpToPx(20);

        // In compact mode the status sub-label may wrap. Otherwise it wraps only when
        // subLabelPadding is positive.
        if (compactSecondLabel) {
            paddingForName      = smallPadding;
            paddingForSecondSub = smallPadding;
            statusSubLabel.setSingleLine(false);
        } else {
            paddingForName      = 0;
            paddingForSecondSub = 0;
            statusLabel.setSingleLine(false);
            if (statusLabel.getLineCount() > 0) {
                paddingForSecondSub = largePadding;
            }
            // A subLabelPadding of zero or less, including the -1 passed by requestLayout, keeps
            // the status sub-label on one line.
            if (subLabelPadding > 0) {
                paddingForSecondSub = defaultPadding;
                statusSubLabel.setSingleLine(false);
            } else {
                paddingForSecondSub = minPadding;
                statusSubLabel.setSingleLine(true);
            }
        }

        int nameH      = dpToPx(32);
        int subH       = dpToPx(16);
        int sepHeight  = getSeparatorHeight();
        int badgeSize  = dpToPx(64);
        int badgeRightMargin = 0;
        Point blockedBadgeDim = new Point(0, 0);

        // Measuring with zero specs gives the label's natural width. The badge box becomes that
        // width plus 16dp, by 24dp high.
        if(!blockedBadge.isHidden()){
            blockedBadge.getLabel().measure(0,0);
            blockedBadgeDim = new Point(blockedBadge.getLabel().getMeasuredWidth() + (defaultPadding), dpToPx(24));
        }
        //ICONS
        if (actionRow != null && actionRow.getVisibility() == View.VISIBLE) {
           // Three 64dp icons minus 16dp, which is 192 - 16 = 176dp. That value becomes the end
           // margin for the name and its sub-label.
           int rightActionRowSize = badgeSize * 3  - defaultPadding;
            badgeRightMargin = rightActionRowSize;

            int actionRowY = 0;
            FrameLayout.LayoutParams actionRowLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, badgeSize);
            actionRowLp.topMargin = actionRowY ;
            actionRowLp.setMarginEnd(defaultPadding);

            // END gravity with a zero top margin pins the row to the top end corner, level with
            // the name.
            actionRowLp.gravity = Gravity.END;
            actionRow.setLayoutParams(actionRowLp);

            // Each icon gets its own 64dp square params with a -12dp end margin, so neighbouring
            // icons overlap.
            LinearLayout.LayoutParams avatarLp = new LinearLayout.LayoutParams(badgeSize, badgeSize);
            avatarLp.setMarginEnd(-dpToPx(12));
            videoCallIcon.setLayoutParams(avatarLp);

            LinearLayout.LayoutParams videoLp = new LinearLayout.LayoutParams(badgeSize, badgeSize);
            videoLp.setMarginEnd(-dpToPx(12));
            audioCallIcon.setLayoutParams(videoLp);

            LinearLayout.LayoutParams audioLp = new LinearLayout.LayoutParams(badgeSize, badgeSize);
            audioLp.setMarginEnd(-dpToPx(12));
            chatIcon.setLayoutParams(audioLp);
        }


        // --- NAME (absolute Y) ---
        int nameY = 0;
        FrameLayout.LayoutParams nameLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,nameH);
        nameLp.topMargin      = nameY;
        nameLp.setMarginStart(defaultPadding);
        nameLp.setMarginEnd(badgeRightMargin);
        // With no visible VIP badge and no action row, the end margin falls back to 16dp instead
        // of 0.
        if((vipBadge==null || vipBadge.isHidden())&& badgeRightMargin == 0) nameLp.setMarginEnd(defaultPadding);
        nameLp.gravity        = Gravity.TOP | Gravity.START;
        nameLabel.setLayoutParams(nameLp);

        // Places the badge just after the name text and narrows the name so the two do not
        // overlap.
        if(vipBadge!=null && !vipBadge.isHidden()) {
            // --- VIP BADGE (vertically centered on nameLabel, placed after it) ---
            Point vipDim          = new Point(dpToPx(65), dpToPx(28));
            // The widest the name may be: screen width minus the 65dp badge, minus any action-row
            // margin, minus 16dp on each side.
            int labelMatchParent  =  getScreenWidth() - vipDim.x - badgeRightMargin;
            labelMatchParent = labelMatchParent - defaultPadding*2;
            int vipLeft;
            FrameLayout.LayoutParams vipLp = new FrameLayout.LayoutParams(vipDim.x,vipDim.y);
            nameLabel.measure(0,0);
            int nameLabelWidth = nameLabel.getMeasuredWidth();
            // A name at or over the limit keeps the limit, widened by 32dp when the action row is
            // present. A shorter name shrinks to its measured width, plus 16dp when there is no
            // action row. Example at one pixel per dp with no row: a 100px name gives a width of
            // 116 and a badge start of 132. With a row, the same name gives 100 + 16 = 116 and a
            // badge start of 116 + 16 - 2 = 130.
            if(nameLabelWidth>=labelMatchParent){
                if(badgeRightMargin != 0) labelMatchParent += defaultPadding*2;
            }else{
                if(badgeRightMargin == 0) labelMatchParent=nameLabelWidth+defaultPadding;
                else labelMatchParent = nameLabelWidth;

            }
            if(badgeRightMargin == 0) vipLeft = labelMatchParent + defaultPadding;
            else {
                labelMatchParent += defaultPadding;
                vipLeft = labelMatchParent + defaultPadding - dpToPx(2);
            }


            // (32 - 28) / 2 = 2dp, which centres the 28dp badge on the 32dp name row.
            vipLp.topMargin = nameY + (nameH - vipDim.y) / 2;
            vipLp.setMarginStart(vipLeft);
            vipLp.gravity = Gravity.START;
            vipBadge.setLayoutParams(vipLp);
            // --- NAME LABEL WIDTH ---
            FrameLayout.LayoutParams nameLblLp = (FrameLayout.LayoutParams) nameLabel.getLayoutParams();
            nameLblLp.width = labelMatchParent;
            nameLabel.setLayoutParams(nameLblLp);
        }
        // --- NAME SUBLABEL ---
        int cursorY = nameY + nameH;
        if (nameSubLabel.getVisibility() == View.VISIBLE) {
            FrameLayout.LayoutParams subLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, subH);
            subLp.topMargin   = cursorY;
            subLp.setMarginStart(defaultPadding);
            subLp.setMarginEnd(badgeRightMargin);
            nameSubLabel.setLayoutParams(subLp);
            nameSubLabel.setGravity(Gravity.START | Gravity.TOP);

            // The 16dp row plus a 24dp gap before the divider; a hidden sub-label adds nothing.
            cursorY += subH + dpToPx(24);
        }

        // --- DIVIDER ---
        FrameLayout.LayoutParams divLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, sepHeight);
        divLp.topMargin  = cursorY;
        divLp.setMarginStart(minPadding);
        divider.setLayoutParams(divLp);
        // The divider's height is added whatever its visibility, so an INVISIBLE divider still
        // takes space.
        cursorY += sepHeight + dpToPx(8);

        // --- STATUS CONTAINER ---
        FrameLayout.LayoutParams ctnLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ctnLp.topMargin   = cursorY;
        statusContainer.setLayoutParams(ctnLp);

        // The status block is placed and counted only when both status labels are VISIBLE.
        // Otherwise contentHeight ends just after the divider gap.
        if (statusLabel.getVisibility() == View.VISIBLE && statusSubLabel.getVisibility() == View.VISIBLE) {
            LinearLayout.LayoutParams secLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            secLp.setMarginStart(minPadding);
            // The end margin reserves the blocked badge width plus 16dp, or 16dp alone while the
            // badge is hidden.
            secLp.setMarginEnd(blockedBadgeDim.x + minPadding);
            secLp.gravity      = Gravity.START;
            statusLabel.setLayoutParams(secLp);
            statusLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

            FrameLayout.LayoutParams blockedBadgeLp = new FrameLayout.LayoutParams(blockedBadgeDim.x, blockedBadgeDim.y);
            // The badge is a direct child of the header, so its top is cursorY plus 8dp rather
            // than an offset inside the status container.
            blockedBadgeLp.topMargin = dpToPx(8) + cursorY;
            blockedBadgeLp.setMarginEnd(minPadding);
            blockedBadgeLp.gravity = Gravity.END;
            blockedBadge.setLayoutParams(blockedBadgeLp);

            LinearLayout.LayoutParams secSubLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            secSubLp.topMargin = dpToPx(4);
            secSubLp.setMarginStart(minPadding);
            secSubLp.setMarginEnd(blockedBadgeDim.x + minPadding);
            secSubLp.bottomMargin = minPadding / 2;
            statusSubLabel.setLayoutParams(secSubLp);
            statusSubLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

            statusSubLabel.measure(0, 0);
            int h =  statusSubLabel.getMeasuredHeight();
            // The height is measured against the header width, so multi-line text wraps as it
            // will on screen.
            int containerWidth = getWidth() > 0 ? getWidth() : getScreenWidth();
            // An UNSPECIFIED height lets the container report the full wrapped height of its
            // children, including the sub-label's 4dp top margin and 8dp bottom margin.
            statusContainer.measure(View.MeasureSpec.makeMeasureSpec(containerWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // Adds the container height plus a 12dp gap below the status block.
            cursorY += statusContainer.getMeasuredHeight() + dpToPx(4) + dpToPx(8);
        }
       contentHeight = cursorY;
    }
    // ── Click handlers ────────────────────────────────────────────────────────────

    private void onNameLabelClicked(View v) {
        // Both the name and its sub-label report onNameTapped.
        if (listener != null) listener.onNameTapped();

    }

    private void onNameSubLabelClicked(View v) {
        if (listener != null) listener.onNameTapped();

    }

    private void onStatusLabelClicked(View v) {
        // Both status labels report onStatusTapped.
        if (listener != null) listener.onStatusTapped();

    }

    private void onStatusSubLabelClicked(View v) {
        if (listener != null) listener.onStatusTapped();

    }

    private void onChatClicked(View v){
        // The three icons report fixed option ids: open_chat, audio_call and video_call.
        if (listener != null) listener.onOptionSelected("open_chat");
    }
    private void onAudioCallClicked(View v){
        if (listener != null) listener.onOptionSelected("audio_call");
    }
    private void onVideoCallClicked(View v){
        if (listener != null) listener.onOptionSelected("video_call");
    }

    private void onVipTapped(BaseView view) {
        // VIP taps arrive through the BaseView tap listener and report vip_marker.
        if (listener != null) listener.onOptionSelected("vip_marker");
    }

    /**
     * In these accessors, "first" is the name pair and "second" is the status pair.
     */
    public TextView getFirstLabel()    { return nameLabel; }
    public TextView getFirstSubLabel() { return nameSubLabel; }
    public TextView getSecondLabel()    { return statusLabel; }
    public TextView getSecondSubLabel() { return statusSubLabel; }
    public boolean  isVipVisible()   { return vipBadge != null && !vipBadge.isHidden(); }

    @Override
    public void onThemeChanged(String themeName) {
        // Reapplies the colour keys used in initContext, so a theme switch repaints the text, the
        // divider and the blocked badge.
        super.onThemeChanged(themeName);
        nameLabel.setTextColor(getColor("navigation_title"));
        statusSubLabel.setTextColor(getColor("navigation_title"));
        nameSubLabel.setTextColor(getColor("about_color"));
        statusLabel.setTextColor(getColor("about_color"));
        blockedBadge.getLabel().setTextColor(getColor("white"));
        divider.setBackgroundColor(getColor("separator_bottom"));

        blockedBadge.applyColors(getColor("delete_button"),getColor("delete_button"),getColor("white"));
    }

    public void setFirstLabelText(String text) {
        // In RTL layouts the LTR mark is added before emptyIfNull runs, so addLtrMark sees the raw
        // text.
        if(rtl)text = StringUtils2.addLtrMark(text);
        nameLabel.setText(StringUtils2.emptyIfNull(text));
    }

    public void setSecondLabelText(String text) {
        if(rtl) text = StringUtils2.addLtrMark(text);
        statusLabel.setText(StringUtils2.emptyIfNull(text));
    }

    public void setSubFirstLabelText(String text) {
        if(rtl) text = StringUtils2.addLtrMark(text);
        nameSubLabel.setText(StringUtils2.emptyIfNull(text));
    }

    public void setSubSecondLabelText(String text) {
        if(rtl) text = StringUtils2.addLtrMark(text);
        statusSubLabel.setText(StringUtils2.emptyIfNull(text));
    }

    public void setActionRowVisible(boolean visible, boolean forceLayout) {
        // Requires showActionRow to have run first, because actionRow is null before that.
        // INVISIBLE makes layoutViews stop reserving the row's width.
        if (visible) actionRow.setVisibility(VISIBLE);
        else actionRow.setVisibility(View.INVISIBLE);
        requestLayout(forceLayout);
    }

    /**
     * Lines that are not editable no longer report taps to the listener; a broadcast keeps only its
     * name editable.
     */
    public void setLabelsEditable(boolean statusEditable, boolean nameEditable) {
        // The name and its sub-label share one flag; the status pair shares the other.
        nameLabel.setClickable(nameEditable);
        nameSubLabel.setClickable(nameEditable);
        statusLabel.setClickable(statusEditable);
        statusSubLabel.setClickable(statusEditable);
    }



    // ── Listener interface ────────────────────────────────────────────────────

    public interface ProfileHeaderListener {
        void onNameTapped();
        void onStatusTapped();
        void onOptionSelected(String optionId);
    }

}
