/*
 * Drives the popup shown before a video call. The secondary button only shows a denial toast. The
 * primary button logs an event and asks PermissionsManager to start a conference call with the
 * stored data. If the permission result is a refusal the system will not ask about again, it opens
 * a second popup whose PermissionSettingsAction gets this listener and the same data.
 */
package com.ixnenex.octochat.activites;

import androidx.core.app.ActivityCompat;

import app.config.ThemeHelper;
import app.util.CommonUtils;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;

import net.gochat.app.R;

/**
 * Popup listener that starts a video call after requesting camera and microphone permissions.
 * Points the user to the app settings if the permissions are denied.
 */
class CallPermissionPopupListener implements PopupFactory.PopupListener2 {

    /**
     * Package-visible so PermissionSettingsAction can reach the controller and its activity
     * through this listener.
     */
    final ChatActionController controller;
    private final Object videoMessage;

    CallPermissionPopupListener(ChatActionController controller, Object videoMessage) {
        this.controller = controller;
        this.videoMessage = videoMessage;
    }

    @Override
    public void onSecondaryClick(PopupFactory.PopupItem popupItem) {
        controller.showToast(ThemeHelper.getString("microphone_permission_denied"));
    }

    @Override
    public void onPrimaryClick(PopupFactory.PopupItem popupItem) {
        App.instance.logMissedCallEvent("Start_Video_Call");
        // The event is logged before this check, so it is recorded even when no activity is
        // attached and no call is attempted.
        if (controller.activity == null) return;
        Object data = this.videoMessage;
        PermissionsManager.getInstance().startConferenceCall(data, granted -> showPermissionSettingsPrompt(data, granted));
    }

    private void showPermissionSettingsPrompt(Object data, boolean response) {
        if (controller.activity == null) return;
        // True only when permission was refused and at least one of microphone or camera has no
        // rationale to show, which is how Android reports a permission the user chose never to be
        // asked about again; if both rationales are allowed, no popup appears.
        boolean showPopup = (!response && (!(ActivityCompat.shouldShowRequestPermissionRationale(controller.activity, android.Manifest.permission.RECORD_AUDIO))
                        || !(ActivityCompat.shouldShowRequestPermissionRationale(controller.activity, android.Manifest.permission.CAMERA))));
        if (showPopup) {
            // The "$app" placeholder in the settings message is replaced with the app name from
            // resources.
            String app_name = controller.activity.getResources().getString(R.string.app_name);
            String message = ThemeHelper.getString("camera_and_microphone_permission_settings_message");
            PopupOverlay.getInstance().showAttachment(PopupFactory.builder(controller.activity)
                    .setContent(message.replace("$app",app_name), null,ThemeHelper.getString("not_now").toUpperCase(), ThemeHelper.getString("settings").toUpperCase())
                    .setPadding(CommonUtils.dpIntToPx(40)).setMessageStyle(1, 16, 1)
                    .setButtonStyle(1, 14).setListener(new PermissionSettingsAction( this, data)).build());
        }
    }
}
