/*
 * Reacts to the two buttons of a popup about starting an audio call. The primary button logs an
 * event and asks PermissionsManager to start the call with the stored payload. The result comes
 * back as a granted flag. If the microphone was refused and Android will no longer show a
 * rationale, a second popup opens, and its PermissionSettingsListener can send the user to the
 * app's settings. The secondary button only shows a denial toast.
 */
package com.ixnenex.octochat.activites;

import androidx.core.app.ActivityCompat;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;

import app.config.ThemeHelper;

import net.gochat.app.R;

import app.util.CommonUtils;

class AudioCallPermissionListener implements PopupFactory.PopupListener2 {

    final ChatActionController controller;

    final Object payload;

    AudioCallPermissionListener(ChatActionController controller, Object payload) {
        this.controller = controller;
        this.payload = payload;
    }

    @Override
    public void onPrimaryClick(PopupFactory.PopupItem popupItem) {
        App.instance.logMissedCallEvent("Start_Audio_Call");
        PermissionsManager manager = PermissionsManager.getInstance();
        Object data = payload;
        AudioCallPermissionListener self = this;
        // The same payload goes to the call and to the callback, so the settings popup can carry
        // it onward.
        manager.startAudioCall(data, granted -> self.showMicrophoneRationale(data, granted));
    }

    @Override
    public void onSecondaryClick(PopupFactory.PopupItem popupItem) {
        controller.showToast(ThemeHelper.getString("microphone_permission_denied"));
    }

    private void showMicrophoneRationale(Object data, boolean granted) {
        // Every step below needs the activity, so nothing is shown when it is null.
        if (controller.activity == null) {
            return;
        }
        // No rationale can be shown any more, so offer to open the app settings instead
        if (!granted && !ActivityCompat.shouldShowRequestPermissionRationale(controller.activity, "android.permission.RECORD_AUDIO")) {
            String appName = controller.activity.getResources().getString(R.string.app_name);
            PopupOverlay.getInstance()
                    .showAttachment(PopupFactory.create(controller.activity)
                    .setTextAndButtons(ThemeHelper.getString("microphone_permission_settings_message").replace("$app", appName), null,
                    ThemeHelper.getString("not_now").toUpperCase(), ThemeHelper.getString("settings").toUpperCase()).setTopMargin(CommonUtils.dpIntToPx(40)).setTitleStyle(1, 16, 1)
                    .setTextSize(1, 14).setListener(new PermissionSettingsListener(this, data)).build());
        }
    }
}
