/*
 * Replaces token forwarding: a new token is logged and stored under "firebase_token" in
 * AppPreferences instead of going to the handler, while message delivery is inherited unchanged.
 */
package com.ixnenex.core.service;

import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.Logger;

public class FirebaseService extends FirebaseMessageService {
    @Override
    public void onNewToken(String s) {
        Logger.logError("FirebaseService", "onNewToken: \n" + s);
        AppPreferences.instance.putString("firebase_token", s);
    }
}
