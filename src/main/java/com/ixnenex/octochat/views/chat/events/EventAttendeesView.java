/*
 * Lists the contacts for one response to an event: a count header sits above a vertical
 * RecyclerView, and an empty-state panel appears when there is nobody to show. setAttendees builds
 * the header text and hands the list to AttendeeAdapter. It then switches between the list and the
 * empty panel on the main thread. showEmptyState replaces the panel's text and illustration. Rows
 * are OrganiserRowView cells that mark the event creator's contact as organiser, so rows bound
 * before setEvent show no organiser mark.
 */
package com.ixnenex.octochat.views.chat.events;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.CommonUtils;
import app.config.ThemeHelper;
import app.json.JsonUtils;
import app.ui.sheets.ContactCell;

import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.model.Event;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.views.common.ContactsPermissionView;
import com.ixnenex.utils.JidUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EventAttendeesView extends BaseView {
    protected Event event;
    protected AttendeeAdapter adapter;
    protected RecyclerView recyclerView;
    private int cellHeight;
    protected ContactsPermissionView emptyView;
    protected HeaderTextView headerLabel;

    private void hideList() {
        headerLabel.hide();
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * Runs on the main thread through setAttendees. A null or empty list hides the header and list
     * and shows the empty panel; any other list does the reverse. The adapter reloads in both
     * cases, so rows from the previous list are dropped.
     */
    private void updateContent(String headerText, List<Contact> contacts) {
        headerLabel.setText(headerText);
        if (contacts == null || contacts.size() == 0) {
            hideList();
            emptyView.show();
        } else {
            showList();
            emptyView.hide();
        }
        adapter.notifyDataSetChanged();
    }

    private void setupAdapter() {
        // A new adapter starts with null contacts, which it reports as zero items.
        adapter = new AttendeeAdapter();
        recyclerView.setAdapter(adapter);
    }

    private void showList() {
        headerLabel.show();
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        headerLabel = new HeaderTextView(context);
        addView(headerLabel);

        recyclerView = new RecyclerView(context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        setupAdapter();
        addView(recyclerView);

        int size = dpToPx(247);
        emptyView = new ContactsPermissionView(context);
        // The button is hidden, and the panel starts with the going tab's empty text and a 247dp
        // square illustration. showEmptyState later swaps the text and icon per tab.
        emptyView.button.hide();
        emptyView.setTitleDescription( localize("no_responses_yet"), localize("no_responses_yet_going_msg"));
        emptyView.setIllustrationResource(ThemeHelper.getThemedIcon("illustration_events_yes"));
        emptyView.setIllustrationSize(size, size);
        emptyView.setTitleTopMargin(dpToPx(32));
        emptyView.getTitleLabel().setGravity(Gravity.CENTER);
        addView(emptyView);
        applyBackground();
        layoutChildren();
    }

    /**
     * Stacks children by top margin. The 55dp header starts 104dp down, and the list starts at 104
     * + 55 = 159dp. The empty panel covers the whole view.
     */
    protected void layoutChildren() {
        int y = dpToPx(55);
        FrameLayout.LayoutParams headerLabelParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, y);
        headerLabelParams.topMargin = dpToPx(104);
        headerLabel.setLayoutParams(headerLabelParams);

        FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        parms.topMargin = dpToPx(104) +  y;
        recyclerView.setLayoutParams(parms);

        FrameLayout.LayoutParams emptyViewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        emptyView.setLayoutParams(emptyViewParams);
    }

    @Override
    public void dealloc() {
        super.dealloc();

        // Replacing the contacts with an empty list and notifying leaves the list with no rows
        // after teardown.
        adapter.contacts = new ArrayList<>();
        adapter.notifyDataSetChanged();
    }

    /**
     * enumType 0, 1 and 2 pick the going, not-going and maybe header strings; any other value
     * leaves the header empty. The list is stored in the adapter at once, but the reload and
     * visibility switch are posted to the main thread.
     */
    public void setAttendees(List<Contact> contacts, int enumType) {
        String headerText = "";

        int contactCount = contacts != null ? contacts.size() : 0;
        // Counts below ten get formatInt(0) prefixed. For example, 7 renders as formatInt(0)
        // followed by formatInt(7), while 12 renders as formatInt(12) alone.
        String countString = contactCount >= 10 ? CommonUtils.formatInt(contactCount) : CommonUtils.formatInt(0) + CommonUtils.formatInt(contactCount);
        switch (enumType) {
            case 0: {
                // The $count placeholder in the localized template is replaced with the count
                // string.
                headerText = localize("going_members").replace("$count", countString);
                break;
            }
            case 1: {
                headerText = localize("not_going_members").replace("$count", countString);
                break;
            }
            case 2: {
                headerText = localize("maybe_members").replace("$count", countString);
                break;
            }
        }

        adapter.contacts = contacts;
        final String finalHeaderText = headerText;
        postToMainThread(() -> {
            updateContent(finalHeaderText, contacts);
        });
    }

    public void setHeaderText(String headerText) {
        if (headerText == null) return;
        headerLabel.setText(headerText);
    }

    /**
     * Hides the header and list at once, without waiting for the main-thread post that
     * setAttendees uses.
     */
    public void showEmptyState(String title, String description, int icon) {
        hideList();
        emptyView.setTitleDescription(title, description);
        emptyView.setIllustrationResource(icon);
        emptyView.show();
    }

    public void setCellHeight(int cellHeight) {
        this.cellHeight = cellHeight;
    }

    @Override
    public void onThemeChanged(String themeName) {
        super.onThemeChanged(themeName);
        applyBackground();
        // Setting a new adapter makes the list recreate its rows so they pick up the new theme;
        // the new adapter takes over the current contacts.
        List<Contact> contacts = adapter.contacts;
        setupAdapter();
        adapter.contacts = contacts;
        headerLabel.onThemeChanged(themeName);
        // The illustration always resets to the going tab's icon here, whatever tab is shown; a
        // tab-specific icon returns only through showEmptyState.
        emptyView.setIllustrationResource(ThemeHelper.getThemedIcon("illustration_events_yes"));
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public EventAttendeesView(@NonNull Context context) {
        super(context);
    }

    private void applyBackground() {
        setBackgroundColor(getColor("bottom_sheet_bg"));
    }


    /**
     * Holds the count header text, inset 24dp from the top and 16dp from the start. setText
     * ignores null, so the previous header stays.
     */
    private class HeaderTextView extends BaseView {
        private TextView label;

        public HeaderTextView(@NonNull Context context) {
            super(context);
        }

        private void layoutLabel() {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = dpToPx(24);
            params.setMarginStart(dpToPx(16));
            label.setLayoutParams(params);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);

            label = new TextView(context);
            applyFont(label, 0, 16, getColor("about_color"));
            label.setLetterSpacing(0.01f);
            addView(label);

            layoutLabel();
        }

        @Override
        public void onThemeChanged(String themeName) {
            super.onThemeChanged(themeName);
            label.setTextColor(getColor("about_color"));
        }

        @Override
        public void setText(String text) {
            if (text == null) return;
            label.setText(text);
        }
    }

    /**
     * Binds the public contacts list directly. A null list counts as zero rows, and positions
     * beyond its size bind nothing.
     */
    public class AttendeeAdapter extends RecyclerView.Adapter<EventAttendeesView.AttendeeAdapter.AttendeeViewHolder> {
        public List<Contact> contacts;

        @Override
        public void onBindViewHolder(@NonNull EventAttendeesView.AttendeeAdapter.AttendeeViewHolder holder, int position) {
            if (contacts != null && position < contacts.size()) {
                Contact item = contacts.get(position);
                holder.row.setContact(item);
            }
        }

        @Override
        public AttendeeAdapter.AttendeeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every row is an OrganiserRowView, which keeps the cast in AttendeeViewHolder valid.
            OrganiserRowView rowView = new OrganiserRowView(parent.getContext());
            return new AttendeeAdapter.AttendeeViewHolder(rowView);
        }

        @Override
        public int getItemCount() {
            if (contacts != null) return contacts.size();
            return 0;
        }

        public class AttendeeViewHolder extends RecyclerView.ViewHolder{
            OrganiserRowView row;

            public AttendeeViewHolder(View itemView) {
                super(itemView);
                row = (OrganiserRowView) itemView;
            }
        }
    }

    private class OrganiserRowView extends ContactCell {
        public OrganiserRowView(@NonNull Context context) {
            super(context);
        }

        @Override
        public void setContact(Contact contact) {
            super.setContact(contact);
            // The base cell binds the contact first, then the event creator's JSON is parsed. With
            // no event, no non-empty creator username or no contact id, the row stays as the base
            // cell left it.
            if (event != null) {
                JSONObject organiser = JsonUtils.parseJsonObject(event.getEventCreator());
                if (organiser == null || organiser.optString("username").isEmpty()) return;

                String contactID = contact.getId();
                if (contactID == null) return;

                // The creator's username counts as a match if it equals the contact id as stored
                // or after JidUtils.stripDomain, so either id form is accepted.
                if (organiser.optString("username").equals(JidUtils.stripDomain(contactID)) || organiser.optString("username").equals(contactID)) {
                    adminLabel.setText(localize("organiser"));
                    adminLabel.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
