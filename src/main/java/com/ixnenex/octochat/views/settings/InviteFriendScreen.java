/*
 * Builds an invite screen that stacks an illustration, an optional referral code row, a note and a
 * send button in a vertical LinearLayout inside a NestedScrollView, all created in initContext.
 * setData fills the code, titles, note, invite source and phone number from a JSON object, and
 * shows the code row only for a non-empty code. Tapping the code copies it to the clipboard, and
 * the button fills a themed message template and hands it, with the stored phone number, to
 * ChatActionController. applyStyles runs at creation and again on every theme change, while
 * layoutViews is only called from initContext.
 */
package com.ixnenex.octochat.views.settings;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.PrimaryButton;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.ContactsPermissionView;

import app.config.ThemeHelper;
import analytics.EventTracker;

import org.json.JSONObject;

public class InviteFriendScreen extends NavBarMenuView {

    private ContactsPermissionView illustration;
    private LinearLayout contentLayout;
    private NestedScrollView scrollView;
    private TextView noteText;
    private TextView codeLabel;
    private FrameLayout codeContainer;
    private TextView codeText;
    private PrimaryButton inviteButton;

    /**
     * Both stay null until setData receives the matching key; a later setData without that key
     * keeps the earlier value.
     */
    private String phoneNumber;
    private String inviteSource;

    /**
     * The same string serves as both the clip label and its content; the toast is shown only after
     * the clip has been set.
     */
    private void copyToClipboard (String text) {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText(text, text);
        clipboard.setPrimaryClip(clipData);
        ChatActionController.getInstance().showToast(localize("referral_code_copied"));
    }
    /**
     * Every touch event is consumed, so the code text never passes touches to its parent. A single
     * tap sends both ACTION_DOWN and ACTION_UP here, and only ACTION_UP copies the code and shows a
     * toast.
     */
    private boolean onCodeTouched(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && codeText.getText() != null) {
            copyToClipboard(codeText.getText().toString());
        }
        return true; // event consumed, stops propagation
    }

    /**
     * The code is read from codeText rather than from the data, so it is whatever setData last
     * wrote there, even if the code row is now hidden.
     */
    private void sendInvite(BaseView v) {
        String code = codeText.getText().toString();
        String link = ThemeHelper.gochatLinkUrl;
        // Placeholders are replaced in order, link first; e.g. template "Join $link, code $code"
        // with code AB12 gives "Join <link>, code AB12".
        String message = ThemeHelper.getString("smile_invitation_message").replace("$link", link).replace("$code", code);
        ChatActionController.getInstance().invite(phoneNumber, message);

        // The analytics event is sent only when setData supplied an inviteSource, whereas the
        // Invite_Friend event below is logged on every tap.
        if (inviteSource != null) {
            EventTracker.trackInviteFriends(inviteSource,true);
        }
        App.instance.logMissedCallEvent("Invite_Friend");
    }

    /**
     * Sets layout params for every child, using LinearLayout params for the views inside
     * contentLayout and FrameLayout params for the scroll view and content layout.
     */
    private void layoutViews() {
        int illOnWidth  = dpToPx(200);
        int illOnHeight = dpToPx(56);
        int sideMarginHugeLabel = dpToPx(44);
        int sideMargin = dpToPx(24);
        int buttonHeight = dpToPx(50);
        int defaultMargin = dpToPx(16);

        LinearLayout.LayoutParams butParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonHeight);
        butParams.setMarginEnd(sideMargin);
        butParams.setMarginStart(sideMargin);
        butParams.bottomMargin = defaultMargin;
        butParams.gravity = Gravity.BOTTOM;
        inviteButton.setLayoutParams(butParams);

        // measure(0,0) passes UNSPECIFIED specs, so the note is measured at its natural size
        // before its params are replaced.
        noteText.measure(0,0);
        LinearLayout.LayoutParams noteLabelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        noteLabelParams.gravity = Gravity.BOTTOM;
        noteLabelParams.setMargins(sideMarginHugeLabel,0,sideMarginHugeLabel, defaultMargin);
        noteText.setLayoutParams(noteLabelParams);
        noteText.setGravity(Gravity.CENTER);

        // Code
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonHeight);
        labelParams.setMargins(sideMargin, defaultMargin, sideMargin, defaultMargin);
        labelParams.gravity = Gravity.BOTTOM;
        codeContainer.setLayoutParams(labelParams);
        FrameLayout.LayoutParams codeParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Wrapping content and centring lets the code and its copy icon sit in the middle of the
        // fixed-height box.
        codeParams.gravity = Gravity.CENTER;
        codeText.setLayoutParams(codeParams);
        // Label
        LinearLayout.LayoutParams codeLabelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        codeLabelParams.bottomMargin = defaultMargin;
        codeLabelParams.topMargin = defaultMargin;
        codeLabelParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        codeLabel.setLayoutParams(codeLabelParams);

        LinearLayout.LayoutParams illParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        illParams.gravity = Gravity.TOP;
        illParams.topMargin = dpToPx(40);
        illustration.setLayoutParams(illParams);

        // layout
        FrameLayout.LayoutParams scrParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The scroll view starts 56dp below the top of this screen.
        scrParams.topMargin = dpToPx(56);
        scrollView.setLayoutParams(scrParams);

        FrameLayout.LayoutParams conParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        contentLayout.setLayoutParams(conParams);
    }

    /**
     * Each view is null-checked, so a call made before initContext has created them styles only
     * those that already exist.
     */
    private void applyStyles()
    {
        int accent = getColor("secondary_button");

        if (illustration != null) {
            illustration.setIllustrationResource(ThemeHelper.getThemedIcon("invite_friends_illustration"));
        }
        if (inviteButton != null) {
            inviteButton.onThemeChanged(ThemeHelper.theme);
        }
        // Referral code text with copy icon
        if (codeText != null) {
            applyFont(codeText, 5, 15, accent);

            // tintDrawable puts an SRC_IN filter on the drawable it loads for this id; the view
            // then loads the icon again by id as its end compound drawable.
            tintDrawable(ThemeHelper.getThemedIcon("invite_copy"), accent);
            codeText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, ThemeHelper.getThemedIcon("invite_copy"), 0);
        }
        // Referral code background
        if (codeContainer != null) {
            int borderId = ThemeHelper.getThemedIcon("referral_code_bg");
            tintDrawable(borderId, accent);
            // The border drawable is tinted with the accent colour first and then loaded again by
            // id as the container background.
            codeContainer.setBackground(getContext().getDrawable(borderId));
        }

        if (codeLabel != null) {
            applyFont(codeLabel, 0, 15, getColor("grey_color"));
        }
        if (noteText != null) {
            applyFont(noteText, 0, 13, getColor("about_color"));
        }
    }
    /**
     * SRC_IN keeps the drawable's alpha shape and fills it with the colour; nothing is returned,
     * so only the Drawable instance fetched here gets the filter.
     */
    public void tintDrawable(int drawableResId, int color) {
        Drawable drawable = getResources().getDrawable(drawableResId);
        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    }
    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        scrollView = new NestedScrollView(context);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Blocking descendant focus keeps the children from taking focus inside the scroll view.
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        noteText = new TextView(context);
        noteText.setText(localize("invite_friend_note"));
        noteText.setLetterSpacing(0.01f);

        illustration = new ContactsPermissionView(context);
        // The illustration's own button is hidden and given no tap listener, so only the
        // illustration, title and description are used.
        illustration.button.hide();
        illustration.button.setText(localize("start_new_conversation"));
        illustration.button.setOnTapListener(null);
        illustration.setTitleDescription(localize("invite_and_earn_points"), localize("earn_smiles_points"));
        illustration.setTitleTopMargin(dpToPx(24));
        illustration.setIllustrationSize(dpToPx(247), dpToPx(247));

        codeLabel = new TextView(context);
        codeLabel.setText(localize("your_referral_code"));
        codeLabel.setVisibility(GONE);

        codeContainer = new FrameLayout(context);
        codeContainer.setVisibility(GONE);

        codeText = new TextView(context);
        codeText.setLetterSpacing(-0.02f);
        // A touch listener rather than a click listener is used; onCodeTouched consumes every
        // event and copies on ACTION_UP.
        codeText.setOnTouchListener(this::onCodeTouched);
        codeContainer.addView(codeText);

        inviteButton = new PrimaryButton(context);
        inviteButton.setText(localize("send_invite"));
        inviteButton.getLabel().setLetterSpacing(0.01f);
        inviteButton.setOnTapListener(this::sendInvite);

        addView(scrollView);
        scrollView.addView(contentLayout);
        contentLayout.addView(illustration);
        contentLayout.addView(codeLabel);
        contentLayout.addView(codeContainer);
        contentLayout.addView(noteText);
        contentLayout.addView(inviteButton);

        applyStyles();
        layoutViews();
    }
    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);

        if (mNavigationView != null) {
            mNavigationView.showBackButton();
        }
        applyStyles();
    }
    @Override
    public void setData(JSONObject data) {
        super.setData(data);

        if(data.has("referral_code") && !data.optString("referral_code").isEmpty()) {
            codeText.setText(data.optString("referral_code"));
            codeContainer.setVisibility(VISIBLE);
            codeLabel.setVisibility(VISIBLE);
        }else {
            codeContainer.setVisibility(GONE);
            codeLabel.setVisibility(GONE);
        }
        if (data.has("big_title")) {
            illustration.setTitleDescription(data.optString("big_title"), data.optString("desc"));
        }

        if (data.has("note")) {
            noteText.setText(data.optString("note"));
        }

        if (data.has("inviteSource")) {
            inviteSource = data.optString("inviteSource");
        }
        if (data.has("phoneNumber")) {
            phoneNumber = data.optString("phoneNumber");
        }
    }
    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("invite_a_friend_title"), true);
    }
    public InviteFriendScreen(Context context) {
        super(context);
    }
}
