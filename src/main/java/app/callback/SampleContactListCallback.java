/*
 * Delivers Contact objects from the core sample model package, or an error code.
 */
package app.callback;

import com.ixnenex.core.sample.model.Contact;

import java.util.List;

public interface SampleContactListCallback {
    void onContactsLoaded(List<Contact> contacts);
    void onError(int code);
}
