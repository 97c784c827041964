/*
 * Searches the call log and the phone contacts for the text in the navigation bar's search field
 * and shows the matches in two stacked sections, call logs and other contacts. search starts a
 * worker thread that filters the calls, groups the matches by sender, asks the contact repository
 * for contacts, and hands everything to postResults. postResults shows the results on the main
 * thread only if the worker is still the current searchThread, so an older search that finishes
 * late is dropped. Each section is a header above a RecyclerView whose ResultsAdapter mode decides
 * both which data it reads and which cell class it creates.
 */
package com.ixnenex.octochat.views.chat.components;

import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.calls.CallCell;
import app.calls.ContactCell;
import app.config.ThemeHelper;
import app.contacts3.DatabaseHub;
import app.core.Logger2;
import app.events2.NotificationHub;
import app.json.JsonUtils;
import app.touch.RecyclerTouchListener;
import app.util.CommonUtils;

import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.core.sample.model.Call;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.octochat.backend.managers.CallLogManager2;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.chatkit.utils.DateFormatter;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.cells.TwoLineCell;
import com.ixnenex.octochat.core.cells.chat.ChatCell2;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.utils.MessageHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatSearchView extends NavBarMenuView {

    private NestedScrollView scrollView;
    private LinearLayout container;

    private ResultSection recentSection;
    private ResultSection contactSection;

    /**
     * Receives taps and selections from call rows, and is also handed to each contact cell as its
     * delegate; while null, taps on recent rows do nothing.
     */
    public SelectionListener listener;

    /**
     * Shows the not-found message. It sits over the scroll view in the same frame, and
     * setEmptyVisible controls it with inverted meaning.
     */
    protected TextView emptyView;
    /**
     * The worker of the latest non-empty search, or null. postResults compares against it to
     * decide whether results are still wanted.
     */
    private Thread searchThread;

    public ChatSearchView(@NonNull Context context) {
        super(context);
    }

    /**
     * Both sections are shown first and then hidden one by one if empty. If all three inputs are
     * empty, "$text" in the not-found string is replaced by the raw query, so "ann" shows that
     * text with ann in place.
     */
    private void showResults(JSONArray successfulCalls, List filteredCalls, JSONArray contacts, String query) {
        showSections();

        if (successfulCalls.length() <= 0 && filteredCalls.size() <= 0 && contacts.length() <= 0) {
            hideSections();
            setEmptyVisible(false);
            emptyView.setText(ThemeHelper.getString("results_not_found").replace("$text", query));
        } else {
            // The recent section stays visible if either the grouped array or the flat filtered
            // list has entries, but its rows come only from the grouped array.
            if (filteredCalls.size() <= 0 && successfulCalls.length() <= 0)
                recentSection.hide();
            else recentSection.setRecentCalls(successfulCalls, filteredCalls);

            if (contacts.length() > 0)
                contactSection.setContacts(contacts);
            else
                contactSection.hide();

            setEmptyVisible(true);
        }
    }

    /**
     * Resets the whole search UI. It hides the clear button, the navigation search view, both
     * sections and this panel, and passes false so the empty label becomes visible again.
     */
    private void closeSearch() {
        mNavigationView.navBar.searchBar.setClearVisible(false);
        mNavigationView.hideSearchView();
        hideSections();
        hide();
        setEmptyVisible(false);
    }

    private void postResults(String query, JSONArray successfulCalls, List<Call> filteredCalls, JSONArray contacts) {
        // This runs on the worker, so the captured thread identifies which search produced these
        // results.
        final Thread caller = Thread.currentThread();
        postToMainThread(() -> {
            // search sets searchThread to a new thread or to null before any later search, so a
            // stale worker fails this check and its results are discarded.
            if (caller == searchThread)
                showResults(successfulCalls, filteredCalls, contacts, query);
        });
    }

    private void hideSections() {
        recentSection.hide();
        contactSection.hide();
    }

    private void showSections() {
        recentSection.show();
        contactSection.show();
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        // Builds scroll view, then vertical container, then the recent and contact sections in
        // that order, with the empty label added after the scroll view so it draws above it.
        scrollView = new NestedScrollView(context);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);

        recentSection = new ResultSection(context);
        recentSection.setTitle(ThemeHelper.getString("call_logs").toUpperCase());
        // The mode must be set before the adapter creates any holder, because onCreateViewHolder
        // picks CallCell or ContactCell from it.
        recentSection.adapter.mode = ResultsAdapter.MODE_TEXT;
        recentSection.list.addOnItemTouchListener(new RecyclerTouchListener(context, recentSection.list, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Recent rows are created as CallCell in MODE_TEXT, so the cast holds for this
                // list.
                CallCell cell = (CallCell) view;
                if (listener != null) {
                    listener.onAvatarTapped(cell);
                    hide();
                }
            }
            @Override
            public void onItemLongClick(View view, int position) { }
        }));

        contactSection = new ResultSection(context);
        contactSection.setTitle(ThemeHelper.getString("other_contacts").toUpperCase());
        // This list gets no touch listener here; contact rows reach the listener through the
        // delegate set in onBindViewHolder.
        contactSection.adapter.mode = ResultsAdapter.MODE_PHONE_CONTACTS;

        addView(scrollView);
        scrollView.addView(container);

        container.addView(recentSection);
        container.addView(contactSection);

        emptyView = new TextView(context);

        emptyView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        applyFont(emptyView, Typeface.NORMAL, 14, getColor("text_color"));
        addView(emptyView);
        layoutViews();
    }

    // Groups calls by sender; marks the first call of each day within a group
    protected JSONArray groupCallsByDay(List<Call> items) {
        // Returns null for a null list, and an empty array for an empty list.
        JSONArray sorted = null;

        if (items != null) {
            // Works on a copy because grouped calls are removed from it while scanning; the
            // caller's list keeps all its entries.
            ArrayList<Call> cloned = new ArrayList<>(items);
            Date lastCallDate = null;
            sorted = new JSONArray();

            for (int i=0; i<cloned.size(); i++) {
                Call call =  cloned.get(i);
                ArrayList<Call> callsOfTheDay = new ArrayList<>();
                callsOfTheDay.add(call);

                // The first call of each group always starts a day, and only that call has its
                // selection cleared here.
                call.setIsFirstCallInDay(true);
                call.setIsCellSelected(false);
                lastCallDate = call.getDate();

                // Gathers every later call from the same sender, not only adjacent ones. For
                // senders A,B,A,A the result is [A1,A3,A4] and [B2], with each group ordered as in
                // the input.
                for (int j=i+1; j<cloned.size(); j++) {
                    Call nextItem = cloned.get(j);

                    if (isSameSender(call, nextItem)) {
                        cloned.remove(j);
                        callsOfTheDay.add(nextItem);
                        // Within a sender group a call opens a new day when its date differs
                        // from the previous call kept in that group.
                        nextItem.setIsFirstCallInDay(lastCallDate == null || !DateFormatter.isSameDay(lastCallDate, nextItem.getDate()));

                        lastCallDate = nextItem.getDate();
                        // The removal shifted the next item into index j, so j is stepped back to
                        // examine it.
                        j--;
                    }
                }
                // Each element is a list of Call, which onBindViewHolder reads back as one row.
                sorted.put(callsOfTheDay);
            }
        }
        return sorted;
    }

    /**
     * True hides the label, meaning results are present, and false shows it. Because the parameter
     * is a boxed Boolean, passing null throws on unboxing.
     */
    public void setEmptyVisible(Boolean show) {
        if (show)
            emptyView.setVisibility(View.GONE);
        else emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Calls whose fromUser is null or empty never match anything, so each one forms a group of its
     * own in groupCallsByDay.
     */
    protected boolean isSameSender(Call call, Call nextItem) {
        boolean isSameSender = false;
        if (!StringUtils.isNullOrEmpty(call.getFromUser()) && !StringUtils.isNullOrEmpty(nextItem.getFromUser()))
            isSameSender = call.getFromUser().equals(nextItem.getFromUser());

        return isSameSender;
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        emptyView.setTextColor(getColor("text_color"));
        // Each section's own override rebinds its rows as well as recolouring its header.
        contactSection.onThemeChanged(theme);
        recentSection.onThemeChanged(theme);
    }

    protected void layoutViews() {
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(scrollParams);

        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(containerParams);

        // One params object is shared by both sections, so changing it later would affect both.
        LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        recentSection.setLayoutParams(sectionParams);
        contactSection.setLayoutParams(sectionParams);


        // The label is a fixed 20dp tall and centred in the frame, so it stays on one line.
        FrameLayout.LayoutParams emptyParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(20));
        emptyParams.gravity = Gravity.CENTER;
        emptyView.setLayoutParams(emptyParams);


    }

    /**
     * Result View
     */
    private class ResultSection extends BaseView {

        /**
         * A 30dp header drawn above the list. layoutHeader offsets the list by the same height so
         * the two don't overlap.
         */
        private LabelView header;
        private RecyclerView list;

        /**
         * Each section owns its own adapter, and the outer view sets its mode and data directly.
         */
        public ResultsAdapter adapter;

        public ResultSection(@NonNull Context context) {
            super(context);
        }

        /* ****************************** */
        /*        INITIALIZATION          */
        /* ****************************** */

        private void setColors() {
            // The header may still be null if this runs before initContext creates it.
            if (header != null) {
                header.setTextColor(this.getColor("about_color"));
                header.setBackgroundColor(this.getColor("search_category_bg"));
            }
            setBackgroundColor(getColor("bottom_sheet_bg"));
        }

        @Override
        protected void initContext(Context context) {
            // Children are created after the base setup, and colours are applied last once the
            // header exists.
            super.initContext(context);

            header = new LabelView(context);
            header.applyLabelFont(Typeface.NORMAL, 12, getColor("about_color"));
            addView(header);

            list = new RecyclerView(context);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            list.setLayoutManager(layoutManager);
            adapter = new ResultsAdapter();
            list.setAdapter(adapter);
            addView(list);

            layoutHeader();
            setColors();
        }

        /* ****************************** */
        /*            PUBLIC API          */
        /* ****************************** */

        public void setRecentCalls(JSONArray calls, List<Call> filteredCalls) {
            // Replaces the group array wholesale and rebinds every row. The flat list parameter is
            // not stored.
            adapter.callGroups = calls;
            adapter.notifyDataSetChanged();
        }

        public void setContacts(JSONArray contacts) {
            adapter.contacts = contacts;
            adapter.notifyDataSetChanged();
        }

        /* ****************************** */
        /*        INTERNALS               */
        /* ****************************** */

        protected void layoutHeader() {
            // The list's top margin equals the header height, so the list starts just below the
            // header.
            int headerHeight = dpToPx(30);

            int labelPadding = dpToPx(16);
            FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
            header.setLayoutParams(headerParams);
            header.setGravityAndMargin(Gravity.START | Gravity.CENTER_VERTICAL,labelPadding);

            FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            listParams.topMargin = headerHeight;
            list.setLayoutParams(listParams);

        }

        /* ******************** */
        /*    POLYMORPHISM      */
        /* ******************** */

        @Override
        public void onThemeChanged(String theme) {
            super.onThemeChanged(theme);
            // Rebinding every row lets each contact cell pick up the new theme through
            // onThemeChanged in onBindViewHolder.
            adapter.notifyDataSetChanged();
            setColors();

        }

        public void setTitle(String title) {
            header.setText(title);
        }
    }


    /**
     * Holds contacts and callGroups separately; mode decides which one drives the item count, the
     * binding and the cell class.
     */
    public class ResultsAdapter extends RecyclerView.Adapter<ResultsAdapter.ResultHolder> {

        public static final int MODE_TEXT = 0;
        public static final int MODE_PHONE_CONTACTS = 1;

        public int mode = MODE_TEXT;
        JSONArray contacts, callGroups;
        /**
         * An adapter-level cell, separate from each holder's cell; recycleCell acts only on this
         * one.
         */
        protected ChatCell2 cell;

        @Override
        public void onBindViewHolder(@NonNull ResultHolder holder, int position) {
            try {
                switch (mode){
                    case MODE_PHONE_CONTACTS:
                        // Positions beyond the data are skipped rather than failing, which covers
                        // rows bound just after the data shrank.
                        if (contacts != null && position < contacts.length()) {
                            JSONObject contact = contacts.optJSONObject(position);
                            ((ContactCell)holder.cell).setContact(contact);
                            ((ContactCell)holder.cell).setDelegate(listener);
                            ((ContactCell)holder.cell).onThemeChanged(ThemeHelper.theme);
                            // Only the last contact row hides its separator. In a list of three,
                            // rows 0 and 1 show it and row 2 hides it.
                            if (position == contacts.length() - 1)
                                holder.cell.hideSeparator();
                            else holder.cell.showSeparator();

                        }
                    break;

                    case MODE_TEXT:
                        if (callGroups != null && position < callGroups.length()) {
                            // Each group is the list of calls built by groupCallsByDay, so one row
                            // stands for one sender. A wrong element type is caught below and only
                            // logged.
                            List<Call> calls = (List<Call>) callGroups.opt(position);
                            ((CallCell)holder.cell).bindCalls(calls, false);
                            ((CallCell)holder.cell).showSeparator();
                            ((CallCell)holder.cell).setAvatarDelegate(new CallCell.CallCellListener() {

                                // Packs the chat id and the contact into a JSON payload and
                                // broadcasts it on NotificationHub under VIEW_PROFILE_INFO.
                                private static void showProfileInfo(Contact contact, AChat chat) {
                                    JSONObject data = new JSONObject();

                                    JsonUtils.putString(data,"chatId", chat.getId());
                                    JsonUtils.putObject(data,"contact", contact);
                                    NotificationHub.dispatch("VIEW_PROFILE_INFO", data);
                                }

                                @Override
                                public void onCallAction(Call call) {
                                    if (call != null) {
                                        Contact contact = call.getContact();
                                        if (contact != null)
                                            ChatManager.getInstance().getOrCreateChat(contact, chat -> showProfileInfo(contact, chat));
                                    }
                                }

                                @Override
                                public void onCellSelected(CallCell cell) {
                                    if (listener != null)
                                        listener.onItemSelected(cell);
                                }
                            });
                        }
                    break;

                }
            } catch (Exception e) {
                // Any binding failure, such as a bad cast, leaves the row as last bound instead of
                // crashing the list.
                Logger2.logException(e);
            }

        }

        @NonNull
        @Override
        public ResultHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Both cell classes must be TwoLineCell, because ResultHolder casts to it.
            return mode == MODE_PHONE_CONTACTS ? new ResultHolder(new ContactCell(getContext())) : new ResultHolder(new CallCell(getContext()));
        }

        @Override
        public void onViewRecycled(@NonNull ResultHolder holder) {
            super.onViewRecycled(holder);
            recycleCell();
        }

        public void recycleCell() {
            // Does nothing while the adapter-level cell is null; it never touches the recycled
            // holder's cell.
            if (cell != null)
                cell.settleSheet();
        }

        @Override
        public int getItemCount() {
            // In contacts mode only the contacts array counts, whatever callGroups holds, and the
            // reverse in text mode.
            if (mode == MODE_PHONE_CONTACTS)
                return contacts == null ? 0 : contacts.length();

            return callGroups == null ? 0 : callGroups.length();
        }

        public class ResultHolder extends RecyclerView.ViewHolder {

            protected TwoLineCell cell;

            public ResultHolder(View cell) {
                super(cell);
                this.cell = (TwoLineCell) cell;

            }
        }
    }

    public void search(JSONObject phoneContacts) {
        // Without a navigation view there is no search field to read, so nothing happens.
        if (mNavigationView == null) return;
        // Any search still running is interrupted before a new one starts. The running loop does
        // not check the interrupt flag, but results from a search that is no longer current are
        // not shown.
        if(searchThread!=null){
            searchThread.interrupt();
            searchThread=null;
        }

        // The raw text goes to the contact repository and the not-found message; the lowercased
        // copy is used for matching calls.
        final String query = mNavigationView.navBar.searchBar.searchField.getText().toString();
        mNavigationView.navBar.searchBar.clearButton.setVisibility(View.VISIBLE);

        if (!query.isEmpty()) {
            show();
            final String lowercasedQuery = query.toLowerCase();

            searchThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONArray groupedCalls = new JSONArray();
                    List<Call> finalFilteredCallLogs = new ArrayList<>();

                    JSONArray cursorContacts = null;
                    // Quoted, comma-separated ids of the matched contacts, passed to the contact lookup
                    StringBuilder appContacts = new StringBuilder();

                    List<Call> calls = CallLogManager2.getInstance().getCalls();

                    // With no calls, groupedCalls stays an empty array, and the contact lookup
                    // below still runs with an empty id list.
                    if(calls!=null && calls.size() > 0) {
                        for (int i=0; i<calls.size(); i++) {
                            Call callLog = calls.get(i);
                            // Calls without a contact can't be matched by name or number, so they
                            // are skipped.
                            if (callLog == null || callLog.getContact() == null) continue;

                            String jid = "";
                            String name = callLog.getContact().getName();
                            String phoneNumber=callLog.getContact().getPhoneNumber();
                            // A displayName from the stored contact JSON overrides the name on the
                            // Call's contact.
                            JSONObject phoneContact = ChatContactManager.getInstance().getContactJson(callLog.getContact().getId());
                            if(phoneContact!=null && phoneContact.has("displayName")){
                                name=phoneContact.optString("displayName");
                            }

                            boolean matchesPhone = false;
                            if(phoneNumber!=null){
                                phoneNumber= CommonUtils.normalizeContact(phoneNumber);
                                String displayName=ChatContactManager.getInstance().getDisplayNameFromJson(phoneNumber,phoneContacts);
                                // Matches if the display name found for the normalized number in
                                // phoneContacts contains the query, or if the normalized number
                                // itself contains it. Digits are unchanged by lowercasing, so
                                // "555" matches any number containing 555.
                                matchesPhone = (displayName != null && displayName.toLowerCase().contains(lowercasedQuery)) || (phoneNumber!=null && phoneNumber.contains(lowercasedQuery));
                            }

                            boolean matchesName1 = (name != null && name.toLowerCase().contains(lowercasedQuery));

                            boolean matchesName2 =false;
                            // The second display-name lookup runs only when the first name failed,
                            // to save a lookup per matching call.
                            if(!matchesName1){
                                String displayName = ChatContactManager.getInstance().getDisplayNameById(callLog.getContact().getId());
                                matchesName2 = displayName!=null && displayName.toLowerCase().contains(lowercasedQuery);
                            }
                            if (matchesName1||matchesName2 || matchesPhone) {
                                finalFilteredCallLogs.add(callLog);
                                jid = callLog.getContact().getId();

                                // jid is replaced by its stripped form; ids that come out null or
                                // empty are not added to the list.
                                if (!StringUtils.isNullOrEmpty(jid = MessageHelper.stripDomain(jid))) {
                                    // sqlEscapeString wraps the id in single quotes and doubles
                                    // inner quotes, so o'neil becomes 'o''neil'.
                                    String quotedJid = DatabaseUtils.sqlEscapeString(jid);
                                    // The first id starts the builder and later ones are
                                    // comma-prefixed, giving 'a','b'.
                                    appContacts = appContacts.length() <= 0 ? new StringBuilder(quotedJid) : appContacts.append(",").append(quotedJid);
                                }
                            }
                        }
                        groupedCalls = groupCallsByDay(finalFilteredCallLogs);
                    }
                    cursorContacts = DatabaseHub.goChatContactRepository.getContactsJsonArrayFiltered(query, appContacts.toString());
                    // A null result becomes an empty array so showResults can call length() on it.
                    cursorContacts = cursorContacts == null ? new JSONArray() : cursorContacts;
                    postResults(query, groupedCalls, finalFilteredCallLogs, cursorContacts);
                }
            });

            searchThread.start();
        }

        else {
            // An empty query means the field was cleared. The previous worker was already dropped
            // above, so its results can't reopen the panel.
            postToMainThread(() -> closeSearch());
        }
    }



    /* *************** */
    /*   INTERFACES    */
    /* *************** */

    public interface SelectionListener {
        /**
         * Called when a call cell reports itself selected through its avatar delegate.
         */
        void onItemSelected(CallCell cell);
        /**
         * Called when a row in the recent section is tapped; the panel hides right after.
         */
        void onAvatarTapped(CallCell cell);
        void onSearchClosed();
    }


}
