package com.ixnenex.octochat.core;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

/**
 * Formats the national part of a phone number as it is typed, in the style of the given country,
 * and passes every change on to an optional listener.
 */
public class PhoneTextWatcher implements TextWatcher {

    private final AsYouTypeFormatter formatter;
    private TextWatcher textChangeListener;
    private boolean formatting;

    public PhoneTextWatcher(Context context, String countryIso, int countryCode) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String region = countryIso != null && !countryIso.isEmpty()
                ? countryIso.toUpperCase(Locale.ROOT)
                : phoneUtil.getRegionCodeForCountryCode(countryCode);
        formatter = phoneUtil.getAsYouTypeFormatter(region);
    }

    public void setTextChangeListener(TextWatcher listener) {
        textChangeListener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (!formatting && textChangeListener != null) {
            textChangeListener.beforeTextChanged(s, start, count, after);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!formatting && textChangeListener != null) {
            textChangeListener.onTextChanged(s, start, before, count);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) {
            return;
        }
        formatter.clear();
        String formatted = "";
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isDigit(c)) {
                formatted = formatter.inputDigit(c);
            }
        }
        if (!formatted.contentEquals(s)) {
            formatting = true;
            s.replace(0, s.length(), formatted);
            formatting = false;
        }
        if (textChangeListener != null) {
            textChangeListener.afterTextChanged(s);
        }
    }
}
