/*
 * A small rounded blue pill built on LabeledButton that shows a themed VIP icon. The label text is
 * set and styled, but the label is then taken out of the view tree, so only the icon is visible.
 * The badge stays non-clickable until a tap listener is attached, and it reports its size from an
 * unconstrained measure.
 */
package com.ixnenex.octochat.views.vip;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;

import com.ixnenex.octochat.core.components.LabeledButton;

public class VipBadgeView extends LabeledButton {

    ImageView badgeIcon;
    GradientDrawable badgeBackground;

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        badgeIcon = new ImageView(context);
        badgeIcon.setImageResource(ThemeHelper.getThemedIcon("vip_small_icon"));
        label.setTextDirection(View.TEXT_DIRECTION_LTR);
        label.setText(localize("vip_label"));
        label.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        applyFont(label, 5, 11, getColor("white"));
        badgeBackground = new GradientDrawable();
        badgeBackground.setColor(getColor("gochat_blue"));
        badgeBackground.setCornerRadius(dpToPx(15));
        setBackground(badgeBackground);
        addView(badgeIcon);
        removeView(label);
        // Passive by default; setOnTapListener turns clicks back on.
        setClickable(false);
        layoutIcons();
    }

    /**
     * measure(0, 0) uses unspecified specs, so getViewWidth and getViewHeight report the badge's
     * natural size. The label's start margin is 17dp plus two 5dp margins, 27dp in total, which
     * leaves room for the icon.
     */
    protected void layoutIcons() {
        measure(0, 0);
        int dpToPx = dpToPx(5),
        dpToPx2 = dpToPx(17),
        dpToPx3 = dpToPx(12);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT);
        layoutParams.setMarginEnd(dpToPx);
        layoutParams.setMarginStart(dpToPx);
        layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        badgeIcon.setLayoutParams(layoutParams);
        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT);
        layoutParams2.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        layoutParams2.setMarginStart(dpToPx2 + (dpToPx * 2));
        layoutParams2.setMarginEnd(dpToPx);
        label.setLayoutParams(layoutParams2);
    }

    @Override
    public void onThemeChanged(String themeKey) {
        super.onThemeChanged(themeKey);
        badgeIcon.setImageResource(ThemeHelper.getThemedIcon("vip_small_icon"));
        // Skips recoloring when the background drawable has not been created.
        if (badgeBackground != null) {
            badgeBackground.setColor(getColor("gochat_blue"));
        }
    }

    @Override
    public void setOnTapListener(ButtonTapListener listener) {
        setClickable(true);
        super.setOnTapListener(listener);
    }

    public VipBadgeView(@NonNull Context context) {
        super(context);
    }

    @Override
    public int getViewHeight() {
        return getMeasuredHeight();
    }

    @Override
    public int getViewWidth() {
        return getMeasuredWidth();
    }

    public void setImageResource(int resID) {
        badgeIcon.setImageResource(resID);
    }
}
