/*
 * Shows a link preview card with a thumbnail, a title, a description and the link's host, plus a
 * clear button that drops the stored data and slides the card away. setData reads the JSON fields,
 * shows or hides the thumbnail, description and host views, and then calls layoutViews again,
 * because the thumbnail width and the text margins depend on those visibility flags. slideIn and
 * slideOut move the whole view vertically by cellHeight and keep the shown flag in step.
 * onThemeChanged re-reads the same theme colors that initContext first applied.
 */
package com.ixnenex.octochat.views.chat.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;
import app.error.DebugLog;
import app.image.ImageLoader;
import app.util.Logger2;
import app.util.StringUtils2;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;

import java.net.URI;

import org.json.JSONObject;

public class LinkPreview extends BaseView {

    protected FrameLayout container;
    protected ImageView thumbnail;
    protected LinearLayout textColumn;
    protected TextView titleView;
    protected TextView descriptionView;
    protected TextView urlView;
    protected IconButton clearButton;
    /**
     * Changed as soon as a slide starts, not when it ends, so isPreviewShown reports where the
     * card is heading while the 200 ms animation is still running.
     */
    private boolean shown;

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        container = new FrameLayout(context);
        // Builds the rounded outline from the view's current size each time it is queried, so the
        // 5dp corners follow any resize; setClipToOutline then clips the children to that shape.
        container.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), dpToPx(5));
            }
        });
        container.setClipToOutline(true);
        container.setBackgroundColor(getColor("chat_input"));
        container.setElevation(dpToPx(15));
        this.addView(container);

        thumbnail = new ImageView(context);
        thumbnail.setBackgroundColor(Color.TRANSPARENT);
        container.addView(thumbnail);

        textColumn = new LinearLayout(context);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        container.addView(textColumn);

        titleView = new TextView(context);
        applyFont(titleView, 1, 14, getColor("navigation_title"));
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        textColumn.addView(titleView);

        descriptionView = new TextView(context);
        applyFont(descriptionView, 0, 14, getColor("about_color"));
        descriptionView.setSingleLine(false);
        descriptionView.setMaxLines(1);
        descriptionView.setEllipsize(TextUtils.TruncateAt.END);
        textColumn.addView(descriptionView);

        urlView = new TextView(context);
        applyFont(urlView, 0, 14, getColor("about_color"));
        urlView.setSingleLine(false);
        urlView.setMaxLines(1);
        urlView.setEllipsize(TextUtils.TruncateAt.END);
        textColumn.addView(urlView);

        clearButton = new IconButton(context);
        clearButton.setIconResource(ThemeHelper.getThemedIcon("clear_field"), 0);
        clearButton.setOnTapListener(new IconButton.OnTapListener() {
            @Override
            public void onTap(BaseView baseView) {
                // Clears the inherited data field directly instead of calling setData, so the
                // title, text and thumbnail keep their old content; the card is only hidden when
                // the slide ends.
                LinkPreview.this.data = null;
                slideOut();
            }
        });
        container.addView(clearButton);

        // The first layout pass uses the views' initial visibility; setData repeats it once the
        // visibility flags change.
        layoutViews();
    }

    private void layoutViews() {

        // cellHeight is used both as the card height and as the travel distance of both slide
        // animations.
        cellHeight = dpToPx(80);
        int thumbnailSize = dpToPx(80);
        int clearButtonSize = dpToPx(44);
        int smallPadding = dpToPx(5);
        int largePadding = dpToPx(15);

        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, cellHeight);
        container.setLayoutParams(containerParams);

        int actualThumbnailSize;
        int thumbnailMarginStart;
        // A GONE thumbnail gets zero width and a 10dp start margin. Example: if it is visible, the
        // text column starts at 15dp + 80dp + 5dp = 100dp; if it is hidden, it starts at 10dp + 0
        // + 5dp = 15dp.
        if (thumbnail.getVisibility() != View.VISIBLE) {
            actualThumbnailSize = 0;
            thumbnailMarginStart = dpToPx(10);
        } else {
            actualThumbnailSize = thumbnailSize;
            thumbnailMarginStart = largePadding;
        }

        FrameLayout.LayoutParams thumbnailParams = new FrameLayout.LayoutParams(actualThumbnailSize, cellHeight);
        thumbnailParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        thumbnailParams.setMarginStart(thumbnailMarginStart);
        thumbnail.setLayoutParams(thumbnailParams);

        FrameLayout.LayoutParams textColumnParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, cellHeight);
        textColumnParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        textColumnParams.setMarginStart(thumbnailMarginStart + actualThumbnailSize + smallPadding);
        // The end margin keeps the text column clear of the clear button, which is anchored to the
        // top end corner.
        textColumnParams.setMarginEnd(largePadding + dpToPx(smallPadding + 20));
        textColumn.setLayoutParams(textColumnParams);
        textColumn.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = smallPadding;
        titleView.setLayoutParams(titleParams);

        // A hidden description gets zero height, so the centered column holds only the lines that
        // are shown.
        int descReportedHeight = descriptionView.getVisibility() == View.VISIBLE ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;

        LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, descReportedHeight);
        descriptionParams.bottomMargin = smallPadding;
        descriptionView.setLayoutParams(descriptionParams);

        int urlReportedHeight = urlView.getVisibility() == View.VISIBLE ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
        LinearLayout.LayoutParams urlParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, urlReportedHeight);
        urlParams.bottomMargin = smallPadding;
        urlView.setLayoutParams(urlParams);

        FrameLayout.LayoutParams clearButtonParams = new FrameLayout.LayoutParams(clearButtonSize, clearButtonSize);
        clearButtonParams.gravity = Gravity.END | Gravity.TOP;
        clearButtonParams.topMargin = smallPadding;
        clearButtonParams.setMarginEnd(smallPadding);
        clearButton.setIconSize(dpToPx(20), dpToPx(20), Gravity.CENTER);
        clearButton.setLayoutParams(clearButtonParams);
    }

    /**
     * Set by layoutViews and read by getCellHeight, which the slide animations use.
     */
    private int cellHeight;

    public int getCellHeight() {
        return cellHeight;
    }

    public boolean isPreviewShown(){
        return shown;
    }

    public LinkPreview(@NonNull Context context) {
        super(context);
    }

    /**
     * Slides the preview up into view by its cell height.
     */
    public void slideIn() {
        // Marks the card as shown and makes it visible before the animation starts, so the upward
        // slide is drawn.
        shown = true;
        show();

        // Starts one cell height below the resting position and moves up to an offset of 0.
        Animation animation = new TranslateAnimation(
                0, 0, // X axis from and to
                this.getCellHeight(), 0); // Y axis from and to.
        animation.setDuration(200);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                show();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        this.startAnimation(animation);
    }

    public void slideOut() {
        // Unlike slideIn, this does not hide the view right away; hiding waits for the animation
        // to end.
        shown = false;

        Animation animation = new TranslateAnimation(
                0, 0, // X axis from and to
                0, this.getCellHeight()); // Y axis from and to.
        animation.setDuration(200);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding here, after the slide, keeps the card visible while it moves down by one
                // cell height.
                LinkPreview.this.hide();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        this.startAnimation(animation);
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);

        container.setBackgroundColor(getColor("chat_input"));
        thumbnail.setBackgroundColor(Color.TRANSPARENT);

        titleView.setTextColor(getColor("navigation_title"));
        descriptionView.setTextColor(getColor("about_color"));
        urlView.setTextColor(getColor("about_color"));
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);

        if (data != null) {
            // optString gives an empty string for a missing key, so each field below is tested
            // with isEmpty rather than for null.
            String imageUrl = data.optString("image");

            // The thumbnail is shown only for a non-empty value that StringUtils2.isLink accepts;
            // otherwise it is set to GONE, which layoutViews turns into zero width.
            if (!imageUrl.isEmpty() && StringUtils2.isLink(imageUrl)) {
                thumbnail.setVisibility(View.VISIBLE);
                // GIF URLs go through the GIF loader. Both paths use the themed "no_link_image"
                // icon as the placeholder.
                if (ImageLoader.isGifUrl(imageUrl)) {
                    ImageLoader.loadGifWithPlaceholderOnly(imageUrl, ThemeHelper.getThemedIcon("no_link_image"), thumbnail);
                } else {
                    ImageLoader.loadWithPlaceholderOverride(imageUrl, ThemeHelper.getThemedIcon("no_link_image"), thumbnail);
                }
            } else {
                thumbnail.setVisibility(View.GONE);
            }

            String title = data.optString("title");
            String url = data.optString("url");
            // A non-empty "original_address" takes the place of "url" as the address shown to the
            // user.
            String realAddress = data.optString("original_address");
            if (!realAddress.isEmpty()) {
                url = realAddress;
            }
            String description = data.optString("description");
            titleView.setText(title);

            try {
                URI uri = new URI(url);
                url = uri.getAuthority();
            } catch (Exception e) {
                DebugLog.logError(e);
            }

            if (!description.isEmpty()) {
                descriptionView.setText(description);
                descriptionView.setVisibility(View.VISIBLE);
            } else {
                descriptionView.setVisibility(View.GONE);
            }

            if (url != null && !url.isEmpty()) {
                urlView.setVisibility(View.VISIBLE);
                urlView.setText(url);
            } else {
                urlView.setVisibility(View.GONE);
            }

            // Relayout is needed because the thumbnail, description and host visibility may have
            // changed above.
            layoutViews();
        } else {
            // Null data leaves the current content and layout as they were.
            Logger2.debug("aha_link", "data is set to null!");
        }
    }
}
