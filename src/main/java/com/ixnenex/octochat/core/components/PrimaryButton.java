/*
 * Builds a filled, rounded button. An ImageView at child index 0 draws the background behind the
 * label inherited from LabeledButton, and a spinner centered on top can replace the label. Two
 * GradientDrawables hold the normal and pressed looks. dimOnPress and restoreOnRelease swap
 * between them along with the matching stored text color. The style methods write the drawables'
 * colors and the stored text colors that the press handlers read. Enabling, disabling and theme
 * changes each choose between the primary and the disabled style.
 */
package com.ixnenex.octochat.core.components;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import ui.loader.SpinnerProgressBar;

public class PrimaryButton extends LabeledButton {

    /**
     * The press handlers swap this view's drawable between the normal and pressed backgrounds
     * rather than recoloring a single drawable.
     */
    private ImageView backgroundView;
    private GradientDrawable normalBackground;
    private GradientDrawable pressedBackground;

    private SpinnerProgressBar spinner;

    /**
     * These are the text colors the press handlers apply. applyPrimaryStyle fills them in during
     * initContext, and every style method rewrites one or both.
     */
    private int normalTextColor;
    private int pressedTextColor;


    public PrimaryButton (@NonNull Context context) {
        super(context);
    }


    @Override
    protected void initContext (Context context) {
        super.initContext(context);

        backgroundView = new ImageView(context);
        // Index 0 puts the background before every other child, so it is drawn beneath the label
        // and the spinner.
        addView(backgroundView, 0);

        LayoutParams bp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        backgroundView.setLayoutParams(bp);

        normalBackground = new GradientDrawable();
        normalBackground.setShape(GradientDrawable.RECTANGLE);
        normalBackground.setCornerRadius(dpToPx(8));
        normalBackground.setColor(getColor("gochat_blue"));
        backgroundView.setImageDrawable(normalBackground);

        pressedBackground = new GradientDrawable();
        pressedBackground.setShape(GradientDrawable.RECTANGLE);
        pressedBackground.setCornerRadius(dpToPx(8));
        backgroundView.setImageDrawable(normalBackground);

        applyPrimaryStyle();

        applyFont(label, Typeface.NORMAL, 16, 0xFFFFFFFF);

        spinner = new SpinnerProgressBar(context);
        int spinnerSize = dpToPx(30);
        LayoutParams sp = new LayoutParams(spinnerSize, spinnerSize);
        sp.gravity = Gravity.CENTER;
        spinner.setLayoutParams(sp);
        addView(spinner);
        // The spinner starts hidden and the label visible; showSpinner and hideSpinner always
        // toggle the two as a pair.
        hideSpinner();

        setClickable(true);
    }


    /** Restyles for the enabled or disabled state. */
    @Override
    public void setEnabledState (boolean enabled) {
        super.setEnabledState(enabled);
        // The disabled style changes only the normal drawable and the normal text color. The
        // pressed drawable and pressed text color keep whatever the last style set.
        if( enabled )
            applyPrimaryStyle();
        else
            applyDisabledStyle();
    }


    @Override
    protected void dimOnPress () {
        backgroundView.setImageDrawable(pressedBackground);
        label.setTextColor(pressedTextColor);
    }


    @Override
    protected void restoreOnRelease () {
        backgroundView.setImageDrawable(normalBackground);
        label.setTextColor(normalTextColor);
    }


    @Override
    protected void notifyTap () {
        if( tapListener != null )
            tapListener.onTap(this);
    }


    /* ---------- style variants ---------- */

    /** Default: primary button colors from the theme. */
    public void applyPrimaryStyle () {
        int fill = getColor("primary_btn");
        int pressedFill = getColor("pressed_primary_btn");
        int textColor = getColor("primary_btn_text");
        int pressedText = getColor("pressed_primary_btn_text");
        normalBackground.setColor(fill);
        normalBackground.setStroke(dpToPx(1), fill);
        pressedBackground.setColor(pressedFill);
        pressedBackground.setStroke(dpToPx(1), pressedFill);
        label.setTextColor(textColor);
        // pressedTextColor first takes the pressed fill color. setTextColors at the end of this
        // method then replaces it with pressed_primary_btn_text.
        pressedTextColor = pressedFill;
        normalTextColor = textColor;

        setTextColors(textColor, pressedText);
    }


    /** Disabled: disabled button colors from the theme. */
    public void applyDisabledStyle () {
        applyStyleColors(getColor("disabled_primary_secondary_btn"),
                getColor("disabled_primary_secondary_btn_text"));
    }


    /** Fill and stroke in one color, plus text color. */
    public void applyStyleColors (int bgColor, int textColor) {
        normalBackground.setColor(bgColor);
        normalBackground.setStroke(dpToPx(1), bgColor);
        label.setTextColor(textColor);
        // Only the normal state changes here; pressedBackground and pressedTextColor keep their
        // earlier values.
        normalTextColor = textColor;
    }


    /** Outline style: fill, stroke and text colors, shared by the pressed state. */
    public void applyBorderedStyle (int fillColor, int strokeColor, int textColor) {
        normalBackground.setColor(fillColor);
        normalBackground.setStroke(dpToPx(1), strokeColor);
        pressedBackground.setColor(fillColor);
        pressedBackground.setStroke(dpToPx(1), strokeColor);
        label.setTextColor(textColor);
        // Both drawables get identical colors, so pressing does not change the background. Only
        // the text switches, to fillColor.
        this.pressedTextColor = fillColor;
        this.normalTextColor = textColor;
        applyFont(label, Typeface.NORMAL, 16, textColor);
    }


    /** Two-tone accent: normal fill + pressed fill, explicit text colors. */
    public void applyTwoToneStyle (int normalFill, int pressedFill, int normalText,
                                   int pressedText) {
        normalBackground.setColor(normalFill);
        normalBackground.setStroke(dpToPx(1), normalFill);
        pressedBackground.setColor(pressedFill);
        pressedBackground.setStroke(dpToPx(1), pressedFill);
        label.setTextColor(normalText);
        this.pressedTextColor = pressedText;
        this.normalTextColor = normalText;
        applyFont(label, Typeface.NORMAL, 16, normalText);
    }


    public void setTextColors (int normal, int pressed) {
        normalTextColor = normal;
        pressedTextColor = pressed;
    }


    @Override
    public void setLabelFont (int style, int sp, int color) {
        applyFont(label, style, sp, color);
    }


    @Override
    public void setText (String text) {
        super.setText(text);
        // Every new text is centered in the label after the parent's setText runs.
        label.setGravity(Gravity.CENTER);
    }


    public void showSpinner () {
        label.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);
    }


    public void hideSpinner () {
        label.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.GONE);
    }


    @Override
    public void onThemeChanged (String theme) {
        super.onThemeChanged(theme);
        normalBackground.setColor(getColor("gochat_blue"));
        backgroundView.setImageDrawable(normalBackground);

        // The style chosen here, based on isEnabled, sets the final fill and text colors from the
        // current theme.
        if( isEnabled() )
            applyPrimaryStyle();
        else
            applyDisabledStyle();
    }


    public void setRadius (int dp) {
        // The value goes to both drawables without dpToPx, so setCornerRadius receives it as
        // pixels. This differs from the dpToPx(8) radius set in initContext.
        normalBackground.setCornerRadius(dp);
        pressedBackground.setCornerRadius(dp);
    }
}
