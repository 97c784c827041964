/*
 * Overlays a spinner and a progress text, each 35dp and centered on top of each other. The text
 * sits on a rounded translucent backing colored from the theme. initContext creates both children
 * and then calls layoutViews. show and hide also toggle the spinner, and a theme change re-reads
 * the label and backing colors.
 */
package com.ixnenex.octochat.core.components;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.core.BaseView;
import ui.loader.SpinnerProgressBar;

public class ProgressOverlay extends BaseView {

    /**
     * Added before the spinner, so the spinner is drawn above it.
     */
    protected TextView progressLabel;
    protected SpinnerProgressBar spinner;
    protected GradientDrawable overlayBackground;

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        progressLabel = new TextView(context);

        applyFont(
                progressLabel,
                Typeface.BOLD,
                10,
                0xffffffff
        );

        overlayBackground = new GradientDrawable();
        overlayBackground.setColor(getColor("player_overlay"));

        progressLabel.setBackground(overlayBackground);

        // Add progress label
        addView(progressLabel);

        // Add spinner
        spinner = new SpinnerProgressBar(context);
        addView(spinner);

        layoutViews();
    }

    /**
     * Expects both children and overlayBackground to exist, so it runs only after they are created
     * in initContext.
     */
    protected void layoutViews()
    {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dpToPx(35), dpToPx(35));
        lp.gravity = Gravity.CENTER;
        spinner.setLayoutParams(lp);

        FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(dpToPx(35), dpToPx(35));
        lp1.gravity = Gravity.CENTER;
        progressLabel.setLayoutParams(lp1);
        progressLabel.setGravity(Gravity.CENTER);
        // A 17dp radius on a 35dp square makes the backing nearly circular.
        overlayBackground.setCornerRadius(dpToPx(17));
    }

    /**
     * Shows the given string as is; no formatting or range check is applied.
     */
    public void setProgress(String progress)
    {
        progressLabel.setText(progress);
    }

    public ProgressOverlay(@NonNull Context context) {
        super(context);
    }

    @Override
    public void show() {
        super.show();

        spinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        super.hide();

        // INVISIBLE keeps the spinner's slot, so the layout does not shift when it is hidden.
        spinner.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onThemeChanged(String skinName) {
        super.onThemeChanged(skinName);

        // The color set at construction was hard-coded white; this replaces it with the theme's
        // "white" color.
        progressLabel.setTextColor(getColor("white"));
        overlayBackground.setColor(getColor("player_overlay"));
        progressLabel.setBackground(overlayBackground);
    }
}
