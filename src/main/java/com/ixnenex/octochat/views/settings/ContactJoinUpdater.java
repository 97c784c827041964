/*
 * Applies the server reply for the new-contact notification switch on the main thread. It hides
 * the loader, then either reverts the switch or stores the accepted value in preferences.
 */
package com.ixnenex.octochat.views.settings;

import android.util.Log;

import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.utils.AppPreferences;

import org.json.JSONObject;

class ContactJoinUpdater implements Runnable {
    final ContactJoinCallback callback;
    final JSONObject response;

    ContactJoinUpdater(ContactJoinCallback callback, JSONObject response) {
        this.callback = callback;
        this.response = response;
    }

    @Override
    public void run() {
        LoaderPopupView.getInstance().hide();
        // A null reply or a nonzero status counts as failure. A missing status reads as 0 through
        // optInt, so it counts as success. On failure the switch is set back to !enabled, the
        // state before the toggle, without calling the listener again.
        if (response == null || response.optInt("status") != 0) {
            callback.view.setRowSwitchSilently(!callback.enabled, callback.view.newContactRow);
        } else {
            Log.d("SetNewContactResponse", "onJSONResult: " + response);
            AppPreferences.instance.putBoolean("get_contact_joined_status", callback.enabled);
        }
    }
}
