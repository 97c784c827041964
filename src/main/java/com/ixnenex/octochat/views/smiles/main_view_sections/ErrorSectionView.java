/*
 * Presents a failed-payment screen on top of the account screen base. The base success panel gets
 * failure texts and a themed no-internet illustration, and a full-width retry button is pinned to
 * the bottom. Voucher rows and data rendering are switched off by overrides. A retry tap posts to
 * the main thread and re-enables navigation on the chat action controller.
 */
package com.ixnenex.octochat.views.smiles.main_view_sections;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.PrimaryButton;
import com.ixnenex.octochat.views.smiles.main_view_sections.vouchers.AccountScreenView;

import org.json.JSONObject;

import app.config.ThemeHelper;

public class ErrorSectionView extends AccountScreenView {

    public ErrorSectionView(Context context) {
        super(context);
    }

    protected PrimaryButton retryButton;

    @Override
    protected void initContext(Context context) {


        // Setup retry button
        retryButton = new PrimaryButton(context);
        // The button is created before super.initContext because the overridden updateLayout sets
        // its params and would dereference null if the base setup called it first.
        retryButton.setText(localize("try_again_small"));
        retryButton.setLabelFont(1, 16, getColor("white"));
        retryButton.getLabel().setLetterSpacing(0.01f);
        retryButton.setOnTapListener((BaseView v) -> onRetryTapped(v));

        super.initContext(context);

        // successPanel belongs to the base, so its texts are set after super.initContext;
        // showError can replace them later.
        successPanel.setTitleDescription(localize("payment_unsuccessful"), localize("technical_payment_failed"));

        // Added after the base's children, so the button is drawn above them.
        addView(retryButton);
        // Show the no-internet illustration
        showNoInternet();
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        showNoInternet(); // This will update illustration based on NEW theme
    }

    @Override
    protected void updateLayout() {
        super.updateLayout();
        // The scroll view leaves 56dp at the top. The button is 50dp tall and sits 16dp from the
        // bottom and from each side.
        int scrollTop = dpToPx(56);
        int buttonHeight = dpToPx(50);
        int buttonGap = dpToPx(16);

        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        scrollParams.topMargin = scrollTop;
        scrollParams.bottomMargin = buttonGap;
        scrollView.setLayoutParams(scrollParams);

        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, buttonHeight);
        buttonParams.gravity = Gravity.BOTTOM;
        buttonParams.setMarginStart(buttonGap);
        buttonParams.setMarginEnd(buttonGap);
        buttonParams.bottomMargin = buttonGap;
        retryButton.setLayoutParams(buttonParams);
    }


    // View lifecycle when appearing
    @Override
    public void viewWillAppear(Boolean isVisible) {
        super.viewWillAppear(isVisible);
        mNavigationView.refreshNavigation();
    }

    // Handle retry button tap
    private static void reopenActivity() {
        // Only re-enables navigation; it neither reloads data nor rebuilds this view.
        ChatActionController.getInstance().setNavigationEnabled(true);
    }

    private void onRetryTapped(BaseView view) {

        postToMainThread(() -> reopenActivity());

    }

    @Override
    protected void addVoucherRows() {
        // Error state shows no voucher rows
    }

    @Override
    protected void updateRowLayouts() {
        // Error state shows no voucher rows
    }



    /**
     * super.setData is not called, so the base never renders the record.
     */
    @Override
    public void setData(JSONObject data) {
        // Only stores the data
        this.data = data;
    }

    void showNoInternet(){
        successPanel.setIllustrationResource(ThemeHelper.getThemedIcon("no_internet"));
    }

    public void showError(String title, String message){
        successPanel.setTitleDescription(title, message);
    }
}
