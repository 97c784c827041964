/*
 * Builds a settings block that stacks a title, a sound row, a vibrate row and a preview switch.
 * The owner sets rowKey, the option keys through setOptionKeys and the option arrays through
 * setSoundArray and setVibrateArray. A tap on the sound row either opens a popup or calls
 * listener.onOptionRequested, depending on usePopup. A tap on the vibrate row always opens the
 * popup. Choosing an option marks it with isSelected in its array, updates the row hint and
 * reports the choice through listener.onOptionSelected; switch changes are forwarded with rowKey.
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

import org.json.JSONArray;
import org.json.JSONObject;

import app.json.JsonUtils;

public class AlertOptionsRow extends BaseView implements SettingsSwitchRowView.SwitchToggleListener {

    /**
     * Every callback passes rowKey as key and soundKey or vibrateKey as optionSet, so one listener
     * can serve several rows.
     */
    public interface OptionListener {
        void onOptionRequested(String key, String optionSet);
        void onOptionSelected(String key, String optionSet, JSONObject option);
        void onSwitchToggled(String key, boolean isOn);
    }
    public OptionListener listener;
    protected LinearLayout container;
    protected TextView titleView;
    protected SettingsTextRowView soundRow;
    protected SettingsTextRowView vibrateRow;
    protected SettingsSwitchRowView previewSwitch;
    /**
     * When false, a sound-row tap goes to listener.onOptionRequested instead of the popup. The
     * vibrate row does not check this flag.
     */
    public boolean usePopup = false;
    protected JSONArray soundOptions;
    protected JSONArray vibrateOptions;
    /**
     * These point at the entries inside soundOptions and vibrateOptions that were last marked
     * selected. They stay null until an id matches.
     */
    protected JSONObject selectedSound;
    protected JSONObject selectedVibrate;
    public String rowKey;
    /**
     * The key is used as the localized popup title and to decide which array a popup choice
     * updates.
     */
    protected String soundKey;
    protected String vibrateKey;

    public AlertOptionsRow(@NonNull Context context) {
        super(context);
    }


    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        container = new LinearLayout(context);
        titleView = new TextView(context);
        soundRow = new SettingsTextRowView(context);
        vibrateRow = new SettingsTextRowView(context);
        previewSwitch = new SettingsSwitchRowView(context);

        addView(container);
        container.addView(titleView);
        container.addView(soundRow);
        container.addView(vibrateRow);
        container.addView(previewSwitch);

        // Layout runs only after every child is added to container, because it assigns
        // LinearLayout params to them.
        layoutViews();

        setBackgroundColor(getColor("app_bg"));
        previewSwitch.hideSeparator();
        previewSwitch.setTitleTextSize(17);

        applyFont(titleView, 0, 16, getColor("about_color"));
        titleView.setText("Title");

        // set listeners
        soundRow.setOnClickListener(this::onSoundRowClicked);
        vibrateRow.setOnClickListener(this::onVibrateRowClicked);
        previewSwitch.setBackgroundColor(getColor("app_bg"));
        // This row receives the switch toggles and forwards them to listener with rowKey.
        previewSwitch.switchListener = this;
    }

    public void hideRows() {
        previewSwitch.hide();
        // The sound row loses its separator once the switch below it is hidden.
        soundRow.hideSeparator();
    }

    @Override
    public void onSwitchToggled(boolean isOn) {
        if (listener != null) {
            listener.onSwitchToggled(rowKey, isOn);
        }
    }

    protected void layoutViews() {
        FrameLayout.LayoutParams params;
        LinearLayout.LayoutParams cParams;
        params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(params);
        container.setOrientation(LinearLayout.VERTICAL);

        // The title line is 54dp tall and inset 20dp from the start.
        cParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(54));
        cParams.setMarginStart(dpToPx(20));
        titleView.setLayoutParams(cParams);
        titleView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        // One params object is shared by both option rows, so each is 48dp tall.
        cParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(48));
        soundRow.setLayoutParams(cParams);
        vibrateRow.setLayoutParams(cParams);

        cParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        previewSwitch.setPadding(0,0,0, dpToPx(15));
        previewSwitch.setLayoutParams(cParams);
    }

    protected void showOptionPopup(String optionKey, JSONArray options) {
        PopupFactory factory = PopupFactory.forContext(context);
        PopupFactory.PopupItem popup = factory.createPopup(localize(optionKey), null);

        popup.withListener(new PopupFactory.PopupListener2() {
            @Override
            public void onItemSelected(PopupFactory.PopupItem item) {
                JSONObject option = item.getSelectedOption();

                // A choice is applied only when the option has an "id"; optionKey decides whether
                // the sound or the vibrate array is updated.
                if (option != null) {
                    if (option.has("id")) {
                        String id = option.optString("id");
                        String name = option.optString("name");

                        if (id != null && name != null) {
                            if (optionKey.equals(soundKey)) {
                                setSoundOption(option);
                            } else if (optionKey.equals(vibrateKey)) {
                                setVibrateOption(option);
                            }
                        }
                    }
                }

                // The listener is called even when option is null or has no id, so it must handle
                // those cases.
                if (listener != null) {
                    listener.onOptionSelected(rowKey, optionKey, option);
                }
            }

            @Override
            public void onItemCancelled(PopupFactory.PopupItem item) {
            }
        });

        // The options are attached before build, and the built popup is shown through the shared
        // PopupOverlay.
        PopupOverlay.getInstance().addPopup(popup.withOptionArray(options).build());
    }

    protected void updateLabels() {
        // updateLabels is called only from setTitle, so the row labels appear once a title is
        // given.
        soundRow.setTitle(localize("sound"));
        vibrateRow.setTitle(localize("vibrate"));
        previewSwitch.setTitle(localize("show_preview"));
        previewSwitch.hideSubtitle();
    }

    public void setOptionKeys(String sKey, String vKey) {
        // A null argument keeps the existing key, so each key can be changed on its own.
        if (sKey != null) {
            soundKey = sKey;
        }
        if (vKey != null) {
            vibrateKey = vKey;
        }
    }

    public void setSwitchSubtitle(String subtitle) {
        // Makes the description visible before filling it, because the switch's subtitle is hidden
        // by updateLabels.
        previewSwitch.showDescription();
        previewSwitch.setSubTitle(subtitle);
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);

        setBackgroundColor(getColor("app_bg"));
        titleView.setTextColor(getColor("about_color"));

        soundRow.onThemeChanged(theme);
        vibrateRow.onThemeChanged(theme);
        previewSwitch.onThemeChanged(theme);
    }

    public void setSoundOption(JSONObject option) {
        // Marks the array in place: the entry whose id equals the option's id gets isSelected true
        // and becomes selectedSound, and every other entry gets false. Example: ids a, b, c with
        // option id b end as false, true, false.
        if (option != null) {
            // update soundOptions to make sure option is selected
            if (soundOptions != null) {
                for (int i = 0; i < soundOptions.length(); i++) {
                    // optJSONObject gives null for a non-object entry, so every element is
                    // expected to be a JSON object.
                    JSONObject sound = soundOptions.optJSONObject(i);

                    if (sound.optString("id").equals(option.optString("id"))) {
                        JsonUtils.putObject(sound, "isSelected", true);

                        selectedSound = sound;
                    } else {
                        JsonUtils.putObject(sound, "isSelected", false);
                    }
                }
            }

            // set hint
            soundRow.setHint(option.optString("name"));
        }
    }

    public void setTitle(String text) {
        titleView.setText(text);

        updateLabels();
    }

    public void setVibrateOption(JSONObject option) {
        if (option != null) {
            // update vibrateOptions to make sure option is selected
            if (vibrateOptions != null) {
                for (int i = 0; i < vibrateOptions.length(); i++) {
                    JSONObject vibrate = vibrateOptions.optJSONObject(i);

                    // Uses the same in-place matching as setSoundOption, with selectedVibrate as
                    // the result.
                    if (vibrate.optString("id").equals(option.optString("id"))) {
                        JsonUtils.putObject(vibrate, "isSelected", true);

                        selectedVibrate = vibrate;
                    } else {
                        JsonUtils.putObject(vibrate, "isSelected", false);
                    }
                }
            }

            // set hint
            vibrateRow.setHint(option.optString("name"));
        }
    }

    private void onSoundRowClicked(View view) {
        if (usePopup) {
            showOptionPopup(soundKey, soundOptions);
        } else {
            if (listener != null) {
                listener.onOptionRequested(rowKey, soundKey);
            }
        }
    }

    private void onVibrateRowClicked(View view) {
        // This always opens the popup, whatever usePopup says.
        showOptionPopup(vibrateKey, vibrateOptions);
    }

    public void hideSoundRow() {
        soundRow.hide();
    }

    public void hideVibrateRow() {
        vibrateRow.hide();
    }

    public void setPicker1Value(String value) {
        // A null value keeps the current hint.
        if (value != null) {
            soundRow.setHint(value);
        }
    }

    public void setSoundArray(JSONArray options) {
        // The array is held by reference, so isSelected marks written by setSoundOption also
        // change the caller's array.
        soundOptions = options;
    }

    public void setSoundTitle(String title) {
        soundRow.setTitle(title);
    }

    public void setSwitchTitle(String title) {
        previewSwitch.setTitle(title);
    }

    public void setSwitchValue(boolean isOn) {
        previewSwitch.setSwitchValue(isOn);
    }

    public void setVibrateArray(JSONArray options) {
        vibrateOptions = options;
    }
}
