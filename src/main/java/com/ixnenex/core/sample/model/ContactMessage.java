package com.ixnenex.core.sample.model;

import java.util.List;

/**
 * Message sharing one contact or a list of them; the two fields are set independently.
 */
public class ContactMessage extends AMessage {
    private Contact mContact;
    private List<Contact> mContacts;

    public Contact getContact() {
        return mContact;
    }

    public List<Contact> getContacts() {
        return mContacts;
    }

    public void setContact(Contact contact) {
        mContact = contact;
    }

    public void setContacts(List<Contact> contacts) {
        mContacts = contacts;
    }
}
