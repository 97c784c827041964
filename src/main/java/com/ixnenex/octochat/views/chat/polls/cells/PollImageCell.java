/*
 * Poll cell variant that shows a large picture with a caption card overlapping its lower edge. It
 * adds the picture above the inherited container and replaces the base layout entirely, so
 * cellSize is not read and the cell is always full width and 208dp high. setData runs the base
 * label and check mark handling, then loads the picture or a placeholder and lays the views out
 * again.
 */
package com.ixnenex.octochat.views.chat.polls.cells;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import app.call2.MediaTransfer;
import app.config.ThemeHelper;
import app.image.ImageLoader;

import org.json.JSONObject;

public class PollImageCell extends PollCell {
    protected ImageView image;

    public PollImageCell(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        image = new ImageView(context);
        image.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
                outline.setRoundRect(rect, dpToPx(16));
            }
        });
        // Clipping to the outline rounds the picture's corners at 16dp.
        image.setClipToOutline(true);
        addView(image);

        // A flat color replaces the base gradient, so the card's rounded shape comes from its
        // outline clip instead.
        container.setBackgroundColor(getColor("chat_message_outgoing_bg"));
        container.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
                outline.setRoundRect(rect, dpToPx(16));
            }
        });
        container.setClipToOutline(true);
        container.setElevation(dpToPx(0.5f));
        // Removing and re-adding the container makes it the last child, so it is drawn over the
        // picture where the two overlap.
        removeView(container);

        applyFont(label, Typeface.NORMAL, 16, getColor("settings_title"));
        addView(container);

    }

    @Override
    protected void layoutViews() {
        int padding = dpToPx(16);

        int labelHeight = getLabelHeight();
        int imageWidth = dpToPx(156);
        int imageHeight = dpToPx(128);
        int cellHeight = dpToPx(208);

        FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(imageWidth, imageHeight);
        imageLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        // The null check covers the first call, made from the base initContext before the picture
        // view is created.
        if (image != null) image.setLayoutParams(imageLayoutParams);

        FrameLayout.LayoutParams containerLayoutParams = new FrameLayout.LayoutParams(imageWidth, labelHeight);

        // The card starts 16dp above the picture's bottom edge: 128 - 16 = 112dp, and 112 + 96dp
        // of card height fills the 208dp cell.
        containerLayoutParams.topMargin = imageHeight - padding;
        containerLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        container.setLayoutParams(containerLayoutParams);

        int topMargin = dpToPx(5);
        int leftMargin = dpToPx(5);

        // The label is 10dp shorter than the card, leaving the 5dp top inset and 5dp below it.
        FrameLayout.LayoutParams labelLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, labelHeight - dpToPx(10));
        labelLayoutParams.gravity = Gravity.START | Gravity.TOP;

        labelLayoutParams.topMargin = topMargin;

        labelLayoutParams.setMarginStart(leftMargin);
        labelLayoutParams.setMarginEnd(leftMargin);

        label.setLayoutParams(labelLayoutParams);
        label.setGravity(Gravity.START | Gravity.TOP);

        int checkSize = dpToPx(20);
        FrameLayout.LayoutParams checkIconLayoutParams = new FrameLayout.LayoutParams(checkSize, checkSize);
        checkIconLayoutParams.gravity = Gravity.END | Gravity.BOTTOM;
        checkIconLayoutParams.setMarginEnd(topMargin);
        checkIconLayoutParams.bottomMargin = topMargin;
        checkIcon.setLayoutParams(checkIconLayoutParams);

        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, cellHeight));
    }

    /**
     * Hook for the card height; the cell height stays at 208dp, so another value changes how far
     * the card reaches toward the cell's bottom.
     */
    protected int getLabelHeight() {
        return dpToPx(96);
    }

    @Override
    public void onThemeChanged(String theme) {
        // The base call restores the gradient and the gray label color, so the flat card color and
        // the title text color are applied after it.
        super.onThemeChanged(theme);

        container.setBackgroundColor(getColor("chat_message_outgoing_bg"));
        label.setTextColor(getColor("settings_title"));
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);

        // Null data or an empty image value shows the placeholder icon; otherwise the URL is built
        // from the value and passed to the loader with the same placeholder.
        String imageContent = data != null ? data.optString("image") : "";
        if (imageContent.isEmpty()) {
            image.setImageResource(ThemeHelper.getThemedIcon("poll_placeholder"));
        } else {
            ImageLoader.loadWithPlaceholderOverride(
                    MediaTransfer.buildUrl(imageContent), ThemeHelper.getThemedIcon("poll_placeholder"), image);
        }

        layoutViews();
    }
}
