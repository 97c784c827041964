package com.ixnenex.octochat.views.RewardEngine;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.core.components.LabeledButton;

/**
 * Button that shows an icon and a title side by side, centered in its bounds.
 */
public class IconTextLayout extends LabeledButton {

    protected LinearLayout row;
    protected ImageView icon;

    public IconTextLayout(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(@NonNull Context context) {
        super.initContext(context);

        removeView(label);

        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        addView(row);

        icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        row.addView(icon);
        row.addView(label);

        FrameLayout.LayoutParams rowParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        rowParams.gravity = Gravity.CENTER;
        row.setLayoutParams(rowParams);

        setIconMetrics(dpToPx(24), dpToPx(8), dpToPx(12));
    }

    public ImageView getIcon() {
        return icon;
    }

    public void setImageDrawable(int resId) {
        icon.setImageResource(resId);
    }

    /**
     * Sizes the icon, sets the gap between icon and title and the padding on both sides of the row.
     */
    public void setIconMetrics(int iconSize, int spacing, int padding) {
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconParams.gravity = Gravity.CENTER_VERTICAL;
        iconParams.setMarginEnd(spacing);
        icon.setLayoutParams(iconParams);

        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        labelParams.gravity = Gravity.CENTER_VERTICAL;
        label.setLayoutParams(labelParams);

        row.setPaddingRelative(padding, 0, padding, 0);
    }

    /**
     * The letter spacing is given in hundredths of an em.
     */
    public void setTitle(String title, int letterSpacing, int color, int size, int fontStyle) {
        label.setText(title);
        applyFont(label, fontStyle, size, color);
        label.setLetterSpacing(letterSpacing / 100f);
    }
}
