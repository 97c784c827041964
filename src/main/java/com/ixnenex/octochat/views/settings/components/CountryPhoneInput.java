/*
 * Builds a settings block with a title bar, a country row showing a flag and name, and a
 * phone-number field. On creation it picks a starting country from the network country code, or
 * from the locale when there is none, and sets the matching dial code and formatting watcher.
 * Country changes arrive two ways: picking from the CountryPickerView popup calls
 * onCountrySelected, and a dial-code change inside PhoneNumberInput calls setCountry. Both paths
 * clear the typed number and go through updateTextWatcher, which keeps at most one
 * PhoneTextWatcher attached to the inner field.
 */
package com.ixnenex.octochat.views.settings.components;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.telephony.TelephonyManager;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.codeinput.CountryPickerView;
import app.config.CountryCallingCodes;
import app.util.CommonUtils;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.PhoneTextWatcher;
import com.ixnenex.octochat.core.components.CountryRow;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.components.PhoneNumberInput;
import com.ixnenex.octochat.core.popup.PopupOverlay;

import java.util.Locale;

import org.json.JSONObject;

public class CountryPhoneInput extends BaseView implements CountryPickerView.OnCountrySelectedListener, PhoneNumberInput.CountryChangeListener {
    protected LabelView titleLabel;
    protected View divider;
    protected CountryRow countryButton;
    public PhoneNumberInput phoneInput;
    public CountryPickerView countryPicker;
    protected TextWatcher textWatcher;

    /**
     * Registers this view as the picker's listener just before showing it, so the chosen country
     * comes back through onCountrySelected.
     */
    private void onCountryPickerTap(BaseView view) {
        countryPicker.focusSearch();
        countryPicker.listener = this;
        PopupOverlay.getInstance().showAttachment(countryPicker);
    }

    /**
     * Returning false tells Android the editor action was not consumed, so the keyboard's default
     * action still runs.
     */
    private static boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return false;
    }

    public CountryPhoneInput(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        int secondaryText= getColor("about_color");
        int background = getColor("bottom_sheet_bg");

        titleLabel = new LabelView(context);
        titleLabel.applyLabelFont(Typeface.NORMAL, 15, secondaryText);
        addView(titleLabel);
        titleLabel.setBackgroundColor(getColor("notification_settings_title_bg"));

        divider = new View(getContext());
        divider.setBackgroundColor(secondaryText);
        titleLabel.addView(divider);


        countryPicker = new CountryPickerView(context);

        String iso;
        String country;
        Context ctx = context;
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // getNetworkCountryIso gives an empty string when no network country is known, so the
        // locale's country is used as the fallback.
        if(tm != null && !tm.getNetworkCountryIso().isEmpty()){
            iso = tm.getNetworkCountryIso();
        } else {
            iso = getPhoneLocale().getCountry();
        }

        countryButton = new CountryRow(context);
        // The CountryCallingCodes name is the fallback; it is replaced below when the countries
        // JSON has a "name" object for this code.
        country = CountryCallingCodes.getCountryName(iso);

        if(iso != null){
            JSONObject names = App.instance.getCountriesJson();
            // The code is upper-cased before lookup, so a lower-case network code such as "us" and
            // a locale code such as "US" hit the same key.
            JSONObject object = names.optJSONObject(iso.toUpperCase());
            if(object != null){
                JSONObject name = object.optJSONObject("name");
                if(name != null){
                    // Right-to-left layouts show the "ar" name and all others the "en" name;
                    // optString yields an empty string if that language is missing.
                    if(isRtlLayout()) {
                        country = name.optString("ar");
                    } else {
                        country = name.optString("en");
                    }

                }
            }
        }
        countryButton.setText(country);
        countryButton.setEmoji(CommonUtils.countryCodeToFlagEmoji(iso));
        countryButton.setOnTapListener(this::onCountryPickerTap);
        addView(countryButton);


        phoneInput = new PhoneNumberInput(context);
        phoneInput.setCountryCode(CountryCallingCodes.getDialCode(iso));
        phoneInput.countryListener = this;

        // The watcher is built with the same dial code given to phoneInput, so formatting matches
        // the starting country.
        updateTextWatcher(CountryCallingCodes.getDialCode(iso), iso);

        phoneInput.phoneInput.setOnEditorActionListener(CountryPhoneInput::onEditorAction);
        addView(phoneInput);

        setBackgroundColor(background);
        layoutViews();
    }




    /**
     * Stacks the rows by top margin: the title is 30dp tall, the country row starts at 30dp and is
     * 44dp tall, and the phone input starts at 30 + 44 = 74dp. Its own cell height is set to 55dp.
     */
    private void layoutViews() {
        int margin = dpToPx(16);
        int cellHeight = dpToPx(44);
        int phoneMargin = dpToPx(63);
        int titleHeight = dpToPx(30);

        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                titleHeight
        );
        titleLabel.setLayoutParams(titleParams);
        titleLabel.setGravityAndMargin(Gravity.START | Gravity.CENTER_VERTICAL, margin);

        FrameLayout.LayoutParams dividerParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                getSeparatorHeight()
        );
        // The divider's top margin equals the title height; it is a child of titleLabel, not of
        // this view.
        dividerParams.topMargin = titleHeight;
        divider.setLayoutParams(dividerParams);


        FrameLayout.LayoutParams countryParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                cellHeight
        );
        countryParams.topMargin = titleHeight;
        countryParams.setMarginStart(margin);
        countryButton.setLayoutParams(countryParams);

        FrameLayout.LayoutParams phoneParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        phoneParams.topMargin = titleHeight + cellHeight;
        phoneParams.setMarginStart(margin);
        phoneInput.setCellHeight(dpToPx(55));
        phoneInput.setLayoutParams(phoneParams);
    }



    /**
     * Skips silently when the title label or its inner label is not yet built.
     */
    public void applyTitleFont(int typeface, int textSize, int textColor) {
        if (titleLabel != null && titleLabel.getLabel() != null) {
            applyFont(titleLabel.getLabel(), typeface, textSize, textColor);
        }
    }

    /**
     * Re-reads the same color keys used in initContext and forwards the theme to the picker, the
     * country row and the phone input, so every part follows the switch.
     */
    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);

        int labelColor = getColor("about_color");
        int backgroundColor = getColor("bottom_sheet_bg");

        titleLabel.setTextColor(labelColor);
        titleLabel.setBackgroundColor(getColor("notification_settings_title_bg"));
        divider.setBackgroundColor(labelColor);

        countryPicker.onThemeChanged(theme);
        countryButton.onThemeChanged(theme);
        phoneInput.onThemeChanged(theme);

        setBackgroundColor(backgroundColor);
    }

    public String getPhoneNumber(){
        return phoneInput.getPhoneNumber();
    }

    public String getCountryCode(){
        return phoneInput.getCountryCode();
    }

    public void setCountryCode(String code){
        phoneInput.setCountryCode(code);
    }

    public LabelView getTitleLabel() {
        return titleLabel;
    }

    public String getFormattedPhoneNumber(){
        return phoneInput.getFormattedPhoneNumber();
    }

    public void focusPhoneInput(){
        phoneInput.focusPhoneInput();
    }

    public void clearPhoneNumber(){
        phoneInput.setPhoneNumber("");
    }

    /**
     * Called by PhoneNumberInput with a dial code. The number is cleared first in every case, but
     * the row, focus and watcher change only when the code maps to a known ISO country; an unknown
     * code leaves the old watcher in place.
     */
    @Override
    public void setCountry(String code) {
        phoneInput.setPhoneNumber("");
        if(code != null && !code.isEmpty()){
            String iso = CountryCallingCodes.isoForDialCode(code);
            if(iso != null && !iso.isEmpty()){
                countryButton.setText(CountryCallingCodes.getCountryName(iso));
                countryButton.setEmoji(CommonUtils.countryCodeToFlagEmoji(iso));
                phoneInput.focusPhoneInput();
                updateTextWatcher(code, iso);
            }
        }
    }

    /**
     * Removes the previous watcher before adding a new one, so formatters never stack on the
     * field. The dial code must be plain digits, for example "44"; Integer.parseInt throws
     * NumberFormatException on anything else. A null or empty code or ISO leaves the field with no
     * watcher.
     */
    protected void updateTextWatcher(String code, String iso) {
        if(textWatcher != null){
            phoneInput.phoneInput.removeTextChangedListener(textWatcher);
            textWatcher = null;
        }
        if(code != null && iso != null && !code.isEmpty() && !iso.isEmpty()){
            int countryCode = Integer.parseInt(code);
            textWatcher = new PhoneTextWatcher(getContext(), iso, countryCode);
            phoneInput.phoneInput.addTextChangedListener(textWatcher);
        }
    }

    public void setTitle(String message){
        titleLabel.setText(message);
    }

    /**
     * The picker's "code" field is treated as the ISO country code and converted to a dial code.
     * countryListener is cleared while the dial code is set, so PhoneNumberInput cannot call back
     * into setCountry during the update. It is restored afterwards, including when country is
     * null.
     */
    @Override
    public void onCountrySelected(JSONObject country) {
        if(country != null){
            String name = country.optString("name");
            String icon = country.optString("icon");
            requestFocus();
            phoneInput.countryListener = null;
            countryButton.setText(name);
            countryButton.setEmoji(icon);
            phoneInput.setCountryCode(CountryCallingCodes.getDialCode(country.optString("code")));
            phoneInput.setPhoneNumber("");
            phoneInput.focusPhoneInput();
            updateTextWatcher(CountryCallingCodes.getDialCode(country.optString("code")), country.optString("code"));
        }
        phoneInput.countryListener = this;
    }


    /**
     * Returns the locale from the current resource configuration; it is used only when the network
     * gives no country code.
     */
    protected Locale getPhoneLocale() {
        Context context = getContext();
        Configuration config = context.getResources().getConfiguration();
        Locale currentLocale = config.locale;

        return currentLocale;
    }
}
