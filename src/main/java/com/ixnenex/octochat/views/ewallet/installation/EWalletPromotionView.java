/*
 * Shows an e-wallet promotion screen: a scrollable column with a rounded banner, a bold
 * description and three icon-and-label rows, plus two buttons fixed to the bottom of the frame
 * outside the scrolling area. initContext creates every child view and attaches the buttons' tap
 * handlers, then calls layoutViews and setColors, so both of those need the children to exist
 * already. The get-started button hands walletSession to the installation flow of
 * ChatActionController. The explore button pushes an EWalletHomeView that receives the same
 * session as its pinCallback, and logs an analytics event. Theme changes re-run setColors so fonts
 * and colors follow the current theme.
 */
package com.ixnenex.octochat.views.ewallet.installation;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import analytics.EventTracker;

import app.listener.EWalletPinActionTextListener;

import app.events2.NotificationHub;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.components.IconLabelView2;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.components.PrimaryButton;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.ewallet.EWalletHomeView;

import app.config.ThemeHelper;

public class EWalletPromotionView extends NavBarMenuView {

    /**
     * Set by whoever creates this view, before either button is tapped; it is passed as-is to both
     * the installation flow and the home view, and stays null if never assigned.
     */
    public EWalletPinActionTextListener walletSession;
    protected ScrollView scrollView;
    protected LinearLayout contentLayout;
    protected ImageView bannerImage;
    protected TextView descriptionText;
    protected IconLabelView2 sendMoneyRow;
    protected IconLabelView2 remittanceRow;
    protected IconLabelView2 billsRow;
    public PrimaryButton getStartedButton;
    protected LabeledButton exploreButton;

    public EWalletPromotionView(@NonNull Context context) {
        super(context);
    }

    /**
     * Every child is null-checked, so this can run safely even if onThemeChanged fires before
     * initContext has built the views. Row labels get size 15 normal, the description 17 bold, and
     * both buttons 16 bold, each in its own theme color.
     */
    private void setColors() {
        int color = getColor("navigation_title");
        if (billsRow != null) {
            applyFont(billsRow.getLabel(), Typeface.NORMAL, 15, color);
        }
        if (remittanceRow != null) {
            applyFont(remittanceRow.getLabel(), Typeface.NORMAL, 15, color);
        }
        if (sendMoneyRow != null) {
            applyFont(sendMoneyRow.getLabel(), Typeface.NORMAL, 15, color);
        }
        if (descriptionText != null) {
            applyFont(descriptionText, Typeface.BOLD, 17, color);
        }
        if (exploreButton != null) {
            applyFont(exploreButton.getLabel(), Typeface.BOLD, 16, getColor("secondary_button"));
        }
        if (getStartedButton != null) {
            applyFont(getStartedButton.getLabel(), Typeface.BOLD, 16, getColor("white"));
        }
        setBackgroundColor(getColor("background_color"));
    }

    /**
     * The sender is ignored; these adapters only match the tap-listener signature and route to the
     * protected getStarted and openExploreFeatures, which a subclass can override.
     */
    private void onGetStartedTapped(BaseView sender) {
        getStarted();
    }

    private void onExploreTapped(BaseView sender) {
        openExploreFeatures();
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // Scroll view wrapping the content
        scrollView = new ScrollView(context);
        scrollView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
        addView(scrollView);

        // Content container
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // A ScrollView accepts only one direct child, so all scrolling content goes into this
        // vertical LinearLayout instead of into the scroll view itself.
        scrollView.addView(contentLayout);

        // Banner image
        bannerImage = new ImageView(context);
        bannerImage.setImageResource(ThemeHelper.getThemedIcon("ewallet_promotion_banner"));
        bannerImage.setScaleType(ImageView.ScaleType.FIT_XY);
        // The outline is recomputed from the view's current width and height each time it is
        // requested, so the 12dp corner radius holds at any banner size.
        bannerImage.setOutlineProvider(new android.view.ViewOutlineProvider() {
            @Override
            public void getOutline(View view, android.graphics.Outline outline) {
                int radius = dpToPx(12);
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        // Without clip-to-outline the rounded outline would only shape shadows; this makes the
        // drawn image itself take the rounded corners.
        bannerImage.setClipToOutline(true);
        // Adding the banner through a protected hook, before the description, puts it at the top
        // of the column by default while letting a subclass place or omit it.
        addBannerImage();

        // Description text
        descriptionText = new TextView(context);
        descriptionText.setText(localize("link_ewallet_msg"));
        // setLineHeight exists only from API 28; on older devices only the line spacing set below
        // takes effect.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            descriptionText.setLineHeight(spToPx(22));
        }
        descriptionText.setLetterSpacing(-0.02f);
        descriptionText.setLineSpacing(spToPx(5), 1.0f);
        contentLayout.addView(descriptionText);

        // Send money row
        sendMoneyRow = new IconLabelView2(context);
        sendMoneyRow.setImageDrawable(ThemeHelper.getThemedIcon("send_money_start_view"));
        sendMoneyRow.setMultiLines(2);
        sendMoneyRow.setText(localize("send_money_msg"));
        sendMoneyRow.getLabel().setLetterSpacing(-0.02f);
        contentLayout.addView(sendMoneyRow);

        // International remittance row
        remittanceRow = new IconLabelView2(context);
        remittanceRow.setImageDrawable(ThemeHelper.getThemedIcon("international_remittance"));
        remittanceRow.setMultiLines(2);
        remittanceRow.setText(localize("transfer_money_msg"));
        remittanceRow.getLabel().setLetterSpacing(-0.02f);
        contentLayout.addView(remittanceRow);

        // Bills row
        billsRow = new IconLabelView2(context);
        billsRow.setImageDrawable(ThemeHelper.getThemedIcon("pay_utility_bills"));
        billsRow.setMultiLines(2);
        billsRow.setText(localize("pay_bills_msg"));
        billsRow.getLabel().setLetterSpacing(-0.02f);
        contentLayout.addView(billsRow);

        // Get Started button
        getStartedButton = new PrimaryButton(context);
        getStartedButton.setText(localize("get_started"));
        getStartedButton.setOnTapListener(this::onGetStartedTapped);
        getStartedButton.getLabel().setLetterSpacing(0.01f);
        // Both buttons are added to this view, not to contentLayout, so they stay in place while
        // the content scrolls.
        addView(getStartedButton);

        // Explore Features button
        exploreButton = new LabeledButton(context);
        exploreButton.setTextGravity(Gravity.CENTER);
        exploreButton.setText(localize("explore_features"));
        exploreButton.getLabel().setLetterSpacing(0.01f);
        exploreButton.setOnTapListener(this::onExploreTapped);
        addView(exploreButton);

        // layoutViews dereferences every child without null checks, so it must run only after all
        // of them are created above.
        layoutViews();
        setColors();
        // Registers this view on the notification hub for the FILL_OTP_FROM_SMS notification.
        NotificationHub.addListener("FILL_OTP_FROM_SMS", this);
    }

    /**
     * Builds a new home view on every tap, gives it the current session, and pushes it before
     * logging the click event.
     */
    protected void openExploreFeatures() {
        EWalletHomeView ewalletHomeView = new EWalletHomeView(getContext());
        ewalletHomeView.pinCallback = walletSession;
        setNavigationViewItemState(ewalletHomeView, true);
        EventTracker.getInstance().trackEvent("Click_Discover_GoChatPaymentsBanner_explorefeature");
    }

    /**
     * toolbarHeight and itemSpacing are already in pixels; the other sizes are dp values converted
     * where they are used.
     */
    protected void layoutViews() {
        int toolbarHeight = dpToPx(56);
        int buttonHeight = 50;
        int exploreHeight = 44;
        int bannerHeight = 208;
        int marginH = 16;
        int itemSpacing = dpToPx(40);

        // scrollView
        FrameLayout.LayoutParams scrollLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // Top margin is the 56dp toolbar plus 16dp, so the content starts just below the
        // navigation bar.
        scrollLayoutParams.topMargin = toolbarHeight + dpToPx(marginH);
        scrollLayoutParams.leftMargin = dpToPx(marginH);
        scrollLayoutParams.rightMargin = dpToPx(marginH);
        // Reserves room for both bottom buttons: 44 + 50 + 24 + 13 + 16 = 147dp. The explore
        // button occupies 13–57dp from the bottom and get-started occupies 73–123dp, so the scroll
        // area ends 24dp above get-started.
        scrollLayoutParams.bottomMargin = dpToPx(exploreHeight) + dpToPx(buttonHeight) + dpToPx(24) + dpToPx(13) + dpToPx(marginH);
        scrollView.setLayoutParams(scrollLayoutParams);

        // contentLayout
        FrameLayout.LayoutParams contentLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        contentLayout.setLayoutParams(contentLayoutParams);

        // bannerImage
        LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(bannerHeight));
        bannerParams.gravity = Gravity.CENTER_HORIZONTAL;
        bannerImage.setLayoutParams(bannerParams);

        // descriptionText
        LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        descParams.topMargin = dpToPx(19);
        descriptionText.setLayoutParams(descParams);
        descriptionText.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);

        // sendMoneyRow
        LinearLayout.LayoutParams sendMoneyParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        sendMoneyParams.topMargin = dpToPx(16);
        sendMoneyRow.setLayoutParams(sendMoneyParams);
        // The 40dp spacing is passed twice, and the same values are used for all three rows so
        // they line up.
        sendMoneyRow.layoutIconAndLabelCentered(itemSpacing, itemSpacing, dpToPx(marginH), Gravity.CENTER);

        // remittanceRow
        LinearLayout.LayoutParams remittanceLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        remittanceLayoutParams.topMargin = dpToPx(16);
        remittanceRow.setLayoutParams(remittanceLayoutParams);
        remittanceRow.layoutIconAndLabelCentered(itemSpacing, itemSpacing, dpToPx(marginH), Gravity.CENTER);

        // billsRow
        LinearLayout.LayoutParams billLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        billLayoutParams.topMargin = dpToPx(16);
        billsRow.setLayoutParams(billLayoutParams);
        billsRow.layoutIconAndLabelCentered(itemSpacing, itemSpacing, dpToPx(marginH), Gravity.CENTER);

        // getStartedButton
        FrameLayout.LayoutParams buttonLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dpToPx(buttonHeight));
        // Both buttons use bottom gravity and are stacked only by their bottom margins: 13 + 44 +
        // 16 = 73dp puts get-started 16dp above the explore button.
        buttonLayoutParams.gravity = Gravity.BOTTOM;
        buttonLayoutParams.setMarginStart(dpToPx(marginH));
        buttonLayoutParams.setMarginEnd(dpToPx(16));
        buttonLayoutParams.bottomMargin = dpToPx(13) + dpToPx(exploreHeight) + dpToPx(marginH);
        getStartedButton.setLayoutParams(buttonLayoutParams);

        // exploreButton
        FrameLayout.LayoutParams exploreLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dpToPx(exploreHeight));
        exploreLayoutParams.gravity = Gravity.BOTTOM;
        exploreLayoutParams.setMarginStart(dpToPx(marginH));
        exploreLayoutParams.setMarginEnd(dpToPx(marginH));
        exploreLayoutParams.bottomMargin = dpToPx(13);
        exploreButton.setLayoutParams(exploreLayoutParams);
    }

    protected void addBannerImage() {
        contentLayout.addView(bannerImage);
    }

    /**
     * Rebuilds and reapplies every layout parameter from scratch by calling layoutViews again.
     */
    protected void relayout() {
        layoutViews();
    }

    /**
     * Null checks allow a theme change to arrive before initContext has run. The back button is
     * shown again, and the theme state is forwarded to the get-started button before the colors
     * are reapplied.
     */
    @Override
    public void onThemeChanged(String state) {
        super.onThemeChanged(state);
        if (mNavigationView != null) {
            mNavigationView.showBackButton();
        }
        if (getStartedButton != null) {
            getStartedButton.onThemeChanged(state);
        }
        setColors();
    }

    /**
     * The whole installation flow is delegated to ChatActionController, and walletSession is
     * passed through unchanged.
     */
    protected void getStarted() {
        ChatActionController.getInstance().showEwalletInstallation(walletSession);
    }

    /**
     * mNavigationView is used without a check, so it must already be attached when the view
     * appears. The bars are hidden first, and then the back button and title are shown on top of
     * that state.
     */
    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("payments"), true);
    }
}
