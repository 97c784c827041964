package app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.Chat;
import com.ixnenex.model.CallLogs;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.MainActivity;
import com.ixnenex.octochat.activites.calls.ConferenceCallActivity;
import com.ixnenex.octochat.views.callx.OngoingCallControlsView;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.utils.ContactManager;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import server.TestPeer;

/** 1:1 calls placed from a chat's header buttons; the peer joins and gets the SDP offer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class OutgoingCallJobTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    @Test
    public void audioCallReachesThePeerAndEndsInTheLog() throws Exception {
        MainActivity main = CallTestSupport.loggedIn("971505000001");
        TestPeer peer = TestPeer.register(AppHarness.server(), "971505000002").connect();
        BlockingQueue<JSONObject> invitations = peer.on("invitation");
        BlockingQueue<JSONObject> signals = peer.on("message");
        BlockingQueue<JSONObject> callEvents = peer.on("call_signalling");

        openChat(peer).onNavBarClick(4, null);
        AppHarness.idle(300);
        Intent started = shadowOf(main).getNextStartedActivity();
        CallTestSupport.startRequestedService();
        assertEquals(ConferenceCallActivity.class.getName(),
                App.instance.getPackageManager().resolveActivity(started, 0).activityInfo.targetActivity);
        ConferenceCallActivity call = Robolectric.buildActivity(ConferenceCallActivity.class, started).setup().get();

        JSONObject invitation = invitations.poll(10, TimeUnit.SECONDS);
        assertNotNull("the callee was not invited", invitation);
        String callId = invitation.getString("callId");
        peer.emit("join_call", new JSONObject().put("callId", callId));
        peer.emit("call_action", new JSONObject().put("action", "init").put("message", new JSONObject()
                .put("to", invitation.getString("callerUsername")).put("type", "init").put("payload", new JSONObject().put("type", "audio"))));
        JSONObject offer = CallTestSupport.next(signals, "offer");
        assertTrue(offer.toString(), offer.getJSONObject("payload").optString("sdp").contains("m=audio"));
        assertEquals("the TURN server comes from the health check", "127.0.0.1", offer.getJSONObject("payload").getString("turnServer"));
        assertTrue("TURN REST credentials of the caller", App.instance.callViewModel.turnUsername.endsWith(":" + Core.INSTANCE.getUsername()));

        CallTestSupport.tap(CallTestSupport.find(call.getWindow().getDecorView(), OngoingCallControlsView.class).getHangupButton());
        AppHarness.idle(300);
        assertTrue(CallTestSupport.next(callEvents, "ended").optBoolean("ended"));
        List<CallLogs> logs = calllog.CallLogManager.getCallLogs();
        assertEquals(callId, logs.get(0).getServerDbId());
        assertEquals("outgoing_call", logs.get(0).getInOutType());
        peer.close();
    }

    @Test
    public void videoCallAsksForTheCameraAndOffersVideo() throws Exception {
        MainActivity main = CallTestSupport.loggedIn("971505000003");
        TestPeer peer = TestPeer.register(AppHarness.server(), "971505000004").connect();
        BlockingQueue<JSONObject> invitations = peer.on("invitation");
        BlockingQueue<JSONObject> signals = peer.on("message");

        openChat(peer).onNavBarClick(5, null);
        AppHarness.idle(300);
        Intent started = shadowOf(main).getNextStartedActivity();
        CallTestSupport.startRequestedService();
        Robolectric.buildActivity(ConferenceCallActivity.class, started).setup();

        JSONObject invitation = invitations.poll(10, TimeUnit.SECONDS);
        assertTrue(String.valueOf(invitation), invitation != null && invitation.getBoolean("isVideo"));
        peer.emit("join_call", new JSONObject().put("callId", invitation.getString("callId")));
        peer.emit("call_action", new JSONObject().put("action", "init").put("message", new JSONObject()
                .put("to", invitation.getString("callerUsername")).put("type", "init").put("payload", new JSONObject().put("type", "video"))));
        assertTrue(CallTestSupport.next(signals, "offer").getJSONObject("payload").optString("sdp").contains("m=video"));
        RpcManager.getInstance().hangUp();
        peer.close();
    }

    private static ChatView openChat(TestPeer peer) {
        Chat chat = new Chat();
        chat.setId(peer.jid);
        chat.setContact(ContactManager.INSTANCE.getContactFromId(peer.jid));
        ChatView chatView = ChatActionController.getInstance().openChatView(chat, null, false, null);
        AppHarness.idle(300);
        return chatView;
    }
}
