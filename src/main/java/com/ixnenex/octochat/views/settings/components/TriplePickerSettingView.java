/*
 * Builds a settings card with a title line and three stacked SettingsRow pickers. Each picker is
 * backed by a JSON array of option objects with "id" and "name" fields and is identified by a key
 * set through setPickerKeys. Tapping the second or third row opens a popup listing that row's
 * array, and so does the first row when arrayMode is true. A selection updates the row's subtitle
 * and the array's "isSelected" flags, then goes to the PickerListener. With arrayMode false the
 * first row only calls onPickerClick, and the caller pushes a value back through setPicker1Option
 * or setPicker1Value. Keys and arrays are read at tap time, so they should be set before the rows
 * can be tapped.
 */
package com.ixnenex.octochat.views.settings.components;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;

import app.json.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class TriplePickerSettingView extends BaseView {
    protected LinearLayout container;

    protected TextView titleView;

    protected SettingsRow picker1;
    protected SettingsRow picker2;
    protected SettingsRow picker3;
    /**
     * Holds the element of the picker's array whose id matched the last setPickerNOption call, not
     * the object passed in. It keeps its previous value when no element matches.
     */
    protected JSONObject selectedOption1;
    protected JSONObject selectedOption2;
    protected JSONObject selectedOption3;
    /**
     * Arrays are the very objects passed to the setters, and showPicker hands them straight to the
     * popup through setOptions.
     */
    protected JSONArray picker1Array;
    protected JSONArray picker2Array;
    protected JSONArray picker3Array;
    /**
     * Keys tell showPicker which row a popup selection belongs to, are passed back to the
     * listener, and are localized as the popup header.
     */
    protected String picker1Key;
    protected String picker2Key;
    protected String picker3Key;

    /**
     * Passed unchanged to every listener callback, so one listener can tell several of these views
     * apart.
     */
    public String settingKey;
    // When set, the first picker opens its own option popup instead of notifying the listener.
    public boolean arrayMode = false;

    public TriplePickerSettingView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        container = new LinearLayout(context);
        titleView = new TextView(context);
        picker1 = new SettingsRow(context);
        picker2 = new SettingsRow(context);
        picker3 = new SettingsRow(context);
        // The order of addView fixes the vertical order: title, then rows 1 to 3.
        addView(container);
        container.addView(titleView);
        container.addView(picker1);
        container.addView(picker2);
        container.addView(picker3);
        // Must run after the views above are created, since applyLayoutParams dereferences the
        // container, the title and all three rows.
        applyLayoutParams();
        setBackgroundColor(getColor("app_bg"));
        setElevation(dpToPx(5));

        // The last row drops its separator, while rows 1 and 2 keep theirs.
        picker3.hideSeparator();
        applyFont(titleView, 2, 17, getColor("text_color"));
        // Placeholder text until setTitle is called.
        titleView.setText("Title");

        picker1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // With arrayMode false and no listener set, tapping the first row does nothing.
                if (arrayMode) {
                    showPicker(picker1Key, picker1Array);
                } else if (listener != null) {
                    listener.onPickerClick(settingKey, picker1Key);
                }
            }
        });
        picker2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rows 2 and 3 always open the popup, whatever arrayMode is.
                showPicker(picker2Key, picker2Array);
            }
        });
        picker3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showPicker(picker3Key, picker3Array);
            }
        });
    }

    protected void applyLayoutParams() {
        FrameLayout.LayoutParams p1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        p1.setMargins(0, 0, 0, 0);
        container.setLayoutParams(p1);
        container.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(50));
        p2.setMarginStart(dpToPx(15));
        titleView.setLayoutParams(p2);
        titleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL | Gravity.LEFT);

        // One LayoutParams instance is shared by all three rows, so a later change to it affects
        // every row.
        LinearLayout.LayoutParams p3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(SettingsRow.rowHeight));
        picker1.setLayoutParams(p3);
        picker2.setLayoutParams(p3);
        picker3.setLayoutParams(p3);
    }

    /**
     * Opens a popup headed by the localized key and listing array. A pick is routed to the setter
     * whose key equals key, checked in the order 1, 2, 3, so if two keys are equal the
     * lower-numbered row wins.
     */
    protected void showPicker(String key, JSONArray array) {
        PopupOverlay.getInstance().showAttachment(PopupFactory.create(context)
                .setHeader(localize(key), null).setListener(new PopupFactory.PopupListener2() {
                    @Override
                    public void onSelect(PopupFactory.PopupItem i) {
                        JSONObject option = i.getSelectedOption();
                        // Rows change only for an option carrying an "id", but the listener below
                        // is still called for every selection, with option possibly null.
                        if (option != null && option.has("id")) {
                            String id = option.optString("id");
                            String name = option.optString("name");
                            if (id != null && name != null) {
                                if (key.equals(picker1Key)) {
                                    setPicker1Option(option);
                                } else if (key.equals(picker2Key)) {
                                    setPicker2Option(option);
                                } else if (key.equals(picker3Key)) {
                                    setPicker3Option(option);
                                }
                            }

                        }
                        if (listener != null) {
                            listener.onOptionSelected(settingKey, key, option);
                        }
                    }

                    @Override
                    public void onCancel(PopupFactory.PopupItem i) {

                    }
                }).setOptions(array).build());
    }

    /**
     * Overwrites all three row titles with fixed localized labels. Because setTitle calls this, a
     * setPicker1Title call must come after setTitle for its title to stay.
     */
    protected void updateTitles() {
        picker1.setTitle(localize("notification_tone"));
        picker2.setTitle(localize("vibrate"));
        picker3.setTitle(localize("popup_notifications"));

    }

    public TriplePickerSettingView.PickerListener listener;

    public interface PickerListener {
        void onPickerClick(String settingKey, String pickerKey);

        void onOptionSelected(String settingKey, String pickerKey, JSONObject value);
    }

    /**
     * A null argument keeps that row's previous key, so setPickerKeys(null, "b", null) changes
     * only row 2's key.
     */
    public void setPickerKeys(String picker1Key, String picker2Key, String picker3Key) {
        if (picker1Key != null) {
            this.picker1Key = picker1Key;
        }
        if (picker2Key != null) {
            this.picker2Key = picker2Key;
        }
        if (picker3Key != null) {
            this.picker3Key = picker3Key;
        }
    }

    @Override
    public void onThemeChanged(String newTheme) {
        super.onThemeChanged(newTheme);
        setBackgroundColor(getColor("app_bg"));
        titleView.setTextColor(getColor("text_color"));
    }

    /**
     * Compares each element's "id" with option's "id", setting "isSelected" true on a match and
     * false otherwise, and remembers the match in selectedOption1. Example: ids a, b, c with
     * option id b give false, true, false, and selectedOption1 is the b element. The subtitle
     * comes from option's own "name", so it changes even when picker1Array is null or nothing
     * matches.
     */
    public void setPicker1Option(JSONObject option) {
        if (option != null) {
            if (picker1Array != null) {
                for (int i = 0; i < picker1Array.length(); i++) {
                    JSONObject pickerOption = picker1Array.optJSONObject(i);
                    String id = pickerOption.optString("id");
                    String optionId = option.optString("id");
                    if (id.equals(optionId)) {
                        JsonUtils.putObject(pickerOption, "isSelected", true);
                        selectedOption1 = pickerOption;
                    } else {
                        JsonUtils.putObject(pickerOption, "isSelected", false);
                    }
                }
            }
            picker1.setSubTitle(option.optString("name"));
        }

    }

    /**
     * Same steps as setPicker1Option, applied to row 2, picker2Array and selectedOption2.
     */
    public void setPicker2Option(JSONObject option) {
        if (option != null) {
            if (picker2Array != null) {
                for (int i = 0; i < picker2Array.length(); i++) {
                    JSONObject pickerOption = picker2Array.optJSONObject(i);
                    String id = pickerOption.optString("id");
                    String optionId = option.optString("id");
                    if (id.equals(optionId)) {
                        JsonUtils.putObject(pickerOption, "isSelected", true);
                        selectedOption2 = pickerOption;
                    } else {
                        JsonUtils.putObject(pickerOption, "isSelected", false);
                    }
                }
            }
            picker2.setSubTitle(option.optString("name"));
        }
    }

    /**
     * Same steps as setPicker1Option, applied to row 3, picker3Array and selectedOption3.
     */
    public void setPicker3Option(JSONObject option) {
        if (option != null) {
            if (picker3Array != null) {
                for (int i = 0; i < picker3Array.length(); i++) {
                    JSONObject pickerOption = picker3Array.optJSONObject(i);
                    String id = pickerOption.optString("id");
                    String optionId = option.optString("id");
                    if (id.equals(optionId)) {
                        JsonUtils.putObject(pickerOption, "isSelected", true);
                        selectedOption3 = pickerOption;
                    } else {
                        JsonUtils.putObject(pickerOption, "isSelected", false);
                    }
                }
            }
            picker3.setSubTitle(option.optString("name"));
        }
    }

    /**
     * Also resets all three row titles through updateTitles.
     */
    public void setTitle(String title) {
        titleView.setText(title);
        updateTitles();
    }

    public void setPicker1Array(JSONArray picker1Array) {
        this.picker1Array = picker1Array;
    }

    /**
     * Null keeps the current title.
     */
    public void setPicker1Title(String tab1Title) {
        if (tab1Title != null) {
            picker1.setTitle(tab1Title);
        }
    }

    /**
     * Changes only the subtitle text; picker1Array's flags and selectedOption1 stay as they were,
     * and null is ignored.
     */
    public void setPicker1Value(String value) {
        if (value != null) {
            picker1.setSubTitle(value);
        }
    }

    public void setPicker2Array(JSONArray picker2Array) {
        this.picker2Array = picker2Array;
    }

    /**
     * Subtitle only, like setPicker1Value; null is ignored.
     */
    public void setPicker2Value(String value) {
        if (value != null) {
            picker2.setSubTitle(value);
        }
    }

    public void setPicker3Array(JSONArray picker3Array) {
        this.picker3Array = picker3Array;
    }

    /**
     * Subtitle only, like setPicker1Value; null is ignored.
     */
    public void setPicker3Value(String value) {
        if (value != null) {
            picker3.setSubTitle(value);
        }
    }
}
