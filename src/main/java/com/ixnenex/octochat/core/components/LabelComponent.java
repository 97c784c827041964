/*
 * Shows one line of bold text as a pill: a TextView centered on a rounded, filled background that
 * belongs to the component rather than the text. setText resets the label's strike-through and
 * alpha on every update. It also reapplies the margins that size the pill around the text. The
 * other setters pass straight through to the TextView or rebuild the background drawable.
 */
package com.ixnenex.octochat.core.components;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.core.BaseView;

public class LabelComponent extends BaseView {

    protected TextView label;


    public LabelComponent (@NonNull Context context) {
        super(context);
    }


    @Override
    protected void initContext (Context context) {
        super.initContext(context);

        label = new TextView(context);
        applyFont(label, Typeface.BOLD, 12, getColor("gochat_orange"));
        label.setLetterSpacing(spToPx(0.01f));
        label.setSingleLine(true);
        addView(label);

        setTextBackground(getColor("gochat_orange_transparent"));
    }


    protected void layoutLabel () {
        int padV = dpToPx(2);
        int padH = dpToPx(7);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        // The 7 dp side margins and the 2 dp top and bottom margins make the background larger
        // than the text when this component wraps its content.
        lp.setMargins(padH, padV, padH, padV);
        label.setLayoutParams(lp);
        label.setGravity(Gravity.CENTER);
    }


    @Override
    public void setText (String text) {
        // Null becomes an empty string, so the label is cleared rather than handed null.
        if( text == null )
            text = "";
        // Alpha and strike-through are reset on every call. Any faded or struck-through look
        // applied to the label elsewhere therefore lasts only until the next setText.
        label.setAlpha(1);
        label.setPaintFlags(label.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        label.setText(text);
        layoutLabel();
    }


    public void applyLabelFont (int style, int sp, int color) {
        applyFont(label, style, sp, color);
    }


    public void setEllipsize (TextUtils.TruncateAt where) {
        label.setEllipsize(where);
    }


    public void setLetterSpacing (float spacing) {
        label.setLetterSpacing(spacing);
    }


    public void setLines (int lines) {
        // Setting both values makes the label exactly this many lines tall, reserving the space
        // even when the text is shorter.
        label.setLines(lines);
        label.setMaxLines(lines);
    }


    public void setMaxLines (int max) {
        label.setMaxLines(max);
    }


    public void setTextBackground (int color) {
        // A new drawable is created on each call, so the corner radius is always 8 dp, whatever
        // background was set before.
        GradientDrawable bg = new GradientDrawable();
        int radius = dpToPx(8);
        bg.setCornerRadius(radius);
        bg.setColor(color);
        setBackground(bg);
    }


    public void setTextColor (int color) {
        label.setTextColor(color);
    }
}
