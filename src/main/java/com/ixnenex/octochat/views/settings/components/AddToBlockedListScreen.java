/*
 * Reuses the contact picker from NewGroupView to choose contacts for the blocked list.
 * reloadContactsAsync resets the selection limit and runs loadContacts on the read-contacts queue.
 * loadContacts fetches the unlinked contacts that are not already selected and posts
 * refreshAdapter to the main thread. BlockedContactAdapter binds each row and refreshes its
 * blocked status. confirmMembers maps the selected JSON entries to Contact objects, drops the
 * current user, and passes the list to selectionListener.
 */
package com.ixnenex.octochat.views.settings.components;

import android.content.Context;

import androidx.annotation.NonNull;

import app.contacts.ContactMapper;
import app.contacts3.DatabaseHub;
import app.newgroup.NewGroupView;

import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.contacts.ContactsView;
import com.ixnenex.utils.QueueRegistry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AddToBlockedListScreen extends NewGroupView {
    public class BlockedContactAdapter extends ContactsView.ContactsAdapter {

        @Override
        public void onBindViewHolder(@NonNull ContactViewHolder contactViewHolder, int i) {
            // Returns early when there are no items, so an empty or null list leaves the holder as
            // it is.
            if (items == null || items.size() == 0) {
                return;
            }

            // Skips positions past the end of items, so items.get(i) below cannot throw.
            if(i>= items.size()) {
                return;
            }

            contactViewHolder.contactCell.setData(items.get(i));
            contactViewHolder.contactCell.setCheckVisible(selectable);
            // Runs after setData, so the blocked marker reflects the contact just bound.
            contactViewHolder.contactCell.updateBlockedStatus();
        }
    }

    /**
     * The body is empty, so tapping a contact on this screen does nothing here.
     */
    @Override
    protected void showUnblockPrompt(JSONObject contact, ContactsView cvc) {
    }

    protected void refreshAdapter() {
        adapter.setItems(contactJsons);
        adapter.notifyDataSetChanged();
    }

    private void loadContacts() {
        // Stays null when nothing is selected, so the repository receives null rather than an
        // empty list.
        ArrayList<String> ids = null;

        if (selectedItems != null) {
            ids =new ArrayList<>(selectedItems.keySet());
        }

        // The same list becomes both the adapter's items, through refreshAdapter, and contactList.
        contactJsons =  DatabaseHub.goChatContactRepository.getUnlinkedContactsExcept(ids);

        contactList = contactJsons;

        // loadContacts runs on QueueRegistry.readContactsQueue, so the adapter update is posted to
        // the main thread.
        postToMainThread(() -> refreshAdapter());
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // This runs after super.initContext, so recyclerView already exists when the adapter is
        // attached.
        adapter = new BlockedContactAdapter();

        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void confirmMembers() {
        // At least one selection is required; otherwise showMinimumError shows an alert and
        // nothing is passed on.
        if (selectedItems == null || selectedItems.size() < 1) {
            showMinimumError();

            return;
        }

        if (mNavigationView != null) {
            mNavigationView.navBar.searchBar.searchField.setText("");
        }

        List<Contact> items = new ArrayList<>();
        Contact ai;
        JSONObject contact;
        Contact ownCi = ChatContactManager.getInstance().getOwnContact();

        for (String key : selectedItems.keySet()) {
            contact = selectedItems.get(key);
            ai = ContactMapper.contactFromJson(contact);

            // A contact is kept only when the own contact is known and the mapped id is non-null
            // and not the current user's. When there is no own contact, items stays empty.
            if(ownCi != null) {
                if(ai.getId() !=null) {
                    if(!ChatContactManager.getInstance().isCurrentUserId(ai.getId()))  {
                        items.add(ai);
                    }
                }
            }
        }

        setNavigationFlag(true);

        if (selectionListener != null) {
            selectionListener.onContactsSelected(items);
        }
    }

    @Override
    protected void reloadContactsAsync(boolean flag1, boolean flag2) {
        // Sets the limit fields to an empty message and -1 before every load. Both boolean
        // arguments are ignored.
        maxReachedMessage = "";
        maxSelectionCount = -1;

        QueueRegistry.readContactsQueue.execute(() -> loadContacts());
    }

    @Override
    protected void showMinimumError() {
        // Reuses the group message key "group_minimum_participants" for the empty-selection alert.
        App.instance.showAlertPopup(localize("group_minimum_participants"));
    }

    @Override
    public void viewWillAppear(Boolean b) {
        super.viewWillAppear(b);

        // The title is set after super.viewWillAppear, so it replaces any title the base screen
        // sets.
        mNavigationView.setTitle(localize("add_to_blocked_list"));
        mNavigationView.setTitleGravityStart();
    }

    public AddToBlockedListScreen(@NonNull Context context) {
        super(context);
    }
}
