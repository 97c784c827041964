/*
 * Reuses the e-wallet promotion screen to advertise Smiles vouchers, keeping the parent's scroll
 * view, feature rows and bottom button. initContext lets the parent build its views, then removes
 * the explore button, description and the parent's banner. It puts a rounded banner image inside
 * its own container and relabels the three rows and the button with Smiles icons and text.
 * relayout runs the parent layout first and then overrides the scroll margins, banner size,
 * first-row margin and button placement. The shared layout fields therefore must already exist
 * whenever relayout runs.
 */
package com.ixnenex.octochat.views.smiles;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.views.ewallet.installation.EWalletPromotionView;

import app.config.ThemeHelper;

public class SmilesInstallationView extends EWalletPromotionView {
    private ImageView bannerImage2;
    private FrameLayout bannerContainer;

    public SmilesInstallationView(Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        // Created before super.initContext so the container already exists if the overridden
        // addBannerImage runs while the parent builds its views.
        bannerContainer = new FrameLayout(context);
        super.initContext(context);

        // These parent-built views are not part of the Smiles layout, so they are detached after
        // the parent has created them.
        exploreButton.removeFromParent();
        removeViewFromParent(descriptionText);
        removeViewFromParent(bannerImage);

        bannerImage2 = new ImageView(context);
        bannerImage2.setImageResource(ThemeHelper.getThemedIcon("go_chat_smiles_banner"));
        bannerContainer.addView(bannerImage2);

        // The outline is computed from the view's current size on each request, so the 12dp
        // rounded corners follow any later resize.
        bannerImage2.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                int cornerRadius = dpToPx(12);
                outline.setRoundRect(
                        new Rect(0, 0, view.getWidth(), view.getHeight()),
                        cornerRadius
                );
            }
        });
        // Without clipping to the outline, the rounded rect would only shape the shadow and the
        // image corners would stay square.
        bannerImage2.setClipToOutline(true);

        sendMoneyRow.setImageDrawable(ThemeHelper.getThemedIcon("smiles_voucher"));
        sendMoneyRow.setText(localize("choose_from_100"));

        remittanceRow.setImageDrawable(ThemeHelper.getThemedIcon("smiles_pay_merchant"));
        remittanceRow.setText(localize("activate_your_vouchers"));

        billsRow.setImageDrawable(ThemeHelper.getThemedIcon("cup_icon"));
        billsRow.setText(localize("redeem_gochat_vouchers"));

        getStartedButton.setText(localize("explore_vouchers"));
        getStartedButton.setOnTapListener(SmilesInstallationView::onExploreTapped);
        // Applies the layout rules below now that the banner and rows are in place.
        relayout();
    }

    private static void onExploreTapped(BaseView view) {
    }

    @Override
    protected void addBannerImage() {
        // Replaces the parent's banner placement, so the Smiles banner container is what lands in
        // the content layout.
        contentLayout.addView(bannerContainer);
    }

    @Override
    protected void relayout() {
        super.relayout();

        final int margin = dpToPx(16);
        final int spacing = dpToPx(13);
        final int height = dpToPx(56);
        final int buttonHeight = dpToPx(50);
        final int iconRounderSize = dpToPx(40);
        final int screenWidth = this.getScreenWidth();
        final int padding = margin * 2;

        // scroll view
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The top margin of 56dp + 16dp = 72dp keeps the scroll area below the header band. The
        // bottom margin of 50 + 13 + 16 = 79dp keeps it clear of the 50dp button that sits 13dp
        // above the bottom.
        scrollParams.topMargin = height + margin;
        scrollParams.leftMargin = margin;
        scrollParams.rightMargin = margin;
        scrollParams.bottomMargin = buttonHeight + spacing + margin;
        scrollView.setLayoutParams(scrollParams);

        // main banner layout
        int bannerHeight = (int)((screenWidth - padding)/1.6482412f);
        LinearLayout.LayoutParams bainerContainerParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, bannerHeight);
        bannerContainer.setLayoutParams(bainerContainerParams);

        // main banner image
        FrameLayout.LayoutParams mainBannerParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, bannerHeight);
        bannerImage2.setLayoutParams(mainBannerParams);


        // 1st sendMoneyRow has a margin
        LinearLayout.LayoutParams g1Params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // A 32dp gap separates the first feature row from the banner. The row's 40dp icon is laid
        // out centered with a 16dp spacing.
        g1Params.topMargin = padding;
        sendMoneyRow.setLayoutParams(g1Params);
        sendMoneyRow.layoutIconAndLabelCentered(
                iconRounderSize,
                iconRounderSize,
                margin,
                Gravity.CENTER);

        // get started button
        FrameLayout.LayoutParams g3Params = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, buttonHeight);
        // The button is pinned to the bottom of the frame, inset 16dp on both sides and 13dp from
        // the bottom edge, which matches the scroll view's bottom margin.
        g3Params.gravity = Gravity.BOTTOM;
        g3Params.setMarginStart(margin);
        g3Params.setMarginEnd(margin);
        g3Params.bottomMargin = spacing;
        getStartedButton.setLayoutParams(g3Params);
    }

    @Override
    public void viewWillAppear(Boolean wasShown) {
        super.viewWillAppear(wasShown);

        mNavigationView.showArchiveButton();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("smiles_on_go_chat"),true);
    }

}
