/*
 * Sizes and spaces the inherited reward card children (content frame, title, image, price and
 * learn-more button) in a second layout variant, and applies that layout as soon as the superclass
 * has initialized. Each dimension comes from CommonUtils with a design value and a reference size:
 * 375 for widths and 811 for heights. Theme and text-direction handling are inherited unchanged.
 */
package com.ixnenex.octochat.views.RewardEngine;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import app.util.CommonUtils;

public class RewardCardView2 extends RewardCardView {
    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        // layoutViews sets params on cardContent, cardTitle, cardImage, priceView and
        // learnMoreButton, so it must run only after super.initContext; each call replaces
        // whatever params those views held before.
        layoutViews();
    }
    @Override
    public void layoutViews(){

        Context context = getContext();
        int right_margin = CommonUtils.scaleWidthWithRatio(context, 12, 375);
        int imageWidth = CommonUtils.scaleWidthWithRatio(context, 327, 375);
        int imageHeight = CommonUtils.scaleHeightWithRatio(context, 128, 811);
        int padding = CommonUtils.scaleWidthWithRatio(context, 8, 375);
        int spacing = CommonUtils.scaleHeightWithRatio(context, 8, 811);
        int btn_margin = CommonUtils.scaleHeightWithRatio(context, 12, 811);
        int btn_dim = CommonUtils.scaleHeightWithRatio(context, 33, 811);
        // The card is narrower than the screen by four paddings. For example, a 1080 px screen
        // with an 8 px padding gives 1080 - 32 = 1048 px.
        int width = getScreenWidth() - (4 * padding);

        FrameLayout.LayoutParams parentParams = new FrameLayout.LayoutParams(
                width, // Width in pixels
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        // The margin is set on the end side, so it follows the layout direction rather than always
        // being on the right.
        parentParams.setMarginEnd(right_margin);
        setLayoutParams(parentParams);

        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardContent.setLayoutParams(layoutParams);

        LinearLayout.LayoutParams titleParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.setMargins(padding, 0, padding, spacing);
        cardTitle.setLayoutParams(titleParams);


        // Unlike its wrap-content siblings, the image gets a fixed scaled width and height, with
        // equal spacing above and below.
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(imageWidth, imageHeight);
        imageParams.setMargins(padding, spacing, padding, spacing);
        cardImage.setLayoutParams(imageParams);

        LinearLayout.LayoutParams priceParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The price keeps only half the usual spacing below it.
        priceParams.setMargins(padding, 0, padding, spacing / 2);
        priceView.setLayoutParams(priceParams);

        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, btn_dim);
        bottomParams.setMargins(padding, 0, padding, btn_margin);
        bottomParams.gravity = Gravity.BOTTOM;
        learnMoreButton.setLayoutParams(bottomParams);
    }
    public RewardCardView2(@androidx.annotation.NonNull Context context) {
        super(context);
    }

    /**
     * This override and onThemeChanged below only delegate and add no behaviour.
     */
    @Override
    protected void applyTextDirection(Context context){
        super.applyTextDirection(context);
    }
    @Override
    public void onThemeChanged(String theme_id) {
        super.onThemeChanged(theme_id);
    }
}
