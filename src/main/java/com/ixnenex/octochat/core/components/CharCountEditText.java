/*
 * Shows how many characters remain under a length limit, in a label placed at the end of the
 * inherited text field. setMaxLength stores the limit and reserves end margin on the field so text
 * never runs under the label. Each edit then recomputes the remainder through the TextWatcher
 * callbacks, and counting stays off until a non-zero limit is set.
 */
package com.ixnenex.octochat.core.components;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

public class CharCountEditText extends TextInputView implements TextWatcher {
    private TextView countLabel;
    /**
     * Zero until setMaxLength runs, and zero turns counting off.
     */
    private int maxLength;

    private void updateCount() {
        // Without this guard a field with no limit would show minus its length, such as -12 for 12
        // characters.
        if (maxLength == 0) {
            return;
        }

        Editable text = editText.getText();
        int len = text.length();
        // For example, a limit of 50 with 12 characters typed gives 38. The value is not clamped
        // here, so text longer than the limit shows a negative count.
        int remain = maxLength - len;
        countLabel.setText(String.valueOf(remain));
    }
    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        // Registers this view as its own watcher so that onTextChanged can refresh the label.
        editText.addTextChangedListener(this);

        countLabel = new TextView(getContext());
        countLabel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

        addView(countLabel);
    }

    @Override
    public void setEditGravity(int gravity, int margin) {
        int textMargin = dpToPx(16);

        countLabel.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.gravity = gravity;
        lp.setMarginStart(margin);
        // End margin is a 16dp gap plus the label's natural width plus 8dp, so a 20dp-wide label
        // gives 44dp.
        lp.setMarginEnd(textMargin + countLabel.getMeasuredWidth() + textMargin/2);

        editText.setLayoutParams(lp);
        editText.setGravity(gravity);
    }

    @Override
    public void setMaxLength(int maxLength) {
        super.setMaxLength(maxLength);

        this.maxLength = maxLength;
        // The full limit is written before measuring, so the margin is sized for the label's
        // largest non-negative value.
        countLabel.setText(String.valueOf(maxLength));

        int textMargin = dpToPx(16);

        //position the edittext
        countLabel.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        // The cast requires the field's layout params to already be FrameLayout.LayoutParams, or
        // it throws ClassCastException.
        FrameLayout.LayoutParams lp = ((FrameLayout.LayoutParams) editText.getLayoutParams());
        lp.setMarginEnd(textMargin + countLabel.getMeasuredWidth() + textMargin/2);

        editText.setLayoutParams(lp);

        //position the count label
        FrameLayout.LayoutParams labelLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        labelLp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        labelLp.setMarginEnd(textMargin);
        countLabel.setLayoutParams(labelLp);
    }

    public CharCountEditText(@NonNull Context context) {
        super(context);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateCount();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    public TextView getCountLabel() {
        return countLabel;
    }
}
