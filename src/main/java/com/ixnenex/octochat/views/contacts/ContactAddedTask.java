/*
 * Reloads the contacts list from the first page by calling initContacts with the CONTACT_ADDED
 * source tag.
 */
package com.ixnenex.octochat.views.contacts;

class ContactAddedTask implements Runnable {
    final ContactsView2 contactsView;

    ContactAddedTask(ContactsView2 contactsView) {
        super();

        this.contactsView = contactsView;
    }

    @Override
    public void run() {
        contactsView.initContacts("CONTACT_ADDED->");
    }
}
