/*
 * Receives the JSON result of the same fetch. Any result only clears the chat view's historyCall;
 * applying the contact is left to ContactFetchCallback.
 */
package com.ixnenex.octochat.views.chat;

import com.ixnenex.utils.ContactManager;

import org.json.JSONObject;

final class ContactFetchListener implements ContactManager.JsonCallback {
    final VCardLookupCallback lookup;

    ContactFetchListener(VCardLookupCallback caller) {
        lookup = caller;
    }

    @Override
    public void onJsonResult(JSONObject object) {
        lookup.chatView.historyCall = null;
    }
}
