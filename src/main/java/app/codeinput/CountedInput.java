/*
 * A single-line text field with a "left" counter and a 40dp tap button sharing its right-hand
 * corner, plus separators above and below. initContext builds the children, then applyColors and
 * layoutChildren style and place them, and both run again on theme or configuration changes. Each
 * text change, unless suppressed, hides the tap button, shows the counter and recomputes the
 * remaining count from maxLength. The keyboard's next or done action swaps them back, and done
 * also passes the text to submitListener. The counter only shows real numbers once setMaxLength
 * has been given a nonzero value.
 */
package app.codeinput;

import android.content.Context;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.components.TextInputView;

public class CountedInput extends BaseView implements TextView.OnEditorActionListener, TextWatcher {
    protected TextInputView inputField;
    protected LabelView counterView;
    public IconButton tapOverlay;
    public interface OnSubmitListener { void onSubmit(CountedInput widget, String text); }
    public OnSubmitListener submitListener;
    /**
     * When true, onTextChanged changes nothing, so the counter stays hidden and the tap button
     * keeps whatever visibility it had.
     */
    protected boolean counterSuppressed = false;
    protected View topSeparator;
    protected View bottomSeparator;
    /**
     * Zero means no limit has been set: updateCounter returns at once and the counter keeps its
     * initial text.
     */
    protected int maxLength = 0;

    public CountedInput(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        topSeparator = new View(context);
        addView(topSeparator);
        inputField = new TextInputView(context);
        tapOverlay = new IconButton(context);
        counterView = new LabelView(context);
        inputField.setPlaceHolder(localize("your_name_hint"));
        inputField.setOnEditorActionListener(this);
        inputField.addTextWatcher(this);
        tapOverlay.setIconSize(dpToPx(20), dpToPx(20), Gravity.CENTER);
        tapOverlay.setOnTapListener(new IconButton.OnTapListener() {
            @Override
            public void onTap(BaseView widget) {
                // Tapping the overlay only makes the field focusable again; it does not change the
                // overlay's or the counter's visibility.
                inputField.setFocusable(true);
            }
        });

        // layoutChildren measures the counter with this text, so its width sets how much room the
        // counter column reserves until the next layout pass.
        counterView.setText("1120 left");
        counterView.setTextGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        addView(inputField);
        addView(tapOverlay);
        addView(counterView);

        // Invisible rather than gone, so the counter keeps its measured width and layout slot
        // before the first edit.
        counterView.setVisibility(View.INVISIBLE);

        // Bottom separator under input area
        bottomSeparator = new View(context);
        addView(bottomSeparator);

        // Colors and layout run only after every child exists, because layoutChildren dereferences
        // all of them without null checks.
        applyColors();
        layoutChildren();
        setSeparatorsVisible(false);
    }
    /**
     * Each child is guarded so this can run again on theme change with whatever children exist;
     * separators use "gochat_separator" and the text uses "text_color".
     */
    private void applyColors() {
        int sepColor = getColor("gochat_separator");
        int textColor = getColor("text_color");
        if (bottomSeparator != null) bottomSeparator.setBackgroundColor(sepColor);
        if (counterView != null) counterView.setTextColor(textColor);
        if (inputField != null) {
            inputField.setPlaceHolderColor(ThemeHelper.getColorId("tab_bar_gray_text"));
            inputField.setFontStyle(0, 22, textColor);
        }
        if (topSeparator != null) topSeparator.setBackgroundColor(sepColor);
    }

    protected void layoutChildren() {
        // A zero MeasureSpec is UNSPECIFIED, so the measured width is the counter text's natural
        // width.
        counterView.measure(0, 0);
        int counterW = counterView.getMeasuredWidth();
        int spaceCornerIcon = dpToPx(40);

        int pad = dpToPx(15);   int horizontalMargin = dpToPx(5);   int width = getScreenWidth(isPortrait());

        // The input width is the screen width minus the start pad, the counter, a 5dp gap and the
        // end pad; at density 1 with a 360px screen and a 60px counter it is 360-15-60-5-15 = 265.
        FrameLayout.LayoutParams fi;        fi = new FrameLayout.LayoutParams(width - pad - counterW - horizontalMargin - pad, FrameLayout.LayoutParams.MATCH_PARENT);
        fi.setMarginStart(pad);
        fi.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        inputField.setLayoutParams(fi);
        inputField.setEditGravity(Gravity.START | Gravity.CENTER_VERTICAL, 0);
        inputField.getInputText().setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        FrameLayout.LayoutParams rBtn;      rBtn = new FrameLayout.LayoutParams(spaceCornerIcon, spaceCornerIcon);
        // The square button sits 10dp from the right edge; at density 1 on a 360px screen its
        // start margin is 360-40-10 = 310.
        rBtn.setMarginStart(width - spaceCornerIcon - dpToPx(10));
        rBtn.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        tapOverlay.setLayoutParams(rBtn);

        FrameLayout.LayoutParams cp;        cp = new FrameLayout.LayoutParams(counterW, spaceCornerIcon);
        // The counter's right edge is meant to sit 5dp in from the screen edge, directly after the
        // input's reserved gap.
        cp.setMarginStart(width - counterW - horizontalMargin); cp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        counterView.setLayoutParams(cp);
        counterView.setTextGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        {
            int topPad = 0;
            int endPad = dpToPx(5);
            counterView.setPaddingRelative(0, topPad, endPad, 0);
        }

        // Separators: top spans the full width, bottom is inset by pad on start
        int sepH = getSeparatorHeight();
        {
            FrameLayout.LayoutParams topLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, sepH);
            topSeparator.setLayoutParams(topLp);
        }
        {
            FrameLayout.LayoutParams botLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, sepH);
            botLp.setMarginStart(pad);
            botLp.gravity = Gravity.BOTTOM;
            bottomSeparator.setLayoutParams(botLp);
        }
    }

    public String getTextValue() {
        if (inputField.getText() == null) return "";
        return inputField.getText().toString();
    }

    public void setBottomSeparatorVisible(boolean visible) {
        if (visible) {
            bottomSeparator.setVisibility(View.VISIBLE);
        } else {
            bottomSeparator.setVisibility(View.INVISIBLE);
        }
    }
    public void setSeparatorsVisible(boolean visible) {
        if (visible) {
            topSeparator.setVisibility(View.VISIBLE);
            bottomSeparator.setVisibility(View.VISIBLE);
        } else {
            topSeparator.setVisibility(View.INVISIBLE);
            bottomSeparator.setVisibility(View.INVISIBLE);
        }
    }
    protected void updateCounter() {
        if (maxLength == 0) { return; }
        int len = inputField.getText().length();
        int left = maxLength - len;
        counterView.setText(left + " " + localize("left"));
    }

    @Override
    protected void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // The widths come from the screen width for the current orientation, so a rotation needs a
        // full relayout.
        layoutChildren();
    }

    // TextView.OnEditorActionListener
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Both the next and the done action restore the tap button and hide the counter, but only
        // done notifies submitListener. Returning false leaves the action unconsumed, so the
        // keyboard's default handling still runs.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            tapOverlay.setVisibility(View.VISIBLE);
            counterView.setVisibility(View.INVISIBLE);
        } else if (actionId == EditorInfo.IME_ACTION_DONE) {
            tapOverlay.setVisibility(View.VISIBLE);
            counterView.setVisibility(View.INVISIBLE);
            if (submitListener != null) submitListener.onSubmit(this, getTextValue());
        }
        return false;
    }

    // TextWatcher

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every edit refreshes the count, e.g. maxLength 20 with 7 characters shows "13" followed
        // by the localized "left".
        if (!counterSuppressed) {
            tapOverlay.setVisibility(View.INVISIBLE);
            counterView.setVisibility(View.VISIBLE);
            updateCounter();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        applyColors();
    }

    public void setMaxLength(int maxLength) {
        // Zero is ignored, so the limit can be raised or lowered but never cleared back to "no
        // limit".
        if (maxLength == 0) { return; }
        this.maxLength = maxLength;
        inputField.setMaxLength(maxLength);
        updateCounter();
    }
    public void setSeparatorColor(int color) {
        // Only separators that are visible at call time are recolored; a hidden one keeps its old
        // color when it is shown again later.
        if (topSeparator.getVisibility() == View.VISIBLE) topSeparator.setBackgroundColor(color);
        if (bottomSeparator.getVisibility() == View.VISIBLE) bottomSeparator.setBackgroundColor(color);
    }
    @Override
    public void setText(String value) {
        inputField.setText(value);
        // A non-empty value clears the placeholder, but setting null or "" does not restore it.
        if (value != null && !value.isEmpty()) {
            inputField.setPlaceHolder("");
        }
    }

    public void setCounterSuppressed(boolean suppressed) { this.counterSuppressed = suppressed; }
    /**
     * Lets callers redraw the count after changing the text while counting was suppressed.
     */
    public void refreshCounter() { updateCounter(); }

    // --- Facade methods for accessing inner TextInputView ---

    public void clearInput() {
        inputField.hideLines();
    }

    public void focusInput() {
        inputField.removePadding();
    }

    public void setInputPadding(int left, int top, int right, int bottom) {
        inputField.setEditMargins(left, top, right, bottom);
    }

    public EditText getInputText() {
        return inputField.getInputText();
    }

    /**
     * Unlike getTextValue, this passes the inner field's value through without turning null into
     * an empty string.
     */
    public String getText() {
        return inputField.getText();
    }

    public void setEditable(boolean editable) {
        inputField.setEditable(editable);
    }

    public void setImeOptions(int options) {
        inputField.setImeOptions(options);
    }

    public void setMaxLines(int maxLines) {
        inputField.setMaxLines(maxLines);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        inputField.setOnEditorActionListener(listener);
    }

    public void setPlaceHolder(String text) {
        inputField.setPlaceHolder(text);
    }

    public void setPlaceHolderColor(int colorId) {
        inputField.setPlaceHolderColor(colorId);
    }

    public void setTextColor(int colorId) {
        inputField.setTextColor(colorId);
    }

    public void setTextSize(int size) {
        inputField.setTextSize(size);
    }
}
