/*
 * Shows a text label preceded by a small round dot whose fill follows the label's text color.
 * initContext takes the label built by the parent class out of the layout, adds the dot, then puts
 * the label back and gives both fixed margins. The color setters keep dot and text in the same
 * color, and setTextGravity moves the label and narrows its start margin.
 */
package com.ixnenex.octochat.core.components;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

public class BadgeComponent extends LabelView {

    protected ImageView dotView;
    protected GradientDrawable dotBackground;


    public BadgeComponent (@NonNull Context context) {
        super(context);
    }


    @Override
    protected void initContext (Context context) {
        super.initContext(context);

        // The dot is iconSize square, and using iconSize / 2 as the corner radius makes it round.
        // For example, if dpToPx(3) returns 6 the radius is 3; the integer division drops the half
        // on odd sizes.
        int iconSize = dpToPx(3);
        int iconMargin = dpToPx(8);
        int hMargin = dpToPx(5);

        // Removing and then re-adding the label puts it after the dot in child order, so the
        // FrameLayout draws the label on top of the dot.
        removeView(label);
        dotView = new ImageView(context);
        addView(dotView);

        dotBackground = new GradientDrawable();
        dotBackground.setCornerRadius(iconSize / 2);
        dotView.setBackground(dotBackground);

        addView(label);

        LayoutParams ip = new LayoutParams(iconSize, iconSize);
        ip.gravity = Gravity.START;
        ip.topMargin = hMargin * 2;
        // The dot sits 3 + 8 = 11 dp from the start and 2 × 5 = 10 dp from the top. The label
        // starts further in, at 4 × 8 = 32 dp.
        ip.setMarginStart(iconSize + iconMargin);
        dotView.setLayoutParams(ip);
        dotView.setScaleType(ImageView.ScaleType.CENTER);

        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        lp.setMarginStart(iconMargin * 4);
        label.setLayoutParams(lp);
    }


    @Override
    public void setTextColor (int color) {
        label.setTextColor(color);
        // This guards against a call made before initContext has built the dot. dotView and
        // dotBackground are assigned back to back with nothing between them that calls this, so
        // testing one covers both.
        if( dotView != null )
            dotBackground.setColor(color);
    }


    @Override
    public void applyLabelFont (int style, int sp, int color) {
        applyFont(label, style, sp, color);
        if( dotView != null )
            dotBackground.setColor(color);
    }


    @Override
    public void setTextGravity (int gravity) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) label.getLayoutParams();
        lp.gravity = gravity;
        // Any gravity passed here also resets the start margin to 15 dp, replacing the 32 dp set
        // in initContext.
        lp.setMarginStart(dpToPx(15));
        label.setLayoutParams(lp);
        label.setGravity(gravity);
    }
}
