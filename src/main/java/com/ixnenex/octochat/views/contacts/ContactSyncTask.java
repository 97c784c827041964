/*
 * Reloads the contacts list from the first page only when its payload is a ContactResult, and
 * ignores any other payload. ContactsView2 posts it after a SYNC notification with status 0.
 */
package com.ixnenex.octochat.views.contacts;

import com.ixnenex.core.sample.model.ContactResult;

class ContactSyncTask implements Runnable {
    final ContactsView2 contactsView;

    final Object payload;

    ContactSyncTask(ContactsView2 contactsView, Object payload) {
        super();

        this.contactsView = contactsView;

        this.payload = payload;
    }

    @Override
    public void run() {
        if (payload instanceof ContactResult) {
            ContactResult result = (ContactResult) payload;

            contactsView.initContacts("SYNC->");
        }
    }
}
