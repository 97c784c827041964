package app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.ixnenex.core.Core;
import com.ixnenex.model.CallLogs;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.calls.ConferenceCallActivity;
import com.ixnenex.octochat.services.DeclineIntentService;
import com.ixnenex.octochat.services.VoipService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.BlockingQueue;

import server.TestPeer;

/** The peer calls the app user: the call rings in a full-screen notification, the user declines it from there. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class IncomingCallJobTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    @After
    public void closeTheApp() {
        AppHarness.closeMainActivity();
    }

    @Test
    public void declinedFromTheNotificationReachesTheCallerAndIsLoggedMissed() throws Exception {
        CallTestSupport.loggedIn("971505000011");
        TestPeer peer = TestPeer.register(AppHarness.server(), "971505000012").connect();
        BlockingQueue<JSONObject> ringing = peer.on("call_ringing");
        BlockingQueue<JSONObject> declined = peer.on("call_declined");

        peer.emit("create_call", new JSONObject().put("callId", "c-" + peer.username).put("isVideo", false)
                .put("participants", new JSONArray().put(new JSONObject().put("username", Core.INSTANCE.getUsername()))));
        CallTestSupport.next(ringing, "callId");
        VoipService service = CallTestSupport.startRequestedService();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull("no foreground call notification", notification);
        Intent fullScreen = shadowOf(notification.fullScreenIntent).getSavedIntent();
        assertEquals(ConferenceCallActivity.class.getName(),
                App.instance.getPackageManager().resolveActivity(fullScreen, 0).activityInfo.targetActivity);

        Intent decline = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        Robolectric.buildService(DeclineIntentService.class, decline).create().startCommand(0, 1);
        assertEquals(Core.INSTANCE.getUsername(), CallTestSupport.next(declined, "reason").getString("username"));
        CallLogs log = calllog.CallLogManager.getCallLogs().get(0);
        assertEquals("c-" + peer.username, log.getServerDbId());
        assertEquals("incoming_call", log.getInOutType());
        assertEquals("5", log.getCallStatus());
        peer.close();
    }

    @Test
    public void aSecondCallerGetsBusyAndACancelledCallIsLoggedMissed() throws Exception {
        CallTestSupport.loggedIn("971505000021");
        TestPeer first = TestPeer.register(AppHarness.server(), "971505000022").connect();
        TestPeer second = TestPeer.register(AppHarness.server(), "971505000023").connect();
        BlockingQueue<JSONObject> ringing = first.on("call_ringing");
        BlockingQueue<JSONObject> busy = second.on("call_declined");
        JSONArray me = new JSONArray().put(new JSONObject().put("username", Core.INSTANCE.getUsername()));

        first.emit("create_call", new JSONObject().put("callId", "c-" + first.username).put("participants", me));
        CallTestSupport.next(ringing, "callId");
        second.emit("create_call", new JSONObject().put("callId", "c-" + second.username).put("participants", me));
        assertEquals("user_is_on_another_call", CallTestSupport.next(busy, "reason").getString("reason"));
        first.emit("hangup", new JSONObject().put("callId", "c-" + first.username));
        AppHarness.waitFor("call cleared", () -> !App.instance.callInProgress && RpcManager.getInstance().callId == null);

        for (CallLogs log : calllog.CallLogManager.getCallLogs().subList(0, 2)) {
            assertEquals("incoming_call", log.getInOutType());
            assertEquals(log.getServerDbId(), "5", log.getCallStatus());
        }
        first.close();
        second.close();
    }

    @Test
    public void answeredFromTheNotificationNegotiatesAndIsLoggedReceived() throws Exception {
        CallTestSupport.loggedIn("971505000041");
        TestPeer peer = TestPeer.register(AppHarness.server(), "971505000042").connect();
        BlockingQueue<JSONObject> ringing = peer.on("call_ringing");
        BlockingQueue<JSONObject> callEvents = peer.on("call_signalling");
        BlockingQueue<JSONObject> signals = peer.on("message");

        peer.emit("create_call", new JSONObject().put("callId", "c-" + peer.username)
                .put("participants", new JSONArray().put(new JSONObject().put("username", Core.INSTANCE.getUsername()))));
        CallTestSupport.next(ringing, "callId");
        VoipService service = CallTestSupport.startRequestedService();
        Intent answer = shadowOf(shadowOf(service).getLastForegroundNotification().actions[0].actionIntent).getSavedIntent();
        ConferenceCallActivity call = Robolectric.buildActivity(ConferenceCallActivity.class, answer).setup().get();

        assertEquals(Core.INSTANCE.getUsername(), CallTestSupport.next(callEvents, "clientJoined")
                .getJSONObject("clientJoined").getString("username"));
        JSONObject init = CallTestSupport.next(signals, "init");
        String offer = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=rtpmap:111 opus/48000/2\r\n";
        peer.emit("call_action", new JSONObject().put("action", "offer").put("message", new JSONObject().put("to", init.getString("from"))
                .put("type", "offer").put("payload", new JSONObject().put("type", "offer").put("sdp", offer))));
        assertTrue(CallTestSupport.next(signals, "answer").getJSONObject("payload").getString("sdp").contains("m=audio"));

        peer.emit("hangup", new JSONObject().put("callId", "c-" + peer.username));
        AppHarness.waitFor("call screen closed", () -> call.isFinishing() && RpcManager.getInstance().callId == null);
        CallLogs log = calllog.CallLogManager.getCallLogs().get(0);
        assertEquals("c-" + peer.username, log.getServerDbId());
        assertEquals("received", "1", log.getCallStatus());
        peer.close();
    }
}
