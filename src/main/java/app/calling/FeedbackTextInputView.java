/*
 * A multi-line feedback text field built on CountedInput. It allows up to eight lines, uses themed
 * fonts and keeps the length counter hidden. Each text change is reported as a length to the
 * PopupFactory.LengthListener set through setDelegate. layoutChildren replaces the base layout
 * with 24dp side insets and a faint bottom separator.
 */
package app.calling;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.codeinput.CountedInput;

import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.popup.PopupFactory;

public class FeedbackTextInputView extends CountedInput {
    protected PopupFactory.LengthListener lengthListener;

    public FeedbackTextInputView(Context context) {
        super(context);

        this.inputField.getEditText().setSingleLine(false);
        this.inputField.getEditText().setLetterSpacing(0.01f);
        this.inputField.getEditText().setMaxLines(8);
        this.inputField.getEditText().setMinLines(1);
        this.inputField.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        this.inputField.getEditText().setHintTextColor(getColor("call_feedback_tell_more_color"));
        this.inputField.setFontStyle(Typeface.NORMAL, 16, getColor("settings_title"));

        this.inputField.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // On every edit, the tap overlay and the counter are hidden before the new length
                // is forwarded.
                tapOverlay.setVisibility(INVISIBLE);
                counterView.setVisibility(INVISIBLE);
                updateCounter();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Called before setCountLabelStyle, so the counter is GONE from the start.
        setCounterSuppressed(true);
        setCountLabelStyle(Typeface.NORMAL, 12, getColor("about_color"));
        if (isRtlLayout()) {
            setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
        }
    }

    @Override
    public void setCounterSuppressed(boolean suppress) {
        super.setCounterSuppressed(suppress);
        // Suppressed maps to GONE and unsuppressed maps to VISIBLE, which also undoes the
        // INVISIBLE set in onTextChanged.
        this.counterView.setVisibility(suppress ? GONE : VISIBLE);
    }

    @Override
    protected void layoutChildren() {
        // The base layout runs first, then the field's and separator's layout params are replaced.
        // The separator gets only an end margin, so it starts flush with the start edge.
        super.layoutChildren();

        int lrInset = dpToPx(24);
        int seperatorHeight;
        FrameLayout.LayoutParams layoutParams;
        FrameLayout.LayoutParams separatorParams;

        layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMarginStart(lrInset);
        layoutParams.setMarginEnd(lrInset);
        this.inputField.setLayoutParams(layoutParams);

        // The 24dp inset is reused as the field's minimum height.
        this.inputField.setMinimumHeight(lrInset);

        seperatorHeight = getSeparatorHeight();
        separatorParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, seperatorHeight);
        separatorParams.setMarginEnd(lrInset);
        this.bottomSeparator.setBackgroundColor(getColor("flag_border_color"));
        this.bottomSeparator.setAlpha(0.12f);
        this.bottomSeparator.setLayoutParams(separatorParams);
    }

    @Override
    protected void updateCounter() {
        // A maxLength of 0 turns reporting off, so the listener is not called. Otherwise the raw
        // text length is sent without any capping here.
        if (this.maxLength == 0) return;
        int length = this.inputField.getText().length();
        if (this.lengthListener != null) {
            this.lengthListener.onLengthChanged(length);
        }
    }

    @Override
    public void focusInput() {
        // Replaces the base behaviour entirely: it only adds 13dp of bottom padding, and it
        // neither calls super nor requests focus.
        this.inputField.getEditText().setPadding(0, 0, 0, dpToPx(13));
    }

    public LabelView getCountLabel() {
        return this.counterView;
    }

    public void setCountLabelStyle(int style, int size, int color) {
        this.counterView.applyLabelFont(style, size, color);
    }

    // sets the delegate/listener for popups
   public void setDelegate(PopupFactory.LengthListener delegate) {
        this.lengthListener = delegate;
    }
}
