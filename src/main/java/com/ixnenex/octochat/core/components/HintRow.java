/*
 * Lays out a settings-style row: the inherited label at the start, a smaller hint text at the end,
 * and a bottom separator. applyColors sets the background, the hint color and the separator color
 * from the theme, and runs again on every theme change. After creation, callers change only the
 * hint text and the separator's visibility.
 */
package com.ixnenex.octochat.core.components;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

public class HintRow extends LabeledButton {

    protected TextView hintView;
    protected View separatorView;


    public HintRow (@NonNull Context context) {
        super(context);
    }


    @Override
    protected void initContext (Context context) {
        super.initContext(context);

        applyFont(label, Typeface.NORMAL, 16, getColor("settings_title"));

        hintView = new TextView(context);
        applyFont(hintView, Typeface.NORMAL, 12, getColor("about_color"));
        addView(hintView);

        separatorView = new View(context);
        addView(separatorView);

        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        lp.setMarginStart(dpToPx(16));
        label.setLayoutParams(lp);

        LayoutParams hp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        hp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        hp.setMarginEnd(dpToPx(16));
        hintView.setLayoutParams(hp);

        int separatorHeight = getSeparatorHeight();
        LayoutParams sp = new LayoutParams(LayoutParams.MATCH_PARENT, separatorHeight);
        sp.gravity = Gravity.BOTTOM;
        // The 16 dp indent matches the label's start margin, so the line begins under the text
        // rather than at the row's edge.
        sp.setMarginStart(dpToPx(16));
        separatorView.setLayoutParams(sp);

        applyColors();
    }


    protected void applyColors () {
        setBackgroundColor(getColor("app_bg"));
        // Only the hint is recolored here. The label's color is set once in initContext and does
        // not follow later theme changes through this method.
        hintView.setTextColor(getColor("about_color"));
        separatorView.setBackgroundColor(getColor("gochat_separator"));
    }


    public void setHint (String hint) {
        // A null hint keeps the current text rather than clearing it.
        if( hint == null )
            return;
        hintView.setText(hint);
    }


    public void hideSeparator () {
        // INVISIBLE rather than GONE keeps the separator's height in the layout.
        separatorView.setVisibility(View.INVISIBLE);
    }


    @Override
    public void onThemeChanged (String theme) {
        super.onThemeChanged(theme);
        applyColors();
    }
}
