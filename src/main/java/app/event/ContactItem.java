/*
 * Bundles a name string with a Contact as a CoreResult; both are stored exactly as passed, with no
 * checks, and read back through getters.
 */
package app.event;

import com.ixnenex.core.sample.model.Contact;

public class ContactItem extends CoreResult {
    private String name;
    private Contact contact;

    public ContactItem(String name, Contact contact) {
        super();
        this.name = name;
        this.contact = contact;
    }

    public String getName() {
        return this.name;
    }

    public Contact getContact() {
        return this.contact;
    }
}
