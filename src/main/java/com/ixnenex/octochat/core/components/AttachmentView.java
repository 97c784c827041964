/*
 * Builds an attachment tile: a flat-coloured 48dp rounded square centred horizontally at the top,
 * the inherited icon laid over it at the same 48dp size, and a 16dp-high caption centred beneath.
 * initContext creates the background layer before calling the parent's setup, so it is added first
 * and drawn under later children; the label and icon layout are applied afterwards.
 */
package com.ixnenex.octochat.core.components;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

public class AttachmentView extends IconButton {
    protected FrameLayout backgroundLayer;

    public AttachmentView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        int x = dpToPx(48);
        int y = dpToPx(48);
        backgroundLayer = new FrameLayout(context);
        // Both gradient stops use the same colour key, so the fill is a single colour.
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{getColor("attachment_bg_top"), getColor("attachment_bg_top")});
        backgroundLayer.setBackground(gradientDrawable);
        addView(backgroundLayer);
        FrameLayout.LayoutParams bgParams = new FrameLayout.LayoutParams(x, y);
        bgParams.gravity = Gravity.CENTER_HORIZONTAL;
        backgroundLayer.setLayoutParams(bgParams);
        gradientDrawable.setCornerRadius(dpToPx(12));
        super.initContext(context);
        int yText = dpToPx(16);
        label = new TextRow(context);
        addView(label);
        FrameLayout.LayoutParams lblParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, yText);
        // A top margin of 48dp + 8dp = 56dp puts the caption just under the square.
        lblParams.setMargins(0, y + dpToPx(8), 0, 0);
        lblParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        label.setLayoutParams(lblParams);
        label.setTextGravity(Gravity.CENTER);
        applyFont(label.getLabel(), 0, 12, getColor("grey_color"));
        FrameLayout.LayoutParams ivParams = new FrameLayout.LayoutParams(y, y);
        // (y - y) / 2 is always 0, so the icon's top lines up with the top of the background
        // square.
        ivParams.setMargins(0, (y - y) / 2, 0, 0);
        ivParams.gravity = Gravity.CENTER_HORIZONTAL;
        icon.setLayoutParams(ivParams);
    }

    /**
     * Does nothing, so callers cannot change the 48dp icon layout set in initContext.
     */
    @Override
    public void setIconSize(int x, int y, int pad) {

    }

    @Override
    public void setText(String text) {
        label.setText(text);
    }
}
