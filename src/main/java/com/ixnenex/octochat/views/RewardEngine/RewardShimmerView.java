package com.ixnenex.octochat.views.RewardEngine;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.ixnenex.octochat.views.discover.DiscoverCardView;

import app.config.ThemeHelper;
import app.call2.MediaTransfer;
import app.image.ImageLoader;
import app.util.CommonUtils;

import org.json.JSONObject;

/**
 * Reward tile built on DiscoverCardView. It removes the parent's banner, logo, rating and title
 * views and replaces them with its own shimmer-wrapped layout.
 */
public class RewardShimmerView extends DiscoverCardView {
    protected ShimmerFrameLayout shimmer;
    protected LinearLayout contentColumn,bottomRow;
    private ImageView iconView,badgeView;
    protected TextView refreshLabel;
    private TextView nameView,descriptionView,earnLabel,coinsView;
    private final int designWidth = 375;
    /**
     * Reference height for the height-based scaling in layoutViews.
     */
    private final int designHeight = 811;
    public RewardShimmerView(@NonNull Context context) {
        super(context);
    }
    /**
     * With true, only the shimmer is started. With false, the shimmer is stopped and the grey
     * placeholder backgrounds are cleared.
     */
    private void setLoading(boolean value)
    {
        if(value)
        {

            shimmer.startShimmer();
        }else {

            // Stops only when the shimmer reports it is running, so calling this repeatedly with
            // false does nothing extra.
            if (shimmer.isShimmerVisible()) {
                shimmer.stopShimmer();
                shimmer.hideShimmer();
            }
            iconView.setBackgroundColor(Color.TRANSPARENT);
            nameView.setBackgroundColor(Color.TRANSPARENT);
            descriptionView.setBackgroundColor(Color.TRANSPARENT);
            earnLabel.setBackgroundColor(Color.TRANSPARENT);
            badgeView.setBackgroundColor(Color.TRANSPARENT);
            // Resets the badge to the normal icon. Because setData calls this last, the grey badge
            // chosen there for "title" names is overwritten.
            badgeView.setImageResource(ThemeHelper.getThemedIcon("rewards_badge_icon"));
        }
    }

    @Override
    protected void initContext(Context context)
    {
        super.initContext(context);

        layoutViews();
    }

    @Override
    protected void applyTextDirection(Context context)
    {
        super.applyTextDirection(context);
        // The parent's children are removed here, which implies the parent calls
        // applyTextDirection during setup, before layoutViews runs.
        removeView(bannerImage);
        removeView(logoImage);
        removeView(ratingView);
        removeView(titleView);

        shimmer = new ShimmerFrameLayout(context);
        addView(shimmer);
        contentColumn = new LinearLayout(context);
        contentColumn.setOrientation(LinearLayout.VERTICAL);
        // contentColumn and bottomRow are both direct children of the shimmer, so the whole card
        // shimmers while it is loading.
        shimmer.addView(contentColumn);

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(getColor("refresh_bg_color"));

        refreshLabel = new TextView(context);
        // Placeholder text. The label stays GONE unless setData receives a name containing
        // "title".
        refreshLabel.setText("Refreshes in: 12:23 hr(s)");
        applyFont(refreshLabel, Typeface.NORMAL,CommonUtils.scaleToWindow(context,12,designWidth),getColor("gochat_blue"));
        setLineHeight(refreshLabel,16);
        refreshLabel.setVisibility(GONE);

        refreshLabel.setBackground(gradientDrawable);
        contentColumn.addView(refreshLabel);

        iconView = new ImageView(context);
        iconView.setBackgroundColor(getColor("place_holder"));
        contentColumn.addView(iconView);

        nameView = new TextView(context);
        nameView.setSingleLine(true);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        applyFont(nameView, 5,CommonUtils.scaleToWindow(context,14,designWidth),getColor("text_color"));
        setLineHeight(nameView,22);
        nameView.setText(" ");
        nameView.setBackgroundColor(getColor("place_holder"));
        contentColumn.addView(nameView);

        descriptionView = new TextView(context);
        applyFont(descriptionView, Typeface.NORMAL,CommonUtils.scaleToWindow(context,12,designWidth),getColor("grey_color"));
        descriptionView.setMaxLines(3);
        // The 14 line height is skipped for right-to-left layouts.
        if(!isRtlLayout())
            setLineHeight(descriptionView,14);
        descriptionView.setEllipsize(TextUtils.TruncateAt.END);
        descriptionView.setBackgroundColor(getColor("place_holder"));
        contentColumn.addView(descriptionView);

        bottomRow = new LinearLayout(context);
        bottomRow.setOrientation(LinearLayout.HORIZONTAL);
        shimmer.addView(bottomRow);

        earnLabel = new TextView(context);
        applyFont(earnLabel, Typeface.NORMAL,CommonUtils.scaleToWindow(context,12,designWidth),getColor("text_color"));
        setLineHeight(earnLabel,16);
        earnLabel.setBackgroundColor(getColor("place_holder"));
        bottomRow.addView(earnLabel);

        badgeView = new ImageView(context);
        badgeView.setBackgroundColor(getColor("place_holder"));
        bottomRow.addView(badgeView);

        coinsView = new TextView(context);
        applyFont(coinsView, 22,CommonUtils.scaleToWindow(context,12,designWidth),getColor("shortcut_bg_selected"));
        bottomRow.addView(coinsView);

        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(dpToPx(12));
         // Set dynamic background color
        gd.setColor(getColor("reward_bg"));

// Set border with color
        gd.setStroke(dpToPx(1), getColor("reward_border")); // 1dp wide

        // Clips the children to the 12dp rounded outline of the background.
        this.setClipToOutline(true);
        this.setBackground(gd); // Apply the background with corner radius

    }

    @Override
    protected void layoutViews() {
        Context context = getContext();
        int cardWidth = CommonUtils.scaleWidthWithRatio(context, 165, designWidth);
        int cardHeight = CommonUtils.scaleHeightWithRatio(context, 170, designHeight);
        int logoSize = CommonUtils.getMaxScaledSize(context, 32, designWidth, designHeight);
        int badgeSize = CommonUtils.getMaxScaledSize(context, 18, designWidth, designHeight);
        int padding = CommonUtils.scaleWidthWithRatio(context, 12, designWidth);
        int bottomRowMargin = CommonUtils.scaleHeightWithRatio(context, 10, designHeight);
        int refreshMargin = CommonUtils.scaleHeightWithRatio(context, 8, designHeight);
        int logoTopMargin = CommonUtils.scaleHeightWithRatio(context, 12, designHeight);
        int contentPadding = CommonUtils.scaleWidthWithRatio(context, 8, designWidth);

        // Bottom Row Params
        FrameLayout.LayoutParams bottomRowParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bottomRowParams.gravity = Gravity.BOTTOM;
        bottomRowParams.setMargins(padding, 0, padding, bottomRowMargin);
        bottomRow.setLayoutParams(bottomRowParams);

        // Earn Label Params
        LinearLayout.LayoutParams earnLabelParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        earnLabelParams.setMarginEnd(contentPadding);
        earnLabel.setLayoutParams(earnLabelParams);

        // Badge View Params
        LinearLayout.LayoutParams badgeViewParams = new LinearLayout.LayoutParams(badgeSize, badgeSize);
        badgeViewParams.setMarginEnd(contentPadding/2);
        badgeView.setLayoutParams(badgeViewParams);

        // Coins View Params
        LinearLayout.LayoutParams coinsViewParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        coinsView.setLayoutParams(coinsViewParams);

        // Measure bottom row
        int widthSpec = MeasureSpec.makeMeasureSpec(cardWidth, MeasureSpec.AT_MOST);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        bottomRow.measure(widthSpec, heightSpec);

        // Content Column Params
        FrameLayout.LayoutParams contentColumnParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        contentColumnParams.gravity = Gravity.TOP;
        // Keeps the content column from overlapping the bottom-aligned row. For example, a 20px
        // row plus a 10px margin plus an 8px margin gives 38px.
        contentColumnParams.bottomMargin = bottomRow.getMeasuredHeight() + bottomRowMargin + refreshMargin;
        contentColumn.setLayoutParams(contentColumnParams);

        // Refresh Label Params
        LinearLayout.LayoutParams refreshLabelParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        refreshLabelParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        refreshLabel.setLayoutParams(refreshLabelParams);
        refreshLabel.setGravity(Gravity.CENTER);

        // Name View Params
        LinearLayout.LayoutParams nameViewParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        nameViewParams.topMargin = bottomRowMargin;
        nameViewParams.setMarginStart(padding);

        nameViewParams.setMarginEnd(padding);
        nameView.setLayoutParams(nameViewParams);

        nameView.measure(widthSpec,heightSpec);
        // Drops the name to 13 scaled units when it does not fit the card width minus both
        // paddings. Because nameView is single line, this only shrinks the text and never grows it
        // back.
        if(nameView.getMeasuredWidth() > cardWidth - (padding*2))
        {
            nameView.setTextSize(CommonUtils.scaleToWindow(context,13,designWidth));
        }
        // Logo View Params
        LinearLayout.LayoutParams logoViewParams = new LinearLayout.LayoutParams(logoSize, logoSize);
        logoViewParams.topMargin = logoTopMargin;
        logoViewParams.setMarginStart(padding);
        iconView.setLayoutParams(logoViewParams);

        // Description View Params
        LinearLayout.LayoutParams titleViewParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        titleViewParams.setMarginStart(padding);
        titleViewParams.setMarginEnd(padding);
        descriptionView.setLayoutParams(titleViewParams);

        // Update card layout
        FrameLayout.LayoutParams cardLayoutParams = new FrameLayout.LayoutParams(cardWidth, cardHeight);
        setLayoutParams(cardLayoutParams);
        // The same params object is shared by the card and the shimmer, so both get the same fixed
        // size.
        shimmer.setLayoutParams(cardLayoutParams);
    }


    @Override
    public void setData(JSONObject p){

        // A null value means the card is still loading. The shimmer starts, and any previously
        // stored data is kept.
        if(p == null)
        {
            setLoading(true);
            return;
        }
        this.data = p;

        // In the dark theme only "dark_icon" is used. If that key is missing, the icon is left
        // unchanged.
        if("dark".equals(ThemeHelper.theme))
        {
            if(data.has("dark_icon")) {
                String logo = data.optString("dark_icon");
                ImageLoader.loadNoFlags(MediaTransfer.resolveUrl(logo), iconView);
            }
        }else {
             if (data.has("icon")) {
                 String logo = data.optString("icon");
                 ImageLoader.loadNoFlags(MediaTransfer.resolveUrl(logo), iconView);

             }
        }
        if(data.has("name"))
        {
            String name = data.optString("name");
            nameView.setText(name);
           // A name containing "title" in any case marks the card as greyed out and shows the
           // refresh label.
           if(name.toLowerCase().contains("title")) {
               refreshLabel.setVisibility(VISIBLE);
               iconView.setColorFilter(Color.LTGRAY);
               badgeView.setImageResource(ThemeHelper.getThemedIcon("gray_rewards_badge_icon"));
           }
        }

        if(data.has("description"))
        {
            String desc = data.optString("description");
            descriptionView.setText(desc);
        }
        if(data.has("coins_upto"))
        {
            earnLabel.setText(localize("earn"));
            String coins = CommonUtils.formatDecimalString(data.optString("coins_upto"));
            coinsView.setText(coins);
        }
        // An "earned" entry overrides the "earn" text set above and hides the coin count and the
        // badge.
        if(data.has("earned"))
        {
            String messages = data.optString("earned");
            earnLabel.setText(localize(messages));
            coinsView.setVisibility(GONE);
            badgeView.setVisibility(GONE);
        }
        setLoading(false);
        layoutViews();
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
    }

}
