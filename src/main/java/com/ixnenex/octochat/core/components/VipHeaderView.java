/*
 * Header row that shows an icon at the start and a text label right after it, on a theme-colored
 * background. initContext adds both children, fonts the label and places them with 17dp start,
 * 20dp icon and 8dp gap. onThemeChanged refreshes the background and label colors, and layoutIcon
 * can re-place both children later.
 */
package com.ixnenex.octochat.core.components;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.core.BaseView;

public class VipHeaderView extends BaseView {

    private ImageView icon;
    private TextRow label;

    @Override
    protected void initContext(Context context)
    {
        super.initContext(context);

        icon = new ImageView(context);
        this.addView(icon);

        label = new TextRow(context);
        label.applyLabelFont(
                6, 12, getColor("text_color")
        );
        this.addView(label);

        layoutIcon(dpToPx(17), dpToPx(20), dpToPx(8));

        this.setBackgroundColor(this.getColor("vip_header"));
    }

    /**
     * All arguments are pixels. The icon is a size-by-size square, and the label starts after
     * start, icon and end together; the defaults give 17+20+8 = 45dp.
     */
    public void layoutIcon(int start, int size, int end)
    {
        int halfSqr = size;

        // Layout icon.
        FrameLayout.LayoutParams iconLp =
                new FrameLayout.LayoutParams(halfSqr, halfSqr);

        iconLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        iconLp.setMarginStart(start);
        iconLp.setMarginEnd(end);
        icon.setLayoutParams(iconLp);

        // WRAP_CONTENT lets the label grow to its text width, vertically centered next to the
        // icon.
        FrameLayout.LayoutParams labelLp =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                );

        labelLp.setMarginStart(start + halfSqr + end);
        labelLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;

        label.setLayoutParams(labelLp);

    }

    public ImageView getIcon() {
        return icon;
    }

    public TextRow getLabel() {
        return label;
    }

    @Override
    public void onThemeChanged(String skinPath){
        super.onThemeChanged(skinPath);

        this.setBackgroundColor(this.getColor("vip_header"));
        // Resets the label color to the theme's text color, replacing any color given through
        // setLabelStyle.
        label.setTextColor(this.getColor("text_color"));
    }

    public VipHeaderView(@NonNull Context context) {
        super(context);
    }

    /**
     * Restyles the label after construction. A later theme change overrides the color again.
     */
    public void setLabelStyle(int style, int size, int color)
    {
        label.applyLabelFont(style, size, color);
    }
}
