/*
 * Builds one input row of a payment-service form from a JSON field description and checks what the
 * user types. setData reads keys such as labelId, dataType, visibility and providerId to choose
 * the title, hint, input type and whether a fixed +971 prefix is shown. It then pre-fills from a
 * chosen number or saved beneficiary and calls layoutViews, which sizes and mirrors the row from
 * the same data. Typing and the keyboard Done, Next or Enter actions report validity through
 * FieldListener. Account numbers for the etisalat and du providers are checked as phone numbers
 * after +971 is prepended, and every check treats null data as having no field description.
 */
package com.ixnenex.octochat.views.ewallet.payment_services;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.util.CommonUtils;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.views.signup.AccountScreenView;

import app.ewallet.DataValidator;
import app.form.TextFieldView;

import app.events2.NotificationHub;

import org.json.JSONObject;

/**
 * Renders dynamic type fields for the payment services.
 */
public class PaymentServiceField extends TextFieldView
{
    /**
     * Horizontal row holding the prefix label and then the EditText; layoutViews gives it a 44dp
     * height and sets its direction.
     */
    protected LinearLayout inputRow;
    /**
     * Fixed "+971" prefix, created hidden; setData shows it only for dataType "mobile", and
     * layoutViews shrinks its params to 0x0 while it is hidden.
     */
    protected TextView countryCodeView;
    /**
     * Read only inside setData, so a number set after setData reaches the input only when setData
     * runs again.
     */
    protected String chosenNumber;
    /**
     * Stored by setChosenContact, which copies its displayName into a nickname field.
     */
    protected JSONObject chosenContact;
    /**
     * Called without a null check from the text watcher, and any setText on the input fires that
     * watcher, including the pre-fills in setData, so this must be assigned before then.
     */
    public FieldListener fieldListener;

    /**
     * Receives validity after each text change and on Done, Next or Enter; onFieldDone follows
     * only those keyboard actions.
     */
    public interface FieldListener
    {
        void onValidityChanged(boolean isValid, JSONObject field);
        void onFieldDone(TextFieldView fieldView);
    }

    /**
     * Called from both addInputField and onThemeChanged, so every view is null-checked and all
     * colours are looked up again for the current theme.
     */
    private void setColors()
    {
        if(inputField!=null) {
            inputField.setBackgroundColor(getColor("app_bg"));
            applyFont(inputField, 0, 16, getColor("settings_title"));
            inputField.setHintTextColor(getColor("about_color"));
        }
        if(inputRow!=null) {
            inputRow.setBackgroundColor(getColor("app_bg"));
        }
        if(countryCodeView!=null) {
            countryCodeView.setBackgroundColor(getColor("app_bg"));
            applyFont(countryCodeView, 0,16,getColor("about_color"));
            countryCodeView.setBackgroundColor(getColor("app_bg"));
        }
    }

    @Override
    protected void addInputField() {
        inputRow = new LinearLayout(getContext());
        inputRow.setOrientation(LinearLayout.HORIZONTAL);
        container.addView(inputRow);

        countryCodeView = new TextView(getContext());
        countryCodeView.setLetterSpacing(0.01f);
        countryCodeView.setLineSpacing(spToPx(6), 1.0f);
        countryCodeView.setText("+971");
        countryCodeView.setVisibility(View.GONE);
        inputRow.addView(countryCodeView);

        inputField = new EditText(getContext());
        inputField.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        inputField.setSingleLine(true);
        inputField.setTextAlignment(TEXT_ALIGNMENT_VIEW_START);
        inputField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
            {

            }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                // The result of validate() is discarded here; only the number check below is
                // reported to the listener.
                validate();
                // Starts false, so typing reports invalid for every field except a non-empty
                // account_number, unlike isInputValid, which passes other fields.
                boolean isValidNumber = false;
                if(editable!=null && editable.toString()!=null)
                {
                    String inputText = editable.toString();
                    if(data!=null && data.optString("labelId").equalsIgnoreCase("account_number"))
                    {
                        if(!inputText.isEmpty())
                        {
                            String providerId  = data.optString("providerId");
                            if(providerId.equalsIgnoreCase("etisalat") || providerId.equalsIgnoreCase("du")) {
                                // For example, typing 501234567 for provider du checks
                                // "+971501234567" with region "971".
                                String inputNumber = "+971" + inputText;
                                isValidNumber = AccountScreenView.isValidNumber(inputNumber, "971");
                            }
                            else{
                                // Providers other than etisalat and du accept any non-empty
                                // account number.
                                isValidNumber = true;
                            }
                        }
                    }
                }
                fieldListener.onValidityChanged(isValidNumber, data);
            }
        });
        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // && binds tighter than ||, so Enter needs a non-null key event, while Done and
                // Next match on actionId alone.
                if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    NotificationHub.notifyEvent("CLOSE_KEYBOARD");
                    // This may show an invalid-number message; the listener calls below run
                    // either way.
                    boolean isValid = validateInput();
                    if(fieldListener !=null) {
                        // Validity is reported before the done callback, so the listener gets
                        // both calls in that order on every Done, Next or Enter.
                        fieldListener.onValidityChanged(isValid, data);
                        fieldListener.onFieldDone(PaymentServiceField.this);
                    }
                }
                // Returning false leaves the default editor action handling in place, such as
                // moving focus on Next.
                return false;
            }
        });
        inputField.setLineSpacing(spToPx(6), 1.0f);
        inputField.setLetterSpacing(0.01f);
        inputField.setPadding(0,dpToPx(1),0,0);
        inputRow.addView(inputField);
        setColors();
    }

    @Override
    public boolean validate()
    {
        // Despite the variable name, the result is false only when the field's visibility is "req"
        // and its text is empty; every other case, including a non-required field, returns true.
        boolean isInvalid = false;
        if(data!=null && data.optString("visibility").equalsIgnoreCase("req")) {
            Editable editable = inputField.getText();
            if (editable != null && editable.toString().isEmpty()) {
                isInvalid = false;
            }
            else{
                isInvalid = true;
            }
        }
        else{
            isInvalid = true;
        }
        return isInvalid;
    }

    @Override
    protected void layoutViews()
    {
        // Margins are 16dp at the sides, 7dp above the row and 5dp after a visible prefix.
        int height = dpToPx(44);
        int margin = dpToPx(16);
        int marginTop = dpToPx(7);
        int marginSm = dpToPx(5);

        boolean isMobileNumber = false;
        if(data!=null && data.optString("dataType").equalsIgnoreCase("mobile")) {
            isMobileNumber = true;
        }

        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(containerParams);

        LinearLayout.LayoutParams params_inputRow = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
        params_inputRow.topMargin = marginTop;
        if (inputRow != null) {
            inputRow.setLayoutParams(params_inputRow);
            // A mobile row is forced left-to-right with absolute left gravity, so the +971 prefix
            // stays before the digits in an RTL layout as well.
            if (isMobileNumber) {
                inputRow.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                inputRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            } else {
                inputRow.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            }
        }

        LinearLayout.LayoutParams params_countryCode = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        params_countryCode.gravity =  Gravity.LEFT | Gravity.CENTER_VERTICAL;
        if (countryCodeView != null) {
            params_countryCode.leftMargin = margin;
            // A hidden prefix gets zero width, height and start margin so it takes no room in the
            // row.
            if(countryCodeView.getVisibility()!=View.VISIBLE) {
                params_countryCode.setMarginStart(0);
                params_countryCode.width = 0;
                params_countryCode.height = 0;
            }
            countryCodeView.setLayoutParams(params_countryCode);
            countryCodeView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }

        LinearLayout.LayoutParams params_inputField = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        if(inputField!=null) {
            int inputMargin = margin;
            // With the prefix shown the input's margin drops to 5dp, since the prefix already
            // carries the 16dp side margin; without it the input takes the 16dp itself.
            if (countryCodeView.getVisibility() == View.VISIBLE) {
                inputMargin = marginSm;
            }
            // Mobile fields use an absolute left margin to match the forced LTR row; other fields
            // use start and end margins so they mirror in RTL.
            if (isMobileNumber) {
                inputField.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                params_inputField.leftMargin = inputMargin;
            }
            else
            {
                inputField.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                params_inputField.setMarginStart(inputMargin);
                params_inputField.setMarginEnd(margin);
            }
            inputField.setLayoutParams(params_inputField);
        }

        /* title label */
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        params.setMarginStart(margin);
        params.setMarginEnd(margin);
        titleLabel.setLayoutParams(params);
        titleLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        /* separator */
        LinearLayout.LayoutParams params_separator = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, getSeparatorHeight());
        // The separator follows the same absolute-or-relative margin choice as the input so the
        // two stay aligned.
        if (isMobileNumber) {
            params_separator.leftMargin = margin;
        } else {
            params_separator.setMarginStart(margin);
        }
        separator.setLayoutParams(params_separator);

        /* error label */
        LinearLayout.LayoutParams params_errorLabel = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params_errorLabel.topMargin = dpToPx(1);
        // A hidden error label is collapsed to zero height and no top margin so it leaves no gap
        // under the separator.
        if (errorLabel.getVisibility() != VISIBLE) {
            params_errorLabel.height = 0;
            params_errorLabel.topMargin = 0;
        }
        params_errorLabel.gravity = Gravity.START;
        params_errorLabel.setMarginStart(margin);
        errorLabel.setLayoutParams(params_errorLabel);
    }

    public boolean validateInput()
    {
        Editable editable = inputField.getText();
        boolean isValid = true;
        String inputText = "";
        if(editable!=null)
        {
            inputText = editable.toString();
        }
        if(data!=null && data.optString("labelId").equalsIgnoreCase("account_number"))
        {
            if(!inputText.isEmpty())
            {
                String providerId  = data.optString("providerId");
                if(providerId.equalsIgnoreCase("etisalat") || providerId.equalsIgnoreCase("du")) {
                    String inputNumber = "+971" + inputText;
                    isValid = AccountScreenView.isValidNumber(inputNumber, "971");
                    if(!isValid)
                    {
                        ChatActionController.getInstance().showToast(localize("invalid_mobile_number"));
                    }
                }
            }
        }
        return isValid;
    }

    public boolean isInputValid()
    {
        boolean isValid = false;
        if(inputField!=null && data!=null) {
            Editable editable = inputField.getText();
            if (editable == null) return false;
            String inputText = editable.toString();
            if (data.optString("visibility").equalsIgnoreCase("req")) {
                if (inputText.isEmpty()) {
                    return false;
                }
            }
            if (data != null && data.optString("labelId").equalsIgnoreCase("account_number")) {
                if (!inputText.isEmpty()) {
                    String providerId = data.optString("providerId");
                    if (providerId.equalsIgnoreCase("etisalat") || providerId.equalsIgnoreCase("du")) {
                        String inputNumber = "+971" + inputText;
                        return AccountScreenView.isValidNumber(inputNumber, "971");
                    }
                }
            }
            isValid = true;
        }
        return isValid;
    }

    public PaymentServiceField(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context)
    {
        super.initContext(context);
    }

    @Override
    public void onThemeChanged(String themeName)
    {
        super.onThemeChanged(themeName);
        setColors();
    }

    public void setChosenNumber(String number)
    {
        this.chosenNumber = number;
    }

    public void setChosenContact(JSONObject contact)
    {
        this.chosenContact = contact;
        if(contact !=null && !contact.optString("displayName").isEmpty()) {
            String displayName = chosenContact.optString("displayName");
            if(!displayName.isEmpty())
            {
                if(data!=null && data.optString("labelId").equalsIgnoreCase("nickname"))
                {
                    inputField.setText(displayName);
                }
            }
        }
    }

    @Override
    public void setData(JSONObject data)
    {
        this.data = data;
        if(data!=null) {
            String fieldLabel = data.optString("fieldLabel");
            String fieldLabelAr = data.optString("fieldLabel_ar");
            String labelId = data.optString("labelId");
            String visibility = data.optString("visibility");
            String label = localize(labelId);
            String hint = data.optString("fieldDecription");
            String dataType = data.optString("dataType");
            String providerId = data.optString("providerId");
            // A "pin" field takes digits only, masked as a password.
            if(dataType.equalsIgnoreCase("pin"))
            {
                if(inputField!=null) {
                    inputField.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
                }
            }
            // The description is read from "fieldDecription" first and falls back to
            // "fieldDescription" when that key is empty or absent.
            if (hint.isEmpty()) {
                hint = data.optString("fieldDescription");
            }
            // Only the visibility is set here; the layoutViews call at the end resizes the prefix
            // and the input margin to match.
            if(dataType.equalsIgnoreCase("mobile"))
            {
                countryCodeView.setVisibility(VISIBLE);
            }
            else{
                countryCodeView.setVisibility(GONE);
            }
            // optString can yield the literal text "null" for a JSON null value, so that is
            // treated like a missing hint and no hint is set.
            if (hint.isEmpty() || hint.equalsIgnoreCase("null")) {

            } else {
                inputField.setHint(hint);
                String hintValue = "";
                // Reached only when a server hint exists, so these labels get their input type and
                // 64-character nickname limit only in that case.
                switch (labelId) {
                    case "account_number":
                        hintValue = localize("enter_account_number");
                        if (inputField != null) {
                            inputField.setInputType(InputType.TYPE_CLASS_PHONE);
                        }
                        break;
                    case "nickname":
                        hintValue = localize("enter_a_nickname");
                        if (inputField != null) {
                            inputField.setInputType(InputType.TYPE_CLASS_TEXT);
                            inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
                        }
                        break;
                    case "salik_pin":
                        hintValue = localize("enter_salik_pin");
                        if (inputField != null) {
                            inputField.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
                        }
                        break;
                }
                // A localized hint replaces the server hint only when localize returned a
                // non-empty string.
                if (!hintValue.isEmpty()) {
                    inputField.setHint(hintValue);
                }
            }
            // In an RTL layout the Arabic label from the data is preferred; otherwise the title
            // comes from localizing labelId.
            if (isRtlLayout() && !fieldLabelAr.isEmpty() && !fieldLabelAr.equalsIgnoreCase("null")) {
                titleLabel.setText(fieldLabelAr);
            }
            else {
                // A localized value that starts with "@" is not shown; the server fieldLabel is
                // upper-cased and used instead.
                if (label.startsWith("@")) {
                    titleLabel.setText(fieldLabel.toUpperCase());
                } else {
                    titleLabel.setText(label.toUpperCase());
                }
            }
            if(chosenNumber!=null && !chosenNumber.isEmpty())
            {
                if(labelId.equalsIgnoreCase("account_number")) {
                    // The national form returned by CommonUtils.getNationalNumber is written,
                    // since the validity checks prepend +971 themselves.
                    String nationalPhoneNumber = CommonUtils.getNationalNumber(chosenNumber);
                    if(nationalPhoneNumber!=null && !nationalPhoneNumber.isEmpty()) {
                        inputField.setText(nationalPhoneNumber);
                    }
                }
            }
            // Runs after the chosen-number fill, so a saved beneficiary's bill reference
            // overwrites a chosen number in the same field.
            if(savedBeneficiary!=null && labelId.equalsIgnoreCase("account_number"))
            {
                String billRef = DataValidator.getInstance().getBillCustomerReference(savedBeneficiary, true);
                inputField.setText(billRef);
            }
            if(savedBeneficiary!=null && labelId.equalsIgnoreCase("nickname"))
            {
                // Only the first element of the pair from getContactName is used as the nickname.
                String nickname = DataValidator.getInstance().getContactName(savedBeneficiary).first;
                inputField.setText(nickname);
            }
            if(savedBeneficiary!=null)
            {
                if(labelId.equalsIgnoreCase("salik_pin"))
                {
                }
            }
            // Runs last so the prefix visibility and label text set above are reflected in the
            // margins and sizes.
            layoutViews();
        }
    }
}
