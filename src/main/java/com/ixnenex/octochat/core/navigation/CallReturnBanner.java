/*
 * Draws a 45dp orange bar with a localized prompt to return to a call at the start and a timer
 * text at the end, both white and vertically centred. layoutViews sets the children's params and
 * the bar's own height, and theme changes only repaint the background.
 */
package com.ixnenex.octochat.core.navigation;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.core.BaseView;

import app.config.ThemeHelper;

public class CallReturnBanner extends BaseView {
    protected TextView titleLabel;
    protected TextView timerLabel;

    @Override
    protected void initContext(@NonNull Context context) {
        super.initContext(context);
        titleLabel = new TextView(context);
        applyFont(titleLabel, 2, 17, Color.WHITE);
        titleLabel.setText(localize("tap_to_return_to_call"));
        titleLabel.setSingleLine(true);
        titleLabel.setMaxLines(1);
        // Keeps the prompt to one line, cut with an ellipsis at the end when it does not fit.
        titleLabel.setEllipsize(TextUtils.TruncateAt.END);

        timerLabel = new TextView(context);
        applyFont(timerLabel, 2, 17, Color.WHITE);
        timerLabel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        timerLabel.setText("");

        addView(titleLabel);
        addView(timerLabel);
        setBackgroundColor(ThemeHelper.getColorId("gochat_orange"));

        layoutViews();
    }

    /**
     * Edits the params that layoutViews installed without setting them again, so a later
     * layoutViews call replaces them and drops this margin.
     */
    public void setTopMargin(int margin) {
        ((LayoutParams)titleLabel.getLayoutParams()).topMargin = margin;
        ((LayoutParams)timerLabel.getLayoutParams()).topMargin = margin;
    }

    public void layoutViews() {
        int margin = dpToPx(15);

        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        titleParams.setMargins(margin, 0, margin, 0);
        titleLabel.setLayoutParams(titleParams);
        titleLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);


        LayoutParams timerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        timerParams.setMarginEnd(margin);
        timerParams.gravity = Gravity.END;
        timerLabel.setLayoutParams(timerParams);
        timerLabel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

        // Fixes the banner's own height at 45dp across the full width of its parent.
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(45)));
    }

    public CallReturnBanner(@NonNull Context context) {
        super(context);
    }

    public void setTimerText(String text) {
        timerLabel.setText(text);
    }


    @Override
    public void onThemeChanged(String themeName) {
        setBackgroundColor(ThemeHelper.getColorId("gochat_orange"));
    }
}
