/*
 * Handles the popup that offers to open the app's settings after the microphone was refused and no
 * rationale can be shown. The secondary action saves the call payload into the activity's
 * extraData under "data", with "isAudioCall" set to true. It then opens the system app details
 * screen for this package. The primary action does nothing.
 */
package com.ixnenex.octochat.activites;

import android.content.Intent;
import android.net.Uri;

import com.ixnenex.octochat.core.popup.PopupFactory;

import app.json.JsonUtils;

import org.json.JSONObject;

class PermissionSettingsListener implements PopupFactory.PopupListener2 {

    final AudioCallPermissionListener listener;

    final Object payload;

    PermissionSettingsListener(AudioCallPermissionListener listener, Object payload) {
        this.listener = listener;
        this.payload = payload;
    }

    @Override
    public void onAction(PopupFactory.PopupItem popupItem) {
    }

    @Override
    public void onSecondaryAction(PopupFactory.PopupItem popupItem) {
        // A new object replaces any earlier extraData, so only this call's data is kept.
        listener.controller.activity.extraData = new JSONObject();
        JsonUtils.putObject(listener.controller.activity.extraData, "isAudioCall", Boolean.TRUE);
        JsonUtils.putObject(listener.controller.activity.extraData, "data", payload);
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", listener.controller.activity.getPackageName(), null));
        listener.controller.activity.startActivity(intent);
    }
}
