/*
 * Carries a list of Contact objects as a CoreResult, storing the caller's list reference and
 * returning it from getContacts.
 */
package app.event;

import com.ixnenex.core.sample.model.Contact;

import java.util.List;

public class ContactList extends CoreResult {
    private List<Contact> contacts;

    public ContactList(List<Contact> contacts) {
        super();
        this.contacts = contacts;
    }

    public List<Contact> getContacts() {
        return this.contacts;
    }
}
