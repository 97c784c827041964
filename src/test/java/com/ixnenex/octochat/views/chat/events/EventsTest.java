package com.ixnenex.octochat.views.chat.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.MainActivity;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.views.chat.ChatListActionsTest;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.octochat.views.chat.GroupChatTest;
import com.ixnenex.octochat.views.chat.OneToOneChatTest;
import com.ixnenex.octochat.views.chat.polls.PollsTest;

import java.util.Date;

import app.call.RpcManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.BackendServer;
import server.TestPeer;

/** An event made from a group's attachment menu reaches the members; then the creator answers going. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class EventsTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    @Before
    public void noSessionLeftOver() {
        RpcManager.getInstance().closeConnection(false);
    }

    private static String me() {
        return Core.INSTANCE.getUsername();
    }

    /** Makes an event from the group's attachment menu; returns its message once the peer has it. */
    static com.ixnenex.model.Message createEvent(MainActivity activity, ChatView group, TestPeer peer, String name) throws Exception {
        return createEvent(activity, group, peer, name, new Date(System.currentTimeMillis() + 3_600_000L), new Date(System.currentTimeMillis() + 7_200_000L));
    }

    static com.ixnenex.model.Message createEvent(MainActivity activity, ChatView group, TestPeer peer, String name, Date start, Date end) throws Exception {
        View root = activity.getWindow().getDecorView();
        group.onAttachmentPress(7, null);
        AppHarness.waitFor("events list", () -> OneToOneChatTest.find(root, EventsView.class) != null);
        OneToOneChatTest.tap(OneToOneChatTest.find(root, EventsView.class).addButton);
        AppHarness.waitFor("event form", () -> OneToOneChatTest.find(root, EventCreateView.class) != null);
        EventCreateView form = OneToOneChatTest.find(root, EventCreateView.class);
        assertEquals("Event details|Start date|End date|Create", form.detailsInput.getEditText().getHint() + "|" + form.startField.getHint()
                + "|" + form.endField.getHint() + "|" + form.createButton.getLabel().getText());
        form.nameInput.setText(name);
        form.startDate = start;
        form.endDate = end;
        OneToOneChatTest.tap(form.createButton);

        AppHarness.waitFor("the event in the group", () -> group.messages.stream().anyMatch(m -> m.getOriginalDbMessage() != null
                && "event_message".equals(m.getOriginalDbMessage().getMsgType())));
        com.ixnenex.model.Message eventMessage = group.messages.stream().map(m -> m.getOriginalDbMessage())
                .filter(m -> m != null && "event_message".equals(m.getMsgType())).findFirst().get();
        OneToOneChatTest.next(peer, eventMessage.getMid());
        return eventMessage;
    }

    static EventDetailView openDetail(MainActivity activity, ChatView group, com.ixnenex.model.Message eventMessage) {
        EventDetailView detail = new EventDetailView(activity);
        detail.setCurrentChatModel(group.getChatModel());
        detail.setMessage(eventMessage);
        activity.pushView(detail, true);
        AppHarness.idle(500);
        return detail;
    }

    static String stored(BackendServer server, String eventId) {
        try {
            return PollsTest.post(server, "/api/v1/user/event/get", new JSONObject().put("event_id", eventId)).toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @After
    public void closeTheApp() {
        AppHarness.closeMainActivity();
    }

    @Test
    public void createAnEventAndAnswerGoing() throws Exception {
        BackendServer server = AppHarness.server();
        MainActivity activity = OneToOneChatTest.startLoggedIn("971504000011");
        try (TestPeer peer = TestPeer.register(server, "971504000012").connect()) {
            ChatView group = GroupChatTest.createGroupWith(activity, peer, "Standups");
            com.ixnenex.model.Message eventMessage = createEvent(activity, group, peer, "Daily standup");
            String eventId = MessageBodyHelper.getEventMessageBody(eventMessage).optString("event_id");
            JSONObject stored = PollsTest.post(server, "/api/v1/user/event/get", new JSONObject().put("event_id", eventId));
            assertTrue(stored.getString("data"), stored.getString("data").contains("\"Daily standup\""));
            assertEquals(me(), stored.getString("creator"));

            EventDetailView detail = openDetail(activity, group, eventMessage);
            detail.handleRsvpSelection(detail.goingButton);
            String me = me();
            AppHarness.waitFor("the answer stored", () -> {
                try {
                    return PollsTest.post(server, "/api/v1/user/event/get", new JSONObject().put("event_id", eventId))
                            .getJSONObject("rsvp").getJSONArray("confirmed").toString().contains(me);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            AppHarness.waitFor("the counts shown", () -> "01 going, 00 can't go, 00 maybe".equals(detail.attendeesList.getText()));
        }
    }

    /** The creator renames the event from its details, then cancels it with a reason. */
    @Test
    public void editThenCancelAnEvent() throws Exception {
        BackendServer server = AppHarness.server();
        MainActivity activity = OneToOneChatTest.startLoggedIn("97152100008");
        try (TestPeer peer = TestPeer.register(server, "97152100009").connect()) {
            ChatView group = GroupChatTest.createGroupWith(activity, peer, "Retros");
            com.ixnenex.model.Message eventMessage = createEvent(activity, group, peer, "Retro");
            String eventId = MessageBodyHelper.getEventMessageBody(eventMessage).optString("event_id");
            View root = activity.getWindow().getDecorView();

            openDetail(activity, group, eventMessage).onNavBarClick(19, null);
            AppHarness.waitFor("event editor", () -> OneToOneChatTest.find(root, EditEventView.class) != null);
            EditEventView edit = OneToOneChatTest.find(root, EditEventView.class);
            edit.nameInput.setText("Retro moved");
            OneToOneChatTest.tap(edit.createButton);
            AppHarness.waitFor("renamed on the server", () -> stored(server, eventId).contains("Retro moved"));

            EventDetailView detail = openDetail(activity, group, eventMessage);
            OneToOneChatTest.tap(detail.deleteButton);
            View confirm = ChatListActionsTest.text(root, detail.localize("delete"));
            while (!(confirm instanceof LabeledButton)) confirm = (View) confirm.getParent();
            OneToOneChatTest.tap(confirm);
            AppHarness.waitFor("cancel form", () -> OneToOneChatTest.find(root, EventCancelView.class) != null);
            EventCancelView cancel = OneToOneChatTest.find(root, EventCancelView.class);
            cancel.reasonInput.setText("moved online");
            OneToOneChatTest.tap(cancel.sendButton);
            AppHarness.waitFor("cancelled on the server", () -> stored(server, eventId).replace("\\", "").contains("\"deleted_event\":true"));
            assertTrue(stored(server, eventId).contains("moved online"));
        }
    }

    /** An event renamed from the group info's events list is sent again as a reply to the event's message, not to itself. */
    @Test
    public void anEventEditedFromTheGroupInfoRepliesToItsMessage() throws Exception {
        BackendServer server = AppHarness.server();
        MainActivity activity = OneToOneChatTest.startLoggedIn("971532000021");
        try (TestPeer peer = TestPeer.register(server, "971532000022").connect()) {
            ChatView group = GroupChatTest.createGroupWith(activity, peer, "Lunches");
            createEvent(activity, group, peer, "Lunch");
            View root = activity.getWindow().getDecorView();
            app.events2.NotificationHub.dispatch("VIEW_PROFILE_INFO", new JSONObject().put("chatId", group.getChatModel().getId()));
            AppHarness.waitFor("group info", () -> OneToOneChatTest.find(root, com.ixnenex.octochat.views.profile.ChatProfileView.class) != null);
            ((View) AppHarness.field(com.ixnenex.octochat.views.profile.ChatProfileView.class,
                    OneToOneChatTest.find(root, com.ixnenex.octochat.views.profile.ChatProfileView.class), "eventsRow")).performClick();
            AppHarness.waitFor("the event listed", () -> OneToOneChatTest.find(root, EventsView.class) != null
                    && ChatListActionsTest.text(OneToOneChatTest.find(root, EventsView.class), "Lunch") != null);
            View row = ChatListActionsTest.text(OneToOneChatTest.find(root, EventsView.class), "Lunch");
            while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) row = (View) row.getParent();
            androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) row.getParent();
            OneToOneChatTest.tapAt(list, list.indexOfChild(row));
            AppHarness.waitFor("event details", () -> OneToOneChatTest.find(root, EventDetailView.class) != null);
            OneToOneChatTest.find(root, EventDetailView.class).onNavBarClick(19, null);
            AppHarness.waitFor("event editor", () -> OneToOneChatTest.find(root, EditEventView.class) != null);
            EditEventView edit = OneToOneChatTest.find(root, EditEventView.class);
            edit.nameInput.setText("Lunch moved");
            OneToOneChatTest.tap(edit.createButton);

            String[] update = {"", ""};
            AppHarness.waitFor("the update at the peer", () -> {
                for (JSONObject sent; (sent = peer.inbox.poll()) != null; ) {
                    java.util.regex.Matcher item = java.util.regex.Pattern.compile("message_id=['\"]([^'\"]+)['\"][^>]*>([^<]+)</body>").matcher(sent.optString("xml"));
                    if (!item.find()) continue;
                    update[0] = item.group(1);
                    update[1] = java.net.URLDecoder.decode(app.error.SecurityUtils.decryptWithDefaultIv(item.group(2), item.group(1)), java.nio.charset.StandardCharsets.UTF_8);
                }
                return update[1].contains("Lunch moved");
            });
            String replyTo = new JSONObject(update[1]).optString("replyTo");
            assertTrue(update[1], !replyTo.isEmpty() && !replyTo.equals(update[0]));
        }
    }

    /** An event from the 5th of next month to the 5th of the month after shows both dates in its details. */
    @Test
    public void anEventEndingOnTheSameDayOfALaterMonthShowsBothDates() throws Exception {
        BackendServer server = AppHarness.server();
        MainActivity activity = OneToOneChatTest.startLoggedIn("971532000013");
        try (TestPeer peer = TestPeer.register(server, "971532000014").connect()) {
            ChatView group = GroupChatTest.createGroupWith(activity, peer, "Offsites");
            java.util.Calendar day = java.util.Calendar.getInstance();
            day.add(java.util.Calendar.MONTH, 1);
            day.set(java.util.Calendar.DAY_OF_MONTH, 5);
            day.set(java.util.Calendar.HOUR_OF_DAY, 10);
            day.set(java.util.Calendar.MINUTE, 0);
            Date start = day.getTime();
            day.add(java.util.Calendar.MONTH, 1);
            Date end = day.getTime();
            com.ixnenex.model.Message eventMessage = createEvent(activity, group, peer, "Offsite", start, end);

            EventDetailView detail = openDetail(activity, group, eventMessage);
            assertEquals(app.json.DateUtils2.formatWithPattern(start, "HH:mm E, dd MMM yyyy") + " -\n"
                    + app.json.DateUtils2.formatWithPattern(end, "HH:mm E, dd MMM yyyy"), detail.headerView.dateView.getText());
        }
    }

    /** The device calendar as CalendarContract reaches it: one primary calendar, and the events inserted. */
    public static class DeviceCalendar extends android.content.ContentProvider {
        static final java.util.List<android.content.ContentValues> events = new java.util.ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
            if (uri.getPath().startsWith("/calendars")) cursor.addRow(new Object[]{1, "Phone", 1, 1});
            for (int i = 0; uri.getPath().startsWith("/events") && i < events.size(); i++) {
                if (String.valueOf(events.get(i).get(android.provider.CalendarContract.Events.ORIGINAL_ID)).equals(args[0])) cursor.addRow(new Object[]{i + 1});
            }
            return cursor;
        }

        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            events.add(values);
            return android.content.ContentUris.withAppendedId(uri, events.size());
        }

        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public int delete(android.net.Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    /** A new event an hour ahead sets its reminder, which posts the reminder in the group when it fires; "add to calendar" in its details inserts it into the device calendar. */
    @Test
    public void aNewEventGetsAReminderAndGoesToTheDeviceCalendar() throws Exception {
        BackendServer server = AppHarness.server();
        MainActivity activity = OneToOneChatTest.startLoggedIn("971532000003");
        try (TestPeer peer = TestPeer.register(server, "971532000004").connect()) {
            ChatView group = GroupChatTest.createGroupWith(activity, peer, "Planning");
            org.robolectric.shadows.ShadowAlarmManager alarms = org.robolectric.Shadows.shadowOf(App.instance.getSystemService(android.app.AlarmManager.class));
            com.ixnenex.model.Message eventMessage = createEvent(activity, group, peer, "Quarter plan");
            String eventId = MessageBodyHelper.getEventMessageBody(eventMessage).optString("event_id");
            java.util.function.Supplier<org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm> reminder = () -> alarms.getScheduledAlarms().stream()
                    .filter(a -> String.valueOf(org.robolectric.Shadows.shadowOf(a.operation).getSavedIntent().getStringExtra("data")).contains("Quarter plan"))
                    .findFirst().orElse(null);
            AppHarness.waitFor("the reminder alarm", () -> reminder.get() != null);
            org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = reminder.get();
            long lead = alarm.getTriggerAtMs() - android.os.SystemClock.elapsedRealtime();
            assertTrue("fires an hour before the start, an hour from now: " + lead, Math.abs(lead) < 60_000L);
            alarms.fireAlarm(alarm);
            ChatView shown = (ChatView) com.ixnenex.octochat.activites.ChatActionController.getInstance().getCurrentView();
            AppHarness.waitFor("the reminder in the group", () -> shown.messages.stream().anyMatch(m -> m.getOriginalDbMessage() != null
                    && String.valueOf(m.getOriginalDbMessage().getMsgBody()).contains("event_reminder")));

            DeviceCalendar.events.clear();
            org.robolectric.Robolectric.setupContentProvider(DeviceCalendar.class, android.provider.CalendarContract.AUTHORITY);
            org.robolectric.Shadows.shadowOf(App.instance).grantPermissions(android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR);
            OneToOneChatTest.tap(openDetail(activity, group, eventMessage).calendarButton);
            assertEquals(1, DeviceCalendar.events.size());
            assertEquals("Quarter plan", DeviceCalendar.events.get(0).getAsString(android.provider.CalendarContract.Events.TITLE));
            assertEquals(eventId, DeviceCalendar.events.get(0).getAsString(android.provider.CalendarContract.Events.ORIGINAL_ID));
        }
    }
}
