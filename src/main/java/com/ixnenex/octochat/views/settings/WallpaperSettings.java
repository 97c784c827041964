/*
 * Shows the wallpaper section of settings as a fixed list of option ids and forwards each tap to
 * ChatActionController. reloadOptions builds the list data itself so the reset entry can carry the
 * theme's delete color. That data is rebuilt on every theme change. Resetting goes through a
 * confirmation popup first.
 */
package com.ixnenex.octochat.views.settings;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;

import org.json.JSONArray;
import org.json.JSONObject;

import app.json.JsonUtils;

public class WallpaperSettings extends SettingsDimens {
    /**
     * "separator" has no matching case in onOptionSelected, so tapping it does nothing.
     */
    protected static String[] wallpaperOptions = {"wallpaper_library", "solid_colors", "photos", "separator", "reset_wallpaper"};

    @Override
    public void onOptionSelected(String id) {
        switch (id) {
            case "wallpaper_library":
                ChatActionController.getInstance().openWallpaperGallery();
                break;

            case "photos":
                ChatActionController.getInstance().chooseWallpaperFromGallery(true);
                break;

            case "solid_colors":
                ChatActionController.getInstance().showSolidColorPicker();
                break;

            case "reset_wallpaper":
                // Asks for confirmation first; only the positive button resets the wallpaper, and
                // the negative one just closes the popup.
                PopupOverlay.getInstance().showAttachment(PopupFactory.newBuilder(context)
                        .setMessages(localize("reset_wallpaper_q"), localize("reset_wallpaper_question"), localize("reset_up"), localize("cancel"))
                        .setSpacing(dpToPx(40))
                        .setHighlightColor(getColor("delete_button"))
                        .setListener(new PopupFactory.PopupListener2() {
                            @Override
                            public void onPositive(PopupFactory.PopupItem item) {
                                ChatActionController.getInstance().resetWallpaper();
                            }

                            @Override
                            public void onNegative(PopupFactory.PopupItem item) {

                            }
                        }).build());
                break;
        }
    }

    @Override
    protected void reloadOptions() {
        // Each option becomes an object with its id and localized name; only "reset_wallpaper"
        // also gets a "color" taken from the current theme's "delete_button".
        if (getOptionsArray() == null) return;
        optionsData = new JSONArray();
        for (String option : getOptionsArray()) {
            JSONObject optionObj = new JSONObject();
            JsonUtils.putString(optionObj, "id", option);
            JsonUtils.putString(optionObj, "name", localize(option));
            if (option.equals("reset_wallpaper")) JsonUtils.putInt(optionObj, "color", getColor("delete_button"));
            optionsData.put(optionObj);
        }
        // Makes the list visible and hands the rebuilt array to the base class as its data source.
        setListVisible(true);
        setDataSource(optionsData);
    }

    @Override
    public void onThemeChanged(String themeMode) {
        super.onThemeChanged(themeMode);
        if (mNavigationView != null) mNavigationView.showBackButton();
        // Rebuilds the options after the theme switch so the reset entry's color follows the new
        // theme.
        reloadOptions();
    }

    public WallpaperSettings(@NonNull Context context) {
        super(context);
    }

    @Override
    public String[] getOptionsArray() {
        return wallpaperOptions;
    }

    @Override
    public String getTitle() {
        return localize("wallpaper");
    }
}
