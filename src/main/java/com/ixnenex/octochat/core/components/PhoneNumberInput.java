/*
 * Phone number entry row with a country code field and a number field side by side in a horizontal
 * LinearLayout. The code field cannot be typed into, is limited to maxCodeLength characters and
 * shows a "+" drawn by PrefixDrawable. setCountryCode fills the code field, and this class's
 * TextWatcher callbacks report each non-empty change to countryListener. getPhoneNumber strips
 * non-digits and uses libphonenumber validation against the current code to decide whether to drop
 * leading zeros. Colors come from theme keys and are reapplied on theme change.
 */
package com.ixnenex.octochat.core.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.error.DebugLog;
import app.util.CommonUtils;
import app.util.FontCache;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.ixnenex.octochat.core.BaseView;

public class PhoneNumberInput extends BaseView implements View.OnClickListener,
                                               TextWatcher
{
    public interface CountryChangeListener { void setCountry(String code); }

    public CountryChangeListener countryListener;

    protected LayerDrawable    background;

    /**
     * cellHeight and parentTop feed PrefixDrawable's vertical placement of the "+".
     */
    protected int              cellHeight;
    protected int              parentTop;
    /**
     * Natural height of plusSign in pixels. A value of 0 means it has not been measured yet, and
     * PrefixDrawable measures again in that case.
     */
    protected int              prefixHeight = 0;
    /**
     * Static, so every instance shares one limit; setColors reinstalls the length filter from it.
     */
    protected static int       maxCodeLength = 4;
    protected LinearLayout     row;
    protected TextView         plusSign;

    public EditText            countryCodeInput;
    public EditText            phoneInput;

    public PhoneNumberInput(@NonNull Context context) { super(context); }

    @Override protected void initContext(Context context)
    {
        super.initContext(context);

        cellHeight = dpToPx(44);

        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row);

        plusSign = new TextView(context);
        plusSign.setText("+");
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        plusSign.setLayoutParams(params);

        // measure(0, 0) passes UNSPECIFIED specs, which gives the view's natural size without a
        // parent. plusSign is never added to the row; only its measured height is used here.
        plusSign.measure(0, 0);
        prefixHeight = plusSign.getMeasuredHeight();

        countryCodeInput = new EditText(context);
        countryCodeInput.setInputType(Integer.parseInt("3"));
        // Only this field registers the watcher, so onTextChanged reacts to country code edits
        // only.
        countryCodeInput.addTextChangedListener(this);
        countryCodeInput.setCompoundDrawablePadding(dpToPx(10) * 2);
        countryCodeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxCodeLength)});
        // Disabled, so the code changes only through setCountryCode or direct access to the public
        // field.
        countryCodeInput.setEnabled(false);
        row.addView(countryCodeInput);

        phoneInput = new EditText(context);
        phoneInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        phoneInput.setMaxLines(1);
        phoneInput.setHint(localize("your_phone_number"));
        phoneInput.setInputType(Integer.parseInt("3"));
        row.addView(phoneInput);

        setColors();

        layoutInputs();
    }

    /**
     * Focuses the container first, then makes the phone field focusable in touch mode so its own
     * focus request takes effect.
     */
    public void focusPhoneInput()
    {
        requestFocus();
        phoneInput.setFocusableInTouchMode(true);
        phoneInput.requestFocus();
    }

    protected void layoutInputs()
    {
        LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        row.setLayoutParams(layout);
        row.setLayoutDirection(LinearLayout.HORIZONTAL);
        // Re-measuring after any text change sizes the code field to its current content, plus
        // 4dp.
        countryCodeInput.measure(0, 0);

        int codeWidth = countryCodeInput.getMeasuredWidth() + dpToPx(4);
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(codeWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        countryCodeInput.setLayoutParams(ll);
        countryCodeInput.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        ll = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        phoneInput.setLayoutParams(ll);
        phoneInput.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    }

    /**
     * One LayerDrawable from getBorders becomes the background of both inputs. The null checks let
     * this skip any view not yet created.
     */
    private void setColors()
    {
        int hint = getColor("about_color");
        int text = getColor("navigation_title");
        int backgroundColor = getColor("bottom_sheet_bg");
        int separatorHorizontal = getColor("gochat_separator");
        background = getBorders(backgroundColor, separatorHorizontal, 0, 0, 0, dpToPx(1));

        if (plusSign != null)
            applyFont(plusSign, 5, 22, text);

        if (countryCodeInput != null)
        {
            applyFont(countryCodeInput, 5, 24, text);
            countryCodeInput.setBackground(background);
            countryCodeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxCodeLength)});
            // The prefix is a start compound drawable, so the "+" stays in front of the code and
            // follows the layout direction.
            countryCodeInput.setCompoundDrawablesRelative(new PrefixDrawable("+"),null,null,null);
            countryCodeInput.setHintTextColor(hint);
        }

        if (phoneInput != null)
        {
            applyFont(phoneInput, 9, 24, text);
            phoneInput.setHintTextColor(hint);
            phoneInput.setBackground(background);
        }
        this.setBackgroundColor(backgroundColor);
    }

    @Override public void onThemeChanged(String theme) { super.onThemeChanged(theme); setColors(); }

    /**
     * Returns the raw text of the code field, or "" when there is no field or no text.
     */
    public String getCountryCode()
    {
        if (countryCodeInput != null && countryCodeInput.getText() != null)
            return countryCodeInput.getText().toString();
        return "";
    }

    /**
     * Returns the number exactly as typed, formatting characters included.
     */
    public String getFormattedPhoneNumber()
    {
        if (phoneInput != null && phoneInput.getText() != null)
            return phoneInput.getText().toString();
        return "";
    }

    //remove any non-numeric characters from phone input
    public String getPhoneNumber()
    {
        if (phoneInput != null && phoneInput.getText() != null)
        {
            String cntryCode = getCountryCode();
            // digits keeps only 0-9, and trimmed is digits with leading zeros removed by
            // CommonUtils.trimLeadingZeros.
            String digits = phoneInput.getText().toString().replaceAll("[^0-9]", "");
            String trimmed = CommonUtils.trimLeadingZeros(digits);
            // A number with no leading 0 always takes trimmed. For example, "(555) 123" becomes
            // "555123".
            if (digits.startsWith("0"))
            {
                boolean digitsValid = isValidPhone(digits, cntryCode);
                boolean trimmedValid = isValidPhone(trimmed, cntryCode);
                // Both branches of the outer test pick the same way, so the outcome depends only
                // on trimmedValid: stripped if valid, else unchanged.
                digits = digitsValid ? (trimmedValid ? trimmed : digits) : (trimmedValid ? trimmed : digits);
            } else
            {
                digits = trimmed;
            }
            return digits;
        }
        return "";
    }

    /**
     * Validates "+", the country code and the number as one international string. The empty region
     * argument means the parser must find the country code in the text itself. Any parse failure
     * reports the number as invalid.
     */
    private boolean isValidPhone(String phone, String countryCode)
    {
        try
        {
            String fullPhone = '+' + countryCode + phone;
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            PhoneNumber phoneNumber = phoneUtil.parse(fullPhone, "");

            return phoneUtil.isValidNumber(phoneNumber);
        } catch (NumberParseException ignored)
        {

        }
        return false;
    }

    /**
     * code must not be null. Setting the text triggers onTextChanged, so countryListener hears the
     * new code. The caret then moves to the end, focus goes to the phone field and the row is laid
     * out again for the new code width.
     */
    public void setCountryCode(String code)
    {
        if (countryCodeInput != null)
        {
            countryCodeInput.setText(code);
            countryCodeInput.setSelection((code.length()));
            phoneInput.requestFocus();
            layoutInputs();
        }
    }

    public void setPhoneNumber(String phone)
    {
        if (phoneInput != null)
            phoneInput.setText(phone);
    }

    public void setHintText(String phoneHint)
    {
        if (phoneInput != null)
            phoneInput.setHint(phoneHint);
    }

    public void setCellHeight(int height)
    {
        cellHeight = height;
    }

    public void setParentTop(int top)
    {
        parentTop = top;
    }

    @Override public void onClick(View view) { }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Reads the field rather than s, and an empty code, for example after clearing, is not
        // reported.
        String code = countryCodeInput.getText().toString();
        if (countryListener != null && !code.isEmpty())
            countryListener.setCountry(countryCodeInput.getText().toString());
    }

    @Override public void afterTextChanged(Editable s) { }

    /**
     * Draws its text as a horizontally centered, antialiased prefix at 24dp in the theme's
     * navigation_title color.
     */
    public class PrefixDrawable extends Drawable
    {
        private final Paint paint;
        private final String text;

        public PrefixDrawable(String text)
        {
            super();
            this.text = text;

            paint = new Paint();
            paint.setColor(getColor("navigation_title"));
            paint.setTextSize(dpToPx(24));
            paint.setTypeface(FontCache.getTypeface(5));
            paint.setAntiAlias(true);
            paint.setTextAlign(Paint.Align.CENTER);
        }

        @Override public void draw(Canvas canvas)
        {
            Rect bounds = new Rect();

            // drawText treats y as the baseline, placed halfway down the free space plus
            // parentTop. With cellHeight 132, prefixHeight 60 and parentTop 0, y = 36. The text is
            // centered on x = 10dp.
            int y, ch = cellHeight;
            // Measures plusSign again if the measurement from initContext gave 0. A failure is
            // logged and drawing continues with the current value.
            if (prefixHeight == 0 && plusSign != null)
            {
                try
                {
                    plusSign.measure(0, 0);
                    prefixHeight = plusSign.getMeasuredHeight();
                } catch (Exception e)
                {
                    DebugLog.logError(e);
                }
            }
            y = (ch - prefixHeight) / 2 + parentTop;
            canvas.drawText(text, dpToPx(10), y, paint);
        }

        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }

        @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }

        /**
         * Reports translucent because only glyph pixels are painted.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
