/*
 * Draws a rounded button whose background and text colour switch between a normal and a pressed
 * state. Two GradientDrawables are kept and swapped into an ImageView placed behind the label;
 * dimOnPress and restoreOnRelease swap both drawable and text colour from stored fields, so the
 * style methods work by recolouring those drawables and updating those fields. handleTouch drives
 * the swap and fires the tap listener only when the finger lifts inside the bounds recorded on
 * press. Enabled state and theme changes choose between the primary and disabled themed colours.
 */
package com.ixnenex.octochat.core.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

public class ThemedButton extends LabeledButton {
    /**
     * Shown while not pressed; the style methods recolour it in place, so changes appear
     * immediately.
     */
    private GradientDrawable normalBackground;
    private GradientDrawable pressedBackground;
    private ImageView backgroundView;
    /**
     * Text colours applied by dimOnPress and restoreOnRelease; a colour set directly on the label
     * lasts only until the next press or release.
     */
    private int pressedTextColor;
    private int normalTextColor;

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        backgroundView = new ImageView(context);
        // Index 0 puts the background behind every view already added by the parent.
        addView(backgroundView, 0);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        backgroundView.setLayoutParams(params);
        normalBackground = new GradientDrawable();
        normalBackground.setShape(GradientDrawable.RECTANGLE);
        normalBackground.setCornerRadius(dpToPx(5));
        normalBackground.setColor(getColor("gochat_blue"));
        backgroundView.setImageDrawable(normalBackground);
        pressedBackground = new GradientDrawable();
        pressedBackground.setShape(GradientDrawable.RECTANGLE);
        pressedBackground.setColor(Color.WHITE);
        pressedBackground.setCornerRadius(dpToPx(5));
        // Overwrites the blue fill set above with the themed primary colours.
        applyPrimaryStyle();
    }

    public ThemedButton(@NonNull Context context) {
        super(context);
    }

    public void setFont(int style, int size, int color) {
        applyFont(label,style, size, color);
    }

    @Override
    public void setEnabledState(boolean state) {
        super.setEnabledState(state);
        if (state)
            applyPrimaryStyle();
        else
            applyDisabledStyle();
    }

    @Override
    protected boolean handleTouch(View v, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            touchBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
            // Only a button with a listener stops its parent from intercepting, such as a
            // scrolling container taking over the gesture.
            if (tapListener != null)
                getParent().requestDisallowInterceptTouchEvent(true);
            dimOnPress();
        } else if (action == MotionEvent.ACTION_CANCEL) {
            // Cancel restores the normal look without firing a tap.
            restoreOnRelease();
        } else if (action == MotionEvent.ACTION_UP) {
            getParent().requestDisallowInterceptTouchEvent(false);
            restoreOnRelease();
            // Bounds are in parent coordinates, so the view-local touch point is offset by the
            // view's left and top: a view at left 100, top 50 tapped at local (10, 5) tests (110,
            // 55).
            int x = (int) event.getX() + v.getLeft();
            int y = (int) event.getY() + v.getTop();
            if (touchBounds != null && touchBounds.contains(x, y))//on-tap
                notifyTap();
            return false;
        }
        return true;
    }

    @Override
    protected void dimOnPress() {
        backgroundView.setImageDrawable(pressedBackground);
        label.setTextColor(pressedTextColor);
    }

    @Override
    protected void restoreOnRelease() {
        backgroundView.setImageDrawable(normalBackground);
        label.setTextColor(normalTextColor);
    }

    @Override
    protected void notifyTap() {
        if (tapListener != null)
            tapListener.onTap(this);
    }

    /**
     * Normal fill and stroke use primary_btn, pressed ones pressed_primary_btn; the two text keys
     * fill the normal and pressed text colours.
     */
    public void applyPrimaryStyle() {
        int defaultBtnResource = getColor("primary_btn");
        int highlightBtnResource = getColor("pressed_primary_btn");
        int defaultTextResource = getColor("primary_btn_text");
        int highlightTextResource = getColor("pressed_primary_btn_text");
        applyColors(
                defaultBtnResource,
                highlightBtnResource,
                defaultTextResource);
        setTextColors(
                defaultTextResource,
                highlightTextResource
        );
    }

    public void applyDisabledStyle() {
        int disabledBtnResource = getColor("disabled_primary_secondary_btn");
        int disabledBtnTextResource = getColor("disabled_primary_secondary_btn_text");
        setDisabledColors(disabledBtnResource, disabledBtnTextResource);
    }

    /**
     * Changes only the normal state; the pressed drawable and pressedTextColor keep their previous
     * values.
     */
    public void setDisabledColors(int background, int text) {
        normalBackground.setColor(background);
        normalBackground.setStroke(dpToPx(1), background);

        label.setTextColor(text);
        this.normalTextColor = text;
    }

    public void applyCustomColors(int background, int text) {
        normalBackground.setColor(background);
        // The pressed background takes the text colour, so pressing inverts the two colours.
        pressedBackground.setColor(text);
        label.setTextColor(text);

        // The pressed text colour is the normal background colour, and the normal text
        // colour is stored as the text colour.
        this.pressedTextColor = background;
        this.normalTextColor = text;
    }

    public void applyColors(int backgroundResource,
                            int circleResource,
                            int textColorResource) {
        normalBackground.setStroke(dpToPx(1), backgroundResource);
        int defaultBackground = backgroundResource;
        normalBackground.setColor(defaultBackground);

        pressedBackground.setColor(circleResource);
        pressedBackground.setStroke(dpToPx(1), circleResource);

        label.setTextColor(textColorResource);
        this.normalTextColor = textColorResource;
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        // Chooses the style from isEnabled(), reloading the colour keys for the new theme.
        if (isEnabled())
            applyPrimaryStyle();
        else
            applyDisabledStyle();
    }

    /**
     * The pressed drawable gets the same fill as the normal one, so pressing changes only the text
     * colour, to whatever pressedTextColor was last set.
     */
    public void applyStyle(int defaultBtnResource,
                           int highlightBtnResource,
                           int textColorResource,
                           int radius) {
        normalBackground.setStroke(dpToPx(1), defaultBtnResource);
        normalBackground.setColor(defaultBtnResource);
        normalBackground.setCornerRadius(radius);

        pressedBackground.setColor(defaultBtnResource);
        pressedBackground.setStroke(dpToPx(1), defaultBtnResource);
        pressedBackground.setCornerRadius(radius);

        label.setTextColor(textColorResource);
        this.normalTextColor = textColorResource;
    }

    public void setTextColors(int default_color, int highlight_color) {
        normalTextColor = default_color;
        pressedTextColor = highlight_color;
    }

    // set radius of rounded corners
    public void setCornerRadius(int radius) {
        // Null checks allow calls before initContext has created the drawables.
        if (pressedBackground != null)
            pressedBackground.setCornerRadius(radius);
        if (normalBackground != null)
            normalBackground.setCornerRadius(radius);
    }

    /**
     * Sets only the current colour; the next press or release restores normalTextColor.
     */
    public void setTextColor(int color) {
        label.setTextColor(color);
    }

    public void setStroke(int color) {
        normalBackground.setStroke(dpToPx(1), color);
        pressedBackground.setStroke(dpToPx(1), color);
    }
}
