/*
 * Builds the options section of a poll editor: a header row with a title on the start side and an
 * option counter on the end side, and below it the editable PollOptionsView. Whenever the option
 * list changes, a listener set on the child view rewrites the counter text. Height, focus and
 * scrolling settings are passed down to the child view, and the chosen options are read back from
 * it.
 */
package com.ixnenex.octochat.views.chat.polls;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.core.BaseView;

import org.json.JSONArray;

import app.util.CommonUtils;

public class PollOptionsPanel extends BaseView {

    protected TextView titleView;
    protected TextView remainingView;
    protected PollOptionsView optionsView;

    private int availableHeight;

    public PollOptionsPanel(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        titleView = new TextView(context);
        titleView.setText(localize("options"));
        applyFont(titleView, 5, 20, getColor("navigation_title"));
        addView(titleView);

        // The counter starts at 2 of 10, the same limits the child view uses when it builds its
        // first rows. The change listener is attached only after the child has finished building
        // those rows, so it cannot fill in this first value.
        remainingView = new TextView(context);
        String remaining = localize("remaining_options");
        remaining = remaining.replace("$remaining", CommonUtils.formatInt(2));
        remaining = remaining.replace("$total", CommonUtils.formatInt(10));
        remainingView.setText(remaining);
        applyFont(remainingView, Typeface.NORMAL, 16, getColor("settings_title"));
        addView(remainingView);

        optionsView = new PollOptionsView(context);
        optionsView.changeListener = new PollOptionsView.OptionsChangeListener() {
            @Override
            public void onOptionsChanged(JSONArray options) {
                // $remaining is filled with the current number of option rows and $total with a
                // fixed 10. A null or empty array leaves the previous text unchanged.
                if (options != null && options.length() > 0) {
                    int len = options.length();
                    String remaining = localize("remaining_options");
                    remaining = remaining.replace("$remaining", CommonUtils.formatInt(len));
                    remaining = remaining.replace("$total", CommonUtils.formatInt(10));
                    remainingView.setText(remaining);
                }
            }
        };
        addView(optionsView);

        layoutViews();
    }

    protected void layoutViews() {
        // Both header views share this 30dp height. The options view is pushed below the header by
        // a top margin of the same value, so these numbers must stay in step.
        int height = dpToPx(30);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        params.gravity = Gravity.START;
        titleView.setLayoutParams(params);
        titleView.setGravity(Gravity.CENTER_VERTICAL);

        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
        params.gravity = Gravity.END;
        remainingView.setLayoutParams(params);
        remainingView.setGravity(Gravity.CENTER_VERTICAL);

        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = height;
        optionsView.setLayoutParams(params);
        // At this point no height has been given yet, so availableHeight is 0 and the child sizes
        // its list to its rows. For example, 2 rows give 160dp.
        optionsView.updateLayout();
    }

    public void disableOptionsNestedScrolling() {
        optionsView.disableNestedScrolling();
    }

    @Override
    public void onThemeChanged(String newTheme) {
        super.onThemeChanged(newTheme);
        if(optionsView != null){
            optionsView.onThemeChanged(newTheme);
        }
        if (titleView != null) {
            titleView.setTextColor(getColor("navigation_title"));
        }
        if (remainingView != null) {
            remainingView.setTextColor(getColor("settings_title"));
        }
    }

    public void setAvailableHeight(int h) {
        // The stored value is not read anywhere in this class. The child gets the height minus the
        // 30dp header. For example, 500dp leaves 470dp for the list and the add button.
        availableHeight = h;
        optionsView.setAvailableHeight(h - dpToPx(30));
    }

    public JSONArray getChosenOptions() {
        return optionsView.getChosenOptions();
    }

    public void setFocusDelegate(PollOptionsView.FocusDelegate delegate) {
        optionsView.setFocusDelegate(delegate);
    }
}
