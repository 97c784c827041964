package com.ixnenex.octochat.core.components;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

public class TextRow extends LabelView
{
    public TextRow(@NonNull Context context) { super(context); }

    public void setRoundedBackground(int color, int radius)
    {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(radius);
        drawable.setColor(color);
        setBackground(drawable);
    }

    /**
     * Places the label with the given start and end margins; relative false applies them as left
     * and right regardless of layout direction.
     */
    public void setIconMargins(int start, int end, int gravity, boolean relative)
    {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) label.getLayoutParams();
        params.gravity = gravity;
        if (relative) {
            params.setMarginStart(start);
            params.setMarginEnd(end);
        } else {
            params.leftMargin = start;
            params.rightMargin = end;
        }
        label.setLayoutParams(params);
    }
}
