package com.ixnenex.core.sample.model;

/**
 * Event noting that a contact was added to the group.
 */
public class GroupContactAddedMessage extends AEventMessage {
    private Contact contact;

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }
}
