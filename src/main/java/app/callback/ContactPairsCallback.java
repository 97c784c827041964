/*
 * Delivers two lists of Contact models, each entry paired with a Date: one list of blocked
 * contacts, one of hidden contacts.
 */
package app.callback;

import android.util.Pair;

import com.ixnenex.core.sample.model.Contact;

import java.util.Date;
import java.util.List;

public interface ContactPairsCallback {
    void onPairsLoaded(List<Pair<Contact, Date>> blocked, List<Pair<Contact, Date>> hidden);
}
