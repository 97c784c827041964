package com.ixnenex.octochat.core.components;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

/**
 * Bullet-list line: a round dot at the start, followed by the label's text.
 */
public class ETDotLabel extends LabelView
{
    protected View dotView;
    protected GradientDrawable dotDrawable;

    public ETDotLabel(@NonNull Context context) { super(context); }

    @Override protected void initContext(Context context)
    {
        super.initContext(context);

        dotDrawable = new GradientDrawable();
        dotDrawable.setShape(GradientDrawable.OVAL);
        dotDrawable.setColor(label.getCurrentTextColor());

        dotView = new View(context);
        dotView.setBackground(dotDrawable);
        addView(dotView);

        int dotSize = dpToPx(4);
        FrameLayout.LayoutParams dotLayout = new FrameLayout.LayoutParams(dotSize, dotSize);
        dotLayout.gravity = Gravity.START | Gravity.TOP;
        // Centred on the first line of text.
        dotLayout.topMargin = dpToPx(10);
        dotLayout.setMarginStart(dpToPx(4));
        dotView.setLayoutParams(dotLayout);

        FrameLayout.LayoutParams labelLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        labelLayout.gravity = Gravity.START | Gravity.TOP;
        labelLayout.setMarginStart(dpToPx(16));
        label.setLayoutParams(labelLayout);
        label.setGravity(Gravity.START);
    }

    @Override public void setTextColor(int color)
    {
        super.setTextColor(color);
        // The base class sets the colour before the dot exists.
        if (dotDrawable != null)
            dotDrawable.setColor(color);
    }
}
