/*
 * Gson type token that resolves to List<Contact> for ContactApi's roster parsing, and keeps the
 * ContactApi that created it.
 */
package app.call2;

import com.google.gson.reflect.TypeToken;
import com.ixnenex.library.models.Contact;

import java.util.List;

// Gson type token for a list of contacts
class ContactListTypeToken extends TypeToken<List<Contact>> {
    final ContactApi contactApi;
    ContactListTypeToken(ContactApi contactApi) {
        super();
        this.contactApi = contactApi;
    }
}
