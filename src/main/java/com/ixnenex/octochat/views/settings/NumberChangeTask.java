/*
 * Runs on the main thread after a successful number replacement. It clears the e-wallet link,
 * country code and Smiles state, stores the new MSISDN, and pushes it into the current profile
 * when there is one. It then resets and reloads the discover views, registers default
 * notifications, requests a forced sync, and finally hands control back to the view's success
 * handler.
 */
package com.ixnenex.octochat.views.settings;

import com.ixnenex.core.Core;
import com.ixnenex.library.models.Profile;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.chat.ChatBaseView;
import com.ixnenex.octochat.views.smiles.SmilesCore;
import com.ixnenex.utils.AppPreferences;

import app.call2.UserProfileManager;

class NumberChangeTask implements Runnable {
    final NumberChangeCallback callback;

    NumberChangeTask(NumberChangeCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        Core core = Core.INSTANCE;
        core.storeIsEwalletLinked(false);
        core.resetCountryCode();
        AppPreferences.instance.putBoolean("is_smiles_partner", false);
        core.storeMSISDN(callback.newNumber);
        AppPreferences.instance.putBoolean("HIDE_ICP_VIEW", false);
        Profile profile = core.getCurrentProfile();
        // Without a current profile, the new number is stored only through storeMSISDN.
        if (profile != null) {
            profile.setMobileNumber(callback.newNumber);
            UserProfileManager.getInstance().updateProfile(profile, null);
        }
        SmilesCore.INSTANCE.clear();
        ChatContactManager.getInstance().clearSmilesPrefs();
        ChatBaseView chatListView = ChatActionController.getInstance().getChatListView();
        if (chatListView != null) {
            chatListView.clearDiscoverState();
            chatListView.reloadDiscoverFeed();
            chatListView.reloadDiscover();
        }
        ChatManager.getInstance().registerNotificationDefault();
        AppPreferences.instance.setForceSyncRequest(true);
        // Posted again instead of called directly, so onChangeNumberSuccess runs in a later
        // main-thread turn, after every reset above has finished.
        this.callback.changeView.postToMainThread(() -> {
            onChangeSucceeded(this.callback.newNumber, this.callback.oldNumber);
        });
    }


    private void onChangeSucceeded(String newNumber, String oldNumber) {
        this.callback.changeView.onChangeNumberSuccess(newNumber, oldNumber);
    }
}
