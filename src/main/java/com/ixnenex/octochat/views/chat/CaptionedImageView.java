/*
 * Shows a zoomable image that fills the view, with a multi-line caption strip over its bottom
 * edge. initContext creates both children and then calls layoutViews to size them. setCaption
 * either hides the caption and drops tap handling for empty text, or shows the text and installs a
 * tap listener that toggles the caption. The caption background is read again from the theme's
 * player_overlay colour on every theme change.
 */
package com.ixnenex.octochat.views.chat;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabelView;

import zoom.ZoomImageView;

public class CaptionedImageView extends BaseView {

    protected LabelView caption;
    protected ZoomImageView image;

    public CaptionedImageView(@NonNull Context context) {
        super(context);
    }

    /**
     * Tap handler installed by setCaption. It ignores the tapped view and coordinates, and each
     * tap flips the caption between shown and hidden.
     */
    private void toggleCaption(View v, float xPx, float xPy){
        if(caption.isHidden())
            caption.show();
        else
            caption.hide();
    }

    public ZoomImageView getImage() {
        return image;
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        // Zoom runs from 1x up to 20x, with 10x as the medium step, and the image is fitted
        // centered at 1x.
        image = new ZoomImageView(context, null);
        // Set the Maximum scale
        image.setMaximumScale(20);
// Set the Medium scale
        image.setMediumScale(10);
// Set the Minimum scale
        image.setMinimumScale(1);

// Set the Scale Type
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);

// Whether it is possible to zoom the image
        image.setZoomable(true);
        addView(image);

        // Added after the image, so within the frame it draws on top of the image.
        caption = new LabelView(context);
        caption.getLabel().setSingleLine(false);
        applyFont(caption.getLabel(), 0, 16, Color.WHITE);
        caption.setBackgroundColor(getColor("player_overlay"));
        addView(caption);

        // Both children must already exist here, because layoutViews dereferences image and
        // caption.
        layoutViews();
    }

    /**
     * The image fills the whole frame. The caption spans the full width at the bottom, grows only
     * as tall as its text and centers that text.
     */
    public void layoutViews() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        image.setLayoutParams(layoutParams);
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM;
        caption.setLayoutParams(layoutParams);
        caption.getLabel().setGravity(Gravity.CENTER);
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        caption.setBackgroundColor(getColor("player_overlay"));
    }

    public void setCaption(String text){

        // text must not be null, or isEmpty throws. Empty text clears both the click and the tap
        // listeners, so tapping can no longer bring back the hidden caption.
        if(text.isEmpty()) {
            caption.hide();
            image.setOnClickListener(null);
            image.setOnViewTapListener(null);
        }else {
            caption.show();
            caption.setText(text);
            image.setOnViewTapListener(this::toggleCaption);
        }

    }


}
