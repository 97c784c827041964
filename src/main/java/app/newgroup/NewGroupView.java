/*
 * A contact-picking screen for starting a group, built on ContactsView. Contacts load on a
 * background queue from the contact repository, leaving out keys that are already selected, and
 * are then handed to the adapter on the main thread. Tapping the next button turns the selected
 * JSON entries into Contact objects, adds the user's own contact, and pushes a GroupCreateView
 * with them. The list top margin is recomputed whenever the selection bar is shown or hidden.
 * Navigation-bar changes made when the view appears are partly undone when it disappears, and any
 * pending network call is cancelled then.
 */
package app.newgroup;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import app.events2.NotificationHub;

import app.config.ThemeHelper;
import app.contacts.ContactMapper;
import app.contacts3.DatabaseHub;
import app.util.CommonUtils;

import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.contacts.ContactsView;
import com.ixnenex.utils.QueueRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

import org.json.JSONObject;

public class NewGroupView extends ContactsView {
    /**
     * Latest list loaded by refreshList; contactList and the adapter are pointed at this same
     * list.
     */
    protected ArrayList<JSONObject> contactJsons;
    protected List<Contact> members;
    protected List<Contact> candidates;
    /**
     * Cancelled and cleared in viewWillDisappear, so a request does not outlive the screen.
     */
    protected Call pendingCall;

    @Override
    public void onSearchSubmit(boolean closeKeyboard) {
        if (closeKeyboard) {
            NotificationHub.notifyEvent("CLOSE_KEYBOARD");
        } else {
            NotificationHub.notifyEvent("SHOW_KEYBOARD");
        }
    }
    @Override
    public void setListTopForSelection() {
        selectedBar.show();
        updateLayoutParams();
    }
    @Override
    public void setListTopMargin() {
        selectedBar.hide();
        updateLayoutParams();
    }

    @Override
    protected void onSearchActiveChanged(boolean active) {
        if (this.mNavigationView != null) {
            this.mNavigationView.navBar.searchBar.setClearVisible(active);
        }
    }

    @Override
    protected void setNavigationVisible(boolean visible) {
        // Acts only while this screen is the navigation's current view, so a screen pushed on top
        // keeps its own attachment popup state.
        if (this.mNavigationView != null && this.mNavigationView.getCurrentView() instanceof NewGroupView) {
            if (visible) {
                this.mNavigationView.showAttachmentPopup();
            } else {
                this.mNavigationView.hideAttachmentPopup();
            }
        }
    }

    @Override
    protected void initContext(Context context) {
        // The base setup runs first. This screen then starts with the selection bar hidden and an
        // empty contact list, wires the next button to confirmMembers, and lays out for the
        // hidden-bar case.
        super.initContext(context);
        this.titleColor = getColor("about_color");
        selectedBar.hide();
        contactJsons = new ArrayList<>();
        nextButton.setOnTapListener(this::onConfirmTap);
        updateLayoutParams();
    }

    public NewGroupView(@NonNull Context context) {
        super(context);
    }

    private void onConfirmTap(BaseView view) {
        confirmMembers();
    }

    protected void confirmMembers() {
        // A null or empty selection shows the minimum-participants alert and opens nothing.
        if (selectedItems == null || selectedItems.size() < 1) {
            showMinimumError();
        } else {
            if (this.mNavigationView != null) {
                this.mNavigationView.navBar.searchBar.searchField.setText("");
            }
            List<Contact> participateContacts = new ArrayList<>();
            // A one-element list holding only the user's own contact, passed as the second
            // argument of openMemberPicker.
            List<Contact> ceoContact = new ArrayList<>();
            Contact ceoContactAdd= ChatContactManager.getInstance().getOwnContact();
            ceoContact.add(ceoContactAdd);

            // Entries are skipped when their JSON is null, when the username is empty (optString
            // gives "" when it is missing), when it is the current user, or when mapping returns
            // null. For example, a selection {a, b, self} yields [a, b, own], so the own contact
            // appears once, at the end.
            for (String key : selectedItems.keySet()) {
                JSONObject json = selectedItems.get(key);
                if(json == null) continue;
                String memberId = json.optString("username");
                if(memberId.isEmpty()) continue;
                if(ChatContactManager.getInstance().isCurrentUserId(memberId)) continue;
                Contact contact = ContactMapper.contactFromJson(json);
                if (contact != null) {
                    participateContacts.add(contact);
                }
            }
            participateContacts.add(ceoContactAdd);
            this.openMemberPicker(participateContacts, ceoContact);
        }
    }

    protected void showMinimumError() {
        // The alert text is looked up by the localization key, not shown literally.
        App.instance.showAlertPopup(localize("group_minimum_participants"));
    }

    protected void openMemberPicker(List<Contact> members, List<Contact> candidates) {
        // The participants go into GroupCreateView's first list and the own-contact list into its
        // second; the new view is then pushed with a true flag.
        GroupCreateView view = new GroupCreateView(getContext());
        view.setParticipants(members, candidates);
        setNavigationViewItemState(view, true);
    }

    @Override
    public void onQueryChanged(String query) {
        // Every query change refilters the list immediately, with no debounce.
        filterContacts(query);
    }

    @Override
    public void setSearchActive(boolean hidden) {
        // Despite its name, a true parameter hides the attachment popup and false shows it, under
        // the same current-view guard as setNavigationVisible.
        if (this.mNavigationView != null && this.mNavigationView.getCurrentView() instanceof NewGroupView) {
            if (hidden) {
                this.mNavigationView.hideAttachmentPopup();
            } else {
                this.mNavigationView.showAttachmentPopup();
            }
        }
    }

    @Override
    public void onSearchBack() {
    }

    protected void refreshList(boolean scrollToTop) {
        // Snapshot of the selected keys, or null when there is no selection map. If copying the
        // live key set throws, for example because it changed during iteration on this background
        // thread, the keys are copied from a clone of the map instead.
        ArrayList selectedList = null;
        try {
            selectedList = selectedItems != null ? new ArrayList<>(selectedItems.keySet()) : null;
        }catch (Exception e){
            selectedList = selectedItems != null ? new ArrayList<>(((HashMap) selectedItems.clone()).keySet()) : null;
        }

        // The repository query runs on the calling thread, which is the contacts queue when
        // reached through reloadContactsAsync; only the adapter update is posted to the main
        // thread.
        contactJsons = DatabaseHub.goChatContactRepository.getUnlinkedContactsExcept(selectedList);
        contactList = contactJsons;

        this.postToMainThread(new Runnable() {
            @Override
            public void run() {
                adapter.setItems(contactJsons);
                adapter.notifyDataSetChanged();
            }
        });
    }

    public void setupGroup(List<Contact> members, List<Contact> candidates) {
        // Only stores the two lists; no code in this class reads them back.
        this.members = members;
        this.candidates = candidates;
    }

    @Override
    public void onNavBarClick(int index, JSONObject item) {
        // The base handling runs first. Index 3 then opens search, focuses the field, asks for the
        // keyboard and shows the attachment popup.
        super.onNavBarClick(index, item);
        if (index == 3) {
            mNavigationView.showSearchView();
            this.mNavigationView.navBar.searchBar.searchField.requestFocus();
            NotificationHub.notifyEvent("SHOW_KEYBOARD");
            this.mNavigationView.attachmentPopup.show();
        }
    }

    @Override
    protected void reloadContactsAsync(final boolean forceRefresh, final boolean refreshSelection) {
        // Caps selection at 100 and builds the limit message by replacing "$max" with the
        // formatted 100.
        this.maxReachedMessage = ThemeHelper.getString("max_group_members_limit").replace("$max", CommonUtils.formatInt(100));
        this.maxSelectionCount = 100;
        // The forceRefresh value is what loadContacts passes to refreshList as its scrollToTop
        // argument.
        QueueRegistry.readContactsQueue.execute(() -> loadContacts(forceRefresh));
    }

    private void loadContacts(boolean refreshSelection) {
        refreshList(refreshSelection);
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        // Replaces the navigation bar's contents with a back button, a search button 16 dp in, and
        // a start-aligned "new_group" title, then makes this view the search bar's listener.
        super.viewWillAppear(animated);
        this.mNavigationView.hideAllBars();
        this.mNavigationView.showSearchButtonAt(dpToPx(16));
        this.mNavigationView.showBackButton();
        this.mNavigationView.setTitle(localize("new_group"));
        this.mNavigationView.alignTitleStart(true);
        this.mNavigationView.navBar.searchBar.listener = this;
    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        // Undoes the start alignment set in viewWillAppear, which is needed because the navigation
        // view is shared with other screens.
        super.viewWillDisappear(animated);
        if (this.mNavigationView != null) {
            this.mNavigationView.alignTitleStart(false);
        }
        if (this.pendingCall != null) {
            this.pendingCall.cancel();
            this.pendingCall = null;
        }
    }

    @Override
    public void updateLayoutParams() {
        // Worked example: with the bar hidden the list starts 56 dp down. With the bar shown, the
        // bar sits at 56 dp with a height of 95 dp, and the list starts at 56 + 95 = 151 dp.
        int baseTopMargin = dpToPx(56);
        int size = dpToPx(75);
        int floatMargin = dpToPx(15);
        int selectedBarHeight = dpToPx(95);
        int topMargin = baseTopMargin;
        if(!selectedBar.isHidden()){
            FrameLayout.LayoutParams selectedParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, selectedBarHeight);
            selectedParams.topMargin = baseTopMargin;
            selectedBar.setLayoutParams(selectedParams);
            topMargin += selectedBarHeight;
        }
        FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        listParams.setMargins(0, topMargin, 0, 0);
        this.recyclerView.setLayoutParams(listParams);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.setMarginEnd(floatMargin);
        params.bottomMargin = floatMargin;
        // Placing the 75 dp button 15 dp from the bottom and end edges.
        params.gravity = Gravity.BOTTOM | Gravity.END;

        FrameLayout frameLayout = this.nextButton;
        // The button is resized only if it exists.
        if (frameLayout != null) {
            frameLayout.setLayoutParams(params);
            this.nextButton.setIconSize(size, size, 17);
        }
    }

}
