/*
 * Shows a small text badge reading the localized "gif" string over a gray rounded rectangle. All
 * styling is set once in initContext, which first lets the TextRow base set itself up and then
 * sets the label text, the background and the font.
 */
package com.ixnenex.octochat.core.components;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

import androidx.annotation.NonNull;

public class GifBadgeView extends TextRow {

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        this.label.setText(localize("gif"));

        // Background shape
        GradientDrawable backgroundShape = new GradientDrawable();

        // A 2dp corner radius keeps the badge almost rectangular, with only slightly softened
        // corners.
        backgroundShape.setCornerRadius(dpToPx(2));
        backgroundShape.setColor(this.getColor("tab_bar_gray_text"));

        this.setBackground(backgroundShape);

        applyLabelFont(
                2,
                11,
                getColor("text_color")
        );
    }

    public GifBadgeView(@NonNull Context context) {
        super(context);
    }
}
