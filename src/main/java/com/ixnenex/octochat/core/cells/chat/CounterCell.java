package com.ixnenex.octochat.core.cells.chat;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;

import app.config.ThemeHelper;

/**
 * Round "scroll to the latest message" button with a badge counting the messages that arrived
 * while the list was scrolled up.
 */
public class CounterCell extends BaseView {
    protected IconButton button;
    protected TextView counterView;
    protected GradientDrawable buttonBackground;
    protected GradientDrawable counterBackground;
    private int count;

    public CounterCell(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        int buttonSize = dpToPx(40);
        int counterSize = dpToPx(20);

        buttonBackground = new GradientDrawable();
        buttonBackground.setShape(GradientDrawable.OVAL);
        button = new IconButton(context);
        button.setIconResource(ThemeHelper.getThemedIcon("arrow_down"), 0);
        button.setBackground(buttonBackground);
        button.setElevation(dpToPx(4));
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        buttonParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        button.setLayoutParams(buttonParams);
        addView(button);

        counterBackground = new GradientDrawable();
        counterBackground.setShape(GradientDrawable.OVAL);
        counterView = new TextView(context);
        counterView.setGravity(Gravity.CENTER);
        counterView.setTextSize(10);
        counterView.setBackground(counterBackground);
        counterView.setElevation(dpToPx(5));
        FrameLayout.LayoutParams counterParams = new FrameLayout.LayoutParams(counterSize, counterSize);
        counterParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        counterView.setLayoutParams(counterParams);
        addView(counterView);

        setLayoutParams(new FrameLayout.LayoutParams(buttonSize, buttonSize + counterSize / 2));
        setCounterText("");
        onThemeChanged(ThemeHelper.theme);
    }

    public IconButton getButton() {
        return button;
    }

    /**
     * An empty text resets the count and hides the badge.
     */
    public void setCounterText(String text) {
        if (text == null || text.isEmpty()) {
            count = 0;
            counterView.setText("");
            counterView.setVisibility(GONE);
        } else {
            counterView.setText(text);
            counterView.setVisibility(VISIBLE);
        }
    }

    /**
     * Counts one more unseen message and shows the button with the new count.
     */
    public void increment() {
        count++;
        setCounterText(String.valueOf(count));
        show();
    }

    @Override
    public void hide() {
        super.hide();
        setCounterText("");
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        buttonBackground.setColor(getColor("app_bg"));
        button.setFilterColor(getColor("navigation_back_bg"));
        counterBackground.setColor(getColor("gochat_orange"));
        counterView.setTextColor(getColor("white"));
    }
}
