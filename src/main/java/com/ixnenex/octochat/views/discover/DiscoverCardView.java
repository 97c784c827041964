/*
 * Draws one discover card: a banner image with 12dp rounded corners on top, and below it a 40dp
 * logo with 5dp corners beside a one-line title and a rating line, both aligned to the end.
 * initContext builds the views, then calls applyTextDirection and layoutViews, which are
 * overridable hooks that subclasses use to hide or move views. setData fills in the text, loads
 * both images from URLs in the JSON object, and lays the views out again.
 */
package com.ixnenex.octochat.views.discover;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.image.ImageLoader;
import app.util.CommonUtils;

import com.ixnenex.octochat.core.BaseView;

import org.json.JSONObject;

public class DiscoverCardView extends BaseView
{
    public String name;
    protected TextView ratingView;
    protected TextView titleView;
    protected ImageView bannerImage;
    protected ImageView logoImage;

    /**
     * Only switches to RTL text direction; in LTR layouts the TextView default stays. It runs
     * after all four child views are created, so overrides may change any of them.
     */
    protected void applyTextDirection(Context context)
    {
        if (isRtlLayout()) {
            titleView.setTextDirection(View.TEXT_DIRECTION_RTL);
            ratingView.setTextDirection(View.TEXT_DIRECTION_RTL);
        }
    }

    @Override
    protected void initContext(Context context)
   {
        super.initContext(context);
        bannerImage = new ImageView(context);
        // The outline is computed from the view's current size each time it is requested, so the
        // rounded clip follows the banner's laid-out size.
        bannerImage.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                final float radius = dpToPx(12);
                outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), radius);
            }
        });
        bannerImage.setClipToOutline(true);
        this.addView(bannerImage);
        bannerImage.setScaleType(ImageView.ScaleType.FIT_XY);

        logoImage = new ImageView(context);
        this.addView(logoImage);
        logoImage.setScaleType(ImageView.ScaleType.FIT_XY);

        titleView = new TextView(context);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        this.addView(titleView);
        applyFont(titleView, 0, 16, getColor("news_text"));
        setLineHeight(titleView, 22);

        ratingView = new TextView(context);
        ratingView.setLines(2);
        ratingView.setSingleLine(false);
        ratingView.setEllipsize(TextUtils.TruncateAt.END);
        this.addView(ratingView);
        applyFont(ratingView, 0, 14, -1);
        ratingView.setTextColor(getColor("text_color"));

        applyTextDirection(context);

        bannerImage.setBackgroundColor(getColor("gochat_light_gray"));
        logoImage.setBackgroundColor(Color.LTGRAY);
        logoImage.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                final float radius = dpToPx(5);
                outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), radius);
            }
        });
        logoImage.setClipToOutline(true);
        layoutViews();
    }

    /**
     * The card is 250dp wide. The banner takes 230dp of that and stops 50dp above the bottom (a
     * 10dp gap plus the 40dp logo), leaving that strip for the logo row. Title and rating are each
     * 20dp high, starting 45dp from the start edge and ending 20dp before the end. The title's
     * 20dp bottom margin places it beside the logo's upper half, and the rating, aligned to the
     * bottom, sits beside the lower half.
     */
    protected void layoutViews()
    {
        int logoSize = dpToPx(40);
        int totalWidth = dpToPx(250);
        int bannerWidth = dpToPx(230);
        int gap = dpToPx(10);
        int spacing = dpToPx(5);
        int margin = dpToPx(20);
        FrameLayout.LayoutParams ll = new FrameLayout.LayoutParams(bannerWidth, FrameLayout.LayoutParams.MATCH_PARENT);
        ll.bottomMargin = gap + logoSize;
        bannerImage.setLayoutParams(ll);

        ll = new FrameLayout.LayoutParams(logoSize, logoSize);
        ll.gravity = Gravity.BOTTOM;
        logoImage.setLayoutParams(ll);

        ll = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, logoSize / 2);
        ll.gravity = Gravity.BOTTOM;
        ll.bottomMargin = logoSize / 2;
        ll.setMarginStart(logoSize + spacing);
        ll.setMarginEnd(margin);
        titleView.setLayoutParams(ll);
        titleView.setGravity(Gravity.END);

        ll = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, logoSize / 2);
        ll.gravity = Gravity.BOTTOM;
        ll.topMargin = logoSize / 2;
        ll.setMarginStart(logoSize + spacing);
        ll.setMarginEnd(margin);
        ratingView.setLayoutParams(ll);
        ratingView.setGravity(Gravity.END);
        // The card is a fixed 250dp wide and as tall as its parent.
        this.setLayoutParams(new FrameLayout.LayoutParams(totalWidth, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setData(JSONObject item)
    {
        // A null item keeps whatever the card showed before.
        if (item == null) return;
        data = item;

        String title = data.optString("title");
        JSONObject nameObj = data.optJSONObject("name");
        titleView.setText(title);
        ratingView.setText(data.optString("rating"));

        // Both image paths go through toAbsoluteDiscoverUrl before loading. If the logo URL is
        // empty after that, "enclosure" is tried instead. The logo is then loaded as an animated
        // GIF when isGifUrl says so, and through the plain loader otherwise.
        String backUrl = data.optString("bannerImage");
        backUrl = CommonUtils.toAbsoluteDiscoverUrl(backUrl);

        String logoUrl = data.optString("logoImage");
        logoUrl = CommonUtils.toAbsoluteDiscoverUrl(logoUrl);
        ImageLoader.loadNoFlags(backUrl, bannerImage);
        if (logoUrl.isEmpty()) {
            logoUrl = data.optString("enclosure");
            logoUrl = CommonUtils.toAbsoluteDiscoverUrl(logoUrl);
        }
        if (ImageLoader.isGifUrl(logoUrl)) {
            ImageLoader.loadGifNoListener(logoUrl, logoImage);
        } else {
            ImageLoader.loadNoFlags(logoUrl, logoImage);
        }
        // Layout runs again so subclasses' layoutViews overrides apply after each bind.
        layoutViews();
    }

    public DiscoverCardView(@NonNull Context context) { super(context); }
}
