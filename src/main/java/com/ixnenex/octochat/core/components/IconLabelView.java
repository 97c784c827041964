/*
 * Small icon-and-text row: a 12dp icon at the start, a label after it, and this view's own width
 * set to fit both. layoutViews measures the label and recomputes that width. setIconAndText calls
 * it after every change so the width follows the current text, and onThemeChanged refreshes only
 * the label color.
 */
package com.ixnenex.octochat.core.components;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixnenex.octochat.core.BaseView;

public class IconLabelView extends BaseView {

    private ImageView iconView;
    private TextView labelView;

    public IconLabelView(@NonNull Context context) {
        super(context);

    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        this.iconView = new ImageView(context);
        this.addView(this.iconView);

        this.labelView = new TextView(context);
        applyFont(this.labelView, 4, 10, getColor("about_color"));
        this.addView(this.labelView);

        this.layoutViews();
    }

    public void layoutViews() {
        int size = this.dpToPx(12);
        int padding = this.dpToPx(5);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        lp.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
        this.iconView.setLayoutParams(lp);

        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
        lp.setMarginStart(size + padding);

        // Measure specs of 0 are UNSPECIFIED, so this yields the label's natural width for its
        // current text.
        this.labelView.measure(0, 0);
        this.labelView.setLayoutParams(lp);
        // Half the padding, rounded down by integer division, is placed inside the label; a
        // padding of 15px gives 7px.
        this.labelView.setPaddingRelative(padding / 2, 0, 0, 0);
        this.labelView.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);

        int width = this.labelView.getMeasuredWidth();

        // Width is label + icon + padding, so at 2x density a 100px label gives 100 + 24 + 10 =
        // 134px; height wraps.
        lp = new FrameLayout.LayoutParams(width + size + padding,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(lp);
    }

    public void setIconAndText(int iconId, String text) {
        this.iconView.setImageResource(iconId);
        this.labelView.setText(text);
        this.layoutViews();
    }

    @Override
    public void onThemeChanged(@Nullable String theme) {
        super.onThemeChanged(theme);
        this.labelView.setTextColor(getColor("about_color"));
    }
}
