package com.ixnenex.core.sample.model;

/**
 * Event noting that a contact was removed from the group.
 */
public class GroupContactRemovedMessage extends AEventMessage {
    private Contact contact;

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }
}
