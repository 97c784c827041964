/*
 * Onboarding screen that explains how the e-wallet works. A fixed illustration sits at the top, a
 * scrollable heading with three numbered steps in the middle, and two buttons are pinned to the
 * bottom. The primary button opens the external wallet app or its store listing and records an
 * analytics event. The secondary button pushes a new LinkPhoneNumberView that carries sourceView
 * as its wallet session. initContext builds the views, applyColors then sets every layout
 * parameter, and setupDetails sets the step badges and colours; onThemeChanged recolours the text
 * and reruns setupDetails.
 */
package com.ixnenex.octochat.views.ewallet.installation;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;
import app.events2.NotificationHub;
import app.listener.EWalletPinActionTextListener;

import analytics.EventTracker;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconLabelView2;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.components.PrimaryButton;
import com.ixnenex.octochat.views.NavBarMenuView;

public class EWalletInstallationView extends NavBarMenuView {
    /**
     * Holds the heading and the steps so they scroll in the gap between the illustration and the
     * buttons.
     */
    private ScrollView scrollView;
    private LinearLayout stepsContainer;

    protected IconLabelView2 step1Label, step2Label, step3Label;
    protected TextView headingLabel;
    private ImageView illustrationImage;
    protected PrimaryButton getAppButton;
    private LabeledButton accountButton;
    /**
     * Not used on this screen; it is forwarded to LinkPhoneNumberView as walletSession when the
     * account button is tapped.
     */
    public EWalletPinActionTextListener sourceView;

    public EWalletInstallationView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // ScrollView — sits below illustration, above getAppButton
        scrollView = new ScrollView(context);
        addView(scrollView);

        // Vertical container inside ScrollView
        stepsContainer = new LinearLayout(context);
        stepsContainer.setOrientation(LinearLayout.VERTICAL);
        // Only stepsContainer goes into the ScrollView, which accepts a single direct child.
        scrollView.addView(stepsContainer);

        illustrationImage = new ImageView(context);
        illustrationImage.setImageResource(ThemeHelper.getThemedIcon("payments_installation"));
        illustrationImage.setScaleType(ImageView.ScaleType.FIT_XY);
        // Added to the root, not the scroll area, so the illustration stays fixed while the steps
        // scroll.
        addView(illustrationImage);

        getColor("gochat_blue");
        int titleColor = getColor("navigation_title");

        // Heading
        headingLabel = new TextView(context);
        headingLabel.setText(localize("how_ewallet_work"));
        // setLineHeight exists only from API 28 (P), so older devices rely on the line spacing
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            headingLabel.setLineHeight(spToPx(28));
        }
        applyFontWithSPSizeUnit(headingLabel, 5, 22, getColor("text_color"));
        headingLabel.setLineSpacing(spToPx(6), 1);
        stepsContainer.addView(headingLabel);

        // Steps — added to stepsContainer
        step1Label = new IconLabelView2(context);
        step1Label.setMultiLines(2);
        step1Label.getLabel().setLineSpacing(spToPx(5), 1);
        step1Label.setText(localize("ewallet_installation_1"));
        step1Label.getLabel().setLetterSpacing(-0.02f);
        applyFont(step1Label.getLabel(), 6, 15, titleColor);
        stepsContainer.addView(step1Label);

        step2Label = new IconLabelView2(context);
        step2Label.setMultiLines(2);
        step2Label.getLabel().setLineSpacing(spToPx(5), 1);
        step2Label.setText(localize("ewallet_installation_2"));
        step2Label.getLabel().setLetterSpacing(-0.02f);
        applyFont(step2Label.getLabel(), 6, 15, titleColor);
        stepsContainer.addView(step2Label);

        step3Label = new IconLabelView2(context);
        step3Label.setMultiLines(2);
        // Line heights for all three steps are set together here, only on API 28 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            step1Label.getLabel().setLineHeight(spToPx(20));
            step2Label.getLabel().setLineHeight(spToPx(20));
            step3Label.getLabel().setLineHeight(spToPx(20));
        }

        // line spacing for multiline
        step3Label.getLabel().setLineSpacing(spToPx(5), 1);
        step3Label.setText(localize("ewallet_installation_3"));
        step3Label.getLabel().setLetterSpacing(-0.02f);
        applyFont(step3Label.getLabel(), 6, 15, titleColor);
        stepsContainer.addView(step3Label);

        // Get App button — fixed, outside ScrollView
        getAppButton = new PrimaryButton(context);
        getAppButton.setText(localize("get_ewallet_app"));
        getAppButton.setOnTapListener(this::onContinueTapped);
        addView(getAppButton);

        // Account button — fixed, outside ScrollView
        accountButton = new LabeledButton(context);
        accountButton.setTextGravity(Gravity.CENTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            accountButton.getLabel().setLineHeight(spToPx(20));
        }
        accountButton.getLabel().setLetterSpacing(0.01f);
        accountButton.getLabel().setLineSpacing(spToPx(4), 1);
        accountButton.setText(localize("already_have_ewalled_account"));
        applyFont(accountButton.getLabel(), android.graphics.Typeface.BOLD, 16, getColor("secondary_button"));
        accountButton.setOnTapListener(this::onAccountTapped);
        addView(accountButton);

        // Must run after every view is created, since it assigns layout params to each of them.
        applyColors();

        // Listen for the "FILL_OTP_FROM_SMS" notification
        NotificationHub.addListener("FILL_OTP_FROM_SMS", this);

        // Runs last because it draws the badges on step labels and styles buttons created above.
        setupDetails();
    }

    // =============================================
    // getEWalletApp
    // Handles Get App button click
    // =============================================
    protected void getEWalletApp() {
        // When the wallet package is installed the app is launched; otherwise its store listing
        // opens, and the event is tracked in both cases.
        if (ChatActionController.getInstance().isPackageInstalled("com.etisalat.ewallet"))
            ChatActionController.getInstance().launchExternalApp("com.etisalat.ewallet");
        else
            ChatActionController.getInstance().openStoreListing("com.etisalat.ewallet");

        EventTracker.getInstance().trackEvent("Click_gochat_payments_Getheewalletapp");
    }

    protected void applyColors() {
        // All sizes are in dp, converted to pixels; the ScrollView margins are derived from these
        // same values so it fills exactly the gap between the fixed views.
        int topInset = dpToPx(56);
        int padding = dpToPx(16);
        int sidePadding = dpToPx(24);
        int illusHeight = dpToPx(208);
        int gap14 = dpToPx(14);
        int stepSizeDp = dpToPx(27);
        int getAppHeight = dpToPx(50);
        int accountHeight = dpToPx(44);

        // Illustration
        FrameLayout.LayoutParams illusParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, illusHeight);
        illusParams.gravity = Gravity.CENTER_HORIZONTAL;
        illusParams.setMargins(padding, topInset + padding, padding, 0);
        illustrationImage.setLayoutParams(illusParams);

        // ScrollView — below illustration, above fixed buttons
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        dpToPx(56);
        // Top margin = 56 + 16 + 208 + 24 = 304dp, which is 24dp below the illustration's bottom
        // edge at 280dp.
        scrollParams.topMargin = topInset + padding + illusHeight + sidePadding;
        // Bottom margin = 3 * 16 + 44 + 50 = 142dp: the account button's 16dp inset and 44dp
        // height, the get-app button's 16dp gap and 50dp height, and 16dp of space above it.
        scrollParams.bottomMargin = padding * 3 + accountHeight + getAppHeight;
        scrollView.setLayoutParams(scrollParams);

        // stepsContainer inside ScrollView
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        stepsContainer.setLayoutParams(containerParams);

        // Heading
        LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        headingParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        headingParams.setMargins(padding, 0, padding, 0);
        headingLabel.setLayoutParams(headingParams);
        headingLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        // Steps
        LinearLayout.LayoutParams step1Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        step1Params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        // The first step sits 27dp below the heading, and the later steps sit 14dp apart.
        step1Params.setMargins(padding, stepSizeDp, padding, 0);
        step1Label.setLayoutParams(step1Params);

        LinearLayout.LayoutParams step2Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        step2Params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        step2Params.setMargins(padding, gap14, padding, 0);
        step2Label.setLayoutParams(step2Params);

        LinearLayout.LayoutParams step3Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        step3Params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        step3Params.setMargins(padding, gap14, padding, 0);
        step3Label.setLayoutParams(step3Params);

        // Get App button — fixed
        FrameLayout.LayoutParams getAppParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getAppHeight);
        getAppParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // Bottom margin = 2 * 16 + 44 = 76dp, which places this button 16dp above the account
        // button.
        getAppParams.setMargins(sidePadding, 0, sidePadding, padding * 2 + accountHeight);
        getAppButton.setLayoutParams(getAppParams);

        // Account button — fixed
        FrameLayout.LayoutParams accountParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, accountHeight);
        accountParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        accountParams.setMargins(sidePadding, 0, sidePadding, padding);
        accountButton.setLayoutParams(accountParams);
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);

        ChatActionController.getInstance().closeHost(getContext());
        // All bars are hidden first, and then only the back button and the title are shown.
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("create_account"), true);
    }

    // =============================================
// applyNavigationStyle  —  click account button
// Opens LinkPhoneNumberView
// =============================================
    protected void applyNavigationStyle() {
        // A new LinkPhoneNumberView is built on each tap, so it always receives the current
        // sourceView.
        LinkPhoneNumberView linkPhoneNumberView = new LinkPhoneNumberView(getContext());
        linkPhoneNumberView.walletSession = sourceView;
        setNavigationViewItemState(linkPhoneNumberView, true);
    }

    // =============================================
    // setupDetails  —  install step colors + icons
    // =============================================
    void setupDetails() {
        setBackgroundColor(getColor("background_color"));

        // Each step badge is 28dp, with the 15dp value passed as its border width.
        int stepSizeDp = dpToPx(28);
        int borderWidth = dpToPx(15);
        int backgroundColor = getColor("installation_steps_bg");

        // Each step shows its number, 1 to 3, in a badge using the installation step background
        // colour.
        step1Label.showTitle(stepSizeDp, borderWidth, backgroundColor, "1");
        step2Label.showTitle(stepSizeDp, borderWidth, backgroundColor, "2");
        step3Label.showTitle(stepSizeDp, borderWidth, backgroundColor, "3");

        accountButton.getLabel().setTextColor(getColor("secondary_button"));
        applyFont(getAppButton.getLabel(), android.graphics.Typeface.BOLD, 16, getColor("white"));
    }

    // =============================================
    // onThemeChanged  —  re-apply colors per theme
    // =============================================
    @Override
    public void onThemeChanged(String themeName) {
        super.onThemeChanged(themeName);

        int titleColor = getColor("navigation_title");
        headingLabel.setTextColor(getColor("text_color"));
        step1Label.getLabel().setTextColor(titleColor);
        step2Label.getLabel().setTextColor(titleColor);
        step3Label.getLabel().setTextColor(titleColor);

        // The null check lets a theme change reach this view before the button exists.
        if (getAppButton != null) getAppButton.onThemeChanged(themeName);

        // Reapplies the background, badge colours and button font with the new theme's colours.
        setupDetails();
    }

    // =============================================
    // onContinueTapped  —  Get App button click
    // =============================================
    private void onContinueTapped(BaseView view) {
        getEWalletApp();
    }

    // =============================================
    // onAccountTapped  —  account button click
    // =============================================
    private void onAccountTapped(BaseView view) {
        applyNavigationStyle();
    }
}
