/*
 * Handles the two buttons of a call permission popup. Continue closes the popups and declines the
 * incoming call; unlike the camera variant, it does not stop the ringtone. Open settings closes
 * the popups, replaces the activity's extraData with a source marker and opens this app's system
 * details settings page.
 */
package com.ixnenex.octochat.views.callx;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.ixnenex.octochat.activites.BaseActivity;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.popup.PopupFactory;

import org.json.JSONObject;

import app.json.JsonUtils;

class MicPermissionPopupListener implements PopupFactory.PopupListener2 {
    MicPermissionPopupListener(ConferenceCallView callView, BaseActivity activity) {
        this.callView = callView;
        this.activity = activity;
    }

    final ConferenceCallView callView;
    final BaseActivity       activity;

    @Override
    public void onContinue(PopupFactory.PopupItem _popupItem) {
        ChatActionController.getInstance().dismissPopups();
        callView.declineIncomingCall();
    }

    @Override
    public void onOpenSettings(PopupFactory.PopupItem _popupItem) {
        ChatActionController.getInstance().dismissPopups();
        // Replacing extraData drops any keys that were stored there earlier.
        activity.extraData = new JSONObject();
        JsonUtils.putString(activity.extraData, "source", "FROM_SETTINGS_TO_GET_MICROPHONE_PERMISSION");
        var intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI with this app's package name targets its own details page in system
        // settings.
        var uri    = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }
}
