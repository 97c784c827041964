/*
 * On a time change broadcast, drops the stored NTP_TIME_DIFF preference and, when the network is
 * available, asks Core to check available domains.
 */
package com.ixnenex.octochat.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.Logger;

/**
 * Time change receiver
 */

public class TimeChangeReceiver extends BroadcastReceiver {
    private static final String logTag = TimeChangeReceiver.class.getSimpleName();
    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.debug(logTag, "-->Time changed!!!!");

        AppPreferences.instance.removeKey("NTP_TIME_DIFF");
        // Offline, no domain check follows that time change.
        if(ChatActionController.getInstance().isNetworkAvailable()) {
            Core.INSTANCE.checkAvailableDomain();
        }
    }
}
