/*
 * Handles completion of the vCard fetch started by VCardLookupCallback. On success it reads the
 * vCard for the same jid from the local repository and hands it to the chat view with the stored
 * user info. On error it clears the chat view's historyCall.
 */
package com.ixnenex.octochat.views.chat;

import com.ixnenex.model.Vcard;

import app.callback.CompletionCallback;

import app.contacts3.DatabaseHub;

final class ContactFetchCallback implements CompletionCallback {
    final VCardLookupCallback lookup;

    @Override
    public void onSuccess() {
        Vcard vcard = DatabaseHub.vcardRepository.findVcardByJid(lookup.jid);
        lookup.chatView.updateContactFromVcard(vcard, lookup.object);
    }

    ContactFetchCallback(VCardLookupCallback caller) {
        lookup = caller;
    }

    @Override
    public void onError(int result) {
        lookup.chatView.historyCall = null;
    }
}
