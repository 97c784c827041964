/*
 * Shows a list of contacts under a header whose search button swaps in a search bar. With more
 * than previewLimit entries, the list shows a ten-row preview and a "more" button that expands it.
 * setRecipients (posted to the main thread) and setParticipants store the full list in contacts,
 * choose visibleContacts, hand it to the adapter as items and call updateLayout. updateLayout
 * sizes the non-scrolling RecyclerView to fit every row. Search filters contacts into
 * adapter.items and shows the empty-state label when nothing matches; clearing or dismissing it
 * restores the list through setParticipants. A row tap passes its Contact to selectionListener.
 */
package com.ixnenex.octochat.views.profile;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.ThemeHelper;
import app.contacts.ContactDisplay;
import app.events2.NotificationHub;
import app.touch.RecyclerTouchListener;
import app.ui.sheets.ContactCell;
import app.util.CommonUtils;

import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.views.common.SearchBar;
import com.ixnenex.utils.StringHelper;

import java.util.ArrayList;
import java.util.List;

import net.gochat.app.R;

public class RecipientsView extends BaseView implements SearchBar.SearchBarSubmitListener, NotificationHub.NotificationListener {
    protected LinearLayout contentLayout;
    protected RecyclerView contactList;
    protected RecipientAdapter adapter;
    protected LinearLayoutManager layoutManager;
    protected LabelView emptyText;
    protected TextView titleText;
    protected SearchBar contactSearch;
    protected FrameLayout headerLayout;
    protected IconButton searchButton;

    /**
     * Full, unfiltered list from the last setRecipients or setParticipants call; search always
     * filters from this list, not from what is on screen.
     */
    protected List<Contact> contacts;

    protected IconButton moreButton;
    /**
     * Either the same list object as contacts or a new list holding its first previewLimit
     * entries.
     */
    protected List<Contact> visibleContacts;
    /**
     * Starts false and only the more button sets it true; once set, later list updates show every
     * contact.
     */
    protected boolean showAll;
    /**
     * Set to 10 in initContext; a list of exactly 10 still shows everything with no more button,
     * because the checks use a strict greater-than.
     */
    private int previewLimit;
    public ChatModel chatModel;

    /**
     * Called with the tapped row's contact; when null, taps are ignored.
     */
    public ContactSelectionListener selectionListener;

    public RecipientsView(@NonNull Context context) {
        super(context);
    }

    // MARK: - UI Setup
    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        previewLimit = 10;

        // content layout
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        // header layout (title + search)
        headerLayout = new FrameLayout(context);

        // title
        titleText = new TextView(context);
        headerLayout.addView(titleText);

        // search button
        searchButton = new IconButton(context);
        searchButton.setIconResource(ThemeHelper.getIcon("search"), 0);
        searchButton.getIcon().setColorFilter(getColor("text_color"));
        headerLayout.addView(searchButton);
        searchButton.setOnTapListener(this::onSearchTapped);

        // contact search bar
        contactSearch = new SearchBar(context);
        headerLayout.addView(contactSearch);
        contactSearch.setClearVisible(true);
        contactSearch.submitListener = this;
        contactSearch.setBarColor(getColor("app_bg"));
        // The search bar shares the header frame with the title and search button, so it starts
        // hidden and onSearchTapped later swaps it in.
        contactSearch.hide();

        applyFont(titleText, 0, 16, getColor("about_color"));

        // contact list
        contactList = new RecyclerView(context);
        layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        contactList.setLayoutManager(layoutManager);
        // Nested scrolling is off because updateLayout gives the list a fixed height for all its
        // rows, so an enclosing container does the scrolling.
        contactList.setNestedScrollingEnabled(false);
        setupAdapter();
        contactList.addOnItemTouchListener(new RecyclerTouchListener(context, contactList, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Every row comes from RecipientAdapter.onCreateViewHolder, which always creates a
                // ContactItemView, so this cast holds.
                ContactItemView contactView = (ContactItemView) view;
                Contact contact = contactView.getContact();
                if (selectionListener != null) {
                    selectionListener.onContactSelected(contact);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        // assemble content
        contentLayout.addView(headerLayout); // header with title and search
        contentLayout.addView(contactList); // contact list

        // more button
        moreButton = new IconButton(context);
        moreButton.setImageDrawable(R.drawable.arrow_down);
        moreButton.setLabelColor(getColor("about_color"));
        moreButton.setLabelSize(17);
        contentLayout.addView(moreButton);

        // assemble main view
        addView(contentLayout);
        moreButton.setOnTapListener(new IconButton.OnTapListener() {
            @Override
            public void onTap(BaseView tappedView) {
                // Setting showAll before re-running setParticipants on the stored list makes it
                // take the show-everything branch and hide this button.
                showAll = true;
                setParticipants(contacts);
            }
        });

        // empty state
        emptyText = new LabelView(context);
        emptyText.setText(ThemeHelper.getString("results_not_found"));
        emptyText.applyLabelFont(0, 14, getColor("text_color"));
        addView(emptyText);
        // Starts INVISIBLE, while setResultsFound(true) later uses GONE; inside the frame layout
        // both leave the content layout unaffected.
        emptyText.setVisibility(INVISIBLE);

        // set title
        titleText.setText(localize("Participants - 8"));
        // contacts is still null here, so updateTitle changes nothing and the title shows the text
        // set on the line before until data arrives.
        updateTitle();

        // data
        contacts = new ArrayList<>();
        showAll = false;
        // The adapter has no items yet, so this first pass gives the list zero height.
        updateLayout();
    }

    /**
     * Copies the owning view's chatModel before the base cell initializes and again before each
     * bind, so a chatModel assigned later still reaches cells on their next bind.
     */
    private class ContactItemView extends ContactCell {
        public ContactItemView(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            this.chatModel = RecipientsView.this.chatModel;
            super.initContext(context);
        }

        @Override
        public void setContact(Contact contact) {
            this.chatModel = RecipientsView.this.chatModel;
            super.setContact(contact);
        }

    }

    @Override
    public void onSearchDismissed() {
        titleText.setVisibility(VISIBLE);
        contactList.setVisibility(VISIBLE);
        searchButton.setVisibility(VISIBLE);
        contactSearch.hide();
        setResultsFound(true);

        // restore contact list
        setParticipants(contacts);
    }

    /**
     * Only toggles the empty-state label; callers handle list visibility themselves.
     */
    public void setResultsFound(Boolean hasResults) {
        if (hasResults) {
            emptyText.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(VISIBLE);
        }
    }

    protected void updateLayout() {
        // Counts adapter.items, the rows actually shown (a preview, all contacts or search hits),
        // not the full contacts list.
        int listItemCount = adapter.items != null ? adapter.items.size() : 0;
        int padding16 = dpToPx(16);
        int buttonHeight = dpToPx(40);
        int buttonIconHeight = dpToPx(20);
        // content layout
        FrameLayout.LayoutParams mainParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        contentLayout.setLayoutParams(mainParams);

        // empty state text
        FrameLayout.LayoutParams emptyTextParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, buttonHeight);
        // Pushes the label down one header height (40dp) so it appears below the title row rather
        // than over it.
        emptyTextParams.topMargin = buttonHeight;
        emptyText.setLayoutParams(emptyTextParams);
        emptyText.setTextGravity(Gravity.CENTER);

        // header layout (title + search)
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, buttonHeight);
        headerParams.bottomMargin = dpToPx(8);
        headerLayout.setLayoutParams(headerParams);

        // contact list
        int contactListHeight = dpToPx(listItemCount * 60);
        int moreButtonHeight = dpToPx(60);
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, contactListHeight);
        contactList.setLayoutParams(listParams);

        // more button
        LinearLayout.LayoutParams moreButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, moreButtonHeight);
        moreButtonParams.setMarginStart(padding16);
        moreButton.setLayoutParams(moreButtonParams);

        // more button with icon and text properly styled
        moreButton.setIconAndTextStyled(getScreenWidth(isPortrait()) - padding16, buttonIconHeight, buttonIconHeight, null, Gravity.START | Gravity.CENTER_VERTICAL, getColor("more_text_color"));

        // title
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dpToPx(24));
        titleParams.setMarginStart(padding16);
        titleParams.setMarginEnd(dpToPx(40));
        titleParams.gravity = Gravity.START | Gravity.TOP;
        titleParams.topMargin = dpToPx(16);
        titleText.setLayoutParams(titleParams);

        // title
        titleText.setGravity(Gravity.START);

        // search bar
        FrameLayout.LayoutParams searchParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        searchParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        contactSearch.setLayoutParams(searchParams);

        // search button
        FrameLayout.LayoutParams searchButtonParams = new FrameLayout.LayoutParams(dpToPx(40), dpToPx(24));
        searchButtonParams.gravity = Gravity.END | Gravity.TOP;
        searchButtonParams.topMargin = dpToPx(16);
        searchButtonParams.bottomMargin = dpToPx(8);
        searchButton.setLayoutParams(searchButtonParams);
        searchButton.layoutIconWithGravity(dpToPx(17), dpToPx(17), dpToPx(3), Gravity.START | Gravity.TOP);
    }

    /**
     * Replaces the displayed rows without touching contacts, so the full list survives a search
     * and can be restored.
     */
    public void setFilteredContacts(List<Contact> filteredContacts) {
        adapter.items = filteredContacts;
        adapter.notifyDataSetChanged();

        updateLayout();
    }

    protected void updateTitle() {
        if (contacts != null && contacts.size() > 0) {
            String title = localize("participants");
            // Replaces the "$number" placeholder in the localized template with the formatted
            // count; an empty or null list leaves the current title unchanged.
            title = title.replace("$number", CommonUtils.formatInt(contacts.size()));

            titleText.setText(title);
        }
    }

    /**
     * Defers the refresh to the main thread, so callers on other threads can trigger it;
     * refreshAdapter skips the work when no adapter exists yet.
     */
    public void refreshLater() {
        postToMainThread(this::refreshAdapter);
    }

    private void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            updateLayout();
        }
    }

    @Override
    public void onNotification(String name, Object notification) {

        // Matches the name exactly, case included. It refreshes rows, title and height from the
        // current data without rebuilding the visible list.
        if (name != null && name.equals("REFRESH_PARTICIPANTS")) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            updateTitle();
            updateLayout();
        }
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        // The new adapter takes over the current items, so the shown rows stay in place.
        List<Contact> currentItems = adapter.items;
        setupAdapter();
        adapter.items = currentItems;

        int textColor = getColor("text_color");
        int contactNameColor = getColor("about_color");

        searchButton.getIcon().setColorFilter(textColor);
        contactSearch.setBarColor(getColor("app_bg"));
        titleText.setTextColor(contactNameColor);
        emptyText.setTextColor(textColor);
        moreButton.setLabelColor(contactNameColor);
        searchButton.setIconResource(ThemeHelper.getIcon("search"), 0);
    }

    /**
     * Binds items, whichever list was assigned last, to ContactItemView rows; it never copies the
     * list.
     */
    private class RecipientAdapter extends RecyclerView.Adapter<RecipientAdapter.RecipientViewHolder> {
        protected List<Contact> items;

        @NonNull
        @Override
        public RecipientViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RecipientViewHolder(new ContactItemView(getContext()));
        }

        @Override
        public void onBindViewHolder(@NonNull RecipientViewHolder holder, int position) {
            Contact contact = items.get(position);
            holder.contactView.setContact(contact);

            // the last cell without a following more button is styled differently
            if (position == items.size() - 1) {
                // The more button's visibility is read at bind time, so setParticipants and
                // applyRecipients set it before notifyDataSetChanged for the last row's separator
                // to match.
                if (moreButton.isHidden()) {
                    holder.contactView.hideSeparator();
                } else {
                    holder.contactView.showSeparator();
                }
            } else {
                holder.contactView.showSeparator();
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows, which the binding code relies on since it only runs
            // for positions below this count.
            return items == null ? 0 : items.size();
        }

        public class RecipientViewHolder extends RecyclerView.ViewHolder {
            protected ContactItemView contactView;

            public RecipientViewHolder(View contactView) {
                super(contactView);
                this.contactView = (ContactItemView) contactView;
            }
        }
    }

    /**
     * A null list is dropped before anything is posted, so the current rows stay; otherwise the
     * update runs on the main thread.
     */
    public void setRecipients(List<Contact> updatedContacts) {
        if (updatedContacts == null) return;

        postToMainThread(() -> applyRecipients(updatedContacts));
    }

    /**
     * Does the same preview selection as setParticipants but titles the header with the
     * "broadcast_recipients_number" template instead of updateTitle.
     */
    private void applyRecipients(List<Contact> updatedContacts) {
        this.contacts = updatedContacts;

        // if too many participants, show more button
        if (updatedContacts.size() > previewLimit) {
            if (showAll) {
                // show all participants
                visibleContacts = updatedContacts;
                moreButton.hide();
            } else {
                // show only first 10 participants
                visibleContacts = new ArrayList<>();
                for (int i = 0; i < previewLimit; i++) {
                    visibleContacts.add(updatedContacts.get(i));
                }
                String moreText = ThemeHelper.getString("more_contact");
                int remaining = this.contacts.size() - previewLimit;
                moreText = moreText.replace("$count", CommonUtils.formatInt(remaining));
                this.moreButton.setText(moreText);
                this.moreButton.show();
            }
        } else {
            // if participants count is less than limit, show all
            visibleContacts = updatedContacts;
            moreButton.hide();
        }

        adapter.items = visibleContacts;
        adapter.notifyDataSetChanged();
        // The "$part" placeholder takes the full contact count, not the number of visible rows.
        titleText.setText(localize("broadcast_recipients_number").replace("$part", CommonUtils.formatInt(this.contacts.size())));
        updateLayout();
    }

    /**
     * Creates a fresh adapter with no items and attaches it, so callers must set items afterwards,
     * as onThemeChanged does.
     */
    private void setupAdapter() {
        adapter = new RecipientAdapter();
        contactList.setAdapter(adapter);
    }

    public interface ContactSelectionListener {
        void onContactSelected(Contact contact);
    }

    /**
     * Broadcasts SHOW_KEYBOARD, then hides the title and search button behind the now-visible
     * search bar and focuses its field for typing.
     */
    private void onSearchTapped(BaseView tappedView) {
        // turn keypad on
        NotificationHub.notifyEvent("SHOW_KEYBOARD");

        this.titleText.setVisibility(INVISIBLE);
        this.searchButton.setVisibility(INVISIBLE);
        contactSearch.show();
        contactSearch.searchField.requestFocus();
    }

    @Override
    public void onSearchSubmitted(String text) {
        // The host is closed before any filtering, on every submission, including an empty one.
        ChatActionController.getInstance().closeHost(getContext());

        String input = text.toLowerCase();

        if (!input.isEmpty()) {
            List<Contact> items = new ArrayList<>();

            if (contacts != null && contacts.size() > 0) {
                int length = contacts.size();
                for (int i = 0; i < length; i++) {
                    Contact contact = contacts.get(i);

                    // Contacts without an id are never matched.
                    if (contact != null && contact.getId() != null) {
                        String recipientNumber = contact.getPhoneNumber();
                        String recipientName = ChatContactManager.getInstance().isCurrentUser(contact) ? localize("you") : ContactDisplay.getDisplayName(contact);

                        // When the display name is empty or just repeats the id or phone number,
                        // the name registered for the id is used instead.
                        if (StringHelper.isNullOrEmptyString(recipientName) || recipientName.equals(contact.getId()) || recipientName.equals(recipientNumber)) {
                            recipientName = ChatContactManager.getInstance().getDisplayNameById(contact.getId()).toLowerCase();
                        }

                        if (recipientName != null && recipientNumber != null) {
                            recipientName = recipientName.toLowerCase();
                            String lowerInput = input.toLowerCase();
                            // The name is compared in lower case, the number as typed: "ann"
                            // matches "Joanna", and "555" matches "+1555123", but letters only
                            // ever match names.
                            if (recipientName.contains(lowerInput) || recipientNumber.contains(input)) {
                                items.add(contact);
                            }
                        }
                    }
                }
            }

            // Both branches push the result through setFilteredContacts so the list height follows
            // the hit count; on no hits the list collapses and the empty label shows the
            // lower-cased input in place of "$text".
            if (items.size() > 0) {
                setFilteredContacts(items);
                setResultsFound(true);
                contactList.setVisibility(VISIBLE);
            } else {
                setFilteredContacts(items);
                setResultsFound(false);
                emptyText.setText(ThemeHelper.getString("results_not_found").replace("$text", input));
                contactList.setVisibility(GONE);
            }

            // The preview button is hidden while results are shown, since search hits are never
            // cut to previewLimit.
            moreButton.hide();
        } else {
            // Empty input ends filtering. It rebuilds the preview from contacts and resets the
            // navigation bar's own search controls.
            contactList.setVisibility(VISIBLE);
            setResultsFound(true);

            // setup more button again
            setParticipants(contacts);
            mNavigationView.navBar.searchBar.setClearVisible(false);
            mNavigationView.navBar.searchButton.show();
        }
    }

    /**
     * Runs synchronously on the caller's thread, unlike setRecipients, and dereferences the list
     * without a null check.
     */
    public void setParticipants(List<Contact> updatedContacts) {
        this.contacts = updatedContacts;

        // if too many participants, show more button
        if (updatedContacts.size() > previewLimit) {
            if (showAll) {
                // show all participants
                visibleContacts = updatedContacts;
                moreButton.hide();
            } else {
                // show only first 10 participants
                visibleContacts = new ArrayList<>();
                for (int i = 0; i < previewLimit; i++) {
                    visibleContacts.add(updatedContacts.get(i));
                }
                String moreText = ThemeHelper.getString("more_contact");
                int remaining = this.contacts.size() - previewLimit;
                moreText = moreText.replace("$count", CommonUtils.formatInt(remaining));
                this.moreButton.setText(moreText);
                this.moreButton.show();
            }
        } else {
            // if participants count is less than limit, show all
            visibleContacts = updatedContacts;
            moreButton.hide();
        }

        adapter.items = visibleContacts;
        adapter.notifyDataSetChanged();
        // Unlike applyRecipients, the header here uses the "participants" template through
        // updateTitle.
        updateTitle();
        updateLayout();
    }
}
