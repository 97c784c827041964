/*
 * Builds a row with a small icon at the start, a title beside it and a subtitle pinned to the
 * bottom start, all created and placed in the overridden initContext. The title starts with a
 * localized default. Both labels take colours by theme key, and onThemeChanged looks those keys up
 * again so a theme switch recolours them. The public setters only swap the icon or the texts.
 */
package com.ixnenex.octochat.views.smiles.components.cells;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.ixnenex.octochat.core.components.IconView;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.views.NavBarMenuView;

public class IconTitleCell extends NavBarMenuView {
    IconView iconView;
    LabelView titleView, subTitleView;

    public IconTitleCell(Context context) {
        super(context);
    }


    /**
     * Requires initContext to have created all three children first. The icon is a 16dp square,
     * and both labels start at 16dp plus half of that so they clear the icon with a gap. For
     * example, with 16dp = 42px, half is 21 by integer division and the start margin is 63px.
     */
    private void layoutChildren(){
        int padding16 = dpToPx(16);
        int halfPadding = padding16/2;

        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(padding16, padding16);
        iconView.setLayoutParams(iconParams);

        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.setMarginStart(halfPadding+padding16);
        titleView.setLayoutParams(titleParams);

        FrameLayout.LayoutParams subTitleParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Bottom gravity plus a 16dp top margin keeps the subtitle below the title, which has no
        // gravity set.
        subTitleParams.gravity = Gravity.START|Gravity.BOTTOM;
        subTitleParams.topMargin = padding16;
        subTitleParams.setMarginStart(halfPadding+padding16);
        subTitleView.setLayoutParams(subTitleParams);
    }

    @Override
    protected void initContext(Context context){

        super.initContext(context);

        iconView = new IconView(context);
        titleView = new LabelView(context);
        titleView.setText(localize("valid_until_title"));
        float letterSpacing = 0.02f;

        titleView.applyLabelFont(0, 11, getColor("about_color"));
        titleView.getLabel().setLetterSpacing(letterSpacing);

        subTitleView = new LabelView(context);
        subTitleView.applyLabelFont(1, 12, getColor("shortcut_bg_selected"));


        addView(iconView);
        addView(titleView);
        addView(subTitleView);

        layoutChildren();
    }


    @Override
    public void onThemeChanged(String theme) {

        super.onThemeChanged(theme);

        titleView.setTextColor(getColor("about_color"));
        subTitleView.setTextColor(getColor("shortcut_bg_selected"));
    }

    public void setIcon(int iconResId)
    {
        iconView.setImageResource(iconResId);
    }

    public void setSubTitle(String subtitle){
        subTitleView.setText(subtitle);
    }

    public void setTitle(String title){
        titleView.setText(title);
    }
}
