/*
 * Shows up and down arrow buttons for stepping through search matches, plus a label for the match
 * count. Tapping an arrow turns it orange and resets the other to the normal icon colour. It then
 * calls the matching method of the public listener if one is set, so the last direction pressed
 * stays highlighted. The match label starts gone and appears once text is set, and layoutViews
 * places all three children at fixed dp offsets from the start edge.
 */
package com.ixnenex.octochat.core.components;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.core.BaseView;

import app.config.ThemeHelper;

public class SearchNavigationBar extends BaseView {
    protected IconButton downButton;
    protected IconButton upButton;
    protected TextView matchesLabel;
    /**
     * Public and may be null; arrow taps still update the highlight without it.
     */
    public ToggleListener listener;

    @Override
    protected void initContext(@NonNull Context context) {
        super.initContext(context);

        upButton = new IconButton(context);
        upButton.setIconResource(ThemeHelper.getThemedIcon("arrow_up"), 0);
        upButton.setFilterColor(getColor("chat_search_icon_color"));
        upButton.setOnTapListener(new IconButton.OnTapListener() {
            @Override
            public void onTap(BaseView sender) {
                upButton.setFilterColor(getColor("gochat_orange"));
                downButton.setFilterColor(getColor("chat_search_icon_color"));
                if(listener != null) {
                    listener.toggleUp();
                }
            }
        });
        addView(upButton);

        downButton = new IconButton(context);
        downButton.setIconResource(ThemeHelper.getThemedIcon("arrow_down"), 0);
        downButton.setFilterColor(getColor("chat_search_icon_color"));
        downButton.setOnTapListener(new IconButton.OnTapListener() {
            @Override
            public void onTap(BaseView sender) {
                upButton.setFilterColor(getColor("chat_search_icon_color"));
                downButton.setFilterColor(getColor("gochat_orange"));
                if(listener != null) {
                    listener.toggleDown();
                }
            }
        });
        addView(downButton);

        matchesLabel = new TextView(context);
        matchesLabel.setText("");
        applyFont(matchesLabel, 0, 17, getColor("about_color"));
        matchesLabel.setLetterSpacing(-0.02f);
        addView(matchesLabel);

        // Starts gone, and setMatchesText is what first shows it.
        matchesLabel.setVisibility(GONE);


        // Setting a null click listener still makes the bar clickable, so it absorbs touches that
        // would otherwise reach views behind it. Disabling sound effects keeps those taps silent.
        setOnClickListener(null);
        setSoundEffectsEnabled(false);

        layoutViews();
    }


    /**
     * Uses INVISIBLE rather than GONE, and showing the label again does not clear its previous
     * text.
     */
    public void setMatchesHidden(boolean hideMatches) {
        if(hideMatches) {
            matchesLabel.setVisibility(INVISIBLE);
        }
        else {
            matchesLabel.setVisibility(VISIBLE);
        }
    }


        /**
         * Both buttons are 40dp squares. The down button starts at 40 + 20 = 60dp and ends at
         * 100dp, which is where the label's start margin of 20 + 2 x 40 = 100dp begins. The
         * label's 80dp end margin keeps its centred text away from the end edge.
         */
        protected void layoutViews() {

        int buttonSize = dpToPx(40);
        int margin = dpToPx(20);
        int separation = dpToPx(20);

        LayoutParams upParam = new LayoutParams(buttonSize, buttonSize);
        upParam.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        upParam.setMarginStart(0);
        upButton.setLayoutParams(upParam);
        upButton.layoutIconWithGravity(margin, margin, dpToPx(20), Gravity.START | Gravity.CENTER_VERTICAL);

        LayoutParams downParam = new LayoutParams(buttonSize, buttonSize);
        downParam.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        downParam.setMarginStart(buttonSize + separation); // Takes Upper Button as Start
        downButton.setLayoutParams(downParam);
        downButton.layoutIconWithGravity(margin, margin, 0, Gravity.START | Gravity.CENTER_VERTICAL);

        LayoutParams matchesParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        matchesParams.setMarginStart(separation + buttonSize*2);
        matchesParams.setMarginEnd(buttonSize*2);
        matchesLabel.setLayoutParams(matchesParams);
        matchesLabel.setGravity(Gravity.CENTER);
    }

    public void setMatchesText(String text) {
            matchesLabel.setText(text);
            matchesLabel.setVisibility(VISIBLE);
    }

    public interface ToggleListener {
        public void toggleUp();
        public void toggleDown();
    }

    public SearchNavigationBar(@NonNull Context context) {
        super(context);
    }


    @Override
    public void onThemeChanged(String themeName) {
       super.onThemeChanged(themeName);
    }
}
