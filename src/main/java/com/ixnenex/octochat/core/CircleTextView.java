/*
 * Shows text inside a filled circle: initContext adds a single label and gives the view a rounded
 * GradientDrawable background in the orange theme colour. setSize then makes the view a square and
 * centres the label, and setText passes the text to both the base view and the label.
 */
package com.ixnenex.octochat.core;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

public class CircleTextView extends BaseView {
    protected TextView label;
    protected GradientDrawable circleBackground;

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        label = new TextView(context);
        applyFont(label, 2,18,-1);
        addView(label);

        circleBackground = new GradientDrawable();
        circleBackground.setColor(getColor("gochat_orange"));
        setBackground(circleBackground);
    }

    public void setSize(int size){
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size,size);
        // A radius of half the side turns the square into a circle; size 40 gives radius 20, and
        // integer division makes 41 give 20 too.
        circleBackground.setCornerRadius(size / 2);
        setLayoutParams(layoutParams);

        // The label wraps its text and is centred, so it stays in the middle whatever size the
        // circle is.
        FrameLayout.LayoutParams cannabisParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        cannabisParam.gravity = Gravity.CENTER;
        label.setLayoutParams(cannabisParam);

    }


    @Override
    public void setText(String text) {
        super.setText(text);
        label.setText(text);
    }

    public CircleTextView(@NonNull Context context) {
        super(context);
    }
}
