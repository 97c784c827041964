package com.ixnenex.octochat.views.RewardEngine;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabelView;

/**
 * Coin badge: the coin icon followed by a value and an optional unit, in one row.
 */
public class RewardBadgeView extends BaseView {

    protected LinearLayout content;
    protected ImageView iconView;
    public LabelView textView;
    public LabelView subtitleView;

    public RewardBadgeView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        addView(content);

        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        content.addView(iconView);

        textView = new LabelView(context);
        applyFont(textView.getLabel(), 5, 14, getColor("text_color"));
        content.addView(textView);

        subtitleView = new LabelView(context);
        applyFont(subtitleView.getLabel(), 0, 14, getColor("about_color"));
        content.addView(subtitleView);

        content.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        layoutIcon();
        layoutText();
    }

    public LabelView getTextView() {
        return textView;
    }

    public void layoutIcon() {
        int size = dpToPx(20);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMarginEnd(dpToPx(4));
        params.gravity = Gravity.CENTER_VERTICAL;
        iconView.setLayoutParams(params);
    }

    public void layoutText() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        textView.setLayoutParams(params);

        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        params.setMarginStart(dpToPx(4));
        subtitleView.setLayoutParams(params);
    }

    public void setTextGravity(int gravity) {
        content.setGravity(gravity);
        textView.setTextGravity(gravity);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) content.getLayoutParams();
        params.gravity = gravity;
        content.setLayoutParams(params);
    }

    public void setImageResource(int resId) {
        iconView.setImageResource(resId);
    }

    public void setTitle(String title) {
        textView.setText(title);
    }

    @Override
    public void setText(String text) {
        setTitle(text);
    }

    public void setBadgeBackground(int color, int radius) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(radius);
        setBackground(background);
        int horizontal = dpToPx(8);
        int vertical = dpToPx(4);
        content.setPaddingRelative(horizontal, vertical, horizontal, vertical);
    }
}
