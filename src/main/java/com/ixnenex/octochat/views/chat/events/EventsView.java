/*
 * Shows a chat's events as a list split into upcoming and past tabs, with a filter menu, a month
 * picker, an add button and an empty-state illustration. loadEventsForChat reads the chat's events
 * from the database into allEvents. loadEvents or filterEvents then sorts them into upcomingEvents
 * and pastEvents and indexes them by id in eventsJson, and the selected tab hands one of those
 * lists to EventAdapter through setEvents. Choices from the filter sheet or the calendar's done
 * button compute a date range and rerun filterEvents for the current tab. While shown, the view
 * observes Core messages, so new or updated event messages reload or patch the lists, and tapping
 * a row opens an EventDetailView whose save callback reloads the chat.
 */
package com.ixnenex.octochat.views.chat.events;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.ThemeHelper;
import app.contacts3.DatabaseHub;
import app.core.DbUtils;
import app.events2.NotificationHub;
import app.json.DateUtils2;
import app.json.JsonUtils;
import app.touch.RecyclerTouchListener;
import app.ui.sheets.PopupSheet;
import app.ui.widgets.DatePickerSheet;
import app.util.ForegroundTicker;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.Call;
import com.ixnenex.core.sample.model.EventMeetMessage;
import com.ixnenex.core.sample.model.EventMessageModel;
import com.ixnenex.model.Event;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.cells.chat.chatSubCells.EventCell;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.model.ChatModel;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.chat.components.AttachmentTabBar;
import com.ixnenex.octochat.views.chat.ChatMessageManager;
import com.ixnenex.octochat.views.common.ContactsPermissionView;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.ListUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as both the tab bar's selection listener and a Core messages observer; registration
 * happens in viewWillAppear and removal in viewWillDisappear.
 */
public class EventsView extends NavBarMenuView implements AttachmentTabBar.TabSelectionListener, Core.MessagesObserver {

    /**
     * Outside callback told whenever a create or detail view reports a saved event; it may be
     * null, and every use checks for that.
     */
    public EventCreateView.EventCreateListener eventListener;
    protected AttachmentTabBar tabBar;
    protected RecyclerView eventList;
    protected IconButton addButton;
    protected EventAdapter adapter;
    protected DatePickerSheet calendarPopup;
    /**
     * Selected tab, 0 for upcoming and 1 for past; it decides which list filterEvents rebuilds,
     * which filter keys the menu offers, and which tabBarData entry is reselected after a reload.
     */
    protected int tabIndex;
    protected ContactsPermissionView emptyView;
    /**
     * Built once by getTabBarData; each entry's "id" is what onItemSelected switches on.
     */
    protected JSONArray tabBarData;
    /**
     * Maps an event id to the first stored message found for it, filled lazily by
     * findMessageForEvent; only hits are stored.
     */
    protected Map<String, Message> messageCache;
    /**
     * Screen width minus the two 16dp list margins, recomputed on every layout pass.
     */
    private int contentWidth;
    private ChatModel chatModel;
    /**
     * Last id passed to loadEventsForChat, reused to reload after an event is saved from the
     * detail view.
     */
    private String chatId;
    private List<Event> upcomingEvents;
    private List<Event> pastEvents;
    /**
     * Events read from the database for the chat; loadEvents and filterEvents rewrite decimal
     * start and end strings on these objects in place.
     */
    private List<Event> allEvents;
    /**
     * Event objects keyed by event id, rebuilt on every load or filter; onMessageUpdateReceived
     * uses it to decide whether an updated event belongs to this view.
     */
    private JSONObject eventsJson;

    public EventsView(@NonNull Context context) {
        super(context);
    }

    @Override
    public void onItemSelected(BaseView view, JSONObject object) {
        // A missing "id" reads as 0 and selects the upcoming tab; ids other than 0 and 1 are
        // stored in tabIndex but leave the list unchanged.
        int index = object.optInt("id");
        tabIndex = index;
        switch (index) {
            case 0:
                showUpcoming();
                break;
            case 1:
                showPast();
                break;
            default:
                break;
        }
    }

    /**
     * Only adjusts visibility and refreshes; the adapter's list must already be assigned, which
     * setEvents does before posting this.
     */
    private void updateEventList(List events) {
        if (events == null || events.size() == 0) {
            eventList.setVisibility(GONE);
        } else {
            eventList.setVisibility(VISIBLE);
        }
        adapter.notifyDataSetChanged();
    }

    private void layoutViews() {
        // The tab bar's top margin is 56dp plus the nav bar's top offset, and the list starts 48dp
        // of tab height and a 16dp gap below that, so with an offset of 0 the list begins 120dp
        // from the top.
        int y = dpToPx(56);
        int sideMargin = dpToPx(15);
        int defaultMargin = dpToPx(16);
        int navBarHeight = mNavigationView != null ? mNavigationView.getNavBarTop() : 0;
        int tabHeight = dpToPx(48);
        FrameLayout.LayoutParams tabBarParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, tabHeight);
        tabBarParams.topMargin = y + navBarHeight;
        tabBarParams.gravity = Gravity.TOP;
        tabBar.setLayoutParams(tabBarParams);

        FrameLayout.LayoutParams emptyParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        emptyView.setLayoutParams(emptyParams);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.topMargin = tabBarParams.topMargin + tabHeight + defaultMargin;
        params.leftMargin = defaultMargin;
        params.rightMargin = defaultMargin;
        eventList.setLayoutParams(params);
        contentWidth = getScreenWidth() - 2 * defaultMargin;

        // The add button sits in the bottom-end corner, 15dp from both edges, with its icon
        // filling the 70dp square.
        int addBtnSize = dpToPx(70);
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(addBtnSize, addBtnSize);
        buttonParams.gravity = Gravity.END | Gravity.BOTTOM;
        buttonParams.setMarginEnd(sideMargin);
        buttonParams.bottomMargin = sideMargin;
        addButton.setLayoutParams(buttonParams);
        addButton.setIconSize(addBtnSize, addBtnSize, Gravity.CENTER);

        // Full-width, bottom-anchored params for the calendar sheet, which is shown through
        // PopupOverlay rather than added to this view.
        FrameLayout.LayoutParams calPrms = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        calPrms.gravity = Gravity.BOTTOM;
        calendarPopup.setLayoutParams(calPrms);
    }

    private void loadEvents() {

        // Both lists are replaced by new objects, so a list previously handed to the adapter keeps
        // its old contents until the tab is reselected below.
        upcomingEvents = new ArrayList<>();
        pastEvents = new ArrayList<>();
        eventsJson = new JSONObject();
        if (allEvents != null && allEvents.size() > 0) {
            int count = allEvents.size();
            Date now = new Date();
            long nowTime = now.getTime();
            for (int i = 0; i < count; i++) {
                Event event = allEvents.get(i);
                String eventId = event.getEventId();
                // Every event is indexed, deleted ones included, so updates to deleted events are
                // still matched in onMessageUpdateReceived.
                JsonUtils.putObject(eventsJson, eventId, event);
                String startDate = event.getStartTime();
                String endDate = event.getEndTime();

                // Null or empty times become "0" in the local copy; the Event keeps its own value
                // unless the decimal step below writes it back.
                if (startDate == null || startDate.isEmpty()) {
                    startDate = "0";
                }

                if (endDate == null || endDate.isEmpty()) {
                    endDate = "0";
                }

                // Decimal strings are truncated to whole numbers and written back into the Event,
                // e.g. "1234.9" becomes "1234" through longValue, so later passes see the integer
                // form.
                if (JsonUtils.isDouble(startDate)) {
                    Double dd = Double.valueOf(startDate);
                    event.setStartTime(String.valueOf(dd.longValue()));
                    startDate = event.getStartTime();
                }

                if (JsonUtils.isDouble(endDate)) {
                    Double dd = Double.valueOf(endDate);
                    event.setEndTime(String.valueOf(dd.longValue()));
                    endDate = event.getEndTime();
                }

                // Deleted events and events whose end string isn't a whole number go into neither
                // list. An end of 0 counts as no end and is treated as upcoming; otherwise the end
                // is compared with now, so an event ending exactly now is past.
                if (!event.isDeleted() && JsonUtils.isLong(endDate)) {
                    long date = DateUtils2.parseToLong(endDate);
                    if (date == 0 || date > nowTime) {
                        upcomingEvents.add(event);
                    } else {
                        pastEvents.add(event);
                    }
                }

            }
        }

        // With both lists empty the illustration shows; otherwise the current tab is reselected
        // through onItemSelected so the adapter receives the freshly built list for that tab.
        if (ListUtils.isListEmpty(upcomingEvents) && ListUtils.isListEmpty(pastEvents)) {
            emptyView.show();
            eventList.setVisibility(INVISIBLE);
        } else {
            emptyView.hide();
            eventList.setVisibility(VISIBLE);
            onItemSelected(null, tabBarData.optJSONObject(tabIndex));
        }

        // Layout is redone after each load and picks up the current nav bar offset.
        layoutViews();
    }

    private void applyTheme() {

        // Events are reloaded before styling, so this may run only after emptyView, eventList,
        // tabBarData and the adapter exist; initContext calls it after building all of them.
        loadEvents();

        //add button
        {
            if (addButton != null) {
                addButton.setIconResource(ThemeHelper.getThemedIcon("new_field"), 0);
            }
        }

        //empty view
        {
            if (emptyView != null) {
                emptyView.setIllustrationResource(ThemeHelper.getThemedIcon("no_events"));
                emptyView.setDescriptionTextStyle(getColor("about_color"), 13);
            }
        }

        if (tabBar != null) {
            tabBar.setBackgroundColor(getColor("app_bg"));
        }

        this.setBackgroundColor(getColor("background_color"));
    }

    private void createAdapter() {
        // A fresh adapter starts with a null list and reports zero items until setEvents assigns
        // one; onThemeChanged replaces the adapter this way so every cell is rebuilt.
        adapter = new EventAdapter();
        eventList.setAdapter(adapter);
    }

    private void showFilterMenu() {
        // Kept in the inherited popup field so scheduleFilterDismiss and dismissFilterMenu later
        // animate and remove this same instance.
        popup = PopupFactory.create(getContext());
        JSONArray data = new JSONArray();
        String[] filters = null;
        // The upcoming tab offers forward-looking ranges and the past tab backward-looking ones,
        // both ending with a cancel entry; each key doubles as the localization key for its title.
        if (tabIndex == 0) {
            filters = new String[]{"all", "today", "this_week", "selected_month", "cancel_small"};
        } else {
            filters = new String[]{"all", "last_30_days", "last_6_months", "this_year", "cancel_small"};
        }

        int textColor = getColor("navigation_title");
        int separatorColor = getColor("separator_top");
        int index = 0;
        for (String filter : filters) {
            JSONObject object = new JSONObject();
            String title = localize(filter);
            int fontFamily = 0;
            int color = textColor;
            // The cancel entry is styled apart, with font family 1 and the blue color.
            if (filter.equalsIgnoreCase("cancel_small")) {
                fontFamily = 1;
                color = getColor("gochat_blue");
            }
            // The today entry uses a localized template instead and replaces "$date" with today's
            // date in "dd MMM yyyy" form.
            if (filter.equalsIgnoreCase("today")) {
                Date today = new Date();
                String todayDate = DateUtils2.formatWithPattern(today, "dd MMM yyyy");
                title = localize("today_date");
                title = title.replace("$date", todayDate);
            }
            // "index" records the row position; "key" and "id" both hold the filter key that
            // applyFilter switches on.
            JsonUtils.putInt(object, "index", index);
            JsonUtils.putString(object, "key", filter);
            JsonUtils.putString(object, "id", filter);
            JsonUtils.putString(object, "title", title);
            JsonUtils.putInt(object, "color", color);
            JsonUtils.putInt(object, "fontFamily", fontFamily);
            JsonUtils.putInt(object, "separator_color", separatorColor);
            data.put(object);
            index++;
        }

        PopupSheet menu = new PopupSheet(getContext());

        menu.setTitle(localize("show_events"));
        menu.setCellHeight(dpToPx(53));
        menu.setMarginLeft(dpToPx(24));
        menu.setDataSource(data);
        // Selecting a row passes its key and object here, and applyFilter dismisses the popup
        // itself.
        menu.listener = this::onFilterSelected;

        popup.setContent(menu);
        PopupOverlay.getInstance().showAttachment(popup.getContainer());
    }

    private void onFilterSelected(String key, JSONObject index) {
        applyFilter(key, index);
    }

    private void scheduleFilterDismiss() {
        // Removal from the overlay waits until the exit animation finishes.
        popup.animateOut(this::dismissFilterMenu);
    }

    private void dismissFilterMenu() {
        PopupOverlay.getInstance().removePopup(popup);
    }

    /**
     * Rebuilds only the current tab's list, keeping events that overlap the range and fall on that
     * tab's side of now; the other tab's list keeps its previous contents. Null bounds keep every
     * qualifying event.
     */
    private void filterEvents(Date startDate, Date endDate) {

        if (tabIndex == 0) {
            upcomingEvents = new ArrayList<>();
        } else {
            pastEvents = new ArrayList<>();
        }

        // eventsJson is rebuilt from all events in both branches, so the update lookup also covers
        // events outside the filter.
        eventsJson = new JSONObject();
        if (allEvents != null && allEvents.size() > 0) {
            int count = allEvents.size();

            Date now = new Date();
            long nowTime = now.getTime();

            // The two loops differ only in the final test: upcoming keeps an end of 0 or after
            // now, past keeps a nonzero end at or before now, matching the split in loadEvents.
            if (tabIndex == 0) {
                for (int i = 0; i < count; i++) {
                    Event event = allEvents.get(i);
                    String eventId = event.getEventId();
                    JsonUtils.putObject(eventsJson, eventId, event);
                    String startDate1 = event.getStartTime();
                    String endDate1 = event.getEndTime();

                    // Same normalization as loadEvents, including writing truncated decimal times
                    // back into the Event.
                    if (startDate1 == null || startDate1.isEmpty()) {
                        startDate1 = "0";
                    }

                    if (endDate1 == null || endDate1.isEmpty()) {
                        endDate1 = "0";
                    }

                    if (JsonUtils.isDouble(startDate1)) {
                        Double dd = Double.valueOf(startDate1);
                        event.setStartTime(String.valueOf(dd.longValue()));
                        startDate1 = event.getStartTime();
                    }

                    if (JsonUtils.isDouble(endDate1)) {
                        Double dd = Double.valueOf(endDate1);
                        event.setEndTime(String.valueOf(dd.longValue()));
                        endDate1 = event.getEndTime();
                    }

                    //filter dates and then add
                    boolean dateResult = false;
                    // Deleted events never pass; for the rest both times are parsed and tested
                    // against the range with overlapsRange.
                    if (!event.isDeleted()) {
                        long eventStartDate = DateUtils2.parseToLong(startDate1);
                        long eventEndDate = DateUtils2.parseToLong(endDate1);
                        dateResult = overlapsRange(eventStartDate, eventEndDate, startDate, endDate);
                    }
                    if (dateResult == true) {
                        if (JsonUtils.isLong(endDate1)) {
                            long date = DateUtils2.parseToLong(endDate1);
                            if (date == 0 || date > nowTime) {
                                upcomingEvents.add(event);
                            }
                        }
                    }

                }
            } else {
                for (int i = 0; i < count; i++) {
                    Event event = allEvents.get(i);
                    String eventId = event.getEventId();
                    JsonUtils.putObject(eventsJson, eventId, event);
                    String startDate1 = event.getStartTime();
                    String endDate1 = event.getEndTime();

                    if (startDate1 == null || startDate1.isEmpty()) {
                        startDate1 = "0";
                    }

                    if (endDate1 == null || endDate1.isEmpty()) {
                        endDate1 = "0";
                    }

                    if (JsonUtils.isDouble(startDate1)) {
                        Double dd = Double.valueOf(startDate1);
                        event.setStartTime(String.valueOf(dd.longValue()));
                        startDate1 = event.getStartTime();
                    }

                    if (JsonUtils.isDouble(endDate1)) {
                        Double dd = Double.valueOf(endDate1);
                        event.setEndTime(String.valueOf(dd.longValue()));
                        endDate1 = event.getEndTime();
                    }

                    //filter dates and then add
                    boolean dateResult = false;
                    if (!event.isDeleted()) {
                        long eventStartDate = DateUtils2.parseToLong(startDate1);
                        long eventEndDate = DateUtils2.parseToLong(endDate1);
                        dateResult = overlapsRange(eventStartDate, eventEndDate, startDate, endDate);
                    }
                    if (dateResult == true) {
                        if (JsonUtils.isLong(endDate1)) {
                            long date = DateUtils2.parseToLong(endDate1);
                            // An end of 0 is left out here, so an event without an end never
                            // appears under past.
                            if (date != 0 && date <= nowTime) {
                                pastEvents.add(event);
                            }
                        }
                    }

                }
            }
        }

        // Emptiness is judged on both lists, so when only the other tab has events the
        // illustration is hidden here, and the showUpcoming or showPast call reached through
        // onItemSelected shows it again for the empty current tab.
        if (ListUtils.isListEmpty(upcomingEvents) && ListUtils.isListEmpty(pastEvents)) {
            emptyView.show();
            eventList.setVisibility(INVISIBLE);
        } else {
            emptyView.hide();
            eventList.setVisibility(VISIBLE);
            onItemSelected(null, tabBarData.optJSONObject(tabIndex));
        }

        layoutViews();
    }

    /**
     * Null bounds mean no filter and match every event.
     */
    private boolean overlapsRange(long eventStartDate, long eventEndDate, Date startDate, Date endDate) {

        // Handle cases where there is no specific start or end date range
        if (startDate == null || endDate == null) {
            return true; // Treat as if the event always overlaps
        }

        // Condition 1: Event starts before and ends after the selected range
        if (Long.valueOf(eventStartDate) < startDate.getTime() && Long.valueOf(eventEndDate) > endDate.getTime()) {
            return true;
        }

        // Condition 2: Event starts within the selected range
        if (Long.valueOf(eventStartDate) > startDate.getTime() && Long.valueOf(eventStartDate) < endDate.getTime()) {
            return true;
        }

        // Condition 3: Event ends within the selected range
        if (Long.valueOf(eventEndDate) > startDate.getTime() && Long.valueOf(eventEndDate) < endDate.getTime()) {
            return true;
        }

        // If none of the conditions are true, return false
        return false;
    }

    /**
     * Turns a menu key into a date range and hands it to filterEvents; the popup's exit animation
     * starts first whatever the key.
     */
    protected void applyFilter(String key, JSONObject index) {
        scheduleFilterDismiss();
        //just remove popup and call filter based on date/time
        Date today = new Date();
        Date startDate = null;
        Date endDate = null;
        // "all" and keys without a case, such as the cancel entry, leave both bounds null, so
        // filterEvents keeps every event on the current tab's side of now.
        switch (key) {
            case "all":
                break;
            case "today":
                // Today spans midnight to 23:59:59, both set through DateUtils2.withTime.
                startDate = DateUtils2.withTime(today, 0, 0, 0);
                endDate = DateUtils2.withTime(today, 23, 59, 59);
                break;
            case "this_week":
                // The week runs from DateUtils2's week start at midnight to the Saturday of the
                // same week at 23:59:59.
                startDate = DateUtils2.getWeekStart(today);
                startDate = DateUtils2.withTime(startDate, 0, 0, 0);
                endDate = DateUtils2.getSaturdayOfWeek(today);
                endDate = DateUtils2.withTime(endDate, 23, 59, 59);
                break;
            // Nothing is filtered here: the month picker opens, and the calendar's done button
            // later calls filterEvents with the chosen month.
            case "selected_month":
                //show a calendar picker
                Date todayDate = new Date();
                NotificationHub.notifyEvent("CLOSE_KEYBOARD");
                // The picker starts at today; on the upcoming tab, days before now are blocked by
                // moving the minimum date.
                calendarPopup.datePicker.init(DateUtils2.getYear(todayDate), DateUtils2.getMonth(todayDate), DateUtils2.getDayOfMonth(todayDate), null);
                if (tabIndex == 0) {
                    calendarPopup.datePicker.setMinDate(todayDate.getTime());
                }

                // Removing before showing keeps the sheet from being attached twice when this
                // filter is picked repeatedly.
                PopupOverlay.getInstance().removePopup(calendarPopup);
                PopupOverlay.getInstance().showAttachment(calendarPopup);
                calendarPopup.slideIn();

                return;
            case "last_30_days":
                // The past-tab ranges all end at the current moment; this one begins at midnight
                // 30 days back.
                endDate = new Date();
                startDate = DateUtils2.addDays(endDate, -30);
                startDate = DateUtils2.withTime(startDate, 0, 0, 0);
                break;
            case "last_6_months":
                endDate = new Date();
                // Goes six months back, then to the 1st of that month at midnight, so the range
                // covers whole earlier months plus the current partial one.
                startDate = DateUtils2.addMonths(endDate, -6);
                startDate = DateUtils2.withDayOfMonth(startDate, 1);
                startDate = DateUtils2.withTime(startDate, 0, 0, 0);
                break;
            case "this_year":
                // From DateUtils2's start of the current year at midnight up to now.
                endDate = new Date();
                int currentYear = DateUtils2.getYear(endDate);
                startDate = DateUtils2.getYearStart(currentYear);
                startDate = DateUtils2.withTime(startDate, 0, 0, 0);
                break;
            default:
                break;
        }

        filterEvents(startDate, endDate);
    }

    /**
     * Slides the sheet out and detaches it from PopupOverlay only in onAnimationEnd, so it isn't
     * removed mid-animation.
     */
    private void dismissCalendar() {

        if (calendarPopup != null) {
            calendarPopup.slideOut(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    PopupOverlay.getInstance().removePopup(calendarPopup);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    public void scheduleCalendarDismiss() {

        // Without a parent the sheet isn't shown, so there is nothing to dismiss.
        if (calendarPopup.getParent() == null) {
            return;
        }

        // Posted to the main thread because the dismissal runs an animation and changes the view
        // tree.
        postToMainThread(this::dismissCalendar);
    }

    /**
     * Builds the children in stacking order: in a FrameLayout later children draw on top, so the
     * list covers the empty view and the add button covers the list. The calendar sheet is created
     * here but attached only when the month filter is chosen.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        // Must exist before any row tap, since findMessageForEvent reads it without a null check.
        messageCache = new HashMap<>();
        tabBar = new AttachmentTabBar(context);
        tabBar.setCellType(AttachmentTabBar.TabBarCellType.MEDIA_TEXT);
        JSONArray data = getTabBarData();
        tabBar.setDataArray(data);
        tabBar.show();
        // Tab taps call onItemSelected on this view.
        tabBar.selectionListener = this;
        tabBar.setElevation(dpToPx(8));
        this.addView(tabBar);

        //empty view
        {
            int side = dpToPx(247);
            emptyView = new ContactsPermissionView(context);
            // The permission view is reused only for its illustration, title and description, so
            // its button is hidden.
            emptyView.button.hide();
            emptyView.setTitleDescription(localize("no_events"), localize("no_events_desc"));
            emptyView.setIllustrationSize(side, side);
            emptyView.setTitleTopMargin(dpToPx(32));
            emptyView.getTitleLabel().setGravity(Gravity.CENTER);
            this.addView(emptyView);
        }

        //list view
        eventList = new RecyclerView(context);
        // Vertical and not reversed, so events appear top to bottom in list order.
        RecyclerView.LayoutManager lmgr = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        eventList.setLayoutManager(lmgr);
        createAdapter();

        // row click listener
        eventList.addOnItemTouchListener(new RecyclerTouchListener(context, eventList, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // the trailing spacer row has no event
                if (adapter.events == null || position < 0 || position >= adapter.events.size()) {
                    return;
                }

                Event event = adapter.events.get(position);
                if (event != null) {
                    // A stored message, when found, is given to the detail view; otherwise the
                    // Event is converted to an EventMessageModel and its first message id, if any,
                    // is passed on as pending.
                    Message message = findMessageForEvent(event);

                    EventDetailView detailView = new EventDetailView(getContext());
                    detailView.setCurrentChatModel(chatModel);
                    detailView.setDBEvent(event);
                    if (message != null) {
                        detailView.setMessage(message);
                        detailView.pendingMessageId = message.getMid();
                    } else {
                        detailView.setEventMessageModel(ChatMessageManager.getInstance().toEventMessageModel(event));
                        if (ListUtils.isListEmpty(event.getMessageIdsList()) == false) {
                            detailView.pendingMessageId = event.getMessageIdsList().get(0);
                        }
                    }
                    detailView.listener = new EventCreateView.EventCreateListener() {
                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onEventSaved(EventMessageModel cancelledModel) {
                            if (eventListener != null) {
                                eventListener.onEventSaved(cancelledModel);
                            }
                            // Reloading by the stored chatId refreshes both tabs after an edit or
                            // cancellation.
                            loadEventsForChat(chatId);
                        }
                    };
                    setNavigationViewItemState(detailView, true);

                }

            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

        this.addView(eventList);

        //button
        {
            addButton = new IconButton(context);
            addButton.setOnTapListener(new IconButton.OnTapListener() {
                @Override
                public void onTap(BaseView v) {
                    // Only participants may create events; non-participants, and a missing chat
                    // model, get an alert instead.
                    if (chatModel != null && chatModel.isParticipant()) {
                        EventCreateView createView = new EventCreateView(getContext());
                        createView.setCurrentChatModel(chatModel);
                        createView.listener = new EventCreateView.EventCreateListener() {
                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onEventSaved(EventMessageModel eventMessageModel) {
                                if (eventListener != null) {
                                    eventListener.onEventSaved(eventMessageModel);
                                }
                                if (chatModel != null) {
                                    loadEventsForChat(chatModel.getId());
                                }
                            }
                        };
                        setNavigationViewItemState(createView, true);
                    } else {
                        App.instance.showAlertPopup(localize("no_longer_group_participant"));
                    }
                }
            });
            this.addView(addButton);
        }

        //calendar
        {
            calendarPopup = new DatePickerSheet(context);
            calendarPopup.doneButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
                @Override
                public void onTap(BaseView v) {
                    // Builds the first and last second of the picked month as compact strings of
                    // year, month, day, hour, minute and second, each two-digit except the year.
                    // The picker's month is zero-based, so month 1 becomes "02".
                    int year = calendarPopup.datePicker.getYear();
                    int month = calendarPopup.datePicker.getMonth();
                    String monthContents = "" + (month + 1);
                    monthContents = String.format("%02d", Integer.valueOf(monthContents));
                    String dayOfMonth = "" + 1;
                    dayOfMonth = String.format("%02d", Integer.valueOf(dayOfMonth));
                    String hour = "" + 0;
                    hour = String.format("%02d", Integer.valueOf(hour));
                    String minute = "" + 0;
                    minute = String.format("%02d", Integer.valueOf(minute));
                    String second = "" + 0;
                    second = String.format("%02d", Integer.valueOf(second));
                    String year_s = "" + year;
                    // Start is the 1st of the month at 00:00:00.
                    Date startDate = DateUtils2.parseCompact(year_s + monthContents + dayOfMonth + hour + minute + second);
                    /// create date
                    Calendar dateCal = Calendar.getInstance();
                    //make start date from month/year
                    dateCal.setTime(startDate);
                    //get last day of month
                    int lastDay = dateCal.getActualMaximum(Calendar.DAY_OF_MONTH);
                    // Calendar's actual maximum gives the month's length, e.g. 30 or 31, or 28 or
                    // 29 for the second month, so the end is the last day at 23:59:59.
                    dayOfMonth = "" + lastDay;
                    dayOfMonth = String.format("%02d", Integer.valueOf(dayOfMonth));
                    hour = "" + 23;
                    hour = String.format("%02d", Integer.valueOf(hour));
                    minute = "" + 59;
                    minute = String.format("%02d", Integer.valueOf(minute));
                    second = "" + 59;
                    second = String.format("%02d", Integer.valueOf(second));
                    Date endDate = DateUtils2.parseCompact(year_s + monthContents + dayOfMonth + hour + minute + second);

                    // The month range is applied to the current tab before the sheet slides out.
                    filterEvents(startDate, endDate);
                    scheduleCalendarDismiss();
                }
            });
            // Initial minimum is three months back; applyFilter moves it to now when the upcoming
            // tab opens the picker.
            Date date = DateUtils2.addMonths(new Date(), -3);
            calendarPopup.datePicker.setMinDate(date.getTime());
        }

        applyTheme();

        layoutViews();
    }

    @Override
    public void dealloc() {
        super.dealloc();
        // An empty list rather than null, so the adapter still reports the spacer row after
        // teardown.
        adapter.events = new ArrayList<>();
        adapter.notifyDataSetChanged();
    }

    protected JSONArray getTabBarData() {

        // Titles are localized and upper-cased on every call, even when the cached array is
        // returned.
        String[] titles = {localize("upcoming_tab").toUpperCase(), localize("past").toUpperCase()};

        if (tabBarData != null) {
            return tabBarData;
        }

        // add data in order to be displayed horizontally
        tabBarData = new JSONArray();
        for (int i = 0; i < titles.length; i++) {
            JSONObject object = new JSONObject();

            // The entry matching tabIndex starts selected, so the tab bar opens on the current
            // tab.
            if (i == tabIndex) {
                JsonUtils.putObject(object, "isselected", true);
            } else {
                JsonUtils.putObject(object, "isselected", false);
            }

            JsonUtils.putString(object, "title", titles[i]);
            // The "id" values 0 and 1 are what onItemSelected maps to upcoming and past.
            JsonUtils.putInt(object, "id", i);
            JsonUtils.putInt(object, "fontSize", 14);
            JsonUtils.putInt(object, "fontFamily", 1);
            tabBarData.put(object);
        }

        return tabBarData;
    }

    /**
     * Call and delete callbacks are left empty, so this view ignores those messages.
     */
    @Override
    public void onCallMessageReceived(Call message, String sync) {

    }

    @Override
    public void onDeleteMessageReceived(String deleteType, Message message) {

    }

    @Override
    public void onDeleteMessageReceived(String deleteType, JSONArray messages) {

    }

    @Override
    public void onMessageUpdateReceived(Message message) {
        if (message == null) {
            return;
        }

        if (message.getMsgType() == null) {
            return;
        }

        // Only event messages matter; the body is JSON parsed with Gson into MessageDetail, and a
        // body without an event model is ignored.
        if (message.getMsgType().equalsIgnoreCase("event_message")) {
            String body = message.getMsgBody();
            MessageDetail messageDetail = DbUtils.createGson().fromJson(body, MessageDetail.class);
            if (messageDetail == null) {
                return;
            }
            EventMessageModel eventModel = messageDetail.getEventMessage();
            if (eventModel == null) {
                return;
            }

            String eventId = eventModel.getEventID();
            // Only events indexed by the last load or filter are patched. The fresh database copy
            // replaces matching entries in all four lists, since adapter.events is normally one of
            // the tab lists and the others may hold the same event.
            if (eventsJson != null && eventsJson.has(eventId)) {
                // find event
                Event event = DatabaseHub.eventsDatabaseManager.findEventById(eventId);
                JsonUtils.putObject(eventsJson, eventId, event);
                replaceEvent(allEvents, eventId, event);
                replaceEvent(upcomingEvents, eventId, event);
                replaceEvent(pastEvents, eventId, event);
                replaceEvent(adapter.events, eventId, event);
                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Replaces every entry with a matching id, not just the first; a null replacement leaves the
     * list untouched, so a database miss never blanks a row.
     */
    private void replaceEvent(List<Event> events, String eventId, Event event) {
        if (events == null || event == null) {
            return;
        }
        for (int i = 0; i < events.size(); i++) {
            Event current = events.get(i);
            if (current != null && eventId.equals(current.getEventId())) {
                events.set(i, event);
            }
        }
    }

    @Override
    public void onNavBarClick(int buttonType, JSONObject data) {
        super.onNavBarClick(buttonType, data);
        // Button type 13 opens the filter menu; all types still reach the base class first.
        if (buttonType == 13) {
            showFilterMenu();
        }
    }

    @Override
    public void onNewMessageReceived(Message message) {

        // The message is handed to ChatMessageManager before any of the checks below.
        ChatMessageManager.getInstance().parseEventMessage(message);

        if (message == null) {
            return;
        }

        if (message.getMsgType() == null) {
            return;
        }

        // An event message reloads both tabs, but only when its chat user equals the open chat's
        // id.
        if (message.getMsgType().equalsIgnoreCase("event_message")) {
            String chatId = message.getChatUser();
            if (chatModel != null && chatModel.getId() != null && chatId != null) {
                if (chatId.equals(chatModel.getId())) {
                    loadEventsForChat(chatModel.getId());
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ForegroundTicker.getInstance().scheduleRemovalByTag("event");
    }

    @Override
    public void onThemeChanged(String themeId) {
        super.onThemeChanged(themeId);
        // The back button is shown again after the base theme change.
        mNavigationView.showBackButton();
        // applyTheme reloads events, then restyles the add button, empty view, tab bar background
        // and this view's background.
        applyTheme();
        if (tabBar != null) {
            tabBar.onThemeChanged(themeId);
        }

        //and event adapter
        if (adapter != null) {
            List<Event> events = adapter.events;
            if (events != null) {
                createAdapter();
                adapter.events = events;
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the past list to the adapter and toggles the illustration; a null or empty list also
     * hides the list view through updateEventList.
     */
    public void showPast() {
        setEvents(pastEvents);
        if (pastEvents != null && pastEvents.size() != 0) {
            emptyView.hide();
        } else {
            emptyView.show();
        }
    }

    /**
     * Same as showPast but with the upcoming list.
     */
    public void showUpcoming() {
        setEvents(upcomingEvents);
        if (upcomingEvents != null && upcomingEvents.size() != 0) {
            emptyView.hide();
        } else {
            emptyView.show();
        }
    }

    /**
     * The list is shared, not copied, so later replaceEvent edits show up in the adapter.
     * Visibility and the refresh are posted to the main thread.
     */
    public void setEvents(List<Event> events) {
        adapter.events = events;
        postToMainThread(() -> updateEventList(events));
    }

    /**
     * Entry point for showing a chat: records its id for later reloads, reads its events from the
     * database and sorts them into the two tabs.
     */
    public void loadEventsForChat(String chatId) {
        this.chatId = chatId;
        allEvents = DatabaseHub.eventsDatabaseManager.findEventsByGroup(chatId);
        loadEvents();
    }

    /**
     * Returns the first stored message among the event's message ids, querying the repository in
     * list order. Hits are cached by event id; misses are not, so an event with no stored message
     * is queried again on every tap.
     */
    private Message findMessageForEvent(Event event) {

        if (event == null) {
            return null;
        }

        if (messageCache.containsKey(event.getEventId())) {
            return messageCache.get(event.getEventId());
        }

        List<String> messageIds = event.getMessageIdsList();

        if (messageIds == null || messageIds.size() <= 0) {
            return null;
        }

        for (String messageId : messageIds) {

            // Blank ids and the literal string "null" are skipped without a query.
            if (messageId == null || messageId.isEmpty() || messageId.equalsIgnoreCase("null")) {
                continue;
            }

            Message message = DatabaseHub.messageRepository.findMessageById(messageId);
            if (message != null) {
                messageCache.put(event.getEventId(), message);
                return message;
            }
        }

        return null;
    }

    /**
     * Sets up the nav bar on every appearance; only when resume is false does it show the upcoming
     * list and register as a messages observer.
     */
    @Override
    public void viewWillAppear(Boolean resume) {
        super.viewWillAppear(resume);
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("events"), true);
        mNavigationView.showSettingsButtonAt(dpToPx(8), ThemeHelper.getThemedIcon("gochat_icon_filter"));
        mNavigationView.navBar.setElevation(0.0f);

        if (!resume) {
            showUpcoming();
            Core.INSTANCE.addMessagesObserver(this);
        }
    }

    @Override
    public void viewWillDisappear(Boolean isFg) {
        super.viewWillDisappear(isFg);
        // Removal runs only when isFg is false, mirroring the registration in viewWillAppear that
        // runs only when resume is false.
        if (!isFg) {
            Core.INSTANCE.removeObserver(this);
        }
    }

    /**
     * Should be set before the add button or a row is tapped; with a null model the add button
     * shows the not-participant alert.
     */
    public void setChatModel(ChatModel chatModel) {
        this.chatModel = chatModel;
    }

    /**
     * Adapter for the recyclerView.
     */
    public class EventAdapter extends RecyclerView.Adapter<EventAdapter.EventViewHolder> {
        /**
         * Shared with a tab list rather than copied; while null the adapter reports no rows at
         * all.
         */
        public List<Event> events;

        @Override
        public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            EventViewHolder vh = null;
            // Type 0 is an event row and type 1 the trailing spacer; any other type also gets an
            // event row.
            switch (viewType) {
                case 0:
                    EventListCell cell = new EventListCell(parent.getContext());
                    vh = new EventViewHolder(cell);
                    break;
                case 1:
                    SpacerCell view = new SpacerCell(parent.getContext());
                    vh = new EventViewHolder(view);
                    break;
                default:
                    EventListCell cell_d = new EventListCell(parent.getContext());
                    vh = new EventViewHolder(cell_d);
                    break;
            }
            return vh;
        }

        @Override
        public void onBindViewHolder(EventViewHolder holder, final int position) {
            // The spacer position, equal to the list size, is skipped, and only EventListCell
            // holders are bound.
            if (events != null) {
                if (position < events.size()) {
                    Event event = events.get(position);
                    if (holder.cell instanceof EventListCell) {
                        EventListCell eventCell = (EventListCell) holder.cell;
                        eventCell.setEvent(event);
                        eventCell.setElevation(dpToPx(1));
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            // One extra row for the spacer: 3 events give 4 items, an empty list gives 1, and a
            // null list gives 0.
            int count = 0;
            if (events != null) {
                count = events.size();
                count++;
            }
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            // Only the position one past the last event is the spacer.
            if (events != null && events.size() == position) {
                return 1;
            }
            return 0;
        }

        /**
         * ViewHolder for the list.
         */
        public class EventViewHolder extends RecyclerView.ViewHolder {

            /**
             * Stays null for views that are neither an EventCell nor a SpacerCell.
             */
            BaseView cell;

            public EventViewHolder(View v) {
                super(v);
                // EventListCell extends EventCell, so event rows take this branch.
                if (v instanceof EventCell) {
                    cell = (EventCell) v;
                } else if (v instanceof SpacerCell) {
                    cell = (SpacerCell) v;
                }
            }

        }
    }

    /**
     * List cell showing an event with its status.
     */
    public class EventListCell extends EventCell {

        public EventListCell(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);
            // The compact font is applied right after the base setup, before any event is bound.
            infoView.applyCompactFont();
        }

        @Override
        protected void addSubviews() {

        }

        @Override
        protected void applyLayoutParams() {
            // Full-width content with 16dp spacing above the info view, around the summary view,
            // and below the whole cell to separate rows.
            FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            contentLayout.setLayoutParams(contentParams);

            LinearLayout.LayoutParams eventInfoParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            eventInfoParams.topMargin = dpToPx(16);
            eventInfoParams.gravity = Gravity.START;
            infoView.setLayoutParams(eventInfoParams);

            LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            dateParams.gravity = Gravity.START;
            dateParams.topMargin = dpToPx(16);
            dateParams.bottomMargin = dpToPx(16);
            summaryView.setLayoutParams(dateParams);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.bottomMargin = dpToPx(16);
            this.setLayoutParams(params);
        }

        @Override
        protected void refreshInfo() {
            super.refreshInfo();

            updateEventStatus();
        }

        /**
         * Takes its times from the bound message's event model when the message is an
         * EventMeetMessage, otherwise from the Event; -1 means no data and hides the details.
         */
        private void updateEventStatus() {

            long start = -1;
            long end = -1;
            boolean cancelled = false;

            if (aMessage instanceof EventMeetMessage) {
                EventMessageModel model = ((EventMeetMessage) aMessage).getEventModel();
                if (model != null) {
                    cancelled = model.isEventCancelled();
                    String startDate = model.getStartDate();
                    String endDate = model.getEndDate();
                    start = DateUtils2.parseToLong(startDate);
                    end = DateUtils2.parseToLong(endDate);
                }
            } else if (event != null) {
                cancelled = event.isDeleted();
                start = DateUtils2.parseToLong(event.getStartTime());
                end = DateUtils2.parseToLong(event.getEndTime());
            }

            if (start == -1 || end == -1) {
                infoView.setDetailsHidden(true);
                return;
            }

            infoView.setDetailsHidden(false);
            Date date = new Date();
            long now = date.getTime();

            // Cancellation wins over timing. Otherwise, with start 100 and end 200, the status is
            // upcoming at now 50, ongoing at 150 and ended at 250.
            if (cancelled) {
                infoView.setEventStatus(localize("cancelled"));
                infoView.setPollColors(getColor("delete_button"), getColor("app_bg"));
            } else if (start > now && end > now) {
                infoView.setEventStatus(localize("upcoming"));
                infoView.setPollColors(getColor("poll_indicator_bg"), getColor("shortcut_bg_selected"));
            } else if (start <= now && end > now) {
                infoView.setEventStatus(localize("ongoing"));
                infoView.setPollColors(getColor("gochat_blue"), getColor("app_bg"));
            } else {
                infoView.setEventStatus(localize("event_ended"));
                infoView.setPollColors(getColor("about_color"), getColor("app_bg"));
            }
        }

        /**
         * Binds the Event and recomputes the status, so a row's badge follows the Event's own
         * times and deleted flag.
         */
        @Override
        public void setEvent(Event event) {
            super.setEvent(event);
            infoView.setDetailsHidden(false);
            infoView.bindEvent(event, true, false);
            updateEventStatus();
        }

        @Override
        public void setMessage(Message message) {
            super.setMessage(message);
            infoView.setDetailsHidden(false);
            // Non-event messages keep the base binding and get no status update.
            if ("event_message".equals(message.getMsgType())) {
                infoView.bindEventModel(MessageBodyHelper.getEventMessageModel(message), false, true);
                updateEventStatus();
            }
        }
    }

    /**
     * Empty footer cell at the end of the list.
     */
    public class SpacerCell extends BaseView {


        public SpacerCell(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);
            // 85dp matches the 70dp add button plus its 15dp bottom margin, so the last event can
            // scroll clear of the button.
            this.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(85)));
        }
    }
}
