/*
 * Handles the server reply to an unblock request that UnblockDelegate sends. onJsonObject reads
 * the view, contact and name from the delegate and reposts to the view's main thread. There the
 * loader is hidden, and then either a failure message naming the contact is shown, or the contact
 * leaves the list and the success popup appears.
 */
package com.ixnenex.octochat.views.ewallet;

import app.listener.JsonObjectListener;

import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.views.common.LoaderPopupView;

import org.json.JSONObject;

import app.util.Logger2;

class UnblockCallback implements JsonObjectListener {

    final UnblockDelegate delegate;

    private void handleUnblockResponse(JSONObject response, Contact contact, String name) {
        LoaderPopupView.getInstance().hide();

        // Any "error" key, whatever its value, counts as failure.
        if (response == null || response.has("error")) {
            String msg = delegate.blockedView.localize("unblock_contact_failed").replace("$contactName", name);
            ChatActionController.getInstance().showInfoMessage(msg);

        } else {
            // A failed removal is only logged; the adapter is still refreshed and success is still
            // shown.
            if (!delegate.blockedView.blockedContacts.remove(contact)) {
                Logger2.error(BlockedContactsView.TAG, "couldn't remove contact from array!!");
            }
            delegate.blockedView.adapter.notifyDataSetChanged();
            delegate.blockedView.showUnblockedMessage(name);
        }
    }

    UnblockCallback(UnblockDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onJsonObject(JSONObject response) {
        UnblockDelegate unblockDelegate = this.delegate;
        BlockedContactsView blockedView = unblockDelegate.blockedView;
        Contact contact = unblockDelegate.contact;
        String name = unblockDelegate.displayName;
        UnblockCallback callback = this;
        blockedView.postToMainThread(()-> callback.handleUnblockResponse(response, contact, name));
    }
}
