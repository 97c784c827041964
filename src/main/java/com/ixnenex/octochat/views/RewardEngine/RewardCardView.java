/*
 * Builds a fixed-size reward card inside a shimmer frame. It replaces the inherited rating,
 * banner, logo and title views with an image, a title, a coin price badge and a button.
 * applyTextDirection creates these views in placeholder colors and layoutViews sizes them from a
 * 375 by 811 reference screen. setData fills them and ends the shimmer, or restarts the shimmer
 * for null data. Without a usable deeplink, a tap fetches the reward's details and opens the
 * reward dialog from the response.
 */
package com.ixnenex.octochat.views.RewardEngine;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.DeepLinkHandler;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.PrimaryButton;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.discover.DiscoverCardView;

import app.image.ImageLoader;
import app.image.RequestHandle;
import app.call2.MediaTransfer;
import app.json.JsonUtils;
import app.util.CommonUtils;
import app.config.ThemeHelper;

import org.json.JSONObject;

/**
 * Discover card for one reward. It shows a shimmer placeholder until data arrives, and its button
 * opens a deeplink or the reward's details, where it is redeemed.
 */
public class RewardCardView extends DiscoverCardView {

    protected ShapeableImageView cardImage;
    protected TextView cardTitle;
    protected RewardBadgeView priceView;
    protected PrimaryButton learnMoreButton;
    protected LinearLayout cardContent;
    protected ShimmerFrameLayout shimmerLayout;
    /**
     * Reference screen size passed to the CommonUtils scale helpers in layoutViews.
     */
    protected final int designWidth = 375;
    protected final int designHeight = 811;
    /**
     * Set only when setData sees a "deeplink" key, and read on each tap.
     */
    protected String deeplink;
    /**
     * Handle of the details request in flight. While it is non-null, startRedeem starts no new
     * request; onRedeemResult clears it when the response arrives.
     */
    RequestHandle pendingRequest = null;

    public RewardCardView(@NonNull Context context) {
        super(context);
    }


    private void onDeeplinkAction(String deepLink) {
        // A missing or empty deeplink, or the literal text "null", falls back to the details of
        // "id".
        if (deepLink != null && !deepLink.isEmpty() && !deepLink.equals("null")) {
            DeepLinkHandler.getInstance().dispatchDeepLink(ChatActionController.getInstance().getActivity(), deepLink, "");
        } else {
            // Without an "id" in the card data, the tap does nothing.
            if (data != null && data.has("id")) {
                String id = data.optString("id");
                startRedeem(id);
            }
        }
    }

    private void startRedeem(String id) {
        // Only one details request runs at a time; taps during a request are dropped.
        if (pendingRequest != null) return;

        // The loader is queued before the request starts, with hideLoader passed along;
        // handleRedeemResponse hides it again when a response comes.
        LoaderPopupView.getInstance().showInPopupQueue(() -> hideLoader(), 20000);
        pendingRequest = ServiceManager.getInstance().backupManager.getRewardDetails(id, res -> onRedeemResult(res));

    }

    /**
     * Runs on the main thread. It hides the loader first so it also closes on failure; a null
     * response, a missing "success" key or success false ends here with no dialog.
     */
    private void handleRedeemResponse(JSONObject response) {
        LoaderPopupView.getInstance().hide();

        if (response == null || !response.has("success") || !response.optBoolean("success")) {
            return;
        }
        storeRedeemedReward(response);
    }

    /**
     * Clears pendingRequest on the callback's thread before posting, so a new tap can start
     * another request while this result is still being handled.
     */
    private void onRedeemResult(JSONObject response) {
        pendingRequest = null;
        postToMainThread(() -> handleRedeemResponse(response));
    }

    /**
     * Builds the dialog payload from the response's "data" object. It copies the card's "id" into
     * it and nests the whole card JSON under "reward_data", so the dialog gets both the detail
     * fields and the card. With no "data" object nothing is shown.
     */
    private void storeRedeemedReward(JSONObject response) {
        if (response.has("data")) {
            JSONObject reward = response.optJSONObject("data");

            if (reward != null) {
                if (data.has("id")) {
                    String id = data.optString("id");
                    JsonUtils.putString(reward, "id", id);
                }

                JsonUtils.putJsonObject(reward, "reward_data", data);
                ChatActionController.getInstance().showRewardDialog(reward,true);
            }
        }
    }

    /**
     * true only starts the shimmer. false stops and hides it if visible, clears the placeholder
     * backgrounds, and gives the button its label, blue and orange two-tone colors and white text.
     */
    private void updateLoadingState(boolean isLoading) {
        if (isLoading) {
            shimmerLayout.startShimmer();
        } else {
            if (shimmerLayout.isShimmerVisible()) {
                shimmerLayout.stopShimmer();
                shimmerLayout.hideShimmer();
            }

            cardImage.setBackgroundColor(Color.TRANSPARENT);
            cardTitle.setBackgroundColor(Color.TRANSPARENT);
            priceView.setBackgroundColor(Color.TRANSPARENT);

            learnMoreButton.setText(localize("learn_more"));
            learnMoreButton.applyTwoToneStyle(getColor("gochat_blue"), getColor("gochat_orange"),
                    getColor("white"), getColor("white"));
            learnMoreButton.setBackgroundColor(getColor("gochat_blue"));
            learnMoreButton.setViewCornerRadius(dpToPx(6), 0, 0);
            applyFont(learnMoreButton.getLabel(), 13, CommonUtils.scaleToWindow(getContext(), 14, designWidth), getColor("white"));
        }
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // layoutViews reads the views that applyTextDirection creates, so applyTextDirection must
        // have run by this point.
        layoutViews();
    }

    @Override
    protected void applyTextDirection(Context context) {
        super.applyTextDirection(context);

        // Removes the four inherited views so only this card's own tree remains. It then builds
        // shimmerLayout > cardContent with image, title, price badge and button in that vertical
        // order. Each part starts in the place_holder color, giving the shimmer shapes to animate
        // until setData clears them.
        removeView(ratingView);
        removeView(bannerImage);
        removeView(logoImage);
        removeView(titleView);

        int genSize14 = CommonUtils.scaleToWindow(context, 14, designWidth);

        // Shimmer layout
        shimmerLayout = new ShimmerFrameLayout(context);
        addView(shimmerLayout);

        cardContent = new LinearLayout(context);
        cardContent.setOrientation(LinearLayout.VERTICAL);
        shimmerLayout.addView(cardContent);

        cardImage = new ShapeableImageView(context);
        cardImage.setShapeAppearanceModel(new ShapeAppearanceModel().withCornerSize(dpToPx(8)));
        cardImage.setScaleType(ImageView.ScaleType.FIT_XY);
        cardImage.setBackgroundColor(getColor("place_holder"));
        cardContent.addView(cardImage);

        cardTitle = new TextView(context);
        cardTitle.setMaxLines(2);
        cardTitle.setBackgroundColor(getColor("place_holder"));
        applyFont(cardTitle, 5,  genSize14, getColor("text_color"));

        // In right-to-left layouts the title is treated as RTL whenever its text holds any
        // right-to-left character.
        if (isRtlLayout()) {
            cardTitle.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
        }
        cardContent.addView(cardTitle);

        priceView = new RewardBadgeView(context);
        applyFont(priceView.textView.getLabel(), 5, genSize14, getColor("vip_subtitle_color"));
        setLineHeight(priceView.textView.getLabel(), 22);
        priceView.layoutText();
        priceView.setTextGravity(Gravity.CENTER);
        priceView.layoutIcon();
        priceView.setBackgroundColor(getColor("place_holder"));
        cardContent.addView(priceView);

        learnMoreButton = new PrimaryButton(context);
        learnMoreButton.applyTwoToneStyle(getColor("place_holder"), getColor("place_holder"),
                getColor("place_holder"), getColor("place_holder"));
        learnMoreButton.setBackgroundColor(getColor("place_holder"));
        learnMoreButton.setViewCornerRadius(dpToPx(6), getColor("place_holder"), 0);
        applyFont(learnMoreButton.getLabel(), 13, genSize14, getColor("white"));
        learnMoreButton.setOnTapListener(btn -> onLearnMoreTapped(btn));
        cardContent.addView(learnMoreButton);

        // Card background with 16dp corners and a 1dp reward_border stroke; clipping to the
        // outline trims the children to those rounded corners.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dpToPx(16));
        drawable.setColor(getColor("reward_bg"));
        drawable.setStroke(dpToPx(1), getColor("reward_border"));
        setClipToOutline(true);
        setBackground(drawable);
    }

    @Override
    public void layoutViews() {
        Context context = getContext();

        // Widths scale against 375 and heights against 811: card width 164, image 148 by 83, title
        // 44 high (two lines at most), button 32 high, 8 margins and 12 below the button.
        int itemWidth =  CommonUtils.scaleWidthWithRatio(context, 164, designWidth);
        int itemHeight =  CommonUtils.scaleHeightWithRatio(context, 83, designHeight);
        int imgWidth =  CommonUtils.scaleWidthWithRatio(context, 148, designWidth);
        int btnHeight =  CommonUtils.scaleHeightWithRatio(context, 32, designHeight);
        int space = CommonUtils.scaleWidthWithRatio(context, 8, designWidth);
        int space8 = CommonUtils.scaleHeightWithRatio(context, 8, designHeight);
        int space12 = CommonUtils.scaleHeightWithRatio(context, 12, designHeight);
        int titleHeight = CommonUtils.scaleHeightWithRatio(context, 44, designHeight);

        FrameLayout.LayoutParams parentParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardContent.setLayoutParams(parentParams);

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, titleHeight);
        titleParams.setMargins(space, 0, space, space8);
        cardTitle.setLayoutParams(titleParams);

        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(imgWidth, itemHeight);
        imageParams.setMargins(space, space8, space, space8);
        cardImage.setLayoutParams(imageParams);

        LinearLayout.LayoutParams priceParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Integer half of space8, so an odd value rounds down; for example, 9 gives 4.
        priceParams.setMargins(space, 0, space, space8/2);
        priceView.setLayoutParams(priceParams);

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, btnHeight);
        buttonParams.setMargins(space, 0, space, space12);
        buttonParams.gravity = Gravity.BOTTOM;
        learnMoreButton.setLayoutParams(buttonParams);

        // The same params object is set on both the card and shimmerLayout, fixing both to the
        // scaled card width with wrap-content height.
        FrameLayout.LayoutParams itemParams = new FrameLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(itemParams);
        shimmerLayout.setLayoutParams(itemParams);
    }

    @Override
    public void setData(JSONObject data) {
        // Null data restarts the shimmer and keeps whatever is shown. Otherwise each field updates
        // only when its key exists, so a missing title or price keeps the earlier text, and a
        // missing "frame" shows the themed balloon image.
        this.data = data;
        if (data == null) {
            updateLoadingState(true);
            return;
        }

        if (data.has("frame")) {
            String rewardImage = data.optString("frame");
            String resolvedGiftImage = MediaTransfer.resolveUrl(rewardImage);
            ImageLoader.loadGif(resolvedGiftImage, cardImage);
        } else {
            cardImage.setImageResource(ThemeHelper.getThemedIcon("redeem_balloon"));
        }

        if (data.has("title")) {
            String title = data.optString("title");
            cardTitle.setText(title);
        }

        if (data.has("price")) {
            String price = data.optString("price");
            // The price goes through formatDecimalString and is labelled with the lowercase
            // localized "coin" word.
            price = CommonUtils.formatDecimalString(price);
            priceView.textView.getLabel().setText(price);
            priceView.subtitleView.setText(localize("coin").toLowerCase());
        }

        if (data.has("category")) {
            String category = data.optString ("category");
        }

        if (data.has("discounted_price")) {
            String discount = data.optString("discounted_price");
        }

        if (data.has("status")) {
            String status = data.optString("status");
        }

        if (data.has("deeplink")) {
            deeplink = data.optString("deeplink");
        }

        // The badge icon is set and loading ends on every non-null call, even when none of the
        // keys matched.
        priceView.setImageResource(ThemeHelper.getThemedIcon("rewards_badge_icon"));
        updateLoadingState(false);
    }

    private void onLearnMoreTapped(BaseView btn) {
        onDeeplinkAction(deeplink);
    }

    private static void hideLoader() {
        LoaderPopupView.getInstance().hide();
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
    }
}
