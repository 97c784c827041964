/*
 * Builds one labeled single-line input for a JSON-described form field, stacking a title, an
 * EditText, a separator line and an error label vertically. setData sets the label text, input
 * type, length limit and hint, and it pre-fills and locks the input from a saved beneficiary when
 * a matching value exists. FieldTextWatcher runs validate on every text change; validate clears
 * the error state, applies the field's rules, shows any error and then lays the views out again so
 * the error label expands or collapses. onThemeChanged re-applies colors, and the separator keeps
 * the error color while hasError is set.
 */
package app.form;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.util.StringUtils2;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.utils.Logger;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class TextFieldView extends BaseView {
    public interface SelectionListener {
        void onSelected(TextFieldView view, JSONArray selectedItems);
    }

    /**
     * afterTextChanged also fires on programmatic setText, so pre-filling in setData validates the
     * field too.
     */
    public class FieldTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            validate();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
    }

    protected LinearLayout container;
    protected TextView errorLabel, titleLabel;
    protected View separator;
    protected EditText inputField;
    protected FieldTextWatcher textWatcher;
    public SelectionListener listener;
    protected JSONArray selectedItems;
    protected JSONObject savedBeneficiary;
    /**
     * Set by validate and cleared by resetErrorState; setColors reads it to pick the separator
     * color after a theme change.
     */
    private boolean hasError = false;
    


    public TextFieldView(@NonNull Context context) {
        super(context);
    }

    private void applyFieldColors() {
        int bgColor = getColor("app_bg");
        if (inputField != null) {
            inputField.setBackgroundColor(bgColor);
            applyFont(inputField, 0, 16, getColor("settings_title"));
            inputField.setHintTextColor(getColor("about_color"));
            inputField.setBackgroundColor(bgColor);
        }
    }

    private void setColors() {
        int errorColor = getColor("field_required_color");

        if (errorLabel != null)
            applyFont(errorLabel, 0, 12, errorColor);
        if (separator != null) {
            int separatorColor = hasError ? errorColor : getColor("gochat_separator");
            separator.setBackgroundColor(separatorColor);
        }
        if (titleLabel != null)
            applyFont(titleLabel, 0, 12, getColor("about_color"));

        applyFieldColors();
    }

    @Override
    protected void initContext(Context context) {
        // The watcher is created first so it already exists when addInputField registers it.
        textWatcher = new FieldTextWatcher();
        super.initContext(context);

        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container);

        titleLabel = new TextView(context);
        container.addView(titleLabel);
        titleLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        addInputField();
        separator = new View(context);
        container.addView(separator);

        errorLabel = new TextView(context);
        container.addView(errorLabel);

        layoutViews();
        setColors();
    }

    /**
     * Overridable input creation; the other methods null-check inputField instead of assuming it
     * was created.
     */
    protected void addInputField() {
        inputField = new EditText(getContext());
        inputField.setSingleLine(true);
        inputField.addTextChangedListener(textWatcher);
        applyFieldColors();
        container.addView(inputField);
    }

    /**
     * Returns true when an error was found. A field whose visibility is "req" fails when empty,
     * then when shorter than fieldMin, then, for non-enumerated string fields, when the whole
     * input does not match validationRegEx. For example, fieldMin 3 with input "ab" fails. Other
     * fields only fail the fieldMin check, and only when the input is not empty, so "" passes but
     * "ab" fails.
     */
    public boolean validate() {
        resetErrorState();
        JSONObject fieldData = this.data;

        if (fieldData != null) {
            String visibility = fieldData.optString("visibility");
            String enumerated = fieldData.optString("enumerated");
            // optInt gives 0 when "fieldMin" is absent, which turns off every minimum-length
            // check.
            int fieldMin = fieldData.optInt("fieldMin");
            if (visibility.equalsIgnoreCase("req")) {
                if (isFieldEmpty()) {
                    showError(localize("this_field_is_required"));
                    hasError = true;
                } else if ((fieldMin > 0) && (inputField.getText().toString().length() < fieldMin)) {
                    if(inputField.getText().toString().length() < fieldMin){
                        String fieldLabel = fieldData.optString("fieldLabel");
                        showError(localize("enter_correct_field").replace("$field", fieldLabel));
                        hasError = true;
                    }
                } else if (!enumerated.equalsIgnoreCase("true") && fieldData.optString("dataType").equalsIgnoreCase("string")) {
                    String input = inputField.getText().toString();
                    String validationRegEx = fieldData.optString("validationRegEx");
                    // An empty regex or the literal text "null" means there is no pattern to
                    // check.
                    if(!validationRegEx.isEmpty() && !validationRegEx.equalsIgnoreCase("null")) {
                        try {
                            Pattern pattern = Pattern.compile(validationRegEx);
                            if (!pattern.matcher(input).matches()) {
                                String fieldLabel = fieldData.optString("fieldLabel");
                                showError(localize("enter_correct_field").replace("$field", fieldLabel));
                                hasError = true;
                            }
                        } catch (IllegalArgumentException ex) {
                            Logger.debug("android 14", "evaluateField: ");
                        }
                    }

                }
            } else if (fieldMin > 0) {
                String input = inputField.getText().toString();
                if (input.length() > 0 && input.length() < fieldMin) {
                    String fieldLabel = fieldData.optString("fieldLabel");
                    showError(localize("enter_correct_field").replace("$field", fieldLabel));
                    hasError = true;
                }
            }

        }
        // Layout is refreshed so the error label's height follows its new visibility.
        layoutViews();
        return hasError;
    }

    public void resetErrorState(){
        errorLabel.setVisibility(View.GONE);
        hasError = false;
        separator.setBackgroundColor(getColor("gochat_separator"));
    }

    /**
     * Only non-enumerated string fields can count as empty; for every other field this returns
     * false, so the required check never fires for them.
     */
    public boolean isFieldEmpty(){
        JSONObject fieldData = this.data;
        if (fieldData != null) {
            if (!fieldData.optString("enumerated").equalsIgnoreCase("true") && fieldData.optString("dataType").equalsIgnoreCase("string")) {
                String textFieldValue = null;

                if (inputField != null)
                    textFieldValue = inputField.getText().toString();

                if (textFieldValue == null || textFieldValue.isEmpty())
                    return true;
            }
        }
        return false;
    }


    protected void layoutViews() {
        int margin = dpToPx(7);
        int optionHeight = dpToPx(44);
        int hMargin = dpToPx(16);
        int vMargin = dpToPx(1);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(params);

        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                optionHeight);
        linearParams.topMargin = margin;

        if (inputField != null) {
            inputField.setPaddingRelative(hMargin, 0, 0, 0);
            inputField.setLayoutParams(linearParams);
            inputField.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        }

        linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        linearParams.gravity = Gravity.START;
        linearParams.setMarginStart(hMargin);
        titleLabel.setLayoutParams(linearParams);

        linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                getSeparatorHeight());
        linearParams.setMarginStart(hMargin);
        separator.setLayoutParams(linearParams);

        linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        linearParams.topMargin = vMargin;
        // A hidden error label gets zero height and zero top margin so it takes up no space; when
        // visible it wraps its text 1dp below the separator.
        if (errorLabel.getVisibility() != VISIBLE) {
            linearParams.height = 0;
            linearParams.topMargin = 0;
        }
        linearParams.gravity = Gravity.START;
        linearParams.setMarginStart(hMargin);
        errorLabel.setLayoutParams(linearParams);

    }

    /**
     * Shows the error and colors the separator only; callers set hasError themselves.
     */
    public void showError(String error) {
        errorLabel.setText(error);
        errorLabel.setVisibility(VISIBLE);
        separator.setBackgroundColor(getColor("field_required_color"));
    }

    /**
     * Returns "" when there is no input field or no text, so callers never receive null.
     */
    public String getFieldText() {
        if (inputField != null && inputField.getText() != null) {
            return inputField.getText().toString();
        } else
            return "";
    }

    @Override
    public void onThemeChanged(String themeKey) {
        super.onThemeChanged(themeKey);
        setColors();
    }


    @Override
    public void setData(final JSONObject data) {
        super.setData(data);
        if (data == null)
            return;

        String fieldLabel = data.optString("fieldLabel");
        // The label is uppercased for the title and the hint; a required field gets a trailing
        // "*", so "iban" becomes "IBAN*".
        String fieldLabelParam = fieldLabel.toUpperCase();
        if (data.optString("visibility").equalsIgnoreCase("req")) {
            titleLabel.setText(fieldLabelParam.concat("*"));
        } else
            titleLabel.setText(fieldLabelParam);

        String fieldName = data.optString("fieldName");
        // Both phone fields switch the keyboard to phone input.
        if (fieldName.equalsIgnoreCase("receiverPhoneCountryCode") || fieldName.equalsIgnoreCase("receiverPhone")) {
            if (inputField != null)
                inputField.setInputType(InputType.TYPE_CLASS_PHONE);
        }

        int fieldMax = data.optInt("fieldMax");
        data.optInt("fieldMin");

        if (inputField != null) {
            // The field is re-enabled first because a previous pre-fill may have disabled it.
            inputField.setEnabled(true);

            String hint = localize("enter_field");
            hint = hint.replace("$fieldName", fieldLabelParam);
            inputField.setHint(StringUtils2.capitalizeWords(hint));

            // A positive fieldMax replaces any existing input filters with a single length cap;
            // when it is 0 or missing, the current filters are kept.
            if (fieldMax > 0) {
                InputFilter filter = new InputFilter.LengthFilter(fieldMax);
                InputFilter[] filters = {filter};
                inputField.setFilters(filters);

            }
        }
        String valueOfType = "";
        // Pre-filling needs setSavedBeneficiary to have been called before setData. The top-level
        // key equal to fieldName is tried first, then the additional display values.
        if (inputField != null && this.savedBeneficiary != null) {
            valueOfType = savedBeneficiary.optString(fieldName);

            if (valueOfType.isEmpty()) {
                JSONObject additionalDisplayInformation = savedBeneficiary.optJSONObject("additionalDisplayInformation");
                if (additionalDisplayInformation != null) {
                    JSONArray additionalDisplayValue = additionalDisplayInformation.optJSONArray("additionalDisplayValue");

                    if (additionalDisplayValue != null && additionalDisplayValue.length() > 0) {
                        for (int i = 0, l = additionalDisplayValue.length(); i < l; i++) {
                            JSONObject displayValue = additionalDisplayValue.optJSONObject(i);

                            if (displayValue != null) {
                                String additionalValueName = displayValue.optString("name");
                                String additionalValueValue = displayValue.optString("value");

                                // For example, field "dynamic-accountType" matches an entry named
                                // "accountType", because both strip to "accountType".
                                String strippedValueName = additionalValueName.replace("dynamic-","");
                                String strippedFieldName = fieldName.replace("dynamic-","");

                                // Match by exact name, or by name without the "dynamic-" prefix
                                if (additionalValueName.equals(fieldName) || (strippedValueName.equals(strippedFieldName) && !strippedFieldName.isEmpty())){
                                    valueOfType = additionalValueValue;
                                    break;
                                }
                            }

                        }

                    }
                }

            }

            // A found value is written into the field and the field is locked, so the user cannot
            // edit a value that came from the saved beneficiary.
            if (!valueOfType.isEmpty()) {
                inputField.setText(valueOfType);
                inputField.setEnabled(false);
            }
        }


    }

    public JSONArray getSelectedItems() {
        return selectedItems;
    }

    public void setSavedBeneficiary(JSONObject savedBeneficiary) {
        this.savedBeneficiary = savedBeneficiary;
    }
}
