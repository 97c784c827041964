/*
 * Wraps a single-line paste-aware text field and draws optional 1dp separator lines at its top and
 * bottom edges. initContext builds the field with a 50dp height, transparent background and
 * default font, and enables onDraw so the lines can be painted. The line flags, color and start
 * inset are read on every draw. setLineColor and setLinesMargin invalidate the view, and the other
 * methods pass settings straight through to the field.
 */
package com.ixnenex.octochat.core.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import java.lang.reflect.Field;

import com.ixnenex.octochat.core.BaseView;

public class TextInputView extends BaseView {
    protected PasteAwareEditText editText;

    /**
     * Pixel inset where both separator lines start; the lines always run to the right edge.
     */
    protected int lineStartMargin;
    public Boolean showTopLine;
    public Boolean showBottomLine;
    private Paint linePaint;
    /**
     * Reused by onDraw so no Rect is allocated each frame.
     */
    private Rect lineRect;

    @Override
    protected void initContext(Context context) {

        super.initContext(context);

        // Initialize variables
        this.lineStartMargin = 0;

        lineRect = new Rect();

        // Line paint
        linePaint = new Paint();
        linePaint.setColor(this.getColor("gochat_separator"));

        // The EditText
        editText = new PasteAwareEditText(context);
        // The no-suggestions flag is combined with the TYPE_CLASS_TEXT class so the keyboard
        // treats the field as text.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setHintTextColor(this.getColor("about_color"));
        this.addView(editText);

        // Defaults
        showTopLine = false;
        showBottomLine = true;

        applyFont(
                editText,
                Typeface.NORMAL,
                14,
                getColor("text_color")
        );

        editText.setBackgroundColor(0x00000000); // Transparent
        // Overrides the text color that applyFont just set, so the field starts white until
        // setFontStyle or setTextColor is called.
        editText.setTextColor(0xffffffff); // White
        editText.setMaxLines(1);
        editText.setSingleLine(true);

        FrameLayout.LayoutParams editLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dpToPx(50)
        );
        editLp.setMargins(
                dpToPx(5),
                dpToPx(2),
                dpToPx(3),
                0
        );
        editLp.gravity = Gravity.CENTER_VERTICAL;

        editText.setLayoutParams(editLp);

        try {
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
        } catch (Exception e) { }

        // ViewGroups skip onDraw by default; without this, the separator lines would never appear.
        setWillNotDraw(false); // Allow onDraw to be called for ViewGroups
    }

    /**
     * Returns this for chaining. It only clears the flags and does not invalidate, so the change
     * shows on the next redraw.
     */
    public TextInputView hideLines() {
        showTopLine = showBottomLine = false;

        return this;
    }

    /**
     * Arguments are dp. The field then fills the view, and its 50dp height and vertical centering
     * are dropped.
     */
    public TextInputView setEditMargins(int start, int top, int end, int bottom)
    {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        lp.setMargins(dpToPx(start), dpToPx(top), dpToPx(end), dpToPx(bottom));
        editText.setLayoutParams(lp);

        return this;
    }

    /**
     * Unlike setEditMargins, the margin here is in raw pixels. The gravity is applied both to the
     * field's placement and to its text.
     */
    public void setEditGravity(int gravity, int margin) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );

        lp.gravity = gravity;
        lp.setMarginStart(margin);
        lp.setMarginEnd(margin);

        editText.setLayoutParams(lp);
        editText.setGravity(gravity);
    }

    @Override
    protected void onDraw (Canvas canvas){
        super.onDraw(canvas);

        // Each line is 1dp tall: the bottom one spans from height minus 1dp to the height, and the
        // top one from 0 to 1dp.
        if (showBottomLine) {
            // Draw bottom line.
            lineRect.set(lineStartMargin, getHeight() - dpToPx(1), getWidth(), getHeight());
            canvas.drawRect(lineRect, linePaint);
        }

        if (showTopLine) {
            // Draw top line.
            lineRect.set(lineStartMargin, 0, getWidth(), dpToPx(1));
            canvas.drawRect(lineRect, linePaint);
        }
    }

    public void setLineColor(@ColorInt int color)
    {
        linePaint.setColor(color);
        invalidate();
    }

    public void setLinesMargin(int pixels)
    {
        this.lineStartMargin = pixels;

        invalidate();
    }

    public TextInputView(@NonNull Context context) {
        super(context);
    }

    /**
     * Only a paste listener is registered; use addTextWatcher for per-keystroke
     * changes.
     */
    public void setPasteListener(PasteAwareEditText.PasteListener listener)
    {
        editText.setPasteListener(listener);
    }

    public void addTextWatcher(TextWatcher watcher)
    {
        editText.addTextChangedListener(watcher);
    }

    public void setFontStyle(int style, int size, int color)
    {
        applyFont(editText, style, size, color);
    }

    public void removePadding()
    {
        editText.setPadding(0, 0, 0, 0);
    }

    public EditText getEditText()
    {
        return this.editText;
    }

    /**
     * Returns the same field as getEditText.
     */
    public EditText getInputText() {
        return editText;
    }

    public String getText()
    {
        return editText.getText().toString();
    }

    public void setEditable(boolean editable) {
        this.editText.setEnabled(editable);
    }

    public void setImeOptions(int options)
    {
        editText.setImeOptions(options);
    }

    public void setMaxLines(int lines)
    {
        editText.setMaxLines(lines);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener)
    {
        editText.setOnEditorActionListener(listener);
    }

    @Override
    public void setText(String text)
    {
        // The base setText runs first, then the field's text is replaced.
        super.setText(text);

        editText.setText(text);
    }

    public void setPlaceHolder(String text)
    {
        editText.setHint(text);
    }

    public void setPlaceHolderColor(@ColorInt int color)
    {
        editText.setHintTextColor(color);
    }

    public void setTextColor(int color)
    {
        editText.setTextColor(color);
    }

    public void setTextSize(int size)
    {
        // Interprets size as sp, so the text follows the user's font scale.
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    /**
     * Replaces all existing input filters with this single length limit.
     */
    public void setMaxLength(int length)
    {
        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(length);
        editText.setFilters(fArray);
    }
}
