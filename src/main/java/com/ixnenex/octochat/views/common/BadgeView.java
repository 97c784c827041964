/*
 * Draws a small rounded badge: a container whose background drawable takes the "badge_color" theme
 * color, holding a centered label that starts hidden. setBadgeCount and setBadgeText fill and show
 * the label, and each calls updateLayout, which resizes the container to fit the measured label
 * but never below a 12dp square. One GradientDrawable instance is shared state: theme changes,
 * setColor and setBadgeText all modify it, and setBadgeText also installs it on the label.
 */
package com.ixnenex.octochat.views.common;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.core.BaseView;

public class BadgeView extends BaseView {
    private FrameLayout container;
    private TextView label;
    private GradientDrawable background;

    /**
     * A hidden label gives a plain 12dp dot. Otherwise the width is the label's measured width
     * plus half of 10dp, the height is its measured height, and each is floored at 12dp. Example
     * with 1px per dp: a 20x14 label gives w = 20 + 5 = 25, so the container is 25x14, while an
     * 8x9 label stays 12x12.
     */
    private void updateLayout() {
        int size = dpToPx(12);
        int height = size;
        int shapeWidth = size;
        int padding = dpToPx(10);

        if (label.getVisibility() != VISIBLE) {
            // Keep the badge as wide as it is high while the label is not visible
            shapeWidth = size;
        } else {
            // Passing 0 for both specs means MeasureSpec.UNSPECIFIED, so the label reports its
            // natural text size before it has been laid out.
            label.measure(0, 0);
            int w = label.getMeasuredWidth() + padding / 2;
            int h = label.getMeasuredHeight();
            shapeWidth = (w > size) ? w : size;
            height = (h > size) ? h : size;

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            params.gravity = Gravity.CENTER;
            label.setLayoutParams(params);
            label.setGravity(Gravity.CENTER);
        }

        // New params every call, so the size always follows the latest label content.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(shapeWidth, height);

        container.setLayoutParams(params);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        container = new FrameLayout(getContext());
        background = new GradientDrawable();
        background.setCornerRadius(dpToPx(16));
        background.setColor(getColor("badge_color"));

        container.setBackground(background);

        label = new TextView(getContext());
        // Kept GONE until a count or text arrives, so the first updateLayout call produces the
        // plain dot.
        label.setVisibility(GONE);

        container.addView(label);

        addView(container);

        updateLayout();
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);

        // Re-reads the theme color, so a color given to setColor lasts only until the next theme
        // change.
        background.setColor(getColor("badge_color"));
        container.setBackground(background);
    }

    public void setBadgeCount(int value) {
        applyFont(label, 0, 10, getColor("app_bg"));

        // Counts above 99 collapse to "+99", which keeps the badge to at most three characters.
        // Zero and negative values are shown as their digits.
        if (value > 99) {
            label.setText("+99");
        } else {
            label.setText(String.valueOf(value));
        }

        // Clears any padding left by an earlier setBadgeText call.
        label.setPadding(0, 0, 0, 0);
        label.setVisibility(VISIBLE);

        updateLayout();
    }

    public void setBadgeText(String value) {
        label.setText(value);
        applyFontWithSPSizeUnit(label, 2, 12, getColor("app_bg"));
        label.setLetterSpacing(0.02f);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // setLineHeight exists only from API 28, and the value is in raw pixels.
            label.setLineHeight(16);
        }
        int padH = dpToPx(5);
        int padB = dpToPx(3);
        label.setPadding(padH, 0, padH, padB);
        // This changes the shared drawable, so the container's corners also become 6dp, and a
        // later setBadgeCount does not restore 16dp.
        background.setCornerRadius(dpToPx(6));
        label.setBackground(background);
        label.setVisibility(VISIBLE);
        updateLayout();
    }

    public BadgeView(@NonNull Context context) {
        super(context);
    }

    public void setColor(int color) {
        background.setColor(color);
    }

    public void setTextColor(int color) {
        label.setTextColor(color);
    }
}
