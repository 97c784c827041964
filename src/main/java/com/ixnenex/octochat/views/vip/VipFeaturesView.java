/*
 * A bottom sheet that pages through VIP feature cards, one card per JSON object in dataSource.
 * initContext builds a rounded ScrollView that holds a FrameLayout with the pager, a dot
 * indicator, an action button and a close button, and updateLayout stacks these from the bottom up
 * with fixed margins. setDataSource stores the array, then refreshes the adapter, the indicator
 * and the layout. The adapter builds a VipFeaturePage for each position from that position's
 * title, subtitle and type. As pages scroll, setButtonText records the current page's type in
 * selectedType, and the action button reads it after closing the sheet to decide what to open.
 */
package com.ixnenex.octochat.views.vip;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.image.ImageLoader;

import com.airbnb.lottie.LottieAnimationView;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.components.ThemedButton;
import com.ixnenex.octochat.views.common.BottomSheetView;

import net.gochat.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.ThemeHelper;
import app.util.CommonUtils;

public class VipFeaturesView extends BottomSheetView {
    protected ScrollView scrollView;
    protected FrameLayout contentLayout;
    protected ImageView closeButton;
    protected ViewPager viewPager;
    protected PageIndicatorView pageIndicator;
    protected ThemedButton actionButton;
    /**
     * Stays null until a page whose object has a "type" key has been shown. After that it holds
     * the type of the page most recently passed to setButtonText.
     */
    protected String selectedType = null;

    PagerAdapter pagerAdapter;
    /**
     * Each element is expected to be a JSON object with optional "title", "subtitle" and "type"
     * keys. While this is null the adapter reports zero pages.
     */
    public JSONArray dataSource = null;

    public VipFeaturesView(Context context) {
        super(context);
    }

    /**
     * Forwards the tap to the delegate's onClose. Nothing happens when no delegate is set.
     */
    private void onCloseClicked(View view) {
        if (this.delegate != null) {
            this.delegate.onClose();
        }
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        ScrollView scrollView = new ScrollView(context);
        this.scrollView = scrollView;
        scrollView.setFillViewport(true);
        addView(this.scrollView);
        // Clipping the ScrollView to its outline gives all content, including the pager's
        // animations, 16dp rounded corners.
        this.scrollView.setClipToOutline(true);
        this.scrollView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The rectangle is rebuilt from the view's current size each time the outline is
                // queried, so the corners follow any resize.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), (float) VipFeaturesView.this.dpToPx(16));
            }
        });

        contentLayout = new FrameLayout(context);

        closeButton = new ImageView(context);
        closeButton.setElevation(dpToPx(5));
        closeButton.setImageResource(ThemeHelper.getThemedIcon("smile_close_button"));
        closeButton.setOnClickListener(this::onCloseClicked);

        viewPager = new ViewPager(context) {
            // Wraps the pager's height to its tallest page when not measured exactly.
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int mode = MeasureSpec.getMode(heightMeasureSpec);
                if (mode == MeasureSpec.UNSPECIFIED || mode == MeasureSpec.AT_MOST) {
                    // The pager's own measure pass runs first so that its current pages are
                    // present as children before their heights are read.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                    int maxHeight = 0;
                    for (int i = 0; i < getChildCount(); i++) {
                        View child = getChildAt(i);
                        // Each page is measured at the pager's width but with unconstrained
                        // height, so it reports its natural height. With pages of 400 and 520 px,
                        // the pager is then measured at exactly 520 px.
                        child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                        int h = child.getMeasuredHeight();
                        if (h > maxHeight) {
                            maxHeight = h;
                        }
                    }
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY);
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        // setDataSource later raises this limit to the page count, so every page stays built and
        // the tallest-page measuring above sees all of them.
        viewPager.setOffscreenPageLimit(0);
        // The adapter must exist before updateLayout, which reads pagerAdapter.getCount(). The
        // count is 0 here because dataSource is still null.
        this.setupPagerAdapter();
        viewPager.setCurrentItem(0);
        contentLayout.addView(viewPager);
        pageIndicator = new PageIndicatorView(context, viewPager, 0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            int adjacentPosition;
            int currentPosition;
            float lastOffset;

            public void onPageScrollStateChanged(int i) {
            }

            public void onPageSelected(int i) {
            }

            // The indicator follows the fractional scroll progress. The button follows `position`,
            // the page at the left edge of the drag, so a later page's text and type apply only
            // once that page has settled.
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                pageIndicator.setScrollProgress(position, positionOffset);
                currentPosition = position;
                adjacentPosition = positionOffsetPixels > 0 ? position + 1 : position - 1;
                lastOffset = positionOffset;
                setButtonText(position);
            }
        });
        contentLayout.addView(pageIndicator);

        this.actionButton = new ThemedButton(context);
        actionButton.setText(ThemeHelper.getString("explore_more"));
        actionButton.setCornerRadius(dpToPx(10));
        actionButton.setFont(Typeface.BOLD, 17, getColor("white"));
        actionButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView sender) {
                // The action runs only when a type has been recorded and a delegate exists. The
                // sheet always closes first; "stickers" then opens the sticker store and
                // "app_icon" the VIP popup, while "ads", "badge" and unknown types only close.
                if (selectedType != null && delegate != null) {
                    delegate.onClose();
                    switch (selectedType) {
                        case "ads":
                            break;
                        case "badge":
                            break;
                        case "stickers":
                            ChatActionController.getInstance().showStickerStore(true);
                            break;
                        case "app_icon":
                            ChatActionController.getInstance().showVipPopup();
                            break;
                    }
                }
            }
        });
        contentLayout.addView(actionButton);

        // Added last so the close button draws above the pager and the bottom controls in the
        // FrameLayout; its 5dp elevation also raises it.
        contentLayout.addView(closeButton);
        scrollView.addView(contentLayout);
        updateLayout();
        // Rotating 180 degrees about the Y axis mirrors swipe direction and dot order for
        // right-to-left layouts. Each VipFeaturePage applies the same rotation to itself, so its
        // content is not shown mirrored.
        if (this.isRtlLayout()) {
            viewPager.setRotationY(180);
            pageIndicator.setRotationY(180);
        }
    }

    /**
     * The text is set explicitly so that selectedType matches the requested index without waiting
     * for a scroll callback.
     */
    protected void setCurrentPage(int index) {
        viewPager.setCurrentItem(index);
        setButtonText(index);
    }

    /**
     * Positions are computed from the bottom. Button: 50dp tall with 16dp side and bottom margins,
     * so bottomControlOffset is 66dp. Indicator: 8dp tall with its bottom at 66+32 = 98dp. Pager:
     * bottom margin 66+8+32 = 106dp, so it ends exactly at the indicator's top edge.
     */
    protected void updateLayout() {
        int pageIndicatorBottomMargin = dpToPx(10);
        int spacing = dpToPx(16);
        int closeButtonSize = dpToPx(44);
        int buttonHeight = dpToPx(50);

        var layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.scrollView.setLayoutParams(layoutParams);
        this.contentLayout.setLayoutParams(layoutParams);

        var btnLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, buttonHeight);
        btnLayoutParams.setMargins(spacing, 0, spacing, spacing);
        btnLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        actionButton.setLayoutParams(btnLayoutParams);

        var bottomControlOffset = buttonHeight + spacing + 0;
        pageIndicator.measure(0, 0);
        var pageIndicatorHeight = spacing / 2;
        // The width is 30 raw pixels per page, not dp. With 4 pages it is 120 px; before data
        // arrives it is 0, which is why setDataSource runs this method again.
        var pageIndicatorLayoutParams = new FrameLayout.LayoutParams(30 * pagerAdapter.getCount(), pageIndicatorHeight);
        pageIndicatorLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        pageIndicatorLayoutParams.bottomMargin = bottomControlOffset + spacing * 2;
        pageIndicator.setLayoutParams(pageIndicatorLayoutParams);

        var viewPagerHeight = viewPager.getMeasuredHeight();
        viewPager.measure(0,0);
        var viewPagerLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        viewPagerLayoutParams.bottomMargin = bottomControlOffset + (pageIndicatorHeight + spacing * 2);
        viewPager.setLayoutParams(viewPagerLayoutParams);

        var closeButtonParams = new FrameLayout.LayoutParams(closeButtonSize, closeButtonSize);

        closeButtonParams.gravity = Gravity.END | Gravity.TOP;
        // The 44dp close button sits in the top-end corner, with a 10dp top margin and a 10dp end
        // margin.
        closeButtonParams.topMargin = pageIndicatorBottomMargin;
        closeButtonParams.setMarginEnd(pageIndicatorBottomMargin);
        this.closeButton.setLayoutParams(closeButtonParams);
    }

    /**
     * A new adapter is created and installed on every call, so the pager rebuilds all of its
     * pages. onThemeChanged relies on this to redraw pages with the new theme's colors.
     */
    void setupPagerAdapter() {
        this.pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return dataSource == null ? 0 : dataSource.length();
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // dataSource is non-null here, because the count is 0 while it is null.
                // optJSONObject yields null for a non-object element, and VipFeaturePage.setData
                // ignores null.
                var page = new VipFeaturePage(getContext(), position);
                container.addView(page);
                var data = dataSource.optJSONObject(position);
                page.setData(data);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View)object);
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // The page view itself serves as the adapter's key object, so identity comparison
                // is enough.
                return view == object;
            }
        };
        this.viewPager.setAdapter(this.pagerAdapter);
    }

    @Override
    public void onThemeChanged(String skinName) {
        super.onThemeChanged(skinName);
        setupPagerAdapter();
        if (actionButton != null) {
            actionButton.onThemeChanged(skinName);
            // The bold 17-point font is set again after the button's own theme update, using the
            // white color looked up for the new theme.
            actionButton.setFont(Typeface.BOLD, 17, getColor("white"));
        }
    }

    /**
     * An index with no JSON object (out of range or not an object) changes nothing. An object
     * without "type" keeps the previous selectedType and text. An unknown type is stored, but the
     * label stays as it was. For example, {"type":"badge"} sets the label to "ok".
     */
    protected void setButtonText(int index) {
        if (dataSource == null) {
            return;
        }
        var data = dataSource.optJSONObject(index);
        if (data == null) {
            return;
        }
        if (data.has("type")) {
            selectedType = data.optString("type");
            switch (selectedType) {
                case "ads":
                case "badge":
                    actionButton.setText(ThemeHelper.getString("ok"));
                    break;
                case "stickers":
                case "app_icon":
                    actionButton.setText(ThemeHelper.getString("explore_more"));
                    break;
            }
        }
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        // Only an "index" key moves the pager; without it the current page stays.
        if (data != null && data.has("index"))
            setCurrentPage(data.optInt("index"));
    }

    /**
     * A null array is ignored and the previous data stays in place. Otherwise the adapter, the
     * offscreen limit, the indicator's page count and the indicator width in updateLayout are all
     * refreshed to the new length.
     */
    public void setDataSource(JSONArray data) {
        if (data != null) {
            this.dataSource = data;
            pagerAdapter.notifyDataSetChanged();
            this.viewPager.setOffscreenPageLimit(data.length());
            pageIndicator.setPagesCount(data.length());
            updateLayout();
        }
    }

    @Override
    public int getViewHeight() {
        // The height is a fixed fraction of the screen height, truncated by the int cast; a 2000
        // px screen gives 1772 px.
        return (int)(getScreenHeight() * 0.8864306784660767);
    }

    /**
     * One card in a vertical column: an animation area about as tall as the screen is wide, then a
     * one-line title, then a subtitle of up to three lines. A Lottie animation and a GIF image
     * share the animation area, and the image lies on top.
     */
    public static class VipFeaturePage extends BaseView {
        LinearLayout contentLayout;
        FrameLayout animationContainer;
        LottieAnimationView animationView;
        ImageView stickersImage;
        LabelView titleLabel;
        LabelView subtitleLabel;
        int pageIndex;

        public VipFeaturePage(@NonNull Context context, int pagerIndex) {
            super(context);
            pageIndex = pagerIndex;
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);
            contentLayout = new LinearLayout(context);
            contentLayout.setOrientation(LinearLayout.VERTICAL);
            contentLayout.setClipToOutline(true);
            contentLayout.setClipChildren(true);

            animationContainer = new FrameLayout(context);
            contentLayout.addView(animationContainer);

            animationView = new LottieAnimationView(context);
            animationView.setScaleType(ImageView.ScaleType.FIT_XY);
            animationView.setClipToOutline(true);
            animationContainer.addView(animationView);

            stickersImage = new ImageView(context);
            stickersImage.setScaleType(ImageView.ScaleType.FIT_XY);
            animationContainer.addView(stickersImage);
            // The image stays hidden unless setData receives the "stickers" type.
            stickersImage.setVisibility(GONE);

            titleLabel = new LabelView(context);
            titleLabel.setTextGravity(Gravity.CENTER_HORIZONTAL);
            titleLabel.applyLabelFont(5, 22, getColor("navigation_title"));
            titleLabel.getLabel().setMaxLines(1);
            titleLabel.getLabel().setSingleLine(true);
            titleLabel.setElevation(dpToPx(1));
            if (isRtlLayout()) {
                titleLabel.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
            }

            subtitleLabel = new LabelView(context);
            subtitleLabel.setTextGravity(Gravity.CENTER_HORIZONTAL);
            subtitleLabel.applyLabelFont(6, 15, getColor("about_color"));
            subtitleLabel.getLabel().setMaxLines(3);
            subtitleLabel.getLabel().setSingleLine(false);
            subtitleLabel.getLabel().setEllipsize(TextUtils.TruncateAt.END);
            subtitleLabel.setElevation(dpToPx(1));
            if (isRtlLayout()) {
                subtitleLabel.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
            }

            addView(contentLayout);
            contentLayout.addView(titleLabel);
            contentLayout.addView(subtitleLabel);

            updateLayout();
            // This mirror cancels the parent pager's RTL rotation, so the card's text and
            // animation read normally.
            if (isRtlLayout()) {
                setRotationY(180);
            }
        }

        /**
         * The animation area's height is pageWidth, slightly less than the screen width (about
         * 1077 px on a 1080 px screen). The area has a 32dp gap below it. The title's top and
         * bottom margins set here are overwritten in onMeasure.
         */
        public void updateLayout() {
            int spacing = dpToPx(16);
            var screenWidth = getScreenWidth();
            int pageWidth = (int)(screenWidth * 0.9972222222222222);
            this.measure(0, 0);
            var layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            contentLayout.setLayoutParams(layoutParams);

            var btmContainerLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, pageWidth);
            btmContainerLayoutParams.bottomMargin = spacing * 2;
            animationContainer.setLayoutParams(btmContainerLayoutParams);
            var frameLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            animationView.setLayoutParams(frameLayoutParams);
            stickersImage.setLayoutParams(frameLayoutParams);

            // The title has a fixed height of 32dp and single-line text, so long titles are cut
            // off rather than wrapped.
            var labelFrameLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(32));
            labelFrameLayoutParams.setMarginStart(spacing);
            labelFrameLayoutParams.setMarginEnd(spacing);
            titleLabel.setLayoutParams(labelFrameLayoutParams);

            var labelFrame2LayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            labelFrame2LayoutParams.topMargin = spacing / 2;
            labelFrame2LayoutParams.setMarginStart(spacing);
            labelFrame2LayoutParams.setMarginEnd(spacing);
            labelFrame2LayoutParams.bottomMargin = spacing * 2;
            subtitleLabel.setLayoutParams(labelFrame2LayoutParams);
        }

        @Override
        protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
            if (child == animationView) {
                canvas.save();
                canvas.clipRect(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
                boolean result = super.drawChild(canvas, child, drawingTime);
                canvas.restore();
                return result;
            }
            return super.drawChild(canvas, child, drawingTime);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The subtitle is hidden in landscape to save height. The title margins are changed
            // before super.onMeasure, so they take effect in this same pass: 20dp above the title
            // in portrait, and 10dp above and below in landscape.
            subtitleLabel.setVisibility(isPortrait() ? View.VISIBLE : View.GONE);
            var lp = (ViewGroup.MarginLayoutParams)titleLabel.getLayoutParams();
            if (isPortrait()) {
                lp.topMargin = CommonUtils.dpFloatToPx(20.0F);
                lp.bottomMargin = 0;
            } else {
                lp.topMargin = CommonUtils.dpFloatToPx(10.0F);
                lp.bottomMargin = CommonUtils.dpFloatToPx(10.0F);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        public void setData(JSONObject data) {
            // Only the keys that are present are applied, so missing keys leave earlier text in
            // place.
            super.setData(data);
            if (data != null) {
                if (data.has("title")) {
                    titleLabel.setText(data.optString("title"));
                }
                if (data.has("subtitle")) {
                    subtitleLabel.setText(data.optString("subtitle"));
                }
                if (data.has("type")) {
                    var type = data.optString("type");
                    switch (type) {
                        case "ads":
                            animationView.setAnimation(R.raw.vip_no_ads);
                            break;
                        case "app_icon":
                            animationView.setAnimation(R.raw.vip_icons);
                            break;
                        case "badge":
                            animationView.setAnimation(R.raw.vip_badge);
                            break;
                        case "stickers":
                            // For stickers, the GIF is shown over a looping background animation.
                            // The image stays visible once shown, because no other type hides it
                            // again.
                            stickersImage.setVisibility(VISIBLE);
                            animationView.setAnimation(R.raw.vip_stickers_background);
                            ImageLoader.loadGifResource(R.raw.vip_stickers, stickersImage);
                            break;
                    }
                    // Infinite looping starts whenever a "type" key is present, whichever
                    // animation was chosen.
                    animationView.setRepeatCount(ValueAnimator.INFINITE);
                    animationView.playAnimation();
                }
            }
        }
    }
}
