package app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.Chat;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.model.CallLogs;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.MainActivity;
import com.ixnenex.octochat.activites.calls.ConferenceCallActivity;
import com.ixnenex.octochat.model.CallViewModel;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.callx.CallParticipantView;
import com.ixnenex.octochat.views.callx.OngoingCallControlsView;
import com.ixnenex.octochat.views.chat.ChatGroupView;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.octochat.views.contacts.ContactsView;
import com.ixnenex.octochat.views.contacts.SelectedContactsBar;
import com.ixnenex.utils.ContactManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.webrtc.PeerConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import app.calling.GroupCallContactsView;
import app.util.CommonUtils;
import app.util.ForegroundTicker;
import app.newgroup.GroupCreateView;
import server.TestPeer;

/** 1:1 calls placed from a chat's header buttons; the peer joins and gets the SDP offer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class OutgoingCallJobTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    @After
    public void closeTheApp() {
        AppHarness.closeMainActivity();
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

    /** The call screen can be up before the system runs VoipService: WebRTC then starts once the service does. */
    @Test
    public void videoCallAsksForTheCameraAndOffersVideoOnceTheServiceRuns() throws Exception {
        MainActivity main = CallTestSupport.loggedIn("971505000003");
        if (App.instance.voipService != null) App.instance.voipService.onDestroy(); // an earlier call's service, stopped
        TestPeer peer = TestPeer.register(AppHarness.server(), "971505000004").connect();
        BlockingQueue<JSONObject> invitations = peer.on("invitation");
        BlockingQueue<JSONObject> signals = peer.on("message");

        openChat(peer).onNavBarClick(5, null);
        AppHarness.idle(300);
        Robolectric.buildActivity(ConferenceCallActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        JSONObject invitation = invitations.poll(10, TimeUnit.SECONDS);
        assertTrue(String.valueOf(invitation), invitation != null && invitation.getBoolean("isVideo"));
        AppHarness.waitFor("WebRTC start deferred", () -> App.instance.callViewModel.pendingWebRtcInit);
        CallTestSupport.startRequestedService();

        peer.emit("join_call", new JSONObject().put("callId", invitation.getString("callId")));
        peer.emit("call_action", new JSONObject().put("action", "init").put("message", new JSONObject()
                .put("to", invitation.getString("callerUsername")).put("type", "init").put("payload", new JSONObject().put("type", "video"))));
        assertTrue(CallTestSupport.next(signals, "offer").getJSONObject("payload").optString("sdp").contains("m=video"));
        RpcManager.getInstance().hangUp();
        peer.close();
    }

    /** A connection lost while the peer's phone rings and then regained leaves later connection reports off the call timer. */
    @Test
    public void aConnectionRegainedWhileRingingKeepsTheCallTimerRunning() throws Exception {
        MainActivity main = CallTestSupport.loggedIn("971505000005");
        TestPeer peer = TestPeer.register(AppHarness.server(), "971505000006").connect();
        BlockingQueue<JSONObject> invitations = peer.on("invitation");
        BlockingQueue<JSONObject> signals = peer.on("message");
        openChat(peer).onNavBarClick(4, null);
        AppHarness.idle(300);
        Intent started = shadowOf(main).getNextStartedActivity();
        CallTestSupport.startRequestedService();
        ConferenceCallActivity call = Robolectric.buildActivity(ConferenceCallActivity.class, started).setup().get();
        JSONObject invitation = CallTestSupport.next(invitations, "callId");
        peer.emit("call_ringing", new JSONObject().put("callId", invitation.getString("callId")));
        AppHarness.waitFor("ringing", () -> App.instance.callViewModel.state == CallViewModel.State.RINGING);
        peer.emit("join_call", new JSONObject().put("callId", invitation.getString("callId")));
        peer.emit("call_action", new JSONObject().put("action", "init").put("message", new JSONObject()
                .put("to", invitation.getString("callerUsername")).put("type", "init").put("payload", new JSONObject().put("type", "audio"))));
        JSONObject offer = CallTestSupport.next(signals, "offer");
        // the media engine reports the connection to the peer lost while it rings (the stand-in engine never loses one)
        PeerConnection.Observer engine = App.instance.callViewModel.signalingClient.peers.values().iterator().next();
        engine.onIceConnectionChange(PeerConnection.IceConnectionState.CHECKING);
        engine.onIceConnectionChange(PeerConnection.IceConnectionState.DISCONNECTED);
        peer.emit("call_action", new JSONObject().put("action", "answer").put("message", new JSONObject().put("to", offer.getString("from"))
                .put("type", "answer").put("payload", new JSONObject().put("type", "answer").put("sdp", offer.getJSONObject("payload").getString("sdp")))));
        peer.emit("call_action", candidate(offer.getString("from")));
        AppHarness.waitFor("call connected", () -> call.callView.isCallActive());
        ForegroundTicker.getInstance().onEnterBackground("test"); // restarts the ticker an earlier test's looper dropped
        ForegroundTicker.getInstance().onForeground("test");
        for (int second = 0; second < 3; second++) ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        int elapsed = App.instance.callViewModel.duration;

        engine.onIceConnectionChange(PeerConnection.IceConnectionState.COMPLETED);
        AppHarness.idle(100);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        List<String> shown = new ArrayList<>();
        for (TextView text : CallTestSupport.findAll(call.getWindow().getDecorView(), TextView.class)) shown.add(text.getText().toString());
        assertTrue("the timer went back: " + shown, shown.contains(CommonUtils.formatDuration(elapsed + 1)));
        RpcManager.getInstance().hangUp();
        peer.close();
    }

    /** When the user's own connection drops in a call with two others, the call comes back from reconnecting once both return. */
    @Test
    public void bothPeersLostAndRegainedTogetherBringTheCallBackFromReconnecting() throws Exception {
        MainActivity main = CallTestSupport.loggedIn("971505000007");
        TestPeer peer = TestPeer.register(AppHarness.server(), "971505000008").connect();
        TestPeer other = TestPeer.register(AppHarness.server(), "971505000009").connect();
        BlockingQueue<JSONObject> invitations = peer.on("invitation");
        BlockingQueue<JSONObject> otherInvitations = other.on("invitation");
        BlockingQueue<JSONObject> signals = peer.on("message");
        BlockingQueue<JSONObject> otherSignals = other.on("message");
        openChat(peer).onNavBarClick(4, null);
        AppHarness.idle(300);
        Intent started = shadowOf(main).getNextStartedActivity();
        CallTestSupport.startRequestedService();
        ConferenceCallActivity call = Robolectric.buildActivity(ConferenceCallActivity.class, started).setup().get();
        JSONObject invitation = CallTestSupport.next(invitations, "callId");
        String callId = invitation.getString("callId");
        peer.emit("join_call", new JSONObject().put("callId", callId));
        peer.emit("call_action", new JSONObject().put("action", "init").put("message", new JSONObject()
                .put("to", invitation.getString("callerUsername")).put("type", "init").put("payload", new JSONObject().put("type", "audio"))));
        JSONObject offer = CallTestSupport.next(signals, "offer");
        peer.emit("call_action", new JSONObject().put("action", "answer").put("message", new JSONObject().put("to", offer.getString("from"))
                .put("type", "answer").put("payload", new JSONObject().put("type", "answer").put("sdp", offer.getJSONObject("payload").getString("sdp")))));
        peer.emit("call_action", candidate(offer.getString("from")));
        AppHarness.waitFor("call connected", () -> call.callView.isCallActive());
        peer.emit("invite", new JSONObject().put("callId", callId).put("username", other.username));
        CallTestSupport.next(otherInvitations, "callId");
        other.emit("join_call", new JSONObject().put("callId", callId));
        other.emit("call_action", new JSONObject().put("action", "init").put("message", new JSONObject()
                .put("to", invitation.getString("callerUsername")).put("type", "init").put("payload", new JSONObject().put("type", "audio"))));
        JSONObject otherOffer = CallTestSupport.next(otherSignals, "offer");
        other.emit("call_action", new JSONObject().put("action", "answer").put("message", new JSONObject().put("to", otherOffer.getString("from"))
                .put("type", "answer").put("payload", new JSONObject().put("type", "answer").put("sdp", otherOffer.getJSONObject("payload").getString("sdp")))));
        other.emit("call_action", candidate(otherOffer.getString("from")));
        AppHarness.waitFor("both peers connected", () -> App.instance.callViewModel.signalingClient.peers.size() == 2);
        AppHarness.idle(300);
        ForegroundTicker.getInstance().onEnterBackground("test"); // restarts the ticker an earlier test's looper dropped
        ForegroundTicker.getInstance().onForeground("test");
        for (int second = 0; second < 2; second++) ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // the media engine reports both connections up, lost, then back (the stand-in engine never loses one)
        List<PeerConnection.Observer> engine = new ArrayList<>(App.instance.callViewModel.signalingClient.peers.values());
        for (PeerConnection.Observer each : engine) each.onIceConnectionChange(PeerConnection.IceConnectionState.CONNECTED);
        for (PeerConnection.Observer each : engine) each.onIceConnectionChange(PeerConnection.IceConnectionState.DISCONNECTED);
        for (PeerConnection.Observer each : engine) each.onIceConnectionChange(PeerConnection.IceConnectionState.CONNECTED);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        List<String> shown = new ArrayList<>();
        for (TextView text : CallTestSupport.findAll(call.getWindow().getDecorView(), TextView.class)) shown.add(text.getText().toString());
        assertTrue("no call timer: " + shown, shown.contains(CommonUtils.formatDuration(App.instance.callViewModel.duration)));
        RpcManager.getInstance().hangUp();
        peer.close();
        other.close();
    }

    /** The callee adds a third user, whose phone rings at once: the caller's new tile for that user says ringing. */
    @Test
    public void aUserAddedByTheCalleeShowsRingingOnTheCallersTile() throws Exception {
        MainActivity main = CallTestSupport.loggedIn("971505000010");
        TestPeer peer = TestPeer.register(AppHarness.server(), "971505000011").connect();
        TestPeer other = TestPeer.register(AppHarness.server(), "971505000012").connect();
        BlockingQueue<JSONObject> invitations = peer.on("invitation");
        BlockingQueue<JSONObject> otherInvitations = other.on("invitation");
        openChat(peer).onNavBarClick(4, null);
        AppHarness.idle(300);
        Intent started = shadowOf(main).getNextStartedActivity();
        CallTestSupport.startRequestedService();
        ConferenceCallActivity call = Robolectric.buildActivity(ConferenceCallActivity.class, started).setup().get();
        String callId = CallTestSupport.next(invitations, "callId").getString("callId");
        peer.emit("join_call", new JSONObject().put("callId", callId));
        AppHarness.idle(500);

        peer.emit("invite", new JSONObject().put("callId", callId).put("username", other.username));
        assertNotNull("the added user was not invited", otherInvitations.poll(10, TimeUnit.SECONDS));
        other.emit("call_ringing", new JSONObject().put("callId", callId));
        Thread.sleep(1000); // the caller's signalling socket takes the call update and the ringing back to back
        String ringing = call.callView.localize("ringing");
        AppHarness.waitFor("the added user's tile rings", () -> tileOf(call, other.username) != null
                && ringing.equals(tileOf(call, other.username).callStatusView.statusView.getText().toString()));
        RpcManager.getInstance().hangUp();
        peer.close();
        other.close();
    }

    private static JSONObject candidate(String to) throws Exception {
        return new JSONObject().put("action", "candidate").put("message", new JSONObject().put("to", to).put("type", "candidate")
                .put("payload", new JSONObject().put("id", "0").put("label", 0).put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host")));
    }

    /** A group of five opens the member picker with three picked; the call invites them; the fourth is added, then removed. */
    @Test
    public void groupCallFromAGroupChatInvitesPickedMembersAndAddsAndRemovesOne() throws Exception {
        MainActivity main = CallTestSupport.loggedIn("97152200001");
        List<TestPeer> peers = new ArrayList<>();
        List<BlockingQueue<JSONObject>> invitations = new ArrayList<>();
        for (int i = 2; i <= 5; i++) {
            peers.add(TestPeer.register(AppHarness.server(), "9715220000" + i).connect());
            invitations.add(peers.get(i - 2).on("invitation"));
        }
        groupWith(main, peers).onNavBarClick(4, null);
        AppHarness.idle(300);
        SelectedContactsBar picked = CallTestSupport.find(CallTestSupport.find(main.getWindow().getDecorView(),
                GroupCallContactsView.class), SelectedContactsBar.class);
        assertEquals(3, picked.items.size());
        CallTestSupport.tap(picked.getChildAt(1)); // the bar's audio call button
        Intent started = shadowOf(main).getNextStartedActivity();
        CallTestSupport.startRequestedService();
        ConferenceCallActivity call = Robolectric.buildActivity(ConferenceCallActivity.class, started).setup().get();

        List<TestPeer> notInvited = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            if (invitations.get(i).poll(notInvited.isEmpty() ? 5 : 1, TimeUnit.SECONDS) == null) notInvited.add(peers.get(i));
        }
        assertEquals("not just the three picked were invited", 1, notInvited.size());
        TestPeer left = notInvited.get(0);
        call.callView.onNavBarClick(13, null);
        AppHarness.idle(300);
        CallTestSupport.find(call.getWindow().getDecorView(), ContactsView.class).selectionListener
                .onContactsSelected(List.of(ContactManager.INSTANCE.getContactFromId(left.jid)));
        assertNotNull("the added user was not invited", invitations.get(peers.indexOf(left)).poll(5, TimeUnit.SECONDS));
        call.onBackPressed();
        String added = left.username;
        AppHarness.waitFor("the added user's tile", () -> tileOf(call, added) != null);

        BlockingQueue<JSONObject> removed = left.on("call_removed");
        CallTestSupport.tap(tileOf(call, added).callStatusView.actionButton);
        assertNotNull("the invite was not cancelled", removed.poll(5, TimeUnit.SECONDS));
        AppHarness.waitFor("tile removed", () -> tileOf(call, added) == null);
        RpcManager.getInstance().hangUp();
        for (TestPeer peer : peers) peer.close();
    }

    private static CallParticipantView tileOf(ConferenceCallActivity call, String username) {
        for (CallParticipantView tile : CallTestSupport.findAll(call.getWindow().getDecorView(), CallParticipantView.class)) {
            if (tile.getData() != null && username.equals(tile.getData().optString("username"))) return tile;
        }
        return null;
    }

    private static ChatView groupWith(MainActivity main, List<TestPeer> peers) {
        Contact own = ChatContactManager.getInstance().getOwnContact();
        List<Contact> members = new ArrayList<>();
        for (TestPeer peer : peers) members.add(ContactManager.INSTANCE.getContactFromId(peer.jid));
        members.add(own);
        GroupCreateView create = new GroupCreateView(main);
        create.setParticipants(members, new ArrayList<>(List.of(own)));
        ChatActionController.getInstance().pushView(create, false);
        AppHarness.idle(300);
        CallTestSupport.find(CallTestSupport.find(create, GroupCreateView.GroupInfoPanel.class).nameField, EditText.class).setText("Call group");
        create.onNavBarClick(15, null);
        AppHarness.waitFor("the group opened", () -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return ChatActionController.getInstance().getChatView() instanceof ChatGroupView;
        });
        return ChatActionController.getInstance().getChatView();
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
