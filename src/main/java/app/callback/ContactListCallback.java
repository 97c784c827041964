/*
 * Delivers a loaded list of library Contact models, or an integer error code.
 */
package app.callback;

import com.ixnenex.library.models.Contact;

import java.util.List;

public interface ContactListCallback {
    void onContactsLoaded(List<Contact> contacts);
    void onError(int code);
}
