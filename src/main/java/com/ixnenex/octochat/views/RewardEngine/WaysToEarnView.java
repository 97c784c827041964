package com.ixnenex.octochat.views.RewardEngine;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.core.GridSpacingDecoration2;
import com.ixnenex.octochat.views.discover.DiscoverCardView;
import com.ixnenex.octochat.views.discover.DiscoverSectionView;

import org.json.JSONArray;
import org.json.JSONObject;

import app.call2.MediaTransfer;
import app.config.ThemeHelper;
import app.image.ImageLoader;
import app.loader.DataLoader;
import app.util.CommonUtils;

/**
 * Section listing the ways to earn coins as a horizontal strip of cards, each with the coins it
 * gives. "View more" opens the full list.
 */
public class WaysToEarnView extends DiscoverSectionView {

    public WaysToEarnView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        seeAllButton.setVisibility(View.GONE);
        ViewGroup.MarginLayoutParams params = new MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dpToPx(10), 0, 0);
        setLayoutParams(params);
        layoutViews();
    }

    @Override
    public void reloadItems() {

    }

    @Override
    public void serviceDidFinishLoading() {
        postToMainThread(this::loadWays);
    }

    private void loadWays() {
        if (data == null || !(data.opt("service") instanceof DataLoader))
            return;

        DataLoader srv = (DataLoader) data.opt("service");
        JSONObject item = srv.data != null ? srv.data.optJSONObject(0) : null;
        if (item == null)
            return;

        JSONArray list = item.optJSONArray("list");
        if (list == null)
            return;

        String title = item.optString("title");
        titleView.setText(title.isEmpty() ? localize(data.optString("id")) : title);
        // With at most two ways everything is already on screen, so "view more" stays hidden.
        seeAllButton.setVisibility(list.length() > 2 ? View.VISIBLE : View.GONE);
        setDataArray(list);
    }

    @Override
    protected void createAdapter() {
        adapter = new EarnAdapter();
        if (isRtlLayout())
            recyclerView.addItemDecoration(new GridSpacingDecoration2(dpToPx(12), 0, 0, 0));
        else
            recyclerView.addItemDecoration(new GridSpacingDecoration2(0, dpToPx(12), 0, 0));
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void applyTitleStyle() {
        applyFont(titleView, 5, 16, getColor("rewards_navigation_title"));
        setLineHeight(titleView, 24);

        applyFont(seeAllButton.getLabel(), 0, 14, getColor("thumb_on"));
        setLineHeight(seeAllButton.getLabel(), 20);
    }

    @Override
    public void layoutViews() {
        super.layoutViews();
        applyTitleStyle();
    }

    @Override
    public int getCellHeight() {
        headerLayout.measure(0, 0);
        return headerLayout.getMeasuredHeight() + dpToPx(150);
    }

    /**
     * The height the section takes in the list, used to place the onboarding popup under it.
     */
    @Override
    public int getViewHeight() {
        return getHeight() > 0 ? getHeight() : getCellHeight();
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        seeAllButton.setText(localize("view_more"));
    }

    public class EarnAdapter extends DiscoverAdapter {

        @NonNull
        @Override
        public DiscoverViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new DiscoverViewHolder(new EarnCardView(parent.getContext()));
        }
    }

    /**
     * One way to earn: icon, title, a short description and the coins it gives.
     */
    public static class EarnCardView extends DiscoverCardView {

        protected LinearLayout cardContent;
        protected ImageView iconImage;
        protected TextView cardTitle;
        protected TextView cardDescription;
        protected RewardBadgeView coinsBadge;
        /** Cards in the full list span their grid column instead of the strip's fixed width. */
        public boolean fullWidth;

        public EarnCardView(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void applyTextDirection(Context context) {
            super.applyTextDirection(context);

            removeView(bannerImage);
            removeView(logoImage);
            removeView(titleView);
            removeView(ratingView);

            cardContent = new LinearLayout(context);
            cardContent.setOrientation(LinearLayout.VERTICAL);
            addView(cardContent);

            iconImage = new ImageView(context);
            iconImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            cardContent.addView(iconImage);

            cardTitle = new TextView(context);
            cardTitle.setMaxLines(2);
            cardTitle.setEllipsize(TextUtils.TruncateAt.END);
            applyFont(cardTitle, 5, 14, getColor("text_color"));
            cardContent.addView(cardTitle);

            cardDescription = new TextView(context);
            cardDescription.setMaxLines(2);
            cardDescription.setEllipsize(TextUtils.TruncateAt.END);
            applyFont(cardDescription, 0, 12, getColor("about_color"));
            cardContent.addView(cardDescription);

            coinsBadge = new RewardBadgeView(context);
            coinsBadge.setImageResource(ThemeHelper.getThemedIcon("rewards_badge_icon"));
            applyFont(coinsBadge.getTextView().getLabel(), 5, 14, getColor("vip_subtitle_color"));
            cardContent.addView(coinsBadge);

            if (isRtlLayout()) {
                cardTitle.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
                cardDescription.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
            }

            GradientDrawable background = new GradientDrawable();
            background.setColor(getColor("attachment_background"));
            background.setCornerRadius(dpToPx(12));
            setBackground(background);
        }

        @Override
        protected void layoutViews() {
            int padding = dpToPx(12);
            int iconSize = dpToPx(32);

            if (fullWidth)
                setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            else
                setLayoutParams(new FrameLayout.LayoutParams(dpToPx(160), FrameLayout.LayoutParams.MATCH_PARENT));

            FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            contentParams.setMargins(padding, padding, padding, padding);
            cardContent.setLayoutParams(contentParams);

            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
            iconParams.bottomMargin = dpToPx(8);
            iconParams.gravity = Gravity.START;
            iconImage.setLayoutParams(iconParams);

            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            cardTitle.setLayoutParams(textParams);

            textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            textParams.topMargin = dpToPx(4);
            cardDescription.setLayoutParams(textParams);

            LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            badgeParams.topMargin = dpToPx(8);
            coinsBadge.setLayoutParams(badgeParams);
        }

        @Override
        public void setData(JSONObject item) {
            if (item == null)
                return;
            data = item;

            cardTitle.setText(item.optString("title"));
            cardDescription.setText(item.optString("description"));

            String coins = item.optString("coins");
            if (!coins.isEmpty()) {
                coinsBadge.setTitle("+" + CommonUtils.formatDecimalString(coins));
                coinsBadge.subtitleView.setText(localize("coin").toLowerCase());
                coinsBadge.setVisibility(VISIBLE);
            } else {
                coinsBadge.setVisibility(GONE);
            }

            String icon = item.optString("icon");
            if (!icon.isEmpty())
                ImageLoader.loadNoFlags(MediaTransfer.resolveUrl(icon), iconImage);
            layoutViews();
        }
    }
}
