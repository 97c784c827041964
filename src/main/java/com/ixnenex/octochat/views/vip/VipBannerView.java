/*
 * A full-width 76dp banner inviting the user to go VIP. A round icon sits at the start, a title
 * and description sit beside it, an arrow that follows layout direction sits at the end, and a
 * gradient divider runs along the bottom. All children are placed with FrameLayout margins
 * computed in layoutViews. layoutViews reruns whenever the title changes, because the
 * description's offset depends on the title's measured height. Tapping anywhere opens the VIP
 * list, tagged with the caller's eventSource.
 */
package com.ixnenex.octochat.views.vip;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;

public class VipBannerView extends BaseView {
    protected int bannerHeight = dpToPx(76);
    protected GradientDrawable background;
    protected ImageView iconView;
    protected TextView titleView;
    protected TextView descView;
    protected ImageView arrowView;
    protected View dividerView;
    /**
     * Empty until setEventSource is called; passed unchanged to showVipList on tap.
     */
    protected String eventSource = "";

    public VipBannerView(@NonNull Context context) {
        // Runs after super returns, when field initializers such as bannerHeight (76dp) have been
        // applied.
        super(context);
        layoutViews();
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        iconView = new ImageView(context);
        iconView.setImageResource(ThemeHelper.getThemedIcon("icon_vip_round"));
        addView(iconView);
        titleView = new TextView(context);
        titleView.setText(localize("go_vip_title"));
        applyFont(titleView, 13, 16, getColor("navigation_title"));
        addView(titleView);
        descView = new TextView(context);
        descView.setText(localize("go_vip_desc"));
        applyFont(descView, 17, 12, getColor("vip_subtitle_color"));
        addView(descView);
        arrowView = new ImageView(context);
        arrowView.setImageResource(ThemeHelper.getThemedIcon("right_arrow"));
        addView(arrowView);
        // Mirrors the arrow horizontally in right-to-left layouts so it points toward the end
        // side.
        if (isRtlLayout()) {
            arrowView.setScaleX(-1);
        }
        dividerView = new View(context);
        background = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{getColor("separator_top"), getColor("separator_bottom")});
        dividerView.setBackground(background);
        addView(dividerView);
        setBackgroundColor(getColor("vip_header"));
        layoutViews();
        VipBannerView banner = this;
        setOnClickListener(view -> banner.onBannerClicked(view));
    }

    /**
     * Worked numbers: the icon is 52dp, placed 16dp from the start. Text and divider start at 52 +
     * 2×16 = 84dp. The title sits 18dp from the top. The description sits at the title's measured
     * height plus 20dp. The arrow is 16dp square, 16dp from the end.
     */
    public void layoutViews() {
        int dpToPx = dpToPx(52),
                dpToPx2 = dpToPx(16),
                dpToPx3 = dpToPx(18);
        // icon
        FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(dpToPx, dpToPx);
        layoutParams1.setMarginStart(dpToPx2);
        layoutParams1.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        iconView.setLayoutParams(layoutParams1);
        // An unspecified measure gives the title's natural height, which the description's top
        // margin needs below.
        titleView.measure(0, 0);
        int number = dpToPx + dpToPx2 * 2;
        // title
        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT);
        layoutParams2.setMarginStart(number);
        layoutParams2.setMarginEnd(dpToPx2 * 2);
        layoutParams2.topMargin = dpToPx3;
        layoutParams2.gravity = Gravity.START;
        titleView.setLayoutParams(layoutParams2);
        // description
        FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT);
        layoutParams3.setMarginStart(number);
        layoutParams3.setMarginEnd(dpToPx2 * 2);
        layoutParams3.bottomMargin = dpToPx3;
        layoutParams3.topMargin = titleView.getMeasuredHeight() + dpToPx3 + dpToPx(2);
        layoutParams3.gravity = Gravity.START;
        descView.setLayoutParams(layoutParams3);
        // arrow icon
        FrameLayout.LayoutParams layoutParams4 = new FrameLayout.LayoutParams(dpToPx2, dpToPx2);
        layoutParams4.setMarginEnd(dpToPx2);
        layoutParams4.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        arrowView.setLayoutParams(layoutParams4);
        //divider
        FrameLayout.LayoutParams layoutParams5 = new FrameLayout.LayoutParams(
                MATCH_PARENT, getSeparatorHeight());
        layoutParams5.gravity = Gravity.BOTTOM;
        layoutParams5.setMarginStart(number);
        dividerView.setLayoutParams(layoutParams5);
        // main view
        setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, bannerHeight));
    }

    @Override
    public int getViewHeight() {
        return bannerHeight;
    }

    @Override
    public void onThemeChanged(String themeKey) {
        setBackgroundColor(getColor("vip_header"));
        titleView.setTextColor(getColor("navigation_title"));
        descView.setTextColor(getColor("vip_subtitle_color"));
        iconView.setImageResource(ThemeHelper.getThemedIcon("icon_vip_round"));
    }

    public void setEventSource(String eventSource) {
        this.eventSource = eventSource;
    }

    /**
     * Re-lays out because the description's top margin is derived from the title's measured
     * height, which can change with the text.
     */
    @Override
    public void setText(String text) {
        titleView.setText(text);
        layoutViews();
    }

    private void onBannerClicked(View view) {
        ChatActionController.getInstance().showVipList(eventSource, null);
    }
}
