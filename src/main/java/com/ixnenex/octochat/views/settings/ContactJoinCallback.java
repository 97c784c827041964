/*
 * Receives the server reply to a new-contact notification change, then hands it, together with the
 * requested switch state, to a ContactJoinUpdater run on the view's main thread.
 */
package com.ixnenex.octochat.views.settings;

import org.json.JSONObject;

import app.listener.JsonObjectListener;

class ContactJoinCallback implements JsonObjectListener {
    final NotificationSettingsView view;
    final boolean enabled;

    ContactJoinCallback(NotificationSettingsView view, boolean enabled) {
        this.view = view;
        this.enabled = enabled;
    }

    @Override
    public void onJsonObject(JSONObject response) {
        view.postToMainThread(new ContactJoinUpdater(this, response));
    }
}
