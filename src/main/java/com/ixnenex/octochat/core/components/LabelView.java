/*
 * Text component wrapping one EmojiTextView, set up as a single line, ellipsized at the end,
 * centered and sized to its content. The text color comes from the theme key text_color and is
 * reapplied on every theme change. Text can be set directly or animated by counting from zero to a
 * target, with each frame formatted by CommonUtils.formatDecimalString. The layout helpers edit
 * the TextView's own FrameLayout params, so one gravity value positions the TextView and also
 * aligns text inside it.
 */
package com.ixnenex.octochat.core.components;

import android.animation.ValueAnimator;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.emoji.widget.EmojiTextView;

import app.util.CommonUtils;
import com.ixnenex.octochat.core.BaseView;

public class LabelView extends BaseView
{
    protected EmojiTextView           label;
    protected LabeledButton.ButtonTapListener tapListener;

    public LabelView(@NonNull Context context) { super(context); }

    @Override protected void initContext(Context context)
    {
        super.initContext(context);

        label = new EmojiTextView(context);
        label.setSingleLine(true);
        label.setMaxLines(1);
        label.setEllipsize(TextUtils.TruncateAt.END);
        addView(label);
        // Read once at init; onThemeChanged reads it again.
        setTextColor(getColor("text_color"));

        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        layout.gravity = Gravity.CENTER;
        label.setLayoutParams(layout);
        label.setText("");
    }

    private void onIntAnimationUpdate(ValueAnimator valueAnimator)
    {
        int animatedValue = (int) valueAnimator.getAnimatedValue();
        label.setText(CommonUtils.formatDecimalString(String.valueOf(animatedValue)));
    }

    /**
     * Counts from 0 to `to` over duration milliseconds, rewriting the text on every animation
     * frame. A negative target counts downward from 0.
     */
    public void animateToInt(int to, long duration)
    {
        ValueAnimator animator = ValueAnimator.ofInt(0, to);
        animator.setDuration(duration);
        animator.addUpdateListener(valueAnimator -> onIntAnimationUpdate(valueAnimator));
        animator.start();
    }

    private void onFloatAnimationUpdate(ValueAnimator valueAnimator)
    {
        float animatedValue = (float) valueAnimator.getAnimatedValue();
        label.setText(CommonUtils.formatDecimalString(String.valueOf(animatedValue)));
    }

    /**
     * Float variant. The formatter receives String.valueOf of the animated float, so 1.5 becomes
     * "1.5" before formatting.
     */
    public void animateToFloat(float to, long duration)
    {
        ValueAnimator animator = ValueAnimator.ofFloat(0, to);
        animator.setDuration(duration);
        animator.addUpdateListener(valueAnimator -> onFloatAnimationUpdate(valueAnimator));
        animator.start();
    }

    public void setOnTapListener(LabeledButton.ButtonTapListener listener) { tapListener = listener; }

    public TextView getLabel() { return label; }

    public void applyLabelFont(int typefaceStyle, int fontSize, int fontColor) { applyFont(label, typefaceStyle, fontSize, fontColor); }

    /**
     * Passes the text to BaseView first, then shows it in the TextView.
     */
    @Override public void setText(String labelText)
    {
        super.setText(labelText);
        label.setText(labelText);
    }

    /**
     * null content is ignored and the current text stays.
     */
    public void setText(SpannableStringBuilder content)
    {
        if (content != null)
            label.setText(content);
    }

    /**
     * Returns an empty string rather than null.
     */
    public String getText()
    {
        if (label.getText() != null) return label.getText().toString();
        return "";
    }

    public void setTextColor(int color) { label.setTextColor(color); }

    public void setTextLayoutParams(FrameLayout.LayoutParams params) { label.setLayoutParams(params); }

    /**
     * Uses dp units, so the system font scale setting does not change the size.
     */
    public void setTextSize(int size) { label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size); }

    @Override public void onThemeChanged(String theme)
    {
        super.onThemeChanged(theme);
        setTextColor(getColor("text_color"));
    }

    /**
     * The cast relies on the label holding FrameLayout.LayoutParams, which initContext sets and
     * setTextLayoutParams replaces only with the same type. Layout gravity moves the wrap-sized
     * TextView, and setGravity aligns the text within it.
     */
    public void setTextGravity(int gravity)
    {
        FrameLayout.LayoutParams flLayout = (FrameLayout.LayoutParams) label.getLayoutParams();
        flLayout.gravity = gravity;
        label.setLayoutParams(flLayout);
        label.setGravity(gravity);
    }

    public int getTextGravity() { return label.getGravity(); }

    /**
     * Same as setTextGravity, but also sets the start margin on the same params.
     */
    public void setGravityAndMargin(int gravity, int margin)
    {
        FrameLayout.LayoutParams flLayout = (FrameLayout.LayoutParams) label.getLayoutParams();
        flLayout.gravity = gravity;
        flLayout.setMarginStart(margin);
        label.setLayoutParams(flLayout);
        label.setGravity(gravity);
    }
}
