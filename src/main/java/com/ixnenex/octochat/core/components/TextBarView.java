/*
 * Adds a 2dp theme-coloured accent bar along the bottom of a TextRow and centres its label, which
 * is drawn with widened letter spacing. The bar can be hidden or shown, and is recoloured on theme
 * change.
 */
package com.ixnenex.octochat.core.components;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

public class TextBarView extends TextRow {
    protected View accentBar;

    public TextBarView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        label.setLetterSpacing(0.1f);
        accentBar = new View(context);
        accentBar.setBackgroundColor(getColor("gochat_orange"));
        addView(accentBar);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(2));
        params.gravity = Gravity.BOTTOM;
        accentBar.setLayoutParams(params);
        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lParams.gravity = Gravity.CENTER;
        label.setLayoutParams(lParams);
    }

    /**
     * INVISIBLE rather than GONE, so hiding the bar keeps its 2dp in the layout and the label does
     * not shift.
     */
    public void setAccentVisible(boolean visible) {
        if (visible)
            accentBar.setVisibility(VISIBLE);
        else
            accentBar.setVisibility(INVISIBLE);
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        // Re-reads the colour key because the bar's background was set once from the previous
        // theme.
        accentBar.setBackgroundColor(getColor("gochat_orange"));
    }
}
