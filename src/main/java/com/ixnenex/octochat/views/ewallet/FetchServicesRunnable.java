/*
 * Runs on the main thread with the saved bill contacts reply. It hides the loader and passes the
 * reply to DataValidator, which calls ServicesLoadedCallback on success or ServicesErrorCallback
 * on failure.
 */
package com.ixnenex.octochat.views.ewallet;

import app.config.ThemeHelper;
import app.ewallet.DataValidator;

import com.ixnenex.octochat.views.common.LoaderPopupView;

import org.json.JSONObject;

class FetchServicesRunnable implements Runnable {
    final ContactListCallback contactListCallback;
    final JSONObject response;

    FetchServicesRunnable(ContactListCallback contactListCallback, JSONObject response) {
        this.contactListCallback = contactListCallback;
        this.response = response;
    }

    @Override
    public void run() {
        LoaderPopupView.getInstance().hide();
        String defaultMessage = ThemeHelper.getString("internal_server_error");
        String title = ThemeHelper.getString("fetch_services_failed");

        // The two strings are the fallback message and title; the final false is
        // processResponseWithErrorAndSilent's silent flag.
        DataValidator.getInstance().processResponseWithErrorAndSilent(response, defaultMessage, title, new ServicesLoadedCallback(this), new ServicesErrorCallback(this), false);
    }
}
