/*
 * Handles the permission-settings popup built by CallPermissionPopupListener. Both handlers remove
 * the popup. onNegative, when an activity is still attached, also stores a video-call marker and
 * the original message data in the activity's extraData and opens the system app-details settings
 * screen for this package.
 */
package com.ixnenex.octochat.activites;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import app.json.JsonUtils;

import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;

import org.json.JSONObject;

/**
 * Popup action for opening the app permission settings screen.
 */
class PermissionSettingsAction implements PopupFactory.PopupListener2 {

    private final CallPermissionPopupListener parent;
    private final Object videoMessage;

    PermissionSettingsAction(final CallPermissionPopupListener parent, final Object videoMessage) {
        this.parent = parent;
        this.videoMessage = videoMessage;
    }

    @Override
    public void onNegative(PopupFactory.PopupItem popupItem) {
        PopupOverlay.getInstance().removePopup(popupItem);
        if (parent.controller.activity != null) {
            // Any earlier extraData is replaced, and "isAudioCall" is set to false to mark a video
            // call.
            parent.controller.activity.extraData = new JSONObject();
            JsonUtils.putObject(parent.controller.activity.extraData, "isAudioCall", Boolean.FALSE);
            JsonUtils.putObject(parent.controller.activity.extraData, "data", videoMessage);
            final Intent settingIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // ACTION_APPLICATION_DETAILS_SETTINGS needs a "package:" URI naming the app whose
            // settings page to open.
            Uri uri = Uri.fromParts("package", parent.controller.activity.getPackageName(), null);
            settingIntent.setData(uri);
            parent.controller.activity.startActivity(settingIntent);
        }
    }

    @Override
    public void onPositive(PopupFactory.PopupItem popupItem) {
        // This button only closes the popup; the stored data is not used.
        PopupOverlay.getInstance().removePopup(popupItem);
    }
}
