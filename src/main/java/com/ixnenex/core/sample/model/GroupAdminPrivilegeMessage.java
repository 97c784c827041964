package com.ixnenex.core.sample.model;

/**
 * Event noting that a contact was made a group admin.
 */
public class GroupAdminPrivilegeMessage extends AEventMessage {
    private Contact contact;

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }
}
