/*
 * Shows a welcome banner: a themed, tinted chat background image filling the cell, with a rounded,
 * coloured box centred over it that holds the localized welcome text. initContext builds the views
 * and calls layoutViews. setColors, setTextColor and setText restyle or replace the banner
 * afterwards.
 */
package app.chat2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.config.ThemeHelper;
import app.image.ImageLoader;

import com.ixnenex.octochat.core.BaseView;

public class WelcomeCell extends BaseView {

    /**
     * Rounded background of the welcome box, created lazily by setColors and reused for every
     * later colour change.
     */
    protected GradientDrawable background;
    protected ImageView backgroundImage;
    protected FrameLayout welcomeContainer;
    protected TextView welcomeText;

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        backgroundImage = new ImageView(context);
        backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backgroundImage.setBackgroundColor(getColor("default_wp_bg"));
        backgroundImage.setColorFilter(getColor("default_wp_color"));
        ImageLoader.loadResource(ThemeHelper.getThemedIcon("background_chat"), backgroundImage);
        addView(backgroundImage);

        welcomeContainer = new FrameLayout(context);
        // setColors sets the background of welcomeContainer, so it can only run after the
        // container has been created.
        setColors(Color.RED);
        addView(welcomeContainer);

        welcomeText = new TextView(context);
        welcomeText.setText(localize("welcome_message"));
        applyFont(welcomeText, 6, 11, getColor("app_bg"));
        welcomeText.setGravity(Gravity.CENTER);
        welcomeContainer.addView(welcomeText);

        layoutViews();
    }

    protected void layoutViews() {
        int space = dpToPx(16);
        int smallSpace = dpToPx(8);

        FrameLayout.LayoutParams params;

        params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        backgroundImage.setLayoutParams(params);

        params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.CENTER;
        params.setMarginStart(space);
        params.setMarginEnd(space);
        welcomeContainer.setLayoutParams(params);
        welcomeContainer.setMinimumHeight(dpToPx(46));

        params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.setMarginEnd(smallSpace);
        params.setMarginStart(smallSpace);
        params.gravity = Gravity.CENTER;
        welcomeText.setLayoutParams(params);
        // These padding values are raw pixels, unlike the dp-converted margins around them.
        welcomeText.setPadding(0, 20, 0, 20);

        // The cell sets its own layout params: full width, content height, and at least 100dp
        // tall.
        setLayoutParams(
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
        );

        setMinimumHeight(dpToPx(100));
    }

    /**
     * The first call creates the drawable with 8dp corners; later calls only recolour the same
     * drawable and set it on the container again.
     */
    public void setColors(int color) {
        if (background == null) {
            background = new GradientDrawable();
            background.setCornerRadius(dpToPx(8));
        }
        background.setColor(color);
        welcomeContainer.setBackground(background);
    }


    public void setTextColor(int color) {
        welcomeText.setTextColor(color);
    }


    public WelcomeCell(Context context) {
        super(context);
    }


    @Override
    public void setText(String text) {
        welcomeText.setText(text);
    }
}
