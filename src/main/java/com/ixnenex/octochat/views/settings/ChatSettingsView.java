package com.ixnenex.octochat.views.settings;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import analytics.EventTracker;

import com.ixnenex.octochat.views.settings.components.SettingsRow;
import com.ixnenex.octochat.views.settings.components.SettingsSwitchRowView;
import com.ixnenex.utils.AppPreferences;

/**
 * Chat settings screen: two navigation options, plus a switch that saves to the camera roll and
 * stores its state under the MEDIA_VISIBILITY preference.
 */
public class ChatSettingsView extends SettingsDimens implements SettingsSwitchRowView.SwitchToggleListener {

    // Options parameters
    protected static String[] optionKeys = new String[]{
            "wallpaper",
            "chat_history"};
    // UI Components
    protected SettingsSwitchRowView saveToCameraRollRow;

    // State
    protected boolean mediaVisible;
    public ChatSettingsView(@NonNull Context context) {
        super(context);
        mediaVisible = false;
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        this.saveToCameraRollRow = new CameraRollSwitch(context);
        this.saveToCameraRollRow.switchListener = this;
        this.saveToCameraRollRow.setTitle(this.localize("save_to_camera_roll"));
        this.saveToCameraRollRow.hideDescription();
        this.saveToCameraRollRow.hideSeparator();
        this.saveToCameraRollRow.setTitleTextSize(17);
        this.addView(this.saveToCameraRollRow);
        // The switch defaults to on when the preference has never been written. mediaVisible stays
        // false until the user toggles it.
        this.saveToCameraRollRow.setSwitchValue(AppPreferences.instance.getBoolean("MEDIA_VISIBILITY", true));
        this.applyLayoutParams();
    }

    @Override
    public void onSwitchToggled(boolean value) {
        mediaVisible = value;
        // The choice is saved on every toggle, so it persists without any explicit save step.
        AppPreferences.instance.putBoolean("MEDIA_VISIBILITY", value);
        if (value) {
            EventTracker.getInstance().trackEvent("OPEN_SETTING_CHAT_SAVE_TO_CAMERA_ROLL_YES");
        } else {
            EventTracker.getInstance().trackEvent("OPEN_SETTING_CHAT_SAVE_TO_CAMERA_ROLL_NO");
        }
    }

    @Override
    protected void applyLayoutParams() {
        super.applyLayoutParams();
        if (this.saveToCameraRollRow != null) {
            // The switch row is placed below the option rows: two section margins plus 56dp and
            // 24dp, all in dp.
            int topMargin = this.dpToPx(SettingsDimens.sectionMargin * 2 + 56 + 24);
            this.dpToPx(SettingsRow.rowHeight);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, this.dpToPx(48));
            params.topMargin = topMargin;
            this.saveToCameraRollRow.setLayoutParams(params);
        }
    }

    @Override
    public void onOptionSelected(String option) {
        switch(option) {
            case "wallpaper":
                WallpaperSettings wallpaperView = new WallpaperSettings(this.context);
                this.mNavigationView.pushView(wallpaperView, true);
                break;
            case "chat_history":
                ChatHistoryView historySettings = new ChatHistoryView(this.context);
                this.mNavigationView.pushView(historySettings, true);
                EventTracker.getInstance().trackEvent("OPEN_SETTING_CHAT_HISTORY");
                break;
        }

    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        this.saveToCameraRollRow.onThemeChanged(theme);
    }

    @Override
    public String[] getOptionsArray() {
        return optionKeys;
    }

    @Override
    public String getTitle() {
        return this.localize("chat_settings");
    }

    @Override
    protected void configureOptions(boolean enabled) {
        // The enabled argument is ignored; options are always configured with false.
        super.configureOptions(false);
    }


    public class CameraRollSwitch extends SettingsSwitchRowView {

        public CameraRollSwitch(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);
            this.applyFont(this.titleView, Typeface.NORMAL, 16, this.getColor("settings_title"));
        }

        @Override
        protected void layoutDefault() {
            int margin = this.dpToPx(16);
            this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.setMarginStart(margin);
            params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            this.textContainer.setLayoutParams(params);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            titleParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            this.titleView.setLayoutParams(titleParams);
            // A 0x0 size collapses the subtitle, so only the title takes up space.
            LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(0, 0);
            this.subtitleView.setLayoutParams(subParams);
            this.switchView.measure(ViewGroup.MeasureSpec.UNSPECIFIED, ViewGroup.MeasureSpec.UNSPECIFIED);
            // The switch's own width plus 16dp on each side makes a larger touch area; it is
            // measured UNSPECIFIED to get its natural width.
            int sw = this.switchView.getMeasuredWidth() + margin * 2;
            FrameLayout.LayoutParams switchParams = new FrameLayout.LayoutParams(sw, FrameLayout.LayoutParams.MATCH_PARENT);
            switchParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            switchParams.setMarginEnd(margin);
            this.switchView.setLayoutParams(switchParams);
        }

        @Override
        public void onThemeChanged(String theme) {
            super.onThemeChanged(theme);
            // Title color is set again here because the font and color were applied only once, in
            // initContext.
            this.titleView.setTextColor(this.getColor("settings_title"));
        }
    }
}
