package broadcast;

import android.content.Context;

import androidx.annotation.NonNull;

import app.newgroup.NewGroupView;

import com.ixnenex.core.sample.model.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * Contact picker for a new broadcast list; the chosen contacts, less the own account, go on to the
 * broadcast creation screen as its recipients.
 */
public class BroadcastView extends NewGroupView {

    public BroadcastView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void openMemberPicker(List<Contact> members, List<Contact> candidates) {
        updateRecipients(members, candidates);
    }

    /**
     * Opens the broadcast creation with addContacts as recipients, leaving out removeContacts.
     */
    public void updateRecipients(List<Contact> addContacts, List<Contact> removeContacts) {
        List<Contact> recipients = new ArrayList<>();
        for (Contact contact : addContacts) {
            if (!containsId(removeContacts, contact.getId())) {
                recipients.add(contact);
            }
        }
        setupGroup(recipients, removeContacts);
        BroadcastCreateView view = new BroadcastCreateView(getContext());
        view.setParticipants(recipients, removeContacts);
        setNavigationViewItemState(view, true);
    }

    private static boolean containsId(List<Contact> contacts, String id) {
        if (contacts == null || id == null) return false;
        for (Contact contact : contacts) {
            if (contact != null && id.equals(contact.getId())) return true;
        }
        return false;
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        this.mNavigationView.setTitle(localize("new_broadcast"));
    }
}
