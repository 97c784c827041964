package com.ixnenex.octochat.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.ixnenex.core.sample.model.ChannelDetailModel;
import com.ixnenex.core.service.FirebaseMessageService;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.MainActivity;
import com.ixnenex.octochat.services.DeclineIntentService;
import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.MediaBitmapUtils;
import com.ixnenex.utils.MessageFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jxmpp.jid.impl.JidCreate;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.time.Instant;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import analytics.EventTracker;
import app.contacts3.DatabaseHub;
import app.error.SecurityUtils;
import io.socket.client.Ack;
import server.TestPeer;

/** Push: a data message the host hands to the app's messaging service is stored and notified. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class PushJobTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    @After
    public void closeTheApp() {
        AppHarness.closeMainActivity();
    }

    @Test
    public void aPushedChatMessageIsStoredShownAndReported() throws Exception {
        AppHarness.signUp("971511000001");
        AppHarness.startMainActivity();
        TestPeer peer = TestPeer.register(AppHarness.server(), "971511000002");
        AppHarness.server().store.user(peer.username).roster.add(peer.jid);

        String detail = new JSONObject().put("message_type", "text").put("message", "pushed hello")
                .put("Deleted_message", "0").put("mobile_number", "971511000002").toString();
        Bundle data = new Bundle();
        data.putString("message_id", "push-1");
        data.putString("oneSignalNotificationId", "os-1");
        data.putString("user_jid", peer.jid);
        data.putString("chat_type", "chat");
        data.putString("message_time", String.valueOf(System.currentTimeMillis() * 1000));
        data.putString("message_text", SecurityUtils.encryptWithDefaultIv(URLEncoder.encode(detail, "UTF-8").replace("+", "%20"), "push-1"));
        FirebaseMessageService service = Robolectric.setupService(FirebaseMessageService.class);
        service.onMessageReceived(new RemoteMessage(data));

        AppHarness.waitFor("pushed message stored", () -> DatabaseHub.messageRepository.findMessageById("push-1") != null);
        Message stored = DatabaseHub.messageRepository.findMessageById("push-1");
        assertEquals(peer.jid, stored.getChatUser());
        assertTrue(stored.getMsgBody(), stored.getMsgBody().contains("pushed hello"));
        NotificationManager notifications = (NotificationManager) App.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        AppHarness.waitFor("notification shown", () -> messageNotificationTap(notifications) != null);
        AppHarness.waitFor("delivery reported", () -> AppHarness.server().store.delivery("push-1") != null);
        assertEquals("D", AppHarness.server().store.delivery("push-1").get("status"));

        Robolectric.buildActivity(MainActivity.class, messageNotificationTap(notifications)).setup();
        AppHarness.waitFor("opened notification reported", () -> AppHarness.server().store.reports("reception").stream()
                .anyMatch(report -> "os-1".equals(report.get("notification_id")) && Boolean.TRUE.equals(report.get("opened"))));
    }

    @Test
    public void analyticsEventsAreUploadedWithAKpiToken() throws Exception {
        AppHarness.signUp("971511000004");
        AppHarness.startMainActivity();
        // The tracker outlives tests: a reply an earlier test's main looper dropped would leave its requests in flight.
        for (String inFlight : new String[] {"flushRequest", "tokenRequest"}) {
            Field request = EventTracker.class.getDeclaredField(inFlight);
            request.setAccessible(true);
            request.set(EventTracker.getInstance(), null);
        }
        EventTracker.getInstance().trackCampaign("spring", "open");
        EventTracker.getInstance().flushPending();
        AppHarness.waitFor("events stored", () -> AppHarness.server().store.reports("events").stream()
                .anyMatch(event -> "Click_Campaign".equals(event.get("name"))));
    }

    /** On a device outside UTC, uploaded events carry the current epoch time. */
    @Test
    public void analyticsEventsFromADubaiPhoneCarryTheEpochTime() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Dubai"));
        try {
            AppHarness.signUp("971511000006");
            AppHarness.startMainActivity();
            for (String inFlight : new String[] {"flushRequest", "tokenRequest"}) {
                Field request = EventTracker.class.getDeclaredField(inFlight);
                request.setAccessible(true);
                request.set(EventTracker.getInstance(), null);
            }
            long campaigns = AppHarness.server().store.reports("events").stream().filter(event -> "Click_Campaign".equals(event.get("name"))).count();
            long before = System.currentTimeMillis();
            EventTracker.getInstance().trackCampaign("autumn", "open");
            EventTracker.getInstance().flushPending();
            AppHarness.waitFor("event stored", () -> AppHarness.server().store.reports("events").stream()
                    .filter(event -> "Click_Campaign".equals(event.get("name"))).count() > campaigns);
            Map<String, Object> event = AppHarness.server().store.reports("events").stream()
                    .filter(e -> "Click_Campaign".equals(e.get("name"))).skip(campaigns).findFirst().get();
            long timestamp = ((Number) event.get("timestamp")).longValue();
            assertTrue("timestamp " + timestamp + " is not the time it was tracked, " + before,
                    timestamp >= before && timestamp <= System.currentTimeMillis());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void anExpiredSessionReportsItsEndThroughAFreshKpiToken() throws Exception {
        AppHarness.signUp("971511000005");
        AppHarness.startMainActivity();
        for (String field : new String[] {"flushRequest", "tokenRequest", "token"}) {
            Field request = EventTracker.class.getDeclaredField(field);
            request.setAccessible(true);
            request.set(EventTracker.getInstance(), null);
        }
        long ended = AppHarness.server().store.reports("events").stream().filter(event -> "SESSION_ENDED".equals(event.get("name"))).count();
        String dayAgo = String.valueOf(System.currentTimeMillis() - 86_400_000L);
        AppPreferences.instance.putString("FIRST_SESSION_TIME", dayAgo);
        AppPreferences.instance.putString("LAST_SESSION_TIME", dayAgo);
        EventTracker.getInstance().onAppStart();
        AppHarness.waitFor("session end stored", () -> AppHarness.server().store.reports("events").stream()
                .filter(event -> "SESSION_ENDED".equals(event.get("name"))).count() > ended);
    }

    @Test
    public void aNewTokenIsUploadedOnceThroughRegistration() throws Exception {
        AppHarness.signUp("971511000003");
        FirebaseMessageService service = Robolectric.setupService(FirebaseMessageService.class);
        service.onNewToken("token-a");
        AppHarness.waitFor("token uploaded", () -> "token-a".equals(
                AppHarness.server().store.userByMsisdn("971511000003").pushToken));
        assertNotNull(service);
    }

    @Test
    public void aPushedCallRingsAtTheCaller() throws Exception {
        AppHarness.signUp("971541000001");
        AppHarness.startMainActivity();
        TestPeer peer = TestPeer.register(AppHarness.server(), "971541000002").connect();
        BlockingQueue<JSONObject> ringing = peer.on("call_ringing");
        BlockingQueue<Object> created = new LinkedBlockingQueue<>();
        String callId = "c-" + peer.username;
        peer.emit("create_call", new JSONObject().put("callId", callId).put("participants", new JSONArray()), (Ack) reply -> created.add(callId));
        assertNotNull(created.poll(5, TimeUnit.SECONDS));

        Bundle data = new Bundle();
        data.putString("CallPayloadEx", new JSONObject().put("callId", callId).put("callerUsername", peer.username).put("isVideo", false).toString());
        Robolectric.setupService(FirebaseMessageService.class).onMessageReceived(new RemoteMessage(data));

        AppHarness.waitFor("the caller hears it ring", () -> ringing.peek() != null);
        assertEquals(callId, ringing.peek().getString("callId"));
        Robolectric.buildService(DeclineIntentService.class, new Intent()).create().startCommand(0, 1);
        peer.close();
    }

    @Test
    public void aPushedChannelPostIsStored() throws Exception {
        AppHarness.signUp("971541000003");
        AppHarness.startMainActivity();
        MessageDetail detail = new MessageDetail();
        detail.setMessage("Kick-off at eight");
        detail.setMessageType("text");
        ChannelDetailModel channel = new ChannelDetailModel();
        channel.setChannelID("ch_football");
        detail.setChannelMessage(channel);
        org.jivesoftware.smack.packet.Message stanza = new org.jivesoftware.smack.packet.Message();
        stanza.setTo(JidCreate.from("ch_football"));
        stanza.setFrom(JidCreate.from("system"));
        stanza.setType(org.jivesoftware.smack.packet.Message.Type.chat);
        stanza.setStanzaId("push-ch-1");
        String body = MediaBitmapUtils.urlEncode(MessageFactory.createGson().toJson(detail)).replace("+", "%20");
        stanza.setBody(SecurityUtils.encryptWithDefaultIv(body, "push-ch-1"));
        String xml = stanza.toXML(null).toString().replace("type='chat'", "type='channel'");

        Bundle data = new Bundle();
        data.putString("data", new JSONObject().put("data", xml).put("created_at", Instant.now().toString()).toString());
        Robolectric.setupService(FirebaseMessageService.class).onMessageReceived(new RemoteMessage(data));

        AppHarness.waitFor("the post stored", () -> DatabaseHub.channelMessageRepository.exists("push-ch-1"));
    }

    private static Intent messageNotificationTap(NotificationManager notifications) {
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            Intent tap = notification.contentIntent == null ? null : shadowOf(notification.contentIntent).getSavedIntent();
            if (tap != null && "MESSAGE_NOTIFICATION".equals(tap.getStringExtra("TYPE"))) return tap;
        }
        return null;
    }
}
