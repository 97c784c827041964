/*
 * Shows a discover section of banner cards, each with a poster on the top half and a centered
 * multi-line title on the bottom half. Cards sit inside a bordered background with rounded
 * corners. A poster path is appended to the discover base url, with a themed banner icon as
 * fallback. When the section's service finishes, the data array is read from the DataLoader stored
 * under "service" and applied on the main thread. Section height is the measured header plus a
 * fixed 159dp cell.
 */
package com.ixnenex.octochat.views.discover.fifa;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.views.discover.DiscoverCardView;
import com.ixnenex.octochat.views.discover.DiscoverSectionView;

import app.config.ThemeHelper;
import app.image.ImageLoader;
import app.loader.DataLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class FifaSectionView extends DiscoverSectionView {

    public class FifaBannerView extends DiscoverCardView {

        protected LinearLayout bannerContainer;

        public FifaBannerView(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);

            // A zero-radius rectangle covering the whole image gives it a square-cornered outline.
            ViewOutlineProvider provider = new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
                    outline.setRoundRect(rect, 0f);
                }
            };
            bannerImage.setOutlineProvider(provider);
            int drawableId = ThemeHelper.getThemedIcon("go_insurance_banner");
            bannerImage.setImageResource(drawableId);

            titleView.setSingleLine(false);
            titleView.setTextColor(getColor("news_text"));

            // The 12dp rounded background with a 1dp stroke supplies the card's outline, and
            // clipping to it trims children to those corners.
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(dpToPx(12));
            background.setColor(getColor("app_bg"));
            background.setStroke(dpToPx(1), getColor("gochat_separator_dark"));

            setClipToOutline(true);
            setBackground(background);
            // layoutViews uses bannerContainer, which only applyTextDirection creates, so that
            // method has to have run before this call.
            layoutViews();
        }

        @Override
        protected void applyTextDirection(Context context) {
            super.applyTextDirection(context);
            // Logo and rating are dropped, and the title is moved into a new container placed in
            // the lower half.
            removeView(logoImage);
            removeView(ratingView);
            removeView(titleView);

            bannerContainer = new LinearLayout(context);
            addView(bannerContainer);
            bannerContainer.addView(titleView);
        }

        @Override
        protected void layoutViews() {
            super.layoutViews();

            // The card is 116 by 152dp. The image and the title container each take half, 76dp,
            // the image at the top and the container at the bottom.
            int bannerWidth = dpToPx(116);
            int bannerHeight = dpToPx(152);
            int titleMargin = dpToPx(16);

            FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bannerHeight / 2);
            bannerImage.setLayoutParams(imageParams);

            FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bannerHeight / 2);
            containerParams.gravity = Gravity.BOTTOM;
            bannerContainer.setLayoutParams(containerParams);

            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            titleParams.setMarginStart(titleMargin);
            titleParams.setMarginEnd(titleMargin);
            titleParams.gravity = Gravity.CENTER;
            titleView.setLayoutParams(titleParams);
            titleView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

            int tentMargin = dpToPx(14);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(bannerWidth, bannerHeight);
            // The end margin spaces each card from the next one.
            layoutParams.setMarginEnd(tentMargin);

            setLayoutParams(layoutParams);
        }

        @Override
        public void setData(JSONObject json) {
            String imageUrl = json.optString("poster");
            // An empty value and the literal text "null" both mean no poster, and the themed
            // placeholder is used.
            if (imageUrl != null && !imageUrl.isEmpty() && !imageUrl.equals("null")) {
                String url = Core.INSTANCE.getDiscoverUrl().concat(imageUrl);
                ImageLoader.loadWithEmptySignature(url, bannerImage);
            } else {
                bannerImage.setImageResource(ThemeHelper.getThemedIcon("go_insurance_banner"));
            }

            String title = json.optString("title");
            titleView.setText(title);

            // Layout is reapplied on every bind, resetting the params set in layoutViews.
            layoutViews();
        }
    }

    public class FifaAdapter extends DiscoverSectionView.DiscoverAdapter {
        @Override
        @NonNull
        public DiscoverViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new DiscoverViewHolder(new FifaBannerView(parent.getContext()));
        }
    }

    public FifaSectionView(Context context) {
        super(context);
    }

    @Override
    protected void applyTitleStyle() {
        applyFont(titleView, 5, 24, getColor("navigation_title"));
    }

    @Override
    public void setData(JSONObject json) {
        super.setData(json);
        titleView.setText(json.optString("title"));
    }

    @Override
    protected void createAdapter() {
        super.createAdapter();

        // The adapter made by the base call is replaced, and the banner adapter is attached in its
        // place.
        adapter = new FifaAdapter();
        recyclerView.setAdapter(adapter);
    }

    private void loadServiceData() {
        // Calls the base method directly; calling this class's override would post loadServiceData
        // again without end.
        super.serviceDidFinishLoading();

        if (data != null && data.has("service")) {
            Object service = data.opt("service");
            // Any other value under "service" leaves the data array unchanged.
            if (service instanceof DataLoader) {
                setDataArray(((DataLoader) service).data);
            }
        }
    }

    @Override
    protected int getCellHeight() {
        // Measuring with zero specs, unspecified in both directions, gives the header's natural
        // height before the 159dp cell is added.
        headerLayout.measure(0, 0);

        int headerHeight = headerLayout.getMeasuredHeight();
        int cellHeight = dpToPx(159);
        return headerHeight + cellHeight;
    }

    @Override
    public void serviceDidFinishLoading() {
        FifaSectionView section = this;
        // Posts loadServiceData to the main thread instead of running it on the calling thread.
        postToMainThread(()->section.loadServiceData());
    }

    @Override
    public void setDataArray(JSONArray dataArray) {
        super.setDataArray(dataArray);
    }
}
