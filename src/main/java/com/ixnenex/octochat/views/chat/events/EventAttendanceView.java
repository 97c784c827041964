/*
 * Shows who is going, not going or maybe going to an event, using a three-tab bar above a list of
 * attendees. setMessage, setEventMessageModel and setEvent each resolve an Event and then call
 * loadAttendees. loadAttendees turns the event's three user lists into Contact lists and pushes
 * the list for the selected tab into attendeeView through onItemSelected. Tab taps, theme changes
 * and each appearance of the view also go through onItemSelected. While registered as a Core
 * messages observer, it re-resolves the event when ChatMessageManager matches an updated message
 * to the current event id.
 */
package com.ixnenex.octochat.views.chat.events;

import com.ixnenex.octochat.views.chat.ChatMessageManager;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.Call;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.core.sample.model.EventMessageModel;
import com.ixnenex.model.Event;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.chat.components.AttachmentTabBar;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.JidUtils;
import com.ixnenex.utils.MessageFactory;

import app.config.ThemeHelper;
import app.contacts3.DatabaseHub;
import app.json.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventAttendanceView extends NavBarMenuView implements AttachmentTabBar.TabSelectionListener, Core.MessagesObserver {
    /**
     * Attendee lists per response, rebuilt from scratch on each loadAttendees. They stay null
     * until the first event is set, and onItemSelected treats null like empty.
     */
    private List<Contact> goingContacts, notGoingContacts, maybeContacts;
    protected Event event;
    protected Message message;
    protected EventMessageModel eventMessageModel;
    protected AttachmentTabBar tabBar;
    /**
     * Tab items built once by getTabBarData and then reused. Each item's id (0 going, 1 not going,
     * 2 maybe) selects the branch in onItemSelected.
     */
    protected JSONArray tabBarData;
    /**
     * Id of the current tab. It starts at 0, the going tab, and every onItemSelected call
     * overwrites it.
     */
    protected int selectedTab;
    protected EventAttendeesView attendeeView;

    /**
     * Places the 48dp tab bar 56dp below the top and lets the attendee view fill the whole frame.
     * EventAttendeesView starts its header 104dp down, which is 56 + 48, just under this bar.
     */
    private void layoutViews() {
        int y = dpToPx(56);
        int height = dpToPx(48);

        FrameLayout.LayoutParams tabBarParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        tabBarParams.topMargin = y;
        tabBarParams.gravity = Gravity.TOP;
        tabBar.setLayoutParams(tabBarParams);

        FrameLayout.LayoutParams attendeeViewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        attendeeView.setLayoutParams(attendeeViewParams);
    }

    /**
     * Requires event to be non-null. Null or empty user entries are skipped, and a null or empty
     * user list leaves the matching contact list empty.
     */
    private void loadAttendees() {
        goingContacts = new ArrayList<>();
        notGoingContacts = new ArrayList<>();
        maybeContacts = new ArrayList<>();

        List<String> goingUsersList = event.getGoingUsersList();
        List<String> notGoingUsersList = event.getNotGoingUsersList();
        List<String> maybeGoingUsersList = event.getMaybeGoingUsersList();
        if (goingUsersList != null && goingUsersList.size() > 0) {
            int size = goingUsersList.size();
            for (int a = 0; a < size; a++) {
                String user = goingUsersList.get(a);
                if (user == null || user.isEmpty()) continue;

                // Each entry has its domain stripped and is turned back into a jid. A contact
                // known to ChatContactManager is reused; otherwise a placeholder Contact is shown,
                // carrying only that id and a phone number looked up from it.
                String contactID = Core.INSTANCE.usernameToJid(JidUtils.stripDomain(user));
                Contact contact = ChatContactManager.getInstance().getContactById(contactID);
                if (contact == null) {
                    contact = new Contact();
                    contact.setId(contactID);
                    contact.setPhoneNumber(Core.INSTANCE.getPhoneNumberWithUsername(contactID));
                }

                goingContacts.add(contact);
            }
        }

        if (notGoingUsersList != null && notGoingUsersList.size() > 0) {
            int size = notGoingUsersList.size();
            for (int a = 0; a < size; a++) {
                String user = notGoingUsersList.get(a);
                if (user == null || user.isEmpty()) continue;

                // Same resolution as the going list.
                String contactID = Core.INSTANCE.usernameToJid(JidUtils.stripDomain(user));
                Contact contact = ChatContactManager.getInstance().getContactById(contactID);
                if (contact == null) {
                    contact = new Contact();
                    contact.setId(contactID);
                    contact.setPhoneNumber(Core.INSTANCE.getPhoneNumberWithUsername(contactID));
                }

                notGoingContacts.add(contact);
            }
        }

        if (maybeGoingUsersList != null && maybeGoingUsersList.size() > 0) {
            int size = maybeGoingUsersList.size();
            for (int a = 0; a < size; a++) {
                String user = maybeGoingUsersList.get(a);
                if (user == null || user.isEmpty()) continue;

                // Same resolution as the going list.
                String contactID = Core.INSTANCE.usernameToJid(JidUtils.stripDomain(user));
                Contact contact = ChatContactManager.getInstance().getContactById(contactID);
                if (contact == null) {
                    contact = new Contact();
                    contact.setId(contactID);
                    contact.setPhoneNumber(Core.INSTANCE.getPhoneNumberWithUsername(contactID));
                }

                maybeContacts.add(contact);
            }
        }

        // Re-renders the currently selected tab with the fresh lists. tabBarData already exists
        // here because initContext built it through getTabBarData.
        onItemSelected(null, tabBarData.optJSONObject(selectedTab));
        layoutViews();
    }

    /**
     * Reapplies theme colours and re-renders the selected tab. The null checks guard against the
     * tab bar or its data not existing yet.
     */
    private void refreshTabBar() {
        if (tabBar != null) {
            tabBar.setBackgroundColor(getColor("app_bg"));
        }
        if (tabBarData != null) {
            onItemSelected(null, tabBarData.optJSONObject(selectedTab));
        }
        setBackgroundColor(getColor("bottom_sheet_bg"));
    }


    @Override
    public void onNewMessageReceived(Message message) {
        // New messages are handed to ChatMessageManager to parse their event content; no field of
        // this view changes here.
        ChatMessageManager.getInstance().parseEventMessage(message);
    }

    @Override
    public void onDeleteMessageReceived(String parentMessageId, Message message) {

    }

    @Override
    public void onDeleteMessageReceived(String parentMessageId, JSONArray deletedJson) {
    }

    @Override
    public void onCallMessageReceived(Call call, String message) {

    }

    @Override
    public void onItemSelected(BaseView view, JSONObject item) {
        // item must be non-null, since its id is read before anything else. Ids 0, 1 and 2 map to
        // the going, not-going and maybe lists. Any other id updates selectedTab but leaves
        // attendeeView as it was.
        selectedTab = item.optInt("id");
        switch (selectedTab) {
            case 1: {
                // setAttendees posts its refresh to the main thread, while showEmptyState acts at
                // once. For an empty list the posted refresh also hides the list and shows the
                // empty view, so both end in the same state.
                attendeeView.setAttendees(notGoingContacts, selectedTab);
                if (notGoingContacts == null || notGoingContacts.size() == 0) {
                    attendeeView.showEmptyState(localize("no_responses_yet"), localize("no_responses_yet_cant_go_msg"), ThemeHelper.getThemedIcon("illustration_events_no"));
                }
                break;
            }
            case 2: {
                attendeeView.setAttendees(maybeContacts, selectedTab);
                if (maybeContacts == null || maybeContacts.size() == 0) {
                    attendeeView.showEmptyState(localize("no_responses_yet"), localize("no_responses_yet_maybe_msg"), ThemeHelper.getThemedIcon("illustration_events_maybe"));
                }
                break;
            }
            case 0: {
                attendeeView.setAttendees(goingContacts, selectedTab);
                if (goingContacts == null || goingContacts.size() == 0) {
                    attendeeView.showEmptyState(localize("no_responses_yet"), localize("no_responses_yet_going_msg"), ThemeHelper.getThemedIcon("illustration_events_yes"));
                }
                break;
            }
        }
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // The tab bar gets its data before it is added. This view becomes its selection listener,
        // so tapping a tab lands in onItemSelected.
        tabBar = new AttachmentTabBar(context);
        tabBar.setCellType(AttachmentTabBar.TabBarCellType.MEDIA_TEXT);
        tabBar.setDataArray(getTabBarData());
        tabBar.show();
        tabBar.selectionListener = this;
        tabBar.setElevation(dpToPx(8));
        addView(tabBar);

        // Added after the tab bar; layoutViews then sizes both.
        attendeeView = new EventAttendeesView(context);
        addView(attendeeView);

        refreshTabBar();
        layoutViews();
    }

    protected JSONArray getTabBarData() {
        // Tab titles are localized and upper-cased. Only the first call builds the array; later
        // calls return the cached tabBarData.
        String[] array = new String[]{localize("going").toUpperCase(), localize("not_going").toUpperCase(), localize("maybe").toUpperCase()};
        if (tabBarData != null) return tabBarData;

        tabBarData = new JSONArray();
        for (int a = 0; a < array.length; a++) {
            JSONObject tabItem = new JSONObject();
            // Only the tab matching selectedTab is flagged selected. With the default 0, the going
            // tab starts selected and the other two do not.
            if (a == selectedTab) {
                JsonUtils.putObject(tabItem, "isselected", true);
            } else {
                JsonUtils.putObject(tabItem, "isselected", false);
            }
            JsonUtils.putString(tabItem, "title", array[a]);
            JsonUtils.putInt(tabItem, "id", a);
            JsonUtils.putInt(tabItem, "fontSize", 14);
            JsonUtils.putInt(tabItem, "fontFamily", 1);

            tabBarData.put(tabItem);
        }
        return tabBarData;
    }

    @Override
    public void onThemeChanged(String themeName) {
        // Re-colours the tab bar and background and re-renders the current tab, so its empty-state
        // illustration follows the new theme.
        super.onThemeChanged(themeName);
        refreshTabBar();
    }

    /**
     * attendeeView must already exist and event must be non-null, since loadAttendees reads the
     * event's user lists.
     */
    public void setEvent(Event event) {
        this.event = event;
        attendeeView.setEvent(event);
        loadAttendees();
    }

    public void setEventMessageModel(EventMessageModel eventMessageModel) {
        // Ignores a missing model or one without an event id. An event found in the events
        // database is used as stored. Otherwise a new Event is built from the model's group id and
        // event id, with the other fields copied from the model.
        if (eventMessageModel == null || eventMessageModel.getEventID() == null) return;
        this.eventMessageModel = eventMessageModel;
        event = DatabaseHub.eventsDatabaseManager.findEventById(eventMessageModel.getEventID());
        if (event == null) {
            event = new Event();
            event.setEventGroupId(eventMessageModel.getEventGroupId());
            event.setEventId( eventMessageModel.getEventID() );
            ChatMessageManager.getInstance().copyEventFields(event, eventMessageModel);
        }
        setEvent(event);
    }

    /**
     * Ignores a null message or one whose body holds no event model. Otherwise ChatMessageManager
     * turns the model and message into the Event that is shown.
     */
    public void setMessage(Message message) {
        if (message == null) return;
        this.message = message;
        EventMessageModel eventMessageModel = MessageBodyHelper.getEventMessageModel(message);
        if (eventMessageModel == null) return;
        this.eventMessageModel = eventMessageModel;
        event = ChatMessageManager.getInstance().toEvent( eventMessageModel, this.message );
        setEvent(event);
    }


    public EventAttendanceView(@NonNull Context context) {
        super(context);
    }

    @Override
    public void viewWillAppear(Boolean resuming) {
        super.viewWillAppear(resuming);

        // The navigation bar shows only a back button and the events title, and its elevation is
        // cleared.
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("events"), true);
        mNavigationView.navBar.setElevation(0f);
        // Every appearance, including a resume, re-renders the going tab (id 0), whatever tab was
        // selected before.
        onItemSelected(null, tabBarData.optJSONObject(0));

        // Registers as an observer only on a fresh appearance, not on a resume.
        if (!resuming) {
            Core.INSTANCE.addMessagesObserver(this);
        }
    }

    @Override
    public void viewWillDisappear(Boolean removing) {
        super.viewWillDisappear(removing);

        if (!removing) {
            Core.INSTANCE.removeObserver(this);
        }
    }

    @Override
    public void onMessageUpdateReceived(Message updatedMessage) {
        // The event's own id takes precedence over the model's id when both are present. With
        // neither, the update is ignored.
        String eventID = null;
        if (eventMessageModel != null) {
            eventID = eventMessageModel.getEventID();
        }
        if (event != null) {
            eventID = event.getEventId();
        }
        if (eventID == null) return;

        // The anonymous listener can only capture an effectively final variable, and eventID is
        // reassigned above, hence this copy.
        String finalEventID = eventID;
        ChatMessageManager.getInstance().notifyEventMatch(eventID, updatedMessage, new ChatMessageManager.EventMessageListener() {
            @Override
            public void onEventMatched(EventMessageModel model) {
                // If the view was opened from a message, the message body is rewritten with the
                // updated event model through Gson, and setEventMessageModel then reloads the
                // event. Otherwise the stored event gets the model's fields copied in and is
                // shown. If no event is stored under the id, nothing is refreshed.
                eventMessageModel = model;
                if (message != null) {
                    MessageDetail detail = MessageFactory.createGson().fromJson(message.getMsgBody(), MessageDetail.class);
                    if (detail != null) {
                        detail.getEventMessage().updateModel(eventMessageModel);
                    }
                    message.setMsgBody(MessageFactory.createGson().toJson(detail));
                    setEventMessageModel(eventMessageModel);
                } else {
                    Event event = DatabaseHub.eventsDatabaseManager.findEventById(finalEventID);
                    if (event != null) {
                        ChatMessageManager.getInstance().copyEventFields(event, model);
                        setEvent(event);
                    }
                }
            }
        });
    }
}
