/*
 * Success screen shown after a payment, built on EWalletSuccessView. On creation it sets the
 * localized success title and thank-you text, and callers can later replace the description. While
 * visible, the navigation bar gets a close button and a sheet-coloured background; on disappearing
 * the bar's app background is restored. When the user acts, it returns to the chat screen or the
 * wallet home, depending on sourceView. If the wanted screen is not found in the navigation, it
 * falls back to the parent's navigation.
 */
package com.ixnenex.octochat.views.ewallet.illustration;

import android.content.Context;
import android.view.Gravity;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.views.chat.ChatBaseView;
import com.ixnenex.octochat.views.ewallet.EWalletHomeView;
import com.ixnenex.octochat.views.ewallet.PaymentViewsRouter;

public class PaymentSuccessView extends EWalletSuccessView {
    public PaymentSuccessView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        setupDetails();
        illustrationView.setTitleDescription(localize("payment_success"), localize("thank_you"));
    }

    /**
     * Always pairs the description with the localized success title and passes false for the
     * checkbox flag.
     */
    public void setDescription(String description) {
        showPaymentSuccess(description, false);
    }

    /**
     * Every description path ends here, so all text goes through the illustration view's RTL-aware
     * setter.
     */
    public void showPaymentMessage(String title, String message, boolean showCheckBox) {
        illustrationView.setTitleDescriptionWithRtl(title, message, showCheckBox);
    }

    /**
     * Shows payment success with the given description
     * @param description The description text to display
     * @param showCheckBox Flag forwarded to the illustration view
     */
    public void showPaymentSuccess(String description, boolean showCheckBox) {
        showPaymentMessage(localize("payment_success"), description, showCheckBox);
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);

        // Reapplied on every appearance because viewWillDisappear overwrites the bar background
        // with the app colour.
        applyNavigationStyle2();

        ChatActionController.getInstance().closeHost(getContext());
    }

    /**
     * Theme colours are looked up when this runs, so calling it again after a theme change picks
     * up the new palette.
     */
    private void applyNavigationStyle2() {
        mNavigationView.showSettingsButtonAt(dpToPx(16), ThemeHelper.getThemedIcon("gochat_close_icon"));
        mNavigationView.setSettingsButtonTint(getColor("navigation_title"));

        mNavigationView.navBar.titleView.setIconMargins(dpToPx(14), dpToPx(14), Gravity.CENTER, false);

        // Remove elevation so nav bar blends into the page
        mNavigationView.navBar.setElevation(0);
        mNavigationView.navBar.setBackgroundColor(getColor("bottom_sheet_bg"));
    }

    @Override
    public void onThemeChanged(String themeName) {
        super.onThemeChanged(themeName);

        // Runs after super so the parent's theme handling cannot undo the custom bar style or
        // colours.
        applyNavigationStyle2();
        applyColors();
    }

    // =============================================
    // navigateAfterAction  —  override parent hook
    // =============================================
    @Override
    protected void navigateAfterAction() {
        // DISCOVER returns to the chat screen and SETTINGS to the wallet home, both shown with the
        // flag set to true.
        if (sourceView == PaymentViewsRouter.SourceView.DISCOVER) {
            BaseView chatBaseView = ChatActionController.getInstance().getNavigation().findViewByClass(ChatBaseView.class);
            if (chatBaseView != null) {
                ChatActionController.getInstance().showScreen(chatBaseView, true);
                return;
            }
        } else if (sourceView == PaymentViewsRouter.SourceView.SETTINGS) {
            BaseView walletHomeView = ChatActionController.getInstance().getNavigation().findViewByClass(EWalletHomeView.class);
            if (walletHomeView != null) {
                ChatActionController.getInstance().showScreen(walletHomeView, true);
                return;
            }
        }
        // Reached for any other source, or when the target screen is not in the navigation.
        super.navigateAfterAction();
    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);
        // Resets the colour set by applyNavigationStyle2 so the next screen does not keep it;
        // skipped when no navigation view is attached.
        if (mNavigationView != null) {
            mNavigationView.navBar.setBackgroundColor(getColor("app_bg"));
        }
    }
}
