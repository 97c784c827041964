/*
 * Supplies the root settings list: its localized title, its option keys, and the routing from a
 * chosen key to the next page, which is pushed with setNavigationViewItemState and often logged
 * with EventTracker. The notifications entry first fetches the push status from ChatManager behind
 * a loader. It then caches that status in AppPreferences before opening the page.
 */
package com.ixnenex.octochat.views.settings;

import android.content.Context;

import androidx.annotation.NonNull;

import analytics.EventTracker;

import app.listener.JsonObjectListener;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.utils.AppPreferences;

import org.json.JSONObject;

import testscreen.TestScreenView;

public class SettingsListView extends SettingsDimens {

    /**
     * Returned by getOptionsArray as the static array itself. Each key has a matching case in
     * onOptionSelected.
     */
    protected static String [] optionKeys = new String[] {
            "account",
            "chat_settings",
            "notifications",
            "servers",
            "dark_mode",
            "test_logout",
    };

    public SettingsListView(@NonNull Context context) {
        super(context);
    }

    @Override
    public String getTitle() {
        return localize("settings");
    }

    @Override
    public String[] getOptionsArray() {
        return optionKeys;
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        // The navigation view may still be null when the theme changes, so the back button is
        // shown again only if it exists.
        if (mNavigationView != null)
            mNavigationView.showBackButton();
    }

    @Override
    public void onOptionSelected(String optionKey) {
        // A key with no matching case does nothing.
        switch (optionKey) {
            case "account":
                setNavigationViewItemState(new AccountSettingsView(context), true);
                EventTracker.getInstance().trackEvent("OPEN_SETTING_ACCOUNT");
                break;
            case "chat_settings":
                setNavigationViewItemState(new ChatSettingsView(context), true);
                EventTracker.getInstance().trackEvent("OPEN_SETTING_CHAT");
                break;
            case "notifications":
                LoaderPopupView.getInstance().showOnMainThread(null);
                ChatManager.getInstance().getNewContactsPN(new JsonObjectListener() {
                    // Hides the loader first. A pn_status of 1 becomes true and any other value
                    // becomes false (for example 0 gives false), and that result is cached. A null
                    // response, or one without the key, falls back to the cached value, which
                    // defaults to true.
                    private void handleJoinedStatus(JSONObject json) {
                        LoaderPopupView.getInstance().hide();
                        boolean status = true;
                        if (json != null && json.has("pn_status")) {
                            status = json.optInt("pn_status") == 1;
                            AppPreferences.instance.putBoolean("get_contact_joined_status", status);
                        } else
                            status = AppPreferences.instance.getBoolean("get_contact_joined_status", true);
                        openNotificationSettings(status);
                    }
                    @Override
                    public void onJsonObject(final JSONObject json) {
                        // The response is handled on the main thread because handling it hides the
                        // loader and builds a view.
                        postToMainThread(() -> handleJoinedStatus(json));
                    }
                });
                break;
            case "servers":
                setNavigationViewItemState(new ServersSettingsView(getContext()), true);
                break;
            case "dark_mode":
                ChatActionController controller = ChatActionController.getInstance();
                // Opens a sheet through ChatActionController instead of pushing a page.
                controller.showProfileSheet(true);
                EventTracker.trackThemePopup("Open", null);
                break;
            case "test_logout":
                setNavigationViewItemState(new TestScreenView(getContext()), true);
                break;
            case "skins":
                setNavigationViewItemState(new ThemeSettingsView(context), true);
                EventTracker.getInstance().trackEvent("OPEN_SETTING_THEMES");
                break;
        }
    }

    /**
     * The notification value is set on the new view before it is pushed, so the page opens with
     * the fetched or cached status.
     */
    protected void openNotificationSettings(boolean status) {
        NotificationSettingsView view = new NotificationSettingsView(context);
        view.setNotificationEnableValue(status);
        setNavigationViewItemState(view, true);
        EventTracker.getInstance().trackEvent("OPEN_SETTING_NOTIFICATION");
    }
}
