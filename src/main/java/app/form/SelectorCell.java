/*
 * Form field whose input is a button. Tapping it pushes an EnumeratedValuesView of options. The
 * choice returns through a callback that stores selectedItems, updates the button text, validates
 * and notifies the cell's listener. setData resets selectedItems and reads the options from
 * "enumeratedValues"."enumeratedValueInfo". When savedBeneficiary already holds a value for this
 * field, setData preselects that value and disables the button. isFieldEmpty judges emptiness only
 * from selectedItems.
 */
package app.form;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.views.ewallet.remittance.EnumeratedValuesView;

import app.config.ThemeHelper;

import app.json.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectorCell extends TextFieldView {


    protected PickerButton picker;

    @Override
    protected void initContext(Context context) {

        // The picker is built before super.initContext, so it already exists if the superclass
        // setup reaches addInputField or layoutViews.
        picker = new PickerButton(context);
        picker.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView cell) {
                // Each tap creates a new option view, seeded with this cell's data and the current
                // selection, so the previous choice opens as selected.
                EnumeratedValuesView ev = new EnumeratedValuesView(getContext());
                ev.selectionListener = new EnumeratedValuesView.SelectionListener() {
                    @Override
                    public void onSelected(JSONArray items) {
                        selectedItems = items;

                        // A null or empty result resets the text to the localized "select".
                        // Otherwise the first item's label is shown; an empty label leaves the old
                        // text in place.
                        if (items == null || items.length() == 0)
                            picker.setText(localize("select"));
                        else {
                            JSONObject item = items.optJSONObject(0);
                            if (item != null && !item.optString("label").isEmpty())
                                picker.setText(item.optString("label"));
                        }
                        // Validation runs first, and then the listener receives the whole selected
                        // array.
                        validate();

                        if (listener != null)
                            listener.onSelected(SelectorCell.this, items);
                    }
                };
                ev.setData(data);
                ev.setSelectedItems(selectedItems);
                ChatActionController.getInstance().pushView(ev, true);
            }
        });
        super.initContext(context);
        layoutViews();
    }

    /**
     * The picker takes the place of the text input inside the container, starting with the
     * localized "select" text.
     */
    @Override
    protected void addInputField() {
        picker.setText(localize("select"));
        container.addView(picker);
    }

    @Override
    protected void layoutViews() {
        // The picker is full width and 44dp tall, with a 7dp top margin.
        super.layoutViews();
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(44));
        param.topMargin = dpToPx(7);
        picker.setLayoutParams(param);
    }

    @Override
    public void onThemeChanged(String newTheme) {
        super.onThemeChanged(newTheme);
        // Guards against a theme change arriving before the picker has been created.
        if (picker != null)
            picker.onThemeChanged(newTheme);
    }

    @Override
    public void setData(JSONObject moduleData) {
        super.setData(moduleData);

        if (moduleData == null)
            return;

        // Cleared on every bind, so a field with no saved value starts unselected.
        selectedItems = null;
        String beneficiaryField = "";
        JSONObject sel = null;
        String beneficiaryString = "";
        boolean hidePicker = false;

        // The field's "fieldName" is the key looked up in savedBeneficiary and in its display
        // entries.
        if (data != null)
            beneficiaryField = data.optString("fieldName");

        JSONArray values = new JSONArray();

        JSONObject ev = moduleData.optJSONObject("enumeratedValues");
        if (ev != null && ev.optJSONArray("enumeratedValueInfo") != null)
            values = ev.optJSONArray("enumeratedValueInfo");

        if (savedBeneficiary != null) {

            // A direct key match builds a selection whose value is the saved string and whose
            // label is the field name.
            if (savedBeneficiary.has(beneficiaryField) == true) {
                beneficiaryString = savedBeneficiary.optString(beneficiaryField);
                sel = new JSONObject();
                JsonUtils.putString(sel, "value", beneficiaryString);
                JsonUtils.putString(sel, "label", beneficiaryField);
                hidePicker = true;
            } else if (savedBeneficiary.has("additionalDisplayInformation") == true) {

                JSONObject displayInfo = savedBeneficiary.optJSONObject("additionalDisplayInformation");
                if (displayInfo != null) {

                    JSONArray items = displayInfo.optJSONArray("additionalDisplayValue");

                    if (items != null && items.length() > 0) {

                        int len = items.length();

                        for (int i = 0; i < len; i++) {

                            JSONObject item = items.optJSONObject(i);

                            if (item != null) {

                                String name = item.optString("name");
                                String value = item.optString("value");

                                if (name.equalsIgnoreCase(beneficiaryField)) {

                                    if (values != null && values.length() > 0) {

                                        int vlen = values.length();

                                        for (int k = 0; k < vlen; k++) {

                                            JSONObject valItem = values.optJSONObject(k);

                                            if (valItem != null) {

                                                String valString = valItem.optString("value");
                                                if (valString.equalsIgnoreCase(value)) {
                                                    sel = valItem;
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    // The first matching entry wins: its name and value are kept
                                    // and the outer scan stops.
                                    beneficiaryField = name;
                                    beneficiaryString = value;
                                    hidePicker = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Arrow and enabled state are reset on every bind, so a reused cell does not stay locked
        // from an earlier saved value.
        picker.setArrowHidden(false);
        picker.setEnabledState(true);

        // Both strings must be non-empty. A saved empty value leaves the picker enabled and
        // unselected, even when hidePicker was set.
        if (!beneficiaryField.isEmpty() && !beneficiaryString.isEmpty()) {

            picker.setArrowHidden(hidePicker);
            picker.setEnabled(false);

            // With no matching option, a selection {label: field name, value: saved string} is
            // built and its value is shown. A matched option shows its label instead.
            if (sel == null) {
                sel = new JSONObject();
                JsonUtils.putString(sel, "label", beneficiaryField);
                JsonUtils.putString(sel, "value", beneficiaryString);
                picker.setText(sel.optString("value"));
            } else
                picker.setText(sel.optString("label"));

            // The selection holds exactly one element, so isFieldEmpty reports false.
            selectedItems = new JSONArray();
            selectedItems.put(sel);
        }
    }

    public SelectorCell(@NonNull Context context) {
        super(context);
    }

    @Override
    public boolean isFieldEmpty() {
        if (selectedItems == null || selectedItems.length() == 0)
            return true;
        return false;
    }

    /**
     * Button with a 12dp arrow placed 16dp from the end edge. The label's 38dp end margin leaves
     * 10dp of space beyond the arrow's 28dp, so text does not run under it.
     */
    public class PickerButton extends LabeledButton {

        protected ImageView arrow;

        public PickerButton(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            // The arrow is added before super.initContext, so it comes earlier in the child order
            // than any views the superclass adds.
            arrow = new ImageView(context);

            arrow.setImageResource(ThemeHelper.getThemedIcon("right_arrow"));

            int side = dpToPx(12);
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(side, side);

            param.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            param.setMarginEnd(dpToPx(16));
            arrow.setLayoutParams(param);
            addView(arrow);

            super.initContext(context);

            FrameLayout.LayoutParams paramLabel = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            paramLabel.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            paramLabel.setMarginStart(dpToPx(16));
            paramLabel.setMarginEnd(dpToPx(38));
            label.setLayoutParams(paramLabel);
            setColors();
        }

        /**
         * GONE removes the arrow from layout entirely rather than just hiding it.
         */
        public void setArrowHidden(boolean hide) {
            if (hide)
                arrow.setVisibility(GONE);
            else
                arrow.setVisibility(VISIBLE);
        }

        @Override
        public void onThemeChanged(String newTheme) {
            super.onThemeChanged(newTheme);
            setColors();
        }

        /**
         * Reapplies the label font and colour and the background, so a theme change recolours the
         * button.
         */
        void setColors() {
            applyFont(label, Typeface.NORMAL, 16, getColor("navigation_title"));
            setBackgroundColor(getColor("app_bg"));
        }
    }
}
