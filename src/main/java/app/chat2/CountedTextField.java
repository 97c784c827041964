/*
 * A multi-line text input whose counter label sits at the end of the field, vertically centred,
 * and shows maxLength minus the current text length. The constructor turns off single-line mode,
 * styles the text and the counter, and switches text direction in right-to-left layouts.
 * layoutChildren positions the counter after the base class lays out its children.
 * applyInputLayout sets fresh layout params for the field, and applyMultilineLayout then adjusts
 * them.
 */
package app.chat2;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.ixnenex.octochat.core.components.LabelView;

import app.codeinput.CountedInput;

/**
 * Multi-line text field whose counter shows how many characters are left.
 */
public class CountedTextField extends CountedInput {




    // ==========================================
    // Constructor
    // ==========================================
    public CountedTextField(Context context) {
        super(context);

        // The base input is single-line by default in this view's use, so this lets the text wrap
        // across lines.
        inputField.getEditText().setSingleLine(false);
        inputField.setFontStyle(0,16,getColor("settings_title"));

        counterView.show();
        setCountTextStyle(0,14,getColor("about_color"));

        // TEXT_DIRECTION_ANY_RTL makes the view right-to-left if any strong RTL character appears.
        if (isRtlLayout())
            setTextDirection(TEXT_DIRECTION_ANY_RTL);
    }

    @Override
    public void setCounterSuppressed(boolean suppress) {
        // The visibility change is made here before delegating, so the counter disappears even if
        // the base class only records the flag.
        counterView.setVisibility(suppress ? GONE : VISIBLE);
        super.setCounterSuppressed(suppress);
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();

        int pad      = dpToPx(16);

        int padding12 = dpToPx(12);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMarginStart(pad);
        lp.setMarginEnd(pad);
        lp.topMargin    = padding12;
        lp.bottomMargin = padding12;
        // Pins the counter to the end edge and centres it vertically inside the field, with 16dp
        // side margins and 12dp vertical margins.
        lp.gravity      = Gravity.END | Gravity.CENTER_VERTICAL;
        counterView.setLayoutParams(lp);
        counterView.setTextGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        counterView.setPaddingRelative(0,0,dpToPx(5),0);
    }

    // ==========================================
    // Counter update
    // ==========================================
    @Override
    protected void updateCounter() {
        // A maxLength of 0 means no limit is set, so the counter text is left unchanged.
        if(maxLength == 0)
            return;

        int len = inputField.getText().length();
        // For example, maxLength 100 with 30 characters typed shows "70".
        int remaining = maxLength - len;
        counterView.setText("" + remaining);
    }

    /**
     * Builds new params that fill the parent with 10dp vertical and 16dp side margins, and starts
     * the text at the start edge, vertically centred.
     */
    public void applyInputLayout(){
        FrameLayout.LayoutParams paramsInput = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        paramsInput.gravity = Gravity.CENTER;
        paramsInput.topMargin    = dpToPx(10);
        paramsInput.bottomMargin = dpToPx(10);
        paramsInput.setMarginStart(dpToPx(16));
        paramsInput.setMarginEnd(dpToPx(16));
        inputField.setLayoutParams(paramsInput);
        inputField.getInputText().setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    }

    public void applyMultilineLayout(){
        // Reuses the field's existing params, which must already be FrameLayout params (for
        // example from applyInputLayout), so the side margins are kept.
        FrameLayout.LayoutParams paramsInput = (FrameLayout.LayoutParams)inputField.getLayoutParams();
        paramsInput.topMargin    = dpToPx(10);
        paramsInput.bottomMargin = dpToPx(10);
        inputField.setLayoutParams(paramsInput);
        // Top gravity makes wrapped text start at the top of the box instead of the vertical
        // centre.
        inputField.getInputText().setGravity(Gravity.TOP);
    }

    public LabelView getCountLabel() {
        return counterView;
    }

    public void setCountTextStyle(int fontStyle, int fontSize, int fontColor) {
        counterView.applyLabelFont(fontStyle,fontSize,fontColor);
    }
}
