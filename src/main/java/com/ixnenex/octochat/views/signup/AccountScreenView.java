/*
 * Builds and drives the phone-number step of sign-up: a description, a country row with a flag, a
 * phone input, a terms notice and a next button that appears only while the typed number
 * validates. The starting country comes from the telephony network, or else from the device
 * locale, and picking a country from the popup picker resets the dial code, clears the number and
 * rebuilds the formatter. Submitting validates the number with libphonenumber, asks for
 * confirmation in a popup, and on confirm calls submitOtp. The answer arrives in reportResult,
 * which opens the OTP entry view, opens or updates a captcha view, or refocuses the input.
 */
package com.ixnenex.octochat.views.signup;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.codeinput.CountryPickerView;
import app.config.CountryCallingCodes;
import app.config.ThemeHelper;
import app.events2.NotificationHub;
import app.json.JsonUtils;
import app.util.StringUtils2;

import analytics.EventTracker;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.PhoneTextWatcher;
import com.ixnenex.octochat.core.components.CountryRow;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.components.PhoneNumberInput;
import com.ixnenex.octochat.core.components.PrimaryButton;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.views.settings.TermsPrivacyView;

import java.util.Locale;

import org.json.JSONObject;

public class AccountScreenView extends OtpSignupView implements CountryPickerView.OnCountrySelectedListener, PhoneNumberInput.CountryChangeListener {
    protected LinearLayout contentLayout;
    protected LabelView descriptionView;
    protected CountryRow countryView;
    protected PhoneNumberInput phoneInput;
    protected PrimaryButton nextButton;

    /**
     * Created once in initContext and reused each time the picker is shown; onBackPressed treats a
     * non-null parent as "picker is open".
     */
    protected CountryPickerView countryListView;

    /**
     * Nothing here assigns it; when set, updateLayoutParams registers it on the content layout's
     * view tree observer.
     */
    protected ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Kept so that a later captcha response can update the captcha view already on screen instead
     * of pushing a new one.
     */
    protected CaptchaView captchaView;

    /**
     * At most one watcher is attached to the phone field at a time, because setupPhoneFormatter
     * detaches the old one before creating another.
     */
    protected PhoneTextWatcher phoneTextWatcher;

    protected LabelView countryCodeView;
    protected LabelView termsView;

    public AccountScreenView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setElevation(dpToPx(15));
        addView(contentLayout);

        descriptionView = new LabelView(context);
        descriptionView.getLabel().setSingleLine(false);
        descriptionView.getLabel().setMaxLines(6);
        descriptionView.getLabel().setEllipsize(TextUtils.TruncateAt.END);
        descriptionView.setText(localize("mobile_number_description"));
        descriptionView.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        contentLayout.addView(descriptionView);


        countryCodeView = new LabelView(context);
        countryCodeView.getLabel().setSingleLine(false);
        countryCodeView.getLabel().setMaxLines(6);
        countryCodeView.getLabel().setEllipsize(TextUtils.TruncateAt.END);
        countryCodeView.setText(localize("confirm_country_code"));
        countryCodeView.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        contentLayout.addView(countryCodeView);

        countryListView = new CountryPickerView(context);

        // Country resolution: the network ISO wins when present, else the locale's country; the
        // display name from CountryCallingCodes is then replaced by the countries JSON entry when
        // one exists.
        String countryIso = null;
        String countryName = null;

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && !tm.getNetworkCountryIso().isEmpty()) {
            countryIso = tm.getNetworkCountryIso();
        } else {
            countryIso = getPhoneLocale().getCountry();
        }

        countryName = CountryCallingCodes.getCountryName(countryIso);

        if (countryIso != null) {
            JSONObject countriesJson = App.instance.getCountriesJson();
            // The JSON is keyed by upper-case ISO, so a network value such as "gb" is looked up as
            // "GB".
            JSONObject countryDataTmp = countriesJson.optJSONObject(countryIso.toUpperCase());

            JSONObject countryNameTmp = null;

            if (countryDataTmp != null) {

                countryNameTmp = countryDataTmp.optJSONObject("name");

                if (countryNameTmp != null) {
                    // RTL layouts take the "ar" name and others the "en" name; if the entry has no
                    // "name" object, the CountryCallingCodes name is kept.
                    if (isRtlLayout()) {
                        countryName = countryNameTmp.optString("ar");
                    } else {
                        countryName = countryNameTmp.optString("en");
                    }
                }
            }
        }

        countryView = new CountryRow(context);
        countryView.setText(countryName);
        countryView.setEmoji(StringUtils2.countryCodeToFlagEmoji(countryIso));
        countryView.setOnTapListener(v -> showCountryPicker( v));
        contentLayout.addView(countryView);

        phoneInput = new PhoneNumberInput(context);
        // The dial code and the formatter both come from the same ISO, so the prefix shown and the
        // formatting rules agree from the start.
        phoneInput.setCountryCode(CountryCallingCodes.getDialCode(countryIso));
        setupPhoneFormatter(CountryCallingCodes.getDialCode(countryIso), countryIso);

        // The keyboard's Done action submits just like the next button.
        phoneInput.phoneInput.setOnEditorActionListener(this::onEditorAction);

        contentLayout.addView(phoneInput);

        termsView = new LabelView(context);
        termsView.getLabel().setSingleLine(false);
        termsView.getLabel().setMaxLines(6);
        termsView.getLabel().setEllipsize(TextUtils.TruncateAt.END);
        termsView.setText(localize("terms_of_service_desc"));
        termsView.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        contentLayout.addView(termsView);

        nextButton = new PrimaryButton(context);
        nextButton.setText(localize("next"));
        nextButton.setElevation(dpToPx(15));
        nextButton.setOnTapListener(v -> onNextTapped(v));
        contentLayout.addView(nextButton);

        // The button starts hidden and is shown by the formatter's text listener only once the
        // number validates.
        nextButton.hide();

        // Colors and layout are applied after every child exists, because both methods touch all
        // of them.
        setColors();

        updateLayoutParams();
    }

    private void showCountryPicker(BaseView sender) {
        // The listener is set before the popup is shown, so a selection always comes back to
        // onCountrySelected on this view.
        countryListView.focusSearch();
        countryListView.listener = this;
        PopupOverlay.getInstance().showAttachment(countryListView);
    }

    /**
     * Each view is null-checked because onThemeChanged also calls this.
     */
    private void setColors() {
        if (contentLayout != null) {
            contentLayout.setBackgroundColor(getColor("bottom_sheet_bg"));
        }

        if (descriptionView != null) {
            applyFont(descriptionView.getLabel(), 5, 24, getColor("text_color"));
        }

        if (countryCodeView != null) {
            applyFont(countryCodeView.getLabel(), Typeface.NORMAL, 14, getColor("about_color"));
        }

        if (termsView != null) {
            applyFont(termsView.getLabel(), Typeface.NORMAL, 14, getColor("about_color"));
            // Colors the localized terms_of_service text inside the label and sends taps on it to
            // openTerms, which pushes the terms and privacy view.
            setClickableHighLightedText(termsView.getLabel(), localize("terms_of_service"), getColor("gochat_orange"), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTerms();
                }
            });
        }
    }

    protected void openTerms() {
        setNavigationViewItemState(new TermsPrivacyView(getContext()), true);
    }

    private void onNextTapped(BaseView sender) {
        submitPhoneNumber();
    }

    private boolean onEditorAction(TextView sender, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitPhoneNumber();
        }
        // Returning false leaves the editor action unconsumed, so the keyboard's default handling
        // still runs after submitting.
        return false;
    }

    protected void submitPhoneNumber() {
        // The keyboard is closed and chat data cleared before validation, so both happen even when
        // the number is rejected.
        NotificationHub.notifyEvent("CLOSE_KEYBOARD");
        ChatManager.getInstance().clearAllData();

        // A cheap emptiness check runs first; full libphonenumber validation follows below.
        if (phoneInput.getCountryCode() == null || phoneInput.getCountryCode().isEmpty()
                || phoneInput.getPhoneNumber() == null || phoneInput.getPhoneNumber().isEmpty()) {

            App.instance.showAlertPopup(localize("non_valid_number"));
            EventTracker.getInstance().trackEvent("VERIFY_PHONE_NUMBER_INVALID");

            return;
        }

        String countryCode = phoneInput.getCountryCode();

        // Full number with a leading plus, e.g. dial code "44" and number "7911123456" give
        // "+447911123456". This field is also handed to OtpView in reportResult().
        this.countryCode = "+" + countryCode + phoneInput.getPhoneNumber();

        if (!isValidNumber(this.countryCode, countryCode)) {

            App.instance.showAlertPopup(localize("non_valid_number"));
            EventTracker.getInstance().trackEvent("VERIFY_PHONE_NUMBER_INVALID");

            return;
        }

        // The stripped number is captured once and reused by the three tracking events, including
        // those fired later from the popup callbacks.
        final String[] params = {StringUtils2.stripPhoneSymbols(this.countryCode)};

        EventTracker.trackAdjustEvent("YOUR_ADJUST_EVENT_TOKEN");
        EventTracker.getInstance().trackEventWithParams("VERIFY_PHONE_NUMBER_NEXT", params);

        String confirmation = ThemeHelper.getString("code_by_sms");
        String send = ThemeHelper.getString("send_sms");

        // The dial code plus the formatted number with its spaces removed, e.g. "44" and "7911
        // 123456" give "447911123456", which StringUtils2 then reformats for display.
        String formattedPhoneNumber = countryCode + phoneInput.getFormattedPhoneNumber().replace(" ", "");
        formattedPhoneNumber = StringUtils2.formatPhoneNumber(formattedPhoneNumber);

        // The title and the body both substitute $number with the same formatted string.
        String bodyText = localize("send_sms_confirmation").replace("$number", formattedPhoneNumber);

        confirmation = confirmation.replace("$number", formattedPhoneNumber);

        int gravity = Gravity.START | Gravity.CENTER_VERTICAL;

        // RTL layouts right-align the popup text; others use START.
        if (isRtlLayout()) {
            gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        }

        PopupFactory.PopupButton popup = PopupFactory.create(getContext()).setContent(confirmation, bodyText, send, ThemeHelper.getString("edit_number")).setTextStyle(Typeface.BOLD, 24, 2, gravity).setActionListener(new PopupFactory.PopupActionListener() {
            @Override
            public void onPositive(PopupFactory.PopupButton button) {
                // On confirm, resetUi puts the spinner on the next button before submitOtp starts,
                // and reportResult clears it via postHideBlockUi when the result arrives.
                ChatActionController.getInstance().dismissPopups();
                resetUi();
                // The raw dial code and number are sent, not the display-formatted string.
                submitOtp(phoneInput.getCountryCode(), phoneInput.getPhoneNumber());

                EventTracker.getInstance().trackEventWithParams("VERIFY_PHONE_NUMBER_POPUP_SEND_SMS", params);
            }

            @Override
            public void onNegative(PopupFactory.PopupButton button) {
                // "Edit number" only closes the popup and returns focus to the phone field;
                // nothing else changes.
                ChatActionController.getInstance().dismissPopups();

                phoneInput.focusPhoneInput();
                EventTracker.getInstance().trackEventWithParams("VERIFY_PHONE_NUMBER_POPUP_EDIT_NUMBER", params);
            }
        });
        ChatActionController.getInstance().showOverlayView(popup, this, null);
    }

    protected Locale getPhoneLocale() {
        // Used as the fallback source of the starting country when the telephony service gives no
        // network ISO.
        return getContext().getResources().getConfiguration().locale;
    }

    /**
     * Replaces the phone field's formatter and validation listener for the given dial code and
     * ISO, e.g. "44" and "gb".
     */
    protected void setupPhoneFormatter(String countryDialCode, String countryIso) {

        // Detaching first keeps a single watcher on the field; without this, each country change
        // would stack another formatter.
        if (phoneTextWatcher != null) {
            phoneInput.phoneInput.removeTextChangedListener(phoneTextWatcher);
            phoneTextWatcher = null;
        }

        // With a missing dial code or ISO, the field is left with no watcher at all, so the next
        // button is never toggled until a country is set.
        if (countryDialCode == null || countryIso == null
                || countryDialCode.isEmpty() || countryIso.isEmpty()) {

            return;
        }

        // Integer.parseInt throws NumberFormatException if the dial code has anything but digits,
        // such as a leading "+".
        int dialCodeNum = Integer.parseInt(countryDialCode);

        phoneTextWatcher = new PhoneTextWatcher(getContext(), countryIso, dialCodeNum);

        phoneTextWatcher.setTextChangeListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Validation on each keystroke rebuilds the full "+code+number" string just as
                // submitPhoneNumber does, so the button is shown exactly when a submit would pass
                // the validity check.
                String countryCode = phoneInput.getCountryCode();

                String namNumber = "+" + countryCode + phoneInput.getPhoneNumber();

                if (isValidNumber(namNumber, countryCode)) {
                    // While the number stays valid, every keystroke shows the button again and
                    // re-runs the layout.
                    nextButton.show();
                    updateLayoutParams();
                } else {
                    // The hide branch only relayouts on the valid-to-invalid transition, not on
                    // every invalid keystroke.
                    if (!nextButton.isHidden()) {
                        nextButton.hide();
                        updateLayoutParams();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        phoneInput.phoneInput.addTextChangedListener(phoneTextWatcher);
    }

    /**
     * Returns true only when libphonenumber parses the string and judges it a valid number; parse
     * failures are logged to stderr and give false.
     */
    public static boolean isValidNumber(String namNumber, String countryCode) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        try {
            // Callers always pass a string starting with "+", so libphonenumber takes the country
            // from the number itself and the second argument, used as the default region, does not
            // decide the result.
            Phonenumber.PhoneNumber number = phoneUtil.parse(namNumber, countryCode);

            return phoneUtil.isValidNumber(number);

        } catch (NumberParseException e) {
            System.err.println("NumberParseException was thrown: " + e.toString());
        }

        return false;
    }

    /**
     * Handles a pick from the country picker; the data's "code" is an ISO code, mapped to a dial
     * code for the input.
     */
    @Override
    public void onCountrySelected(JSONObject data) {
        if (data != null) {
            requestFocus();
            // The change listener is detached while the input is updated, so setCountryCode does
            // not call back into setCountry during the update.
            phoneInput.countryListener = null;

            String countryName = data.optString("name");
            String countryIcon = data.optString("icon");

            countryView.setText(countryName);
            countryView.setEmoji(countryIcon);

            phoneInput.setCountryCode(CountryCallingCodes.getDialCode(data.optString("code")));

            // The old number is cleared because its digits belong to the previous country's
            // numbering plan.
            phoneInput.setPhoneNumber("");
            phoneInput.focusPhoneInput();
            setupPhoneFormatter(CountryCallingCodes.getDialCode(data.optString("code")), data.optString("code"));
        }
        // The listener is reattached even when data is null, so a cancelled pick still leaves it
        // connected.
        phoneInput.countryListener = this;
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes an open country picker and consumes the event.
        if (countryListView != null && countryListView.getParent() != null) {
            PopupOverlay.getInstance().removePopup(countryListView);
            return true;
        }

        if (phoneInput != null) {
            if (phoneInput.phoneInput != null) {
                // Otherwise the watcher is detached and false is returned so the default back
                // navigation proceeds.
                phoneInput.phoneInput.removeTextChangedListener(phoneTextWatcher);
            }
        }

        return false;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateLayoutParams();
    }

    protected void updateLayoutParams() {
        // All sizes are in dp converted to pixels; the content sits 56dp below the top.
        int margin = dpToPx(16);
        int margin40 = dpToPx(40);
        int btnHeight = dpToPx(50);
        int inputHeight = dpToPx(63);
        int margin2 = dpToPx(4);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        params.setMargins(0, dpToPx(56), 0, 0);

        if (contentLayout != null) {
            contentLayout.setLayoutParams(params);
        }

        // Smaller top margin while the next button is shown
        int topMargin;
        if (!nextButton.isHidden()) {
            // With margin 16dp and margin2 4dp this is (16 + 4) / 2 = 10dp, against 40dp while the
            // button is hidden.
            topMargin = (margin + margin2) / 2;
        } else {
            topMargin = margin40;
        }

        LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        descriptionParams.setMargins(margin, topMargin, margin, 0);

        if (descriptionView != null) {
            descriptionView.setLayoutParams(descriptionParams);
        }

        LinearLayout.LayoutParams countryCodeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        countryCodeParams.setMargins(margin, margin/2, margin, 0);

        if (countryCodeView != null) {
            countryCodeView.setLayoutParams(countryCodeParams);
        }

        LinearLayout.LayoutParams countryParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, margin40);
        countryParams.setMarginStart(margin);
        // 16 * 2 + 4 = 36dp above the country row.
        countryParams.topMargin = margin * 2 + margin2;

        countryParams.gravity = Gravity.START;

        if (countryView != null) {
            countryView.setLayoutParams(countryParams);
        }

        LinearLayout.LayoutParams phoneParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, inputHeight);
        phoneParams.setMarginStart(margin);

        phoneParams.gravity = Gravity.START;

        if (phoneInput != null) {
            phoneInput.setCellHeight(dpToPx(55));
            // phoneParams has no top margin set, so the input is given 0.
            phoneInput.setParentTop(phoneParams.topMargin);
            phoneInput.setLayoutParams(phoneParams);
        }

        LinearLayout.LayoutParams termsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        termsParams.setMargins(margin, margin, margin, 0);

        if (termsView != null) {
            termsView.setLayoutParams(termsParams);
        }

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, btnHeight);
        buttonParams.setMargins(margin, margin, margin, 0);

        if (nextButton != null) {
            nextButton.setLayoutParams(buttonParams);
        }

        if (layoutListener != null) {
            if (contentLayout != null) {
                contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            }
        }

        if (countryListView != null) {
            // The picker is a fixed 320dp wide, centered horizontally, 16dp from the top of its
            // container.
            FrameLayout.LayoutParams pickerParams = new FrameLayout.LayoutParams(dpToPx(320), ViewGroup.LayoutParams.WRAP_CONTENT);
            pickerParams.gravity = Gravity.CENTER_HORIZONTAL;
            pickerParams.setMargins(0, margin, 0, 0);
            countryListView.setLayoutParams(pickerParams);
        }
    }

    /**
     * Despite its name, this puts a spinner on the next button rather than hiding it; resetUi
     * calls it while a request is in flight.
     */
    private void hideNextButton() {
        nextButton.showSpinner();
    }

    private void resetNextButton() {
        nextButton.hideSpinner();
    }

    @Override
    public void resetUi() {
        super.resetUi();

        // Spinner changes are posted to the main thread, so resetUi and postHideBlockUi can be
        // called from any thread.
        postToMainThread(() -> hideNextButton());
    }

    @Override
    public void postHideBlockUi() {
        super.postHideBlockUi();

        postToMainThread(() -> resetNextButton());
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        // Clears any spinner left from an earlier submit before the screen shows again.
        postHideBlockUi();

        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("verify_number"), true);
    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);

        // Only a non-animated disappearance detaches the country listener and the watcher; an
        // animated one keeps them attached.
        if (animated) {
            return;
        }

        if (phoneInput != null) {
            if (phoneInput.phoneInput != null) {
                phoneInput.countryListener = null;
                phoneInput.phoneInput.removeTextChangedListener(phoneTextWatcher);
            }
        }
    }

    @Override
    public void setCountry(String countryCode) {
        phoneInput.setPhoneNumber("");

        if (countryCode == null || countryCode.isEmpty()) {
            return;
        }

        String iso = CountryCallingCodes.isoForDialCode(countryCode);

        if (iso == null || iso.isEmpty()) {
            return;
        }

        String countryName = CountryCallingCodes.getCountryName(iso);

        // The dial code is only rewritten when it differs, with the listener suppressed and
        // restored so this call does not re-enter itself.
        if (!countryCode.equals(phoneInput.getCountryCode())) {
            PhoneNumberInput.CountryChangeListener previousListener = phoneInput.countryListener;
            phoneInput.countryListener = null;
            phoneInput.setCountryCode(countryCode);
            phoneInput.countryListener = previousListener;
        }

        countryView.setText(countryName);
        countryView.setEmoji(StringUtils2.countryCodeToFlagEmoji(iso));
        phoneInput.focusPhoneInput();
        setupPhoneFormatter(countryCode, iso);
    }

    /**
     * Pre-fills the screen from data holding both "countryCode" (a dial code) and "phoneNumber";
     * data missing either key changes nothing here.
     */
    @Override
    public void setData(JSONObject data) {
        super.setData(data);

        if (data == null) {
            return;
        }

        if (!data.has("countryCode") || !data.has("phoneNumber")) {
            return;
        }

        // setCountry must come first, since it clears the phone field that the next lines fill.
        setCountry(data.optString("countryCode"));
        if (phoneInput != null) {
            phoneInput.setPhoneNumber(data.optString("phoneNumber"));
            phoneInput.focusPhoneInput();
        }
        // The formatter is built again for the same dial code and the ISO looked up from it, after
        // the number has been filled in.
        setupPhoneFormatter(data.optString("countryCode"), CountryCallingCodes.isoForDialCode(data.optString("countryCode")));
    }

    @Override
    protected void reportResult(JSONObject data) {
        super.reportResult(data);

        // The spinner is cleared before any branch, including a null result.
        postHideBlockUi();

        if (data == null) {
            return;
        }

        if (data.has("otpCode") || data.optBoolean("otpSuccess")) {

            OtpView otpEntryView = new OtpView(getContext());

            otpEntryView.countryCode = this.countryCode;

            JSONObject otpData = new JSONObject();

            // The OTP view gets the raw dial code and number, plus the code and the countdown
            // seconds from the result.
            JsonUtils.putString(otpData, "countryCode", phoneInput.getCountryCode());
            JsonUtils.putString(otpData, "phoneNumber", phoneInput.getPhoneNumber());
            JsonUtils.putString(otpData, "otpCode", data.optString("otpCode"));
            JsonUtils.putString(otpData, "seconds", data.optString("seconds"));

            otpEntryView.setData(otpData);

            otpEntryView.startCountdown();

            if (mNavigationView != null) {
                // When the result came while a captcha view is on screen, setNavigationFlag(false)
                // is called before the OTP view is pushed.
                if (mNavigationView.getCurrentView() instanceof CaptchaView) {
                    setNavigationFlag(false);
                }
            }

            setNavigationViewItemState(otpEntryView, true);
        } else {
            if (data.has("captchaData")) {
                // A captcha view already on screen just receives the new data, with no extra view
                // pushed.
                if (mNavigationView.getCurrentView() instanceof CaptchaView) {
                    captchaView.setData(data);
                } else {
                    captchaView = new CaptchaView(getContext());

                    // These keys and push "true" are written into the result object itself before
                    // it is handed to the new captcha view.
                    JsonUtils.putString(data, "countryCode", phoneInput.getCountryCode());
                    JsonUtils.putString(data, "phoneNumber", phoneInput.getPhoneNumber());

                    JsonUtils.putString(data, "push", "true");

                    captchaView.setData(data);
                    setNavigationViewItemState(captchaView, true);
                }
            } else {
                if (data.has("errorMessage")) {
                    phoneInput.focusPhoneInput();
                }
            }
        }
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);

        if (nextButton != null) {
            nextButton.onThemeChanged(theme);
        }

        if (countryView != null) {
            countryView.onThemeChanged(theme);
        }

        if (phoneInput != null) {
            phoneInput.onThemeChanged(theme);
        }

        setColors();
    }
}
