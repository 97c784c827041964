/*
 * Handles the two buttons of a call permission popup. Continue closes the popups, stops the call
 * ringtone and declines the incoming call. Open settings closes the popups, stores a source marker
 * in the activity's extraData and opens this app's system details settings page.
 */
package com.ixnenex.octochat.views.callx;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.ixnenex.octochat.activites.BaseActivity;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ETNotificationManager;
import com.ixnenex.octochat.core.popup.PopupFactory;

import org.json.JSONObject;

import app.json.JsonUtils;

class CameraPermissionPopupListener implements PopupFactory.PopupListener2 {
    CameraPermissionPopupListener(ConferenceCallView callView, BaseActivity activity) {
        this.callView = callView;
        this.activity = activity;
    }

    final ConferenceCallView callView;
    final BaseActivity       activity;

    @Override
    public void onContinue(PopupFactory.PopupItem _popupItem) {
        ChatActionController.getInstance().dismissPopups();
        ETNotificationManager.INSTANCE.stopCallRingtone();
        callView.declineIncomingCall();
    }

    @Override
    public void onOpenSettings(PopupFactory.PopupItem _popupItem) {
        ChatActionController.getInstance().dismissPopups();
        // A new object replaces extraData, so any keys set earlier are dropped.
        activity.extraData = new JSONObject();
        JsonUtils.putString(activity.extraData, "source", "FROM_SETTINGS_TO_GET_BOTH_CAMERA_AUDIO");
        var intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package URI carrying this app's package name makes the settings screen open this app's
        // own details page.
        var uri    = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }
}
